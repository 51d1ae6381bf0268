package com.bralanex.driverapp;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;

/**
 * The CookieHandler that SplashScreenActivity.getClient installs for OkHttp and as the process
 * default. It behaves as java.net.CookieManager: a null store means an in-memory store.
 */
public class WebkitCookieManagerProxy extends CookieManager {

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }
}
