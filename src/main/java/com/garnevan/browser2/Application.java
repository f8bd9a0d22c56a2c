/*
 * Process-wide Application subclass that keeps a static reference to itself, a lazily built
 * analytics tracker, the shared list of browser tabs and a media flag. The constructor installs an
 * uncaught-exception handler that hands every crash on to whatever default handler was in place
 * before. sInstance is assigned only in onCreate, so getInstance returns null until the platform
 * has called onCreate.
 */
package com.garnevan.browser2;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.garnevan.browser2.browser.CustomWebView;

import java.util.ArrayList;

public class Application extends android.app.Application{
    private static Application sInstance;
    private Tracker tracker;
    private ArrayList<CustomWebView> tabList;
    public boolean sendMediaItemsToService;

    public static Application getInstance() {
        return sInstance;
    }

    private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            defaultExceptionHandler.uncaughtException(t,e);
        }
    };
    /**
     * Field initializers run before the constructor body, so this captures the earlier default
     * handler before the constructor replaces it with exceptionHandler.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler=
            Thread.getDefaultUncaughtExceptionHandler();

    public Application() {
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Building the tracker first turns on automatic activity reports before any activity
        // starts.
        getTracker(); //Initialize tracker before any other operation

        sInstance = this;

        sendMediaItemsToService = true;
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getTracker() {
        // Built once and reused; synchronized keeps two threads from each creating a tracker.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.enableAutoActivityReports(this); //automatically track activity
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    /**
     * Stores the caller's list itself, so getTabList returns that same object and null until this
     * is called.
     */
    public void setTabList(ArrayList<CustomWebView> webList) {
        tabList = webList;
    }

    public ArrayList<CustomWebView> getTabList() {
        return tabList;
    }

}
