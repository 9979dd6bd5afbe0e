/*
 * Builds the main screen: it inflates the layout, sets up the WebView that runs the bundled web
 * app, and registers a WebAppInterface under the JavaScript name mminder so page scripts can call
 * native code. It also creates a bottom banner AdView sized from the screen width in dp and hands
 * it to the interface, whose screen-view calls load ads into it. On a configuration change the
 * banner is destroyed and replaced by one sized for the new width, and the interface's reference
 * is updated so later loads reach the new view. Small helpers show an alert dialog, read an asset
 * file and widen file-URL access on newer platforms.
 */
package com.ralnerel.metrominder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Fragment that shows the web app and its banner ad */
public class mainContent extends Fragment {

	WebView myWebView;

	private static final int BANNER_AD_HEIGHT = 50;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int IAB_LEADERBOARD_WIDTH = 728;

	

	public WebAppInterface webInterface;	
	private LinearLayout mainLayout;

	private AudioManager mAudioManager;

	public AdView saveAdView;
	
	/**
	 * Converts a width in dp to pixels with the current density and compares it with the screen
	 * width; at density 2.0 a 320 dp ad needs 640 px.
	 */
	protected boolean canFit(int adviewWidth)
	  {
	    int adwidth_px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adviewWidth, this.getResources().getDisplayMetrics());
	    final DisplayMetrics metrics = getResources().getDisplayMetrics();
	    return metrics.widthPixels>=adwidth_px;
	  }
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout must contain webView and main_layout, since both are looked up
		// below.
		final View rootView = inflater.inflate(R.layout.activity_home, container, false);
		Log.v("mainContentView", "Initializing");
		WebView homeWebView = (WebView)rootView.findViewById(R.id.webView);  
		//Save the reference to the variable on the activity
		((MainActivity) getActivity()).homeWebView = homeWebView;		
		homeWebView.setWebViewClient(new WebViewClient() {
		});
    	homeWebView.setBackgroundColor(0x336699ff);
    	homeWebView.getSettings().setDomStorageEnabled(true);
    	homeWebView.getSettings().setAllowFileAccess(true);
		homeWebView.getSettings().setJavaScriptEnabled(true);
		//Instantiate the webInterface
        webInterface = new WebAppInterface(homeWebView.getContext());
        ((MainActivity) getActivity()).webAppInterface = webInterface;
        webInterface.webView = homeWebView;
        // The tracker comes from the application object, which must be an AnalyticsApplication.
        webInterface.mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        myWebView = homeWebView;
    	myWebView.setBackgroundColor(0x336699ff);
    	myWebView.getSettings().setDomStorageEnabled(true);
    	myWebView.getSettings().setAllowFileAccess(true);
		myWebView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so the page's scripts find the mminder object when they first
        // run.
        myWebView.addJavascriptInterface(webInterface, "mminder");
        
        //Enable Database Storage Capabilities
        myWebView.getSettings().setDatabaseEnabled(true);
        getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        
    	myWebView.setWebChromeClient(new WebChromeClient() {
	   });
    	// setAllowUniversalAccessFromFileURLs exists from API 16, hence the check for versions
    	// above 15.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
    		fixJellyBeanIssues();
    	}
    	// Remote debugging of WebViews is available from API 19.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      	  	//Remote WebView debugging
       	  	WebView.setWebContentsDebuggingEnabled(true);
       	}
    	myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		Log.v("mainContentView", "Loading Index.html");
		myWebView.loadUrl("file:///android_asset/www/index.html");

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        // Pins the banner to the bottom and centres it horizontally.
	        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        params.addRule(RelativeLayout.CENTER_HORIZONTAL);	
				
		Log.v("mainContentView", "Creating Ad View");
	    AdView adView = new AdView(getActivity().getApplicationContext());
	    //Pick the ad size from the screen width in dp
	    Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        // dp width is pixel width divided by density: 1080 px at density 3.0 gives 360 dp and a
        // standard banner, while 1536 px at 2.0 gives 768 dp, which reaches the 728 dp leaderboard
        // width.
        float density  = getResources().getDisplayMetrics().density;

        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;
        System.out.println("WebView Width = " + dpWidth + " Height: "+dpHeight);
	    
	    // Every width below the leaderboard width gets a standard banner here, on either side of
	    // the 468 dp split.
	    if (dpWidth >= IAB_LEADERBOARD_WIDTH) {
        	System.out.println("Setting Large Ad Banner");
	    	adView.setAdSize(AdSize.LEADERBOARD);
			adView.setAdUnitId("/24223374/MM_LargeLeader_App");
	    } else {
        	if (dpWidth<468) {
            	System.out.println("Setting SMALL Ad Banner");
            	adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId("/24223374/MM_Home_Mobile_App");	  
	    	}  else {
	        	System.out.println("Setting SMALL Ad Banner");
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId("/24223374/MM_Home_Mobile_App");	    	
			}
    	}
	    adView.setLayoutParams(params);
	    

	    	
	    Log.v("FragmentMenu", "Does not Look Initialized");
	    mainLayout=(LinearLayout) rootView.findViewById(R.id.main_layout);
	    // No ad is requested here; the first load happens when the page calls handleScreenView
	    // through the interface.
	    mainLayout.addView(adView, params);
	    saveAdView=adView;
	    // The interface keeps its own reference so its ad loads target this view.
	    webInterface.mainAdView = adView;
	      
		return rootView;
	}
	
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {
		//Replace the ad view with one sized for the new configuration
	    super.onConfigurationChanged(newConfig);  
	    // The current view is read from the interface, then destroyed and detached from its
	    // LinearLayout parent before a replacement is built.
	    saveAdView = webInterface.mainAdView;
	    saveAdView.destroy();
	    LinearLayout parent = (LinearLayout)saveAdView.getParent();
	    parent.removeView(saveAdView);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    //Pick the ad size from the screen width in dp
	    Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;

        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;
        System.out.println("WebView Width = " + dpWidth + " Height: "+dpHeight);
        // Unlike onCreateView, the new view uses the activity as its context.
        AdView adView = new AdView(getActivity());
		// An IllegalStateException while setting size or unit id is caught, and the view is still
		// added and loaded below.
		try {
		    // Widths of 728 dp or more get a leaderboard, 468 to 727 dp a standard banner, and
		    // below 468 dp a smart banner that spans the screen width.
		    if (dpWidth >= IAB_LEADERBOARD_WIDTH) {
	        	System.out.println("Setting Large Ad Banner");
		    	adView.setAdSize(AdSize.LEADERBOARD);
				adView.setAdUnitId("/24223374/MM_LargeLeader_App");
		    } else {
	        	if (dpWidth<468) {
	            	System.out.println("Setting SMALL SMART Ad Banner");
	                adView.setAdSize(AdSize.SMART_BANNER);	
					adView.setAdUnitId("/24223374/MM_Home_Mobile_App");	  
		    	}  else {
		        	System.out.println("Setting SMALL Ad Banner");
		            adView.setAdSize(AdSize.BANNER);	
					adView.setAdUnitId("/24223374/MM_Home_Mobile_App");	    	
		    		}
		    	}
		    
		} catch (IllegalStateException e) {
		}

	    adView.setLayoutParams(params);
	    mainLayout.addView(adView, params);
	    saveAdView = adView;
	    webInterface.mainAdView = adView;
	    // The replacement is loaded here, so a banner shows without waiting for the page's next
	    // screen view.
	    AdRequest adRequestAV = new AdRequest.Builder().build();
	    saveAdView.loadAd(adRequestAV);

	}

    
	public String SendMMAlert(String message, String soundName) {
        // Must run on the UI thread, since it builds and shows a dialog. show does not block, so
        // "OK" is returned as soon as the dialog appears; the Close button with a null listener
        // just dismisses it. soundName is not read.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("MetroMinder");

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting "Close" Button
        alertDialog.setNeutralButton("Close", null);

        // Showing Alert Message
        alertDialog.show();
        return "OK";
    }	
     
	/**
	 * Reads an asset text file line by line and appends the lines with no separator, so line
	 * breaks are lost: lines a and b give "ab". Any error is swallowed and the text read so far,
	 * possibly empty, is returned.
	 */
	public String ReadFromfile(String fileName, Context context) {
		StringBuilder ReturnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			fIn = context.getResources().getAssets()
					.open(fileName);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {
				ReturnString.append(line);
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			// Closing a reader also closes the stream beneath it; errors while closing are
			// ignored.
			try {
				if (isr != null)
					isr.close();
				if (fIn != null)
					fIn.close();
				if (input != null)
					input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}
		return ReturnString.toString();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)	
	protected void fixJellyBeanIssues() {
		try {
			myWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

		} catch (NullPointerException e) {
		}
	}
}
