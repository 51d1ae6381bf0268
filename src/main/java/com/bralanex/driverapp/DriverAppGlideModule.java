package com.bralanex.driverapp;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor finds it through @GlideModule and
 * generates com.bralanex.driverapp.GlideApp (GlideApp.with(context)...) in this package.
 */
@GlideModule
public final class DriverAppGlideModule extends AppGlideModule {
}
