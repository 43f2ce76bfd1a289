/*
 * Stand-in for Google's ad service (com.google.android.gms.ads), which is not built here: a plain
 * view that layouts inflate; loadAd takes the request and shows nothing, so destroy has nothing
 * to free.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Loads nothing, unlike the real AdView.
	 */
	public void loadAd(AdRequest adRequest) {
	}

	public void destroy() {
	}
}
