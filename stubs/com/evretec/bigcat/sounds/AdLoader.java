package com.evretec.bigcat.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: a plain replacement that lets the app's code run. It makes no network
 * call and shows no ad; the ad layout stays empty.
 */
public final class AdLoader {

	private AdLoader() { }

	/** Would load an ad into adLayout; the stand-in leaves it empty. */
	public static void load(Activity activity, LinearLayout adLayout) {
	}

	/** Would resume ads after the screen comes back; the stand-in has none. */
	public static void resume() {
	}
}
