/*
 * Stores the application context statically in onCreate so getAppContext can hand it out; it is
 * null before.
 */
package com.velmenix.utilities;

import android.app.Application;
import android.content.Context;

public class VelmeNix extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
