/*
 * Bridges the web app in the WebView to native services: JavaScript calls these methods for
 * station and line data from a local SQLite database, string settings in the default shared
 * preferences, toasts, analytics events, the trip alarm and ad refreshes. Each database lookup
 * ends in runQuery, which turns every result row into a JSON object and returns the array as text.
 * Ad pacing is shared state: handleScreenMetric counts calls against a random threshold and a
 * per-screen cap, and when both allow it, it calls handleScreenView to load a new ad. The alarm is
 * scheduled for the mmAlert receiver, and CancelAlarm builds a matching intent to remove it.
 */
package com.ralnerel.metrominder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAppInterface extends MainActivity  {
	
	public WebView webView;
	public AdView mainAdView;
	public static GoogleAnalytics analytics;
	public Tracker mTracker;
	
	public PowerManager powermanager;
	
	Random randomGenerator = new Random();

	/**
	 * Upper bound on ads loaded by handleScreenMetric for one screen; totalDisplays counts toward
	 * it and is reset only when handleScreenView sees a different screen name.
	 */
	private Integer maxDisplays = 10;
	private Integer totalDisplays=0;
	/**
	 * Number of handleScreenMetric calls that must be exceeded before the next ad load; it starts
	 * at 0 to 9 and is redrawn by updateInterval and after each load.
	 */
	private Integer randomNumber=randomGenerator.nextInt(10);
	/**
	 * Calls to handleScreenMetric since the last ad load; handleScreenView resets it to 0.
	 */
	private Integer displayIteration=0;
	private String currentScreen="";
	/**
	 * Last arguments given to handleScreenView, kept in fields so the Runnable it posts to the UI
	 * thread can read them.
	 */
	public String SN;
	public String SS;
	public String ES;
	public String CS;
	public String LN;
	
    Context mContext;
    /**
     * The database is null until mmDBOpen or the first runQuery, and mmDBClose sets it back to
     * null so the next query reopens it.
     */
    private MMDBOpenHelper dbHelper;
    private SQLiteDatabase database;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        // mContext is used for preferences, system services, toasts and starting activities; the
        // helper is created here, but the database is opened lazily.
        mContext = c;
    	dbHelper = new MMDBOpenHelper(c);

    }

    @JavascriptInterface
    public String mmDBOpen() throws SQLException  {
       // Opens or creates the database through the helper and returns a fixed marker string to the
       // JavaScript caller.
       database = dbHelper.getWritableDatabase();
       return "databaseOpen";
    }
    
    @JavascriptInterface
    public void mmDBClose() {
    	// Closing the helper invalidates the database object, so it is cleared to make runQuery
    	// open a new helper on its next call.
    	dbHelper.close();
    	database = null;
    }
    
    @JavascriptInterface
    public String getItem(String itemName) {
    	// Returns null when no value is stored under itemName.
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);  
        return preferences.getString(itemName,null);	  
    }
    
    @JavascriptInterface
    public void setItem(String itemName, String item) {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);  
    	SharedPreferences.Editor editor = preferences.edit();  
        // commit writes synchronously before returning, so a getItem that follows sees the new
        // value.
        editor.putString(itemName, item);
        editor.commit();
    }
    
    @JavascriptInterface
    public String getTripSummaryData(String rn, String rln, String ss, String es) {
        // Only rln filters the query; rn, ss and es are not read. sqlEscapeString wraps the value
        // in single quotes and doubles any quote inside it, and String.valueOf turns a null name
        // into the text null, which is then matched literally.
        String queryString; 
        //For Metro Lines, get sequences and return id, name, and stationName
        queryString = "SELECT * FROM stationSequences INNER JOIN stations ON stations.stationCode = stationSequences.stationCode WHERE route_short_name = " + DatabaseUtils.sqlEscapeString(String.valueOf(rln)) + " ORDER BY stationSequence;";
        //Run the query and return the resulting JSONArray as a String
        return runQuery(queryString);
    }

    
    @JavascriptInterface    
    public String getStationList(String routeLineName) {
        String queryString;
        // Only these seven exact, case-sensitive names count as metro lines; any other value, even
        // an empty string, returns every station sorted by name and then by LineCode1 descending.
        // A null routeLineName throws here.
        if (routeLineName.equals("Red") || routeLineName.equals("Orange") || routeLineName.equals("Green") || routeLineName.equals("Yellow") || routeLineName.equals("Blue") || routeLineName.equals("YellowPlus") || routeLineName.equals("Silver")) {
        	//For Metro Lines, get sequences and return id, name, and stationName
        	queryString = "SELECT * FROM stationSequences INNER JOIN stations ON stations.stationCode = stationSequences.stationCode WHERE route_short_name = " + DatabaseUtils.sqlEscapeString(routeLineName) + " GROUP BY stationSequence;";
        } else {
        	//For Non-Metro Lines, get all stations and return id,name, and primaryLine
        	queryString = "SELECT * FROM stations ORDER BY stationName, LineCode1 DESC;"; 
        }

        //Run the query and return the resulting JSONArray as a String
        return runQuery(queryString);
    }
    
    @JavascriptInterface
    public String getLineDetails(String rln) {
        // Builds the same ordered, escaped query as getTripSummaryData for the given line.
        String queryString; 
        //For Metro Lines, get sequences and return id, name, and stationName
        queryString = "SELECT * FROM stationSequences INNER JOIN stations ON stations.stationCode = stationSequences.stationCode WHERE route_short_name = " + DatabaseUtils.sqlEscapeString(String.valueOf(rln)) + " ORDER BY stationSequence;";
        //Run the query and return the resulting JSONArray as a String
        return runQuery(queryString);
    }
    
    @JavascriptInterface
    public String runQuery(String queryString) {
        JSONArray dataArray = new JSONArray();
        Cursor cursor;
        
        // Reopens through a fresh helper when mmDBClose has run or mmDBOpen was never called.
        if (database == null) {
        	//Need to reopen the database
        	dbHelper = new MMDBOpenHelper(mContext);
            database = dbHelper.getWritableDatabase();  
        } 
        // Runs whatever SQL text it is given with no bound arguments; callers embed and escape
        // their own values.
        cursor = database.rawQuery(queryString, null);

        // On an empty result moveToFirst leaves the cursor past the last row, so the loop is
        // skipped and "[]" is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          // New row
          JSONObject dataObj = new JSONObject();

          // Loop through each column and add it to the JSONOBject
          int numColumns = cursor.getColumnCount();
          for (int i = 0; i < numColumns; i++) {
            try {
              // Every column is read as a string. With SELECT * over a join, columns sharing a
              // name such as stationCode map to one key and the later column wins; a SQL NULL
              // gives a null value, and put with null removes the key, so that column is absent
              // from the row object.
              dataObj.put(cursor.getColumnName(i), cursor.getString(i));
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          // Add the JSONObject to the array
          dataArray.put(dataObj);

          // Move to the next row
          cursor.moveToNext();
        }
        cursor.close();
        return dataArray.toString();
      }
    
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
    
    @JavascriptInterface
    public void handleScreenView(String screenName, String startStation, String endStation, String currentStation, String lineName) {
    	// Stores the screen context; displayIteration is reset so handleScreenMetric starts
    	// counting afresh after any screen view.
    	SN = screenName;
        SS = startStation;
        ES = endStation;
        CS = currentStation;
        LN = lineName;
    	displayIteration=0;
    	//Clear Display Counts
    	if (!screenName.equals(currentScreen)) {
    		totalDisplays = 0;
    	}
    	currentScreen=screenName;
    	// Views must be touched on the UI thread, while methods called from JavaScript run on a
    	// WebView background thread, so the ad load is posted.
    	runOnUiThread(new Runnable(){ 
    		@Override 
    		public void run() {
    			AdRequest.Builder adReqBuilder = new AdRequest.Builder();
    			AdRequest adRequest = adReqBuilder.build();
    			mainAdView.loadAd(adRequest);
    			Integer updateAd = 0;
    			if (SS!="") updateAd = 1;
    			if (ES!="") updateAd = 1;
    			if (CS!="") updateAd = 1;
    			if (LN!="") updateAd = 1;
    			if (updateAd == 1) {
    			}
    			mainAdView.loadAd(adRequest);
    		} 
    	});
    }
    
    @JavascriptInterface
    public void updateInterval() {
    	// Draws a threshold from 3 to 9 inclusive, since nextInt(7) yields 0 to 6.
    	randomNumber=randomGenerator.nextInt(7)+3;
    }
    
    @JavascriptInterface
    public void handleScreenMetric(String screenName, String startStation, String endStation, String currentStation, String lineName) {
        // powerManager is an inherited field; the screen state is queried only once
        // displayIteration has passed 1, so the first two calls after a reset assume the screen is
        // on.
        powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = true;
        if (displayIteration > 1 && powerManager != null) {
        	// isInteractive exists from API 20; older versions use isScreenOn.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        		screenOn=powerManager.isInteractive();
        	} else {
        		screenOn=powerManager.isScreenOn();
        	}        	
        }
        // The mmActive preference must be exactly the string true for a load to happen.
        String mmActive = getItem("mmActive");
        displayIteration++;
    	// displayIteration is incremented before the test, so with randomNumber 5 the first five
    	// calls pass and the sixth (6 > 5) loads an ad, provided fewer than maxDisplays have
    	// loaded on this screen and the screen is on.
    	if (displayIteration>randomNumber && totalDisplays < maxDisplays && screenOn && mmActive.equals("true")) {
    		totalDisplays = totalDisplays+1;
    		displayIteration=0;

    		//Set a new random number
    		randomNumber=randomGenerator.nextInt(7)+randomGenerator.nextInt(7)+2;
    		// handleScreenView also resets displayIteration and, because the screen name is
    		// unchanged, keeps totalDisplays.
    		handleScreenView(screenName,startStation,endStation,currentStation,lineName);
    	}
    }
    
    @JavascriptInterface    
    public void handleSystemEvent(String eventName, String startStation, String currentStation, String endStation, String lineName) {
    	// The parameter order here is start, current, end, unlike the start, end, current order of
    	// the screen methods; for start A, current B and end C the label is A > B > C, with the
    	// line name as category.
    	mTracker.send(new HitBuilders.EventBuilder().setCategory(lineName).setAction(eventName)
    			.setLabel(startStation + " > " + currentStation + " > " + endStation).build());
    }
    
    @JavascriptInterface
    public void setMMNotification(String mmAlertTime, String mmAlertMessage, String mmAlertSound) {
    	setMMAlert(mmAlertTime, mmAlertMessage, mmAlertSound);
    }
    
    @JavascriptInterface
    public void cancelTracking() {
    	// Removes the pending trip alarm scheduled by setMMAlert, if any.
    	CancelAlarm(mContext);
    }
    
    @JavascriptInterface
    private void setMMAlert(String mmAlertTime, String message, String soundName) {
    	// Schedules the MetroMinder alert broadcast
    	AlarmManager am =( AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    	// Targets the mmAlert receiver, whose onReceive reads the Message and SoundName extras.
    	Intent intent = new Intent(mContext, mmAlert.class);
    	intent.putExtra("Message", message);
    	intent.putExtra("SoundName", soundName);
    	// Replaces the extras of a pending alert, so a new trip's alert carries its own message and sound
    	PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	// Set Calendar
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	// clear resets every field, including the time just set, so only the parsed values below
    	// determine the alarm, with milliseconds left at zero.
    	cal.clear();  
    	
    	//mmAlertTime in YYYY-MM-DD HH:MM:SS
    	String[] pieces = mmAlertTime.split(" ");
    	// Expects one space between date and time and colon-separated hours, minutes and seconds;
    	// any other shape throws here or in parseInt, and nothing is scheduled.
    	String[] timePieces = pieces[1].split(":");
    	String[] datePieces = pieces[0].split("-"); 

    	// Calendar months are zero-based, so a month piece of 03 becomes index 2, March; the hour
    	// is hour-of-day, so 14:30:00 means 2:30 PM in the device's time zone.
    	cal.set(Integer.parseInt(datePieces[0]), Integer.parseInt(datePieces[1])-1, Integer.parseInt(datePieces[2]), Integer.parseInt(timePieces[0]), Integer.parseInt(timePieces[1]), Integer.parseInt(timePieces[2]));
    	System.out.println(mmAlertTime);
    	// One-shot alarm
    	am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    	}
    

    /**
     * Builds an intent equal to the one used in setMMAlert, with the same receiver and request
     * code 0; extras are ignored when matching, so this finds the pending alarm whatever its
     * message, and cancel removes it.
     */
    public void CancelAlarm(Context context) {
        // Create an intent to point to the alarm class
        Intent i = new Intent(context, mmAlert.class);
        // Set the pending intent.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
        // Create an Alarm Manager object.
        AlarmManager alarmManager =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancel the alarms which are already set with the
        // pending intent.
        alarmManager.cancel(sender);
    }
    
    /**
     * Returns false instead of throwing when no installed app handles the intent.
     */
    private boolean MyStartActivity(Intent aIntent) 
    {
    	try
    	{
    		mContext.startActivity(aIntent);
    		return true;
    	}
    	catch (ActivityNotFoundException e)
    	{
    		return false;
    	}
    }

    @JavascriptInterface
    public void btnRateAppOnClick(View v){
    	//Rate App
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	// First tries the store app's scheme, then the same listing over https in a browser, and
    	// shows a toast only if both fail.
    	intent.setData(Uri.parse("market://details?id=com.ralnerel.metrominder"));
    	if (!MyStartActivity(intent))
    	{
    		// Market (Google play) app seems not installed, let's try to open a webbrowser
    		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.ralnerel.metrominder"));
    		if (!MyStartActivity(intent))
    		{
    			// Well if this also fails, we have run out of options, inform the user.
    			Toast.makeText(mContext, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
    		}
    	}
    }

    @JavascriptInterface
    public void btnFeedbackOnClick(View v){   
    	// Wrapped in a chooser below, so the user picks the sending app; recipient, subject and
    	// body are prefilled from the strings given here.
    	Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
    	feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"Email Address"});
    	feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Subsjsct");
    	feedbackIntent.putExtra(Intent.EXTRA_TEXT, "Message");
    	mContext.startActivity(Intent.createChooser(feedbackIntent, "Feedback"));
    }
}
