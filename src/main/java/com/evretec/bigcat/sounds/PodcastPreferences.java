/*
 * Static accessors over the default SharedPreferences; the class cannot be instantiated.
 */
package com.evretec.bigcat.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() { }

	/**
	 * The stored player type, or STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name());
		// The stored string must exactly match a constant name, because valueOf throws
		// IllegalArgumentException for any other value.
		return PlayerType.valueOf(name);
	}
}
