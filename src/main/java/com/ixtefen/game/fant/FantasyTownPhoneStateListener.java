/*
 * Pauses a VideoView while the phone rings and resumes it once the call state is idle again,
 * keeping a running total of playback time in milliseconds. Init must be called first with the
 * view and the moment playback began; until then every callback returns at once. Other call
 * states, such as off-hook, fall to the default case and change nothing.
 */
package com.ixtefen.game.fant;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.VideoView;

class FantasyTownPhoneStateListener extends PhoneStateListener {

	private static final String TAG = "UnityMediaPlayer";

	VideoView videoView = null;
	private int currentVideoPosition = 0;
	long durationTime = 0;
	long startTime = 0;

	public void Init(VideoView _videoView, long _startTime) {
		videoView = _videoView;
		startTime = _startTime;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		
		if(videoView == null)
			return;
		
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			
			videoView.resume();
			
			if(durationTime!=0){
				videoView.seekTo((int)durationTime);
				startTime = System.currentTimeMillis();
				Log.d(TAG, "durationTime - " + durationTime);
			}
			
			Log.d(TAG, "CALL_STATE_IDLE" + " - " + currentVideoPosition);
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			
			videoView.pause();
			
			// Adds the time played since startTime: started at 1000 and ringing at 4000 gives
			// durationTime 3000. The idle case then seeks to 3000 ms and restarts the clock, so
			// later calls keep adding to the same total.
			durationTime += (System.currentTimeMillis() - startTime);
			
			currentVideoPosition = videoView.getCurrentPosition();
			Log.d(TAG, "CALL_STATE_RINGING" + " - " + currentVideoPosition);
			break;

		default:
			break;
		}
	}
}
