/*
 * Receives the trip alarm broadcast scheduled with request code 0, reads its message and sound
 * name, posts a notification that reopens the main activity when tapped, and starts the
 * MMAlertHandler activity with the same extras. SetAlarm and CancelAlarm build the same
 * PendingIntent as the scheduling code, so scheduling replaces any pending alarm and cancelling
 * removes it whatever its extras.
 */
package com.ralnerel.metrominder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

public class mmAlert extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception in the body is only printed, so a failure stops the notification and the
		// handler activity without crashing the receiver.
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// The partial wake lock is held just while the extras are read and is released before
			// the notification is posted.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MetroMinderAlert");
			wl.acquire();
			Bundle bundle = intent.getExtras();
			String Message = bundle.getString("Message");
			String SoundName = bundle.getString("SoundName");
			wl.release();
			//Resolve the alarm sound (not used further)

			Uri mmAlarmSound;
			
			// Names outside these six leave mmAlarmSound unassigned.
			if (SoundName.equals("alarmclock.mp3")) {
				mmAlarmSound = Uri.parse("file:///android_asset/sounds/alarmclock.mp3");
			} else if (SoundName.equals("alarmclocklow.mp3")) {
				mmAlarmSound = Uri.parse("file:///android_asset/sounds/alarmclocklow.mp3");
			} else if (SoundName.equals("rapidbeeps.mp3")) {
				mmAlarmSound = Uri.parse("file:///android_asset/sounds/rapidbeeps.mp3");
			} else if (SoundName.equals("singletone500hz.mp3")) {
				mmAlarmSound = Uri.parse("file:///android_asset/sounds/singletone500hz.mp3");
			} else if (SoundName.equals("sirenalarm.mp3")) {
				mmAlarmSound = Uri.parse("file:///android_asset/sounds/sirenalarm.mp3");
			} else if (SoundName.equals("toysiren.mp3")) {
				mmAlarmSound = Uri.parse("file:///android_asset/sounds/toysiren.mp3");
			}

			//Generate a notification
			NotificationCompat.Builder mBuilder;
			NotificationManager mNotificationManager;
				mNotificationManager = 
				    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				// The PendingIntent to launch our activity if the user selects this notification
				Intent resultIntent = new Intent(context, MainActivity.class);
				// Brings an existing MainActivity to the front instead of stacking a new one.
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PendingIntent contentIntent = PendingIntent.getActivity(context,
				    0, resultIntent, 0);

				// Show notification (Only Once)
				mBuilder = new NotificationCompat.Builder(context).setAutoCancel(true).setOnlyAlertOnce(true);
				// Id 0 means each alert replaces the previous one; auto-cancel removes it when
				// tapped, and only-alert-once keeps a repost of a still-shown notification from
				// sounding again.
				mNotificationManager.notify(
					    0, 
					    mBuilder.setSmallIcon(R.drawable.ic_launcher)
					    	.setContentTitle("MetroMinder Alert!")
					        .setContentText(Message)
					        .setContentIntent(contentIntent)
					        .setWhen(System.currentTimeMillis())
					        .build());
			Intent i = new Intent(context,MMAlertHandler.class);
			i.putExtra("Message", Message);
			i.putExtra("SoundName", SoundName);
			// NEW_TASK is needed because a receiver's context is not an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Schedules the same broadcast for the current time, so it fires at once; FLAG_UPDATE_CURRENT
	 * swaps the new extras into the shared PendingIntent, and set replaces any alarm already
	 * pending on it.
	 */
	public void SetAlarm(Context context,String message, String soundName)
		{
		AlarmManager am =( AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, mmAlert.class);
		intent.putExtra("Message", message);
		intent.putExtra("SoundName", soundName);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Fire the alarm right away
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
		}

	/**
	 * Extras are not part of intent matching, so this cancels the pending alarm whatever message
	 * it carries.
	 */
	public void CancelAlarm(Context context) {
        // Create an intent to point to the alarm class
        Intent i = new Intent(context, mmAlert.class);

        // Set the pending intent.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);

        // Create an Alarm Manager object.
        AlarmManager alarmManager =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Cancel the alarms which are already set with the
        // pending intent.
        alarmManager.cancel(sender);
    }

}
