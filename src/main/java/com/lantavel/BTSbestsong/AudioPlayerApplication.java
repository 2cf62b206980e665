package com.lantavel.BTSbestsong;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for the helpers that are not handed one.
 */
public class AudioPlayerApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
