/*
 * Application base that only adds MultiDex support through MultiDexApplication.
 */
package com.draviza.mafia.base;

import androidx.multidex.MultiDexApplication;

public class StrawhatBaseApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
