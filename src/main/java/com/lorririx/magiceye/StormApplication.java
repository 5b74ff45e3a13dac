package com.lorririx.magiceye;

import android.app.Application;
import android.util.DisplayMetrics;

/**
 * The application: a reachable instance for the code that has no Context at hand, and the
 * screen size that the screens lay themselves out by.
 */
public class StormApplication extends Application {

    private static StormApplication sInstance;

    public int mScreenWidth;
    public int mScreenHeight;

    public static StormApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }
}
