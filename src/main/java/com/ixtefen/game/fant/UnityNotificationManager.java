/*
 * Schedules local notifications through AlarmManager and posts them when the alarm fires.
 * SetNotification packs the text, icons, switches and target activity into extras on a broadcast
 * Intent aimed at this receiver, and sets an alarm keyed by the notification id. When the
 * broadcast arrives, onReceive drops it if the game activity is in front, if it falls between
 * 21:00 and 08:00 without night permission, or if the message is empty. Otherwise it posts the
 * notification plus a group summary, using a channel on API 26 and later. CancelNotification
 * removes a pending alarm by id, and CancelAll clears the notifications already shown.
 */
package com.ixtefen.game.fant;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class UnityNotificationManager extends BroadcastReceiver {
	/**
	 * Remembers whether the notification channel was already created; it is only set on the API
	 * 26+ path.
	 */
	private SharedPreferences sp;

	public UnityNotificationManager() {
		
	}
	
	/**
	 * Schedules a broadcast to this receiver after _delayTime ms; _id is the PendingIntent request
	 * code, so a new call with the same id replaces that alarm and its extras.
	 */
	public static void SetNotification(int _id, long _delayTime, String _title, String _message, String _tickerText, int _sound, int _vibrate, int _lights, String _largeIconName, String _smallIconName, int _iconColor, int _repeat, String _activityPath, String _channelName, int _nightPush) {

		Activity unityPlayerActivity = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager)unityPlayerActivity.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(unityPlayerActivity, UnityNotificationManager.class);
		intent.putExtra("ticker", _tickerText);
		intent.putExtra("title", _title);
		intent.putExtra("message", _message);
		intent.putExtra("id", _id);
		intent.putExtra("color", _iconColor);
		// The integer switches from Unity become booleans here, and only 1 means on.
		intent.putExtra("sound", _sound==1);
		intent.putExtra("vibrate", _vibrate==1);
		intent.putExtra("lights", _lights==1);
		intent.putExtra("l_icon", _largeIconName);
		intent.putExtra("s_icon", _smallIconName);
		intent.putExtra("activity", _activityPath);
		intent.putExtra("group", _channelName);
		intent.putExtra("nightPush", _nightPush==1);
		
		// On API 23+ _repeat picks the alarm precision: 2 fires exactly even when the device is
		// idle, 1 fires exactly, and any other value lets the system batch it. Below API 23 set is
		// used for every value.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			
			if(_repeat==2)
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+_delayTime, PendingIntent.getBroadcast(unityPlayerActivity, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT));				
			else if(_repeat==1)
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+_delayTime, PendingIntent.getBroadcast(unityPlayerActivity, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT));				
			else 
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + _delayTime, PendingIntent.getBroadcast(unityPlayerActivity, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else{
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + _delayTime, PendingIntent.getBroadcast(unityPlayerActivity, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		FantasyTownUnityActivity activity = (FantasyTownUnityActivity)UnityPlayer.currentActivity;
		// While the game is resumed the alarm is consumed without showing anything, and it is not
		// scheduled again here.
		if(FantasyTownUnityActivity.isActivityRunning)
			return;

		Log.d("FantasyTown", "UnityNotificationManager onReceive");

		Boolean nightPush = intent.getBooleanExtra("nightPush", false);

		if(!nightPush){
			//check nightPush
			Calendar c = Calendar.getInstance();
			// Uses the device's local hour: at 20:59 the hour is 20 and the message shows, while
			// at 21:00 or 07:59 it is dropped unless nightPush was set.
			if(c.get(Calendar.HOUR_OF_DAY)< 8 || c.get(Calendar.HOUR_OF_DAY) >= 21){
				Log.d("FantasyTown", "NightPush Disagree!!!!!!");
				return;
			}
		}

		String ticker = intent.getStringExtra("ticker");
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String smallIcon = intent.getStringExtra("s_icon");
		String largeIcon = intent.getStringExtra("l_icon");
		int iconColor = intent.getIntExtra("color", 0);
		String activityPath = intent.getStringExtra("activity");
		Boolean sound = intent.getBooleanExtra("sound", false);
		Boolean vibrate = intent.getBooleanExtra("vibrate", false);
		Boolean lights = intent.getBooleanExtra("lights", false);
		int id = intent.getIntExtra("id",0);
		String channelName = intent.getStringExtra("group");

		Log.d("FantasyTown", "Push Message - " + message);

		//empty body case does not push
		if(message.length() == 0)
			return;
		
		Class<?> activityClass = null;
		
		try {
			// If the class cannot be found, activityClass stays null and the notification gets an
			// empty Intent instead of a target activity.
			activityClass = Class.forName(activityPath);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		PendingIntent pintent = PendingIntent.getActivity(context, 0, activityClass == null ? new Intent() : new Intent(context, activityClass), 0);

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){ 

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			sp = context.getSharedPreferences("FantasyTownChannel", Context.MODE_PRIVATE);

			//create channelGroup and channel
			if(!sp.getBoolean("FantasyTownChannelCreate",false)){

				// The channel is created once and the stored flag stops any rebuild. Sound,
				// lights, vibration and group name from later calls therefore never reach it, and
				// Android also keeps most channel settings fixed after creation.
				String channelId = "FantasyTown";
				String name = channelId + "Sequence";
				
				// Importance is DEFAULT when the first notification asked for sound, and otherwise
				// LOW, which posts without sound.
				NotificationChannel channel = new NotificationChannel(channelId, name, sound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
				NotificationChannelGroup group = new NotificationChannelGroup(channelName,channelName);
				
				notificationManager.createNotificationChannelGroup(group);
				channel.setGroup(channelName);
				channel.enableLights(lights);
				channel.enableVibration(vibrate);
				channel.setLightColor(Color.GREEN);
				channel.setVibrationPattern(new long[]{100,200,100,200});
				notificationManager.createNotificationChannel(channel);
				sp.edit().putBoolean("FantasyTownChannelCreate",true).apply();
			}

			Resources res = context.getResources();
			
			// Every notification on this path uses the single FantasyTown channel and the caller's
			// group name; setOnlyAlertOnce stops an update to a notification already showing from
			// alerting again.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"FantasyTown")
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(message)
			.setChannelId("FantasyTown")
			.setGroup(channelName)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			.setContentIntent(pintent)
			.setSmallIcon(res.getIdentifier(smallIcon, "drawable", context.getPackageName()))
			.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(largeIcon, "mipmap", context.getPackageName())))
			.setOnlyAlertOnce(true);

			StatusBarNotification sbn[];
			sbn = notificationManager.getActiveNotifications();

			//re-post active notifications of the same group
			for(int i = 0; i < sbn.length;i++){
				// A null channelName skips every re-post, since no group can match it.
				if(channelName != null && channelName.equals(sbn[i].getNotification().getGroup())){
					notificationManager.notify(sbn[i].getId(),sbn[i].getNotification());
				}
			}
			// Posted under the caller's id, so a later notification with the same id replaces it.
			notificationManager.notify(id, builder.build());
			
			// The same builder then becomes the group summary, posted at id 0 with inbox style.
			// Turning alert-once off lets the summary alert each time it is posted.
			builder.setOnlyAlertOnce(false); 
			notificationManager.notify(0, builder.setGroupSummary(true)
					.setStyle(new NotificationCompat.InboxStyle()).build());
		}else{

		// Below API 26 there are no channels, so sound, vibration and lights are set on each
		// notification instead.
		NotificationManagerCompat notifyManager = NotificationManagerCompat.from(context);
		if (notifyManager == null) {
			return;
		}

		Resources res = context.getResources();
		
		NotificationCompat.Builder builderForBasic = new NotificationCompat.Builder(context);
		builderForBasic
		.setContentIntent(pintent)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setContentTitle(title)
		.setContentText(message)
		.setGroup(channelName);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			// Accent colour is only available from API 21.
			builderForBasic.setColor(iconColor);
		}
		// Optional fields are set only when non-empty, so an absent icon name leaves the builder
		// without that icon.
		if (ticker != null && ticker.length() > 0) 
			builderForBasic.setTicker(ticker);
		if (smallIcon != null && smallIcon.length() > 0) 
			builderForBasic.setSmallIcon(res.getIdentifier(smallIcon, "drawable", context.getPackageName()));
		if (largeIcon != null && largeIcon.length() > 0)
			builderForBasic.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(largeIcon, "mipmap", context.getPackageName())));
		if (sound)
			builderForBasic.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if(vibrate)
			builderForBasic.setVibrate(new long[]{100,200,100,200});
		if (lights)
			builderForBasic.setLights(Color.GREEN, 3000, 3000);

			// From API 16, an InboxStyle notification with the same title and text is posted at id
			// 0 first. The individual notification follows under its own id, and both share the
			// group name.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				
				NotificationCompat.Builder builderForBigText = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(message)
				.setGroup(channelName)
				.setStyle(new NotificationCompat.InboxStyle())
				.setContentIntent(pintent)
				.setSmallIcon(res.getIdentifier(smallIcon, "drawable", context.getPackageName()))
				.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(largeIcon, "mipmap", context.getPackageName())));

				Notification basicNotify = builderForBasic.build();
				notifyManager.notify(0, builderForBigText.build());
				notifyManager.notify(id, basicNotify);
			} else{
				// Below API 16 only the basic notification is posted.
				notifyManager.notify(id, builderForBasic.getNotification());
			}
		}
	}
	

	/**
	 * Rebuilds the alarm's PendingIntent from the id and this receiver class; extras take no part
	 * in PendingIntent matching, so they need not be repeated. FLAG_NO_CREATE returns null when no
	 * such alarm exists, and then nothing is cancelled.
	 */
	public static void CancelNotification(int _id){
		
		Activity unityPlayerActivity = UnityPlayer.currentActivity;
		
		AlarmManager alarmManager = (AlarmManager)unityPlayerActivity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pIntent = PendingIntent.getBroadcast(unityPlayerActivity, _id, new Intent(unityPlayerActivity, UnityNotificationManager.class), PendingIntent.FLAG_NO_CREATE);
		
		if(pIntent != null) {
			alarmManager.cancel(pIntent);
			// Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup for this id
			// finds nothing.
			pIntent.cancel();
		}
	}
	
	/**
	 * Removes the notifications the app is already showing; alarms still pending stay scheduled.
	 */
	public static void CancelAll(){
		NotificationManagerCompat notifyManager = NotificationManagerCompat.from(UnityPlayer.currentActivity);
		notifyManager.cancelAll();
	}
}
