/*
 * Application subclass whose onCreate hands the application context to ConnectivityUtil once per
 * process, before any activity or service is created.
 */
package com.evretec.bigcat.sounds;

import android.app.Application;

/**
 * The app's Application: hands its context to ConnectivityUtil before any component runs.
 */
public class SoundboardApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityUtil.init(this);
	}
}
