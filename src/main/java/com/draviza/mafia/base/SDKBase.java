/*
 * A do-nothing implementation of SDKBaseInterface: each lifecycle callback and each game command
 * has an empty body. A caller can therefore forward every activity event and command to it without
 * checks, and a subclass only overrides what it handles.
 */
package com.draviza.mafia.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The SDK object MainActivity builds when the manifest names none: every callback and command does nothing.
 * Game SDKs extend it and override what they handle.
 */
public class SDKBase implements SDKBaseInterface {
	/**
	 * The activity lifecycle callbacks return at once, so the order in which the host calls them
	 * has no effect here.
	 */
	@Override
	public void onCreate(Bundle saveInstanceState) {}

	@Override
	public void onStart() {}

	@Override
	public void onStop() {}

	@Override
	public void onRestart() {}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	@Override
	public void onDestroy() {}

	@Override
	public void onBackPressed() {}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

	@Override
	public void onNewIntent(Intent intent) {}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

	/**
	 * From here on, each command takes its message string unparsed and ignores it, so a null or
	 * empty message makes no difference.
	 */
	@Override
	public void Init(String message) {}

	@Override
	public void Login(String message) {}

	@Override
	public void Logout(String message) {}

	@Override
	public void ExitGame(String message) {}

	@Override
	public void Pay(String message) {}

	@Override
	public void SdkMoveAccount(String message) {}

	@Override
	public void CreateRole(String message) {}

	@Override
	public void SubmitExtendData(String message) {}

	/**
	 * Like every command here, the body is empty, so a call has no effect unless a subclass
	 * overrides it.
	 */
	@Override
	public void CreateFloatButton(String message) {}

	@Override
	public void DestoryFloatButton(String message) {}

	@Override
	public void OpenCustomer(String message) {}

	@Override
	public void Share(String message) {}

	@Override
	public void RequestShopInfo(String message) {}
}
