/*
 * Shows a loading spinner with a centred caption over the Unity view, driven by calls from the
 * game. Each public method posts its work to the UI thread of Unity's current activity, so the
 * views are only touched there. Init builds a full-screen transparent overlay once, adds the
 * spinner and caption to it, and hides both. StartLoadingIndicator centres them on a point and
 * spins the bar, UpdateIndicatorText changes the caption while the spinner shows, and
 * StopLoadingIndicator hides both. The views are created lazily and reused across calls.
 */
package com.ixtefen.game.fant;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class IndicatorPlugin {

	
	ProgressBar progressBar = null;
	StrokeTextView textView = null;
	RelativeLayout pblayout = null;
	int degree = 0;

	/**
	 * The point the spinner was last centred on; UpdateIndicatorText uses it to centre the caption
	 * again after its text changes size.
	 */
	float centerX;
	float centerY;
	
	public void Init() {
		
		final Activity _unityPlayerActivity = UnityPlayer.currentActivity;
		_unityPlayerActivity.runOnUiThread(new Runnable() {
			public void run() {
								
				// The overlay is added to the activity content only once; later Init calls just
				// make it visible again.
				if(pblayout == null)
					pblayout = CreateRelativeLayout(_unityPlayerActivity);

				pblayout.setVisibility(View.VISIBLE);
				pblayout.setFocusable(true);
				
				if(progressBar == null){
					progressBar = CreateProgressBar(_unityPlayerActivity);
	                pblayout.addView(progressBar);
				}
                // INVISIBLE keeps the view measured and laid out, so its width and height are
                // known when StartLoadingIndicator centres it.
                progressBar.setVisibility(View.INVISIBLE);
                
                if(textView == null){
                	textView = CreateStrokeTextView(_unityPlayerActivity);
					pblayout.addView(textView);
				}
                textView.setText("0%");
                textView.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Init must have run first, because pblayout is only created there and is used below.
	 */
	public void StartLoadingIndicator(final float _x, final float _y, final String _text) {
		
		final Activity _unityPlayerActivity = UnityPlayer.currentActivity;
		_unityPlayerActivity.runOnUiThread(new Runnable() {
			public void run() {
			
				if(progressBar == null){
					progressBar = CreateProgressBar(_unityPlayerActivity);
	                pblayout.addView(progressBar);
				}
                
                // Centres on (_x, _y) by shifting back half the measured size: a 100-pixel-wide
                // bar at _x 500 gets its left edge at 450.
                progressBar.setX(_x - (progressBar.getWidth()*0.5f));
                progressBar.setY(_y - (progressBar.getHeight()*0.5f));
                
                // Turns in place about the spinner's own centre, one turn per 1000 ms, repeating
                // forever.
                RotateAnimation rotate = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setInterpolator(new LinearInterpolator());    
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setDuration(1000);
                
                // Clears any rotation left from an earlier call before the fresh one starts.
                progressBar.clearAnimation();
                progressBar.startAnimation(rotate);
                progressBar.setVisibility(View.VISIBLE);
                
                if(textView == null){
                	textView = CreateStrokeTextView(_unityPlayerActivity);
					pblayout.addView(textView);
				}
                
                textView.setText(_text);
                textView.setX(_x - (textView.getWidth()*0.5f));
                textView.setY(_y - (textView.getHeight()*0.5f));
                textView.setVisibility(View.VISIBLE);

                // Saved so UpdateIndicatorText can centre new text on the same point.
                centerX = _x;
                centerY = _y;
			}
		});
	}
	
	public void StopLoadingIndicator() {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				
				if (progressBar != null) {
					// The animation is stopped before hiding, so no rotation keeps running on the
					// hidden bar.
					progressBar.clearAnimation();
					progressBar.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
            }
        });
	}
	
	public void UpdateIndicatorText(final String _text) {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Text changes only while the spinner is visible, so updates after
				// StopLoadingIndicator are dropped; progressBar must already exist by this point.
				if(textView !=null && progressBar.getVisibility() == View.VISIBLE){
					
					textView.setText(_text);
	                // Centres using the width from the last layout pass, which may still be the
	                // width of the previous text.
	                textView.setX(centerX - (textView.getWidth()*0.5f));
	                textView.setY(centerY - (textView.getHeight()*0.5f));
					textView.setVisibility(View.VISIBLE);
				}
            }
        });
	}


	private RelativeLayout CreateRelativeLayout(Activity _activity){
	
		RelativeLayout relativeLayout = new RelativeLayout(_activity);
        RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Fills the whole window on top of the existing content; its background is fully
        // transparent, so only its children show.
        _activity.addContentView(relativeLayout, relativeParam);
        relativeLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		
		return relativeLayout;
	}
	
	private ProgressBar CreateProgressBar(Activity _activity){
		
		ProgressBar progressBar = new ProgressBar(_activity);        
		progressBar.setIndeterminate(true);
		// Indeterminate bar drawn with the app's loadingui drawable.
		progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(_activity, R.drawable.loadingui));

		return progressBar;
	}
	
	private StrokeTextView CreateStrokeTextView(Activity _activity){
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
		
		StrokeTextView textView = new StrokeTextView(_activity);
		textView.setLayoutParams(layoutParams);
		textView.setTextSize(14f);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundColor(Color.TRANSPARENT);
		// White 14sp text with a 4-pixel black outline drawn by StrokeTextView.
		textView.EnableStroke(true, 4.0f,Color.BLACK);
		
		return textView;
	}
}
