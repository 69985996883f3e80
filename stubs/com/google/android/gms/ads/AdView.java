/*
 * Stand-in for the ad library's banner view: a plain view that shows "Ad" once an ad is loaded.
 * No network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	/**
	 * Ignores the request and fetches nothing, whereas the library loads an ad over the network.
	 */
	public void loadAd(AdRequest request) {
		setText("Ad");
	}
}
