/*
 * Hosts the app's single screen: a fragment inside a navigation drawer, with a jQuery Mobile web
 * interface that the activity steers by loading javascript: URLs. Drawer taps and the settings
 * menu item switch web pages, the back key walks the web history until the stored screen name is
 * home, and the volume keys step the music stream. The drawerOpen flag, kept by the drawer toggle
 * callbacks, is read by the back-key handling, and the mmActive preference is set true or false as
 * the activity is created, resumed and paused.
 */
package com.ralnerel.metrominder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

@SuppressLint("SetJavaScriptEnabled")

public class MainActivity extends Activity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private ArrayAdapter<String> mAdapter;
	public PowerManager powerManager;
	/**
	 * Mirrors the drawer state from the toggle's opened and closed callbacks; the back key reads
	 * it to choose between web-history navigation and closing the drawer.
	 */
	private Boolean drawerOpen = false;
	private AudioManager mAudioManager;
	public WebAppInterface webAppInterface;
	public WebAppInterface webInterface;
	public WebView homeWebView;
	WebView myWebView;

	/**
	 * Converts adWidth from density-independent pixels to pixels and compares it with the screen
	 * width; for example 320 dp at a density of 2.0 is 640 px, which fits a 720 px wide screen.
	 */
	protected boolean canFit(int adWidth) {
		int adWidthPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources()
						.getDisplayMetrics());

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels >= adWidthPx;
	}

	/**
	 * Labels are shown in array order, and their indexes are the positions displayView switches
	 * on.
	 */
	private void addDrawerItems() {
		String[] drawerItems = { "Home", "Stations/Trips", "Alerts", "Favorites",
				"Active Trip", "Settings", "Cancel Active Trip" };
		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, drawerItems);
		mDrawerList.setAdapter(mAdapter);
	}

	/**
	 * Positions match the order of drawerItems in addDrawerItems; changing either list requires
	 * changing the other.
	 */
	private void displayView(int position) {

		switch (position) {
		case 0:
			System.out.println("0");
			// Loading a javascript: URL runs the script in the page already loaded, here asking
			// jQuery Mobile to change to the page with the given id.
			homeWebView.loadUrl("javascript:$.mobile.changePage('#home' );");
			break;
		case 1:
			System.out.println("1");
			homeWebView
					.loadUrl("javascript:$.mobile.changePage('#selectStations' );");
			break;
		case 2:
			System.out.println("2");
			homeWebView
					.loadUrl("javascript:$.mobile.changePage('#viewAlerts' );");
			break;
		case 3:
			System.out.println("3");
			homeWebView
					.loadUrl("javascript:$.mobile.changePage('#loadFavorite' );");
			break;
		case 4:
			System.out.println("4");
			homeWebView
					.loadUrl("javascript:$.mobile.changePage('#viewTrip' );");
			break;
		case 5:
			System.out.println("5");
			homeWebView
					.loadUrl("javascript:$.mobile.changePage('#mmSettings' );");
			break;
		case 6:
			System.out.println("5");
		     // Returns to the home page and then calls the page's cancelActiveTrip function in the
		     // same script.
		     homeWebView.loadUrl("javascript:$.mobile.changePage('#home' ); cancelActiveTrip();");
		     break;

		default:
			break;
		}

		// Runs for every position, including unknown ones, so a tap always closes the drawer.
		mDrawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// While this activity is in front, the hardware volume keys act on the music stream, the
		// same stream onKeyDown adjusts.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		addDrawerItems();
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				drawerOpen = false;
				System.out.println("Drawer Open? " + drawerOpen);
				getActionBar().setTitle("");
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				drawerOpen = true;
				System.out.println("Drawer Open? " + drawerOpen);
				getActionBar().setTitle("");
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
		};

		// The toggle listens to drawer slides so it can animate the home icon and fire the opened
		// and closed callbacks above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		
		



		// The fragment is placed into frame_container, then the drawer starts closed with the
		// first row selected but not checked.
		mainContent fragment = new mainContent();
		if (fragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();

			mDrawerList.setItemChecked(0, false);
			mDrawerList.setSelection(0);
			setTitle("");
			mDrawerLayout.closeDrawer(mDrawerList);

		}

		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i,
					long id) {

				System.out.println("Item Clicked: " + i);
				displayView(i);

			}
		});

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // commit writes synchronously, so mmActive is stored before onCreate returns; onPause and
        // onResume flip it as the activity leaves and returns to the foreground.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("mmActive", "true");
        editor.commit();


		
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onPause() {
		super.onPause();  // Always call the superclass method first
		System.out.println("Application PAUSED");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("mmActive", "false");
        editor.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();  // Always call the superclass method first
		System.out.println("Application RESUMED");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("mmActive", "true");
        editor.commit();
        
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		System.out.println("onOptionsItemSelected");
		// The action bar home/up should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			System.out.println("condition true");
		}

		switch (item.getItemId()) {

		// Handle action settings selection
		case R.id.menu_settings:
			System.out.println("menu_settings");
			homeWebView.loadUrl("javascript:$.mobile.changePage('#mmSettings' );");
			consumed = true;
			break;

		default:
			System.out.println("default");
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		System.out.println("onPrepareOptionsMenu");
		// If the nav drawer is open, hide action items related to the content
		// view
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		// Called after invalidateOptionsMenu in the drawer callbacks; this local drawerOpen
		// shadows the field and reads the layout's live state.
		menu.findItem(R.id.menu_settings).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Any title passed in is ignored; the action bar title is always set empty.
		getActionBar().setTitle("");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts as true, so keys handled here are reported as consumed and the system's default
		// action does not also run.
		boolean returnValue = true;
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_BACK:
			
			System.out.println("KEYCODE BACK: Drawer Open? " + drawerOpen);
			
			final SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(this);

			final String screenName = sPreferences.getString("screenName", null);
			
			// On any page other than home with the drawer closed, back steps the web history; with
			// the drawer open it closes the drawer; otherwise it stops the page timers and hands
			// the key to the default handling.
			if (!screenName.equals("home") && drawerOpen == false) {
				
				this.homeWebView.loadUrl("javascript:history.go(-1);");
				returnValue = true;
			}else if (mDrawerLayout.isDrawerOpen(mDrawerList)){
				mDrawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
			}else {
				System.out.println("Turn Off Polling");
				this.homeWebView.loadUrl("javascript:cancelTimers();");
		        returnValue = super.onKeyDown(keyCode, event);
			}
			
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			int direction;
			// ADJUST_LOWER is -1 and ADJUST_RAISE is 1, so direction is added straight to the
			// current level.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				direction = AudioManager.ADJUST_LOWER;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				direction = AudioManager.ADJUST_RAISE;
			} else {
				direction = AudioManager.ADJUST_SAME;
			}
			int changeVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC) + direction;
			int maxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        // Out-of-range steps are dropped: at level 15 with a maximum of 15, volume up gives 16
	        // and nothing changes, yet the key is still consumed.
	        if (changeVolume >= 0 && changeVolume <= maxVolume) {
	        	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						changeVolume, AudioManager.FLAG_SHOW_UI);
	        }
			break;
		}
		return returnValue;
	}

}
