/*
 * Stand-in for Google's banner view (com.google.android.gms.ads), which no registry reachable here
 * serves. An ad service is not rebuilt: the view keeps the banner's place and fetches no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// No ad service is reached, so there is nothing to load.
	}
}
