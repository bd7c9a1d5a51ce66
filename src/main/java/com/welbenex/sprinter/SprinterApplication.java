package com.welbenex.sprinter;

import android.app.Application;

import com.bugsnag.android.Bugsnag;

/**
 * Starts error reporting once, before any activity, since ViewItem reports to it.
 */
public class SprinterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Bugsnag.init(this, "YOUR_BUGSNAG_API_KEY");
    }
}
