/*
 * Exercises MainActivity's navigation drawer, action bar, back and volume keys, and ad banner
 * under Robolectric, with a freshly set-up activity before each test. Native code steers the page
 * by loading javascript: URLs into homeWebView, so most checks read the last URL the WebView
 * loaded. settleDrawer pumps the main looper in frame-sized steps so drawer slides finish before
 * the open-or-closed checks. storeScreen writes the page's current screen through the bridge's
 * setItem, which is what the back-key handling reads.
 */
package com.ralnerel.metrominder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The main screen as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Rebuilt by launch() before each test; the controller is kept so a test can pause the
	 * activity or change its configuration.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private DrawerLayout drawer;
	private ListView drawerList;
	private WebView webView;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		drawer = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
		drawerList = (ListView) activity.findViewById(R.id.list_slidermenu);
		webView = activity.homeWebView;
	}

	/**
	 * Each navigation command is a javascript: URL, so the last loaded URL is the last command
	 * sent to the page.
	 */
	private String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** Lets the drawer's slide run to its end, as frames would. */
	private void settleDrawer() {
		// One hundred 16 ms steps cover about 1.6 s of frames; computeScroll advances the drawer's
		// slide each frame as drawing would, and without it the drawer could stay part-way open.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	/**
	 * Opens the drawer and waits until it is fully open, so later checks start from a known state.
	 */
	private void openDrawer() {
		drawer.openDrawer(drawerList);
		settleDrawer();
		assertTrue(drawer.isDrawerOpen(drawerList));
	}

	/**
	 * Stores the page's current screen under "screenName", the value the back key reads to choose
	 * between going back in the page and leaving.
	 */
	private void storeScreen(String screenName) {
		((WebAppInterface) shadowOf(webView).getJavascriptInterface("mminder")).setItem("screenName", screenName);
	}

	@Test
	public void startShowsDrawerPageAndBanner() {
		// Seven drawer entries: the first six switch pages and the seventh ends the trip.
		assertEquals(7, drawerList.getAdapter().getCount());
		assertEquals("file:///android_asset/www/index.html", lastUrl());
		// The bridge registered on the WebView must be the same object the activity keeps as
		// webAppInterface.
		assertSame(activity.webAppInterface, shadowOf(webView).getJavascriptInterface("mminder"));
		AdView banner = activity.webAppInterface.mainAdView;
		// The banner sits in main_layout at index 1, below the WebView at index 0, and uses the
		// small banner size at this test's default screen size.
		LinearLayout mainLayout = (LinearLayout) banner.getParent();
		assertEquals(R.id.main_layout, mainLayout.getId());
		assertEquals(1, mainLayout.indexOfChild(banner));
		assertSame(webView, mainLayout.getChildAt(0));
		assertSame(AdSize.BANNER, banner.getAdSize());
		assertEquals("/24223374/MM_Home_Mobile_App", banner.getAdUnitId());
	}

	@Test
	public void drawerItemsSwitchPagesAndCloseTheDrawer() {
		String[] pages = { "#home", "#selectStations", "#viewAlerts", "#loadFavorite", "#viewTrip", "#mmSettings" };
		// Each item click closes the drawer, so it is reopened before every item. Item i must load
		// the changePage command for pages[i].
		for (int i = 0; i < pages.length; i++) {
			openDrawer();
			shadowOf(drawerList).performItemClick(i);
			settleDrawer();
			assertEquals("javascript:$.mobile.changePage('" + pages[i] + "' );", lastUrl());
			assertFalse(drawer.isDrawerOpen(drawerList));
		}
		// The seventh item (index 6) is clicked without opening the drawer; it goes home and also
		// calls cancelActiveTrip.
		shadowOf(drawerList).performItemClick(6);
		assertEquals("javascript:$.mobile.changePage('#home' ); cancelActiveTrip();", lastUrl());
	}

	@Test
	public void actionBarTogglesDrawerAndOpensSettings() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// While the drawer is closed the settings action is shown; once the drawer is open,
		// preparing the menu again hides it.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_settings).isVisible());

		// The home button toggles the drawer: the first press opens it, and the second press below
		// closes it.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settleDrawer();
		assertTrue(drawer.isDrawerOpen(drawerList));
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_settings).isVisible());

		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settleDrawer();
		assertFalse(drawer.isDrawerOpen(drawerList));

		// Choosing settings reports the item as handled and opens the settings page.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings)));
		assertEquals("javascript:$.mobile.changePage('#mmSettings' );", lastUrl());
	}

	@Test
	public void backKeyGoesBackClosesDrawerThenLeavesFromHome() {
		// On any screen other than home, back is consumed and the page goes one step back in its
		// history.
		storeScreen("viewTrip");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:history.go(-1);", lastUrl());

		// On home with the drawer open, back only closes the drawer: the last URL is still the
		// earlier history command, so nothing new was sent to the page.
		storeScreen("home");
		openDrawer();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settleDrawer();
		assertFalse(drawer.isDrawerOpen(drawerList));
		assertEquals("javascript:history.go(-1);", lastUrl());

		// Dispatching through a DispatcherState pairs the down and up events as a real press. On
		// home with the drawer closed, the down event only cancels the page's timers, and the up
		// event reaches the default back handling, which finishes the activity.
		KeyEvent.DispatcherState keyState = new KeyEvent.DispatcherState();
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, keyState, activity);
		assertEquals("javascript:cancelTimers();", lastUrl());
		assertFalse(activity.isFinishing());
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, keyState, activity);
		assertTrue("the default back handling leaves the app", activity.isFinishing());
	}

	@Test
	public void volumeKeysStepWithinRange() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Volume keys move the music stream one step at a time: 5 goes to 6 and back to 5. At the
		// maximum and at 0 the level stays where it is.
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * Starts at 400dp portrait so the change to 800dp landscape crosses a width boundary.
	 */
	@Test
	@Config(qualifiers = "w400dp-h800dp-port")
	public void rotationReplacesTheBannerForTheNewWidth() {
		AdView before = activity.webAppInterface.mainAdView;
		RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
		// After the change, the old banner is detached (its parent is null) and a new leaderboard
		// banner is shown in main_layout.
		controller.configurationChange();
		AdView wide = activity.webAppInterface.mainAdView;
		assertTrue(wide != before);
		assertEquals(null, before.getParent());
		assertEquals(View.VISIBLE, wide.getVisibility());
		assertEquals(R.id.main_layout, ((View) wide.getParent()).getId());
		assertSame(AdSize.LEADERBOARD, wide.getAdSize());
		assertEquals("/24223374/MM_LargeLeader_App", wide.getAdUnitId());

		// Going back to 400dp portrait brings the smart banner, not the small banner shown at
		// launch.
		RuntimeEnvironment.setQualifiers("w400dp-h800dp-port");
		controller.configurationChange();
		assertSame(AdSize.SMART_BANNER, activity.webAppInterface.mainAdView.getAdSize());
	}
}
