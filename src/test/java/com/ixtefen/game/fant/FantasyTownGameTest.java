/*
 * Drives the game through PlayGame and checks, under Robolectric, what each plugin call leaves on
 * Android's side: window flags, views found in the decor view, system settings, alarms and
 * notifications, and video state. Each test gets a fresh PlayGame from start. Calls go through
 * game.call, with the plugin and method named in one dotted string and every argument passed as a
 * string. In the notification test, SetNotification has to come before each fireAlarm, since
 * fireAlarm fires whatever alarm is scheduled next.
 */
package com.ixtefen.game.fant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The game's own jobs from the start: the activity, the loading indicator, the auto-rotate
 * setting, local notifications and the movie paused during a call.
 */
@RunWith(RobolectricTestRunner.class)
public class FantasyTownGameTest {
    /**
     * Fresh for each test; the tests touch only its activity and its call method.
     */
    private PlayGame game;

    @Before
    public void start() throws Exception {
        game = new PlayGame();
    }

    /**
     * Depth-first search from view for the first instance of type, checking the view itself before
     * its children in child order. It gives null when none exists, so a missing spinner or caption
     * shows up as a NullPointerException in the asserts.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void activityIsImmersiveSwallowsBackAndTellsWhetherItRuns() {
        // Masking with 0x1006 checks that all three of those bits are set in the decor view's
        // flags and ignores any others.
        assertEquals(0x1006, game.activity.getWindow().getDecorView().getSystemUiVisibility() & 0x1006);
        // Back must be swallowed, so the activity stays unfinished.
        game.activity.onBackPressed();
        assertFalse(game.activity.isFinishing());
        // The static flag is true after setup and must drop to false on pause.
        assertTrue(FantasyTownUnityActivity.isActivityRunning);
        game.activity.onPause();
        assertFalse(FantasyTownUnityActivity.isActivityRunning);
    }

    @Test
    public void indicatorShowsUpdatesAndHidesTheSpinnerAndCaption() throws Exception {
        game.call("IndicatorPlugin.Init");
        // The first argument is where the spinner's centre goes across: with 300, a 40-pixel-wide
        // spinner must stand at x 280, as the assert below checks.
        game.call("IndicatorPlugin.StartLoadingIndicator", "300", "200", "Loading");
        View decor = game.activity.getWindow().getDecorView();
        ProgressBar spinner = find(decor, ProgressBar.class);
        StrokeTextView caption = find(decor, StrokeTextView.class);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(spinner.getIndeterminateDrawable() != null);
        assertEquals(300 - spinner.getWidth() * 0.5f, spinner.getX(), 0.01f);
        assertEquals("Loading", caption.getText().toString());
        // The spinner turns about its own centre, wherever it stands.
        Animation turn = spinner.getAnimation();
        // Sizes the animation for a 40 by 40 view in an 800 by 600 parent, so its centre is (20,
        // 20); whatever angle it has reached at 250 ms, that point must map to itself.
        turn.initialize(40, 40, 800, 600);
        turn.setStartTime(0);
        Transformation quarter = new Transformation();
        turn.getTransformation(250, quarter);
        float[] centre = {20, 20};
        quarter.getMatrix().mapPoints(centre);
        assertEquals(20, centre[0], 0.01f);
        assertEquals(20, centre[1], 0.01f);

        game.call("IndicatorPlugin.UpdateIndicatorText", "50%");
        assertEquals("50%", caption.getText().toString());

        game.call("IndicatorPlugin.StopLoadingIndicator");
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.GONE, caption.getVisibility());
    }

    @Test
    public void orientationStateIsTheAutoRotateSetting() throws Exception {
        // The plugin answers with the raw accelerometer_rotation value, so writing 1 and then 0
        // must come back as 1 and then 0.
        Settings.System.putInt(game.activity.getContentResolver(), "accelerometer_rotation", 1);
        assertEquals(1, game.call("OrientationPlugin.GetDeviceOrientationState"));
        Settings.System.putInt(game.activity.getContentResolver(), "accelerometer_rotation", 0);
        assertEquals(0, game.call("OrientationPlugin.GetDeviceOrientationState"));
    }

    /**
     * Schedules a notification with the given id and title; every other argument stays fixed,
     * including the small icon name and the activity class checked below.
     */
    private void setNotification(String id, String title) throws Exception {
        game.call("UnityNotificationManager.SetNotification", id, "1000", title, "Your crops are ready", "ticker",
                "0", "0", "0", "notification_large", "notification_small", "0", "1", FantasyTownUnityActivity.class.getName(), "Farm", "1");
    }

    /** Fires the next alarm's broadcast, as the alarm manager does when it is due. */
    private void fireAlarm() throws Exception {
        // Sending the next scheduled alarm's PendingIntent only queues the broadcast, so the main
        // looper is idled to run the receiver before the caller asserts.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.activity.getSystemService(Context.ALARM_SERVICE));
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationIsShownOnlyWhileTheGameIsNotInFront() throws Exception {
        NotificationManager manager = (NotificationManager) game.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The activity is still in front after setup, so the fired alarm must post nothing.
        setNotification("7", "Soon");
        fireAlarm();
        assertEquals(0, shadowOf(manager).size());

        // The same id again brings its new title.
        setNotification("7", "Harvest");
        // Pausing sends the game to the back, so this alarm must post notification 7 with the
        // replaced title.
        game.activity.onPause();
        fireAlarm();
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("Harvest", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(game.activity.getResources().getIdentifier("notification_small", "drawable", game.activity.getPackageName()),
                shown.getSmallIcon().getResId());
        assertTrue(shown.getLargeIcon() != null);

        game.call("UnityNotificationManager.CancelAll");
        assertEquals(0, shadowOf(manager).size());

        setNotification("8", "Harvest");
        // Cancelling id 8 before it fires must also cancel its alarm, leaving none scheduled.
        game.call("UnityNotificationManager.CancelNotification", "8");
        assertNull(shadowOf((AlarmManager) game.activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void ringingCallPausesTheMovieAndItsEndResumesIt() {
        // The movie activity takes the video from the intent's data and must hand that URI to its
        // VideoView.
        Intent intent = new Intent(game.activity, FantasyTownMovieActivity.class).setData(Uri.parse("file:///sdcard/opening.mp4"));
        ActivityController<FantasyTownMovieActivity> movie = Robolectric.buildActivity(FantasyTownMovieActivity.class, intent).setup();
        ShadowVideoView video = shadowOf(find(movie.get().getWindow().getDecorView(), VideoView.class));
        assertEquals("file:///sdcard/opening.mp4", video.getVideoURIString());

        TelephonyManager telephony = (TelephonyManager) movie.get().getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow telephony manager tells registered listeners of the state change; ringing
        // must pause the video and going idle must resume it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(ShadowVideoView.RESUME, video.getCurrentVideoState());
    }
}
