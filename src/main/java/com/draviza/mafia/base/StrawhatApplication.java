/*
 * Stores the running Application statically so getContext can return its application context
 * anywhere, or null before onCreate runs.
 */
package com.draviza.mafia.base;

import android.content.Context;

public class StrawhatApplication extends StrawhatBaseApplication{
	private static StrawhatApplication mInstance;

	@Override
	public void onCreate() {
		mInstance = this;
		super.onCreate();
	}

	public static Context getContext() {
		if (mInstance != null) {
			return mInstance.getApplicationContext();
		} else {
			return null;
		}

	}
}
