package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ad service's banner view, not the real library: the ad service is not rebuilt
 * here. It keeps the size and unit it is given and logs each load instead of fetching an ad.
 */
public class AdView extends View {
	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "loadAd unit=" + adUnitId + " size=" + adSize);
	}

	public void destroy() {
		Log.i("AdView", "destroy unit=" + adUnitId);
	}
}
