package com.sdk.core;

import android.app.Application;

/**
 * Stand-in for an outside SDK that no package registry serves. The app's screens call it first
 * thing in onCreate; this replacement only keeps that call working and does nothing else.
 */
public class SdkInitializer {

    public static void initialize(Application application, String key) {
    }
}
