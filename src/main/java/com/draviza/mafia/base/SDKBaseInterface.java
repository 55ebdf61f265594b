/*
 * Declares what a platform SDK adapter must handle: Activity lifecycle and result callbacks
 * forwarded from the host, and game commands such as login, payment and sharing.
 */
package com.draviza.mafia.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface SDKBaseInterface {
	// LifeCycle
	void onCreate(Bundle saveInstanceState);

	void onStart();

	void onStop();

	void onRestart();

	void onPause();

	void onResume();

	void onDestroy();

	void onBackPressed();

	void onWindowFocusChanged(boolean hasFocus);

	void onConfigurationChanged(Configuration newConfig);

	void onActivityResult(int requestCode, int resultCode, Intent intent);

	void onNewIntent(Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

	/**
	 * Each command below takes its arguments packed into one string; the interface fixes no format
	 * for it.
	 */
	void Init(String message);

	void Login(String message);

	void Logout(String message);

	void ExitGame(String message);

	void Pay(String message);

	void SdkMoveAccount(String message);

	void CreateRole(String message);

	void SubmitExtendData(String message);

	void CreateFloatButton(String message);

	void DestoryFloatButton(String message);

	void OpenCustomer(String message);

	void Share(String message);

    void RequestShopInfo(String message);
}
