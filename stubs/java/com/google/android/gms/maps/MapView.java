/*
 * Stand-in for Google Maps for Android (com.google.android.gms.maps), which needs Google Play
 * services on the device and draws the map itself, so it is not served here. Only the members
 * MapFragment calls, plus getters to read back what the map was given.
 * This one: the map's view. It draws nothing of its own; getMapAsync hands over its GoogleMap on
 * the main thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The lifecycle calls are recorded; after onDestroy, pending callbacks are dropped.
 */
public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap(this);
    private String lifecycleState = "initialized";

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        lifecycleState = "created";
    }

    public void onStart() {
        lifecycleState = "started";
    }

    public void onResume() {
        lifecycleState = "resumed";
    }

    public void onPause() {
        lifecycleState = "paused";
    }

    public void onStop() {
        lifecycleState = "stopped";
    }

    public void onDestroy() {
        lifecycleState = "destroyed";
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }

    /**
     * One of initialized, created, started, resumed, paused, stopped, destroyed: the last lifecycle
     * call made.
     */
    public String getLifecycleState() {
        return lifecycleState;
    }

    /**
     * The callback gets this view's map on the main thread, after the current message, as it does
     * when the map is ready.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    void runOnMainThread(final Runnable task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!"destroyed".equals(lifecycleState)) {
                    task.run();
                }
            }
        });
    }
}
