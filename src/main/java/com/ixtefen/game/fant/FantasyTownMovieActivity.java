/*
 * onCreate makes a VideoView the whole content and starts it on the Intent's data URI. It then
 * gives the view and the creation time to the listener and subscribes the listener to call-state
 * changes; onDestroy cancels that subscription.
 */
package com.ixtefen.game.fant;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.VideoView;

/**
 * Plays the movie that its start Intent's data names, full screen, and pauses it during a phone
 * call through FantasyTownPhoneStateListener.
 */
public class FantasyTownMovieActivity extends Activity {

	/**
	 * Kept as a field, not a local, so onDestroy can hand the same listener object back to listen
	 * with LISTEN_NONE.
	 */
	private final FantasyTownPhoneStateListener phoneStateListener = new FantasyTownPhoneStateListener();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setVideoURI(getIntent().getData());
		videoView.start();

		phoneStateListener.Init(videoView, System.currentTimeMillis());
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	protected void onDestroy() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
}
