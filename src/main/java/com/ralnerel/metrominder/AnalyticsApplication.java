package com.ralnerel.metrominder;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * This is a subclass of {@link Application} used to provide shared objects for this app, such as
 * the {@link Tracker}.
 */
public class AnalyticsApplication extends Application {

    private Tracker mTracker;
    private GoogleAnalytics analytics;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // The tracker is created once and cached; the method is synchronized so concurrent first
        // calls share one instance.
        if (mTracker == null) {
            if (analytics == null) {
                analytics = GoogleAnalytics.getInstance(this);
            }
            mTracker = analytics.newTracker("UA-00000000-0");
        }
        return mTracker;
    }
}
