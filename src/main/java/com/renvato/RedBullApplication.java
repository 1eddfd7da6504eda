/*
 * On creation, stores the package name and the application instance in static fields, which stay
 * null until onCreate runs.
 */
package com.renvato;

import android.app.Application;

public class RedBullApplication extends Application {

	public static String PACKAGE_NAME;

	private static RedBullApplication sInstance = null;

	public static final String TAG = "redbull";

	public static RedBullApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		PACKAGE_NAME = getApplicationContext().getPackageName();
        
		sInstance = this;
	}
}
