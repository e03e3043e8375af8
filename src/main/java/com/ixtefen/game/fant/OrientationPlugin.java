/*
 * Reports whether auto-rotate is on: GetDeviceOrientationState returns the ACCELEROMETER_ROTATION
 * setting, which is 1 when enabled and 0 when off or unset. Init only posts an empty task to the
 * UI thread.
 */
package com.ixtefen.game.fant;

import android.app.Activity;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class OrientationPlugin {
	
	public void Init() 
	{		
		final Activity _activity = UnityPlayer.currentActivity;
		_activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
			}
		});
	}
	
	public int GetDeviceOrientationState()
	{
		return Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);	
	}
	 
}
