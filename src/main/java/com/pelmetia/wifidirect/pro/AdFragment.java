/*
 * Inflates a banner-ad layout, and when P.isPro gives -1 or 0, shows the banner and starts loading
 * a request built with a fixed list of test devices. onCreateView calls initAd after the layout is
 * inflated, and onDestroyView destroys the banner.
 */
package com.pelmetia.wifidirect.pro;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdFragment extends Fragment{

private View mContentView = null;
/**
 * Set only by initAd. It stays null if initAd never found a view, and onDestroyView checks for
 * that.
 */
private AdView _adView;

public AdFragment() {}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

}

/**
 * Needs mContentView from onCreateView, or it only logs an error. The step argument is never read.
 */
protected void initAd(int step) {
	Log.d("WifiDirect", "initAd from fragment...");
	
	if (mContentView != null) {
		_adView = (AdView)mContentView.findViewById(R.id.adView1);
		
		// ads are shown only when not running as pro
		if (P.isPro(getActivity()) == -1 || P.isPro(getActivity()) == 0) {
			_adView.setVisibility(View.VISIBLE);
		
			
			// Create an ad request. 
			AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("C6020397DEEF577FBF05C7B53C3205F4")
				.addTestDevice("E06BA0F6754AF384637104158728AA9E")
				.addTestDevice("418A638E0E85D8B95564ADBC5AE2BB87")
				.addTestDevice("45DEE73A53175E67E46722FDA348948B")
				.addTestDevice("A272C8942400B8B0C49D3BED6DD9DBEA")
	    		.addTestDevice("876810D97BC9A2511BBB89AD804A81D5")
					.build();
			// Start loading the ad in the background.
			_adView.loadAd(adRequest);
		}
	}
	else {
		Log.e("WifiDirect", "mContentView is null in AdFragment");
	}
	
}

@Override
public View onCreateView(LayoutInflater inflater,ViewGroup container,
		Bundle savedInstanceState) {
	Log.d("WifiDirect", getClass().getName() + " onCreateView");
	// The null parent means the root's layout attributes get no container params.
	mContentView = inflater.inflate(R.layout.ad_fragment, null);
	initAd(0);
	return mContentView;
}

@Override
public void onDestroyView() {
	// The banner goes with its view, so it stops loading and frees its content.
	if (_adView != null) {
		_adView.destroy();
	}
	super.onDestroyView();
}

}
