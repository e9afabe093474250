/*
 * Stores the application context in a static field during onCreate, so code without its own
 * context, such as Settings, can reach assets; before that it is null.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * The application, which keeps its context for the classes that have none
 */
public class GBApplication extends Application {

	private static Context mAppContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mAppContext = getApplicationContext();
	}

	/**
	 * Gets the application context.
	 *
	 * @return the application context
	 */
	public static Context getAppContext() {
		return mAppContext;
	}
}
