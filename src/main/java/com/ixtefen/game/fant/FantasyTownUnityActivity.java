/*
 * Unity host activity that installs multidex, keeps the game fullscreen with hidden system bars,
 * and passes permission and activity results on to the login agent and payment plugins. The system
 * UI flags are built once in onCreate and set again each time the window regains focus. A static
 * flag records whether the activity is between onResume and onPause. UnityNotificationManager
 * reads that flag to skip notifications while the game is in front.
 */
package com.ixtefen.game.fant;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import com.pelrelix.unityplugin.GameConfigs;
import com.pelrelix.unityplugin.GarenaUnityAgent;
import com.zalsabex.sdk.GGPlatform;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class FantasyTownUnityActivity extends UnityPlayerActivity {

	private View decorView;
	private int uiOption;
	/**
	 * Static so the broadcast receiver can read it without an activity reference; it is written
	 * only by onResume and onPause.
	 */
	public static boolean isActivityRunning = false;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must come after super.attachBaseContext so the base context is set before the secondary
		// dex files are loaded.
		MultiDex.install(this);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		decorView = UnityPlayer.currentActivity.getWindow().getDecorView();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{ 
			// Autofill exists only from API 26; the whole window, including every descendant view,
			// is kept out of it.
			decorView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		}
		
		// Starts from the decor view's current flags, so the ones already set are kept and the
		// extra flags are OR-ed on top.
		uiOption = decorView.getSystemUiVisibility();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Adds hide-navigation, then fullscreen and immersive-sticky on the API levels that
			// have them.
			uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		decorView.setSystemUiVisibility(uiOption);
	}

	@Override
	public void onBackPressed() {
		// Swallows the back key, so it never finishes the activity.
		return;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		switch (requestCode) {
		// Request code 90 is the only one handled; any other code falls through and does nothing.
		case 90: {
			// grantResults[0]: 0 when granted, otherwise denied
			if(grantResults.length > 0 ){
				Log.d("Permission5", "grantResults.length" + grantResults.length);
				Log.d("Permission6", "grantResults[0]" + grantResults[0]);
			}
			
			// An empty grantResults array counts as denied here, the same as an explicit refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				GarenaUnityAgent.getInstance().GarenaGuestLoginCallBack();
			} else {
				// denied, but the rationale may still be shown
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// The rationale can still be shown, so the agent is told the check failed
					// instead of the login going ahead.
					GarenaUnityAgent.getInstance().PermissionChkFalse();
				} else {
					// Refused with no rationale to show still carries on to guest login.
					GarenaUnityAgent.getInstance().GarenaGuestLoginCallBack();
				}
			}
			return;
		}
		}
	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The payment request code goes to the payment platform; every other result goes to GGPlatform.
		if(requestCode == GameConfigs.PAYMENT_REQUEST_ID){
			GGAndroidPaymentPlatform.onActivityResult(data);
		}else{
			GGPlatform.handleActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isActivityRunning = true;
	}

	@Override
	protected void onPause() {
		isActivityRunning = false;
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Sets the saved flags again whenever focus returns, so the system bars are hidden
			// again after a dialog or an app switch.
			decorView.setSystemUiVisibility(uiOption);
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
