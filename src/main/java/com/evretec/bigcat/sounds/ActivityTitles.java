/*
 * Turns an index in the app's list of activity classes into that activity's manifest label: it
 * builds a ComponentName in the app's package and asks the PackageManager for that activity's
 * label.
 */
package com.evretec.bigcat.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles {

	private ActivityTitles() { }

	/**
	 * The label that the manifest gives the activity at activityIndex, or "" for an index that is
	 * not in the list.
	 */
	public static String getTitle(Context context, int activityIndex) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// Negative or too-large indexes give "" instead of an exception.
		if (activityIndex < 0 || activityIndex >= classNames.length) {
			return "";
		}
		ComponentName component = new ComponentName(context.getPackageName(),
				context.getPackageName() + "." + classNames[activityIndex]);
		try {
			PackageManager packageManager = context.getPackageManager();
			return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
