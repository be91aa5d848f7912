/*
 * Static helpers that report whether the active network is connected, and whether it is Wi-Fi.
 * Every query reads appContext, so init must run before the first call.
 */
package com.evretec.bigcat.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers questions about the network from the ConnectivityManager. It keeps the application
 * context handed to init, which SoundboardApplication does when the app starts, so its callers
 * need no Context.
 */
public class ConnectivityUtil {

	private static Context appContext;

	private ConnectivityUtil() { }

	static void init(Context context) {
		// Keeps the application context rather than the caller's, so an Activity passed in is not
		// held.
		appContext = context.getApplicationContext();
	}

	/**
	 * The application context given to init.
	 */
	static Context getContext() {
		return appContext;
	}

	/**
	 * True when the active network is connected.
	 */
	static boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * True when the active network is a connected Wi-Fi network. Safe to call from a worker
	 * thread.
	 */
	static boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager connectivityManager =
				(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo();
	}
}
