/*
 * Tests the bridge methods the page calls for ad pacing, rating, feedback and analytics, each on a
 * freshly launched MainActivity. AdView.loadAd writes a log line tagged "AdView" starting with
 * "loadAd", so ad loads are counted from the shadow log. Analytics hits are likewise read from
 * "Tracker" log lines. Rating is driven by adding and removing package-manager entries so that,
 * one by one, the store link, the web link and then neither can be opened.
 */
package com.ralnerel.metrominder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Ad pacing, rate and feedback, analytics, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PageInterfaceTest {
	/**
	 * The store link is tried first and the web page is the fallback.
	 */
	private static final String STORE = "market://details?id=com.ralnerel.metrominder";
	private static final String WEB = "https://play.google.com/store/apps/details?id=com.ralnerel.metrominder";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebAppInterface mminder;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		mminder = (WebAppInterface) shadowOf(activity.homeWebView).getJavascriptInterface("mminder");
	}

	/**
	 * Idles the looper first so loads posted to the main thread are counted. The count is
	 * cumulative, so callers take differences.
	 */
	private long bannerLoads() {
		ShadowLooper.idleMainLooper();
		return ShadowLog.getLogsForTag("AdView").stream().filter(log -> log.msg.startsWith("loadAd")).count();
	}

	/** The screen's metric calls, as the trip page's timer makes them; returns the banners shown. */
	private long metrics(String screenName) {
		// Makes 300 metric calls for one screen. For example, 20 new load lines divided by 2 gives
		// 10 banners.
		long before = bannerLoads();
		for (int i = 0; i < 300; i++) {
			mminder.handleScreenMetric(screenName, "A03", "B02", "A02", "Red");
		}
		// each banner shown is loaded twice by handleScreenView
		return (bannerLoads() - before) / 2;
	}

	@Test
	public void adsArePacedPerScreenWhileTheAppIsInFront() {
		// Opening a screen shows one banner, which produces two load lines.
		mminder.handleScreenView("viewTrip", "A03", "B02", "A02", "Red");
		assertEquals(2, bannerLoads());
		// The first 300 metric calls on viewTrip yield 10 banners and the next 300 yield none, so
		// pacing stops new banners for that screen in this run.
		assertEquals(10, metrics("viewTrip"));
		assertEquals(0, metrics("viewTrip"));

		// A new screen view starts its own pacing, and home again yields 10 banners.
		mminder.handleScreenView("home", "", "", "", "");
		assertEquals(10, metrics("home"));

		mminder.handleScreenView("viewAlerts", "", "", "", "");
		PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// No banners are shown while the screen is off, nor after the activity is paused.
		shadowOf(power).setIsInteractive(false);
		assertEquals(0, metrics("viewAlerts"));
		shadowOf(power).setIsInteractive(true);
		controller.pause();
		assertEquals(0, metrics("viewAlerts"));
	}

	/**
	 * A made-up activity entry that lets the package manager resolve a view intent, so
	 * startActivity succeeds for it.
	 */
	private static ResolveInfo handler() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "browser";
		info.activityInfo.name = "browser.Main";
		return info;
	}

	@Test
	public void rateAppTriesStoreThenWebThenToasts() {
		// With activity checking on, starting an intent that nothing resolves throws
		// ActivityNotFoundException, which is how each failed attempt shows up.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), handler());
		mminder.btnRateAppOnClick(null);
		assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());

		// With the store entry removed, the same click falls back to a plain view intent for the
		// web page.
		shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), "browser");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), handler());
		mminder.btnRateAppOnClick(null);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(WEB, web.getDataString());

		// When neither link resolves, no activity starts and a toast, shown after idling, asks the
		// user to install the market app.
		shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), "browser");
		mminder.btnRateAppOnClick(null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackOpensAChooserAroundSend() {
		// Feedback starts a chooser whose EXTRA_INTENT is a send intent.
		mminder.btnFeedbackOnClick(null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
	}

	@Test
	public void systemEventsGoToTheAppsTracker() {
		// The bridge uses the application's default tracker, and one system event produces exactly
		// one logged hit. The hit carries the event name, the line and the three stations joined
		// with " > " in the order they were passed.
		assertSame(((AnalyticsApplication) activity.getApplication()).getDefaultTracker(), mminder.mTracker);
		mminder.handleSystemEvent("tripStarted", "A03", "A02", "B02", "Red");
		assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());
		String hit = ShadowLog.getLogsForTag("Tracker").get(0).msg;
		assertTrue(hit, hit.contains("UA-00000000-0") && hit.contains("tripStarted") && hit.contains("Red")
				&& hit.contains("A03 > A02 > B02"));
	}
}
