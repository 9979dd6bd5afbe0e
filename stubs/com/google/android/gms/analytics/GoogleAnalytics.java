package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for the analytics service, not the real library: it hands out trackers that log their hits. */
public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	/**
	 * The context is ignored, unlike the library.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
