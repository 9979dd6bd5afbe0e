/*
 * Checks the arrival alarm from scheduling to the alert screen under Robolectric. The page's
 * `mminder` bridge, taken from a launched MainActivity, books an RTC_WAKEUP alarm whose
 * PendingIntent broadcasts to mmAlert with the message and sound as extras. Sending that
 * PendingIntent posts a notification and starts MMAlertHandler. That screen vibrates, plays the
 * named sound and shows a dialog whose neutral button finishes it. Each test launches its own
 * activity, and the shadowed AlarmManager and main looper carry state between steps inside a test.
 */
package com.ralnerel.metrominder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The arrival alarm, its broadcast and the alert screen. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	/**
	 * Application context shared by the helpers; the alarm manager's shadow is where each test
	 * reads the scheduled alarms.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	/**
	 * Sets up MainActivity through create, start and resume, then returns the object it registered
	 * on homeWebView under the JavaScript name "mminder", so a test calls exactly what page script
	 * would call.
	 */
	private WebAppInterface launchMinder() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return (WebAppInterface) shadowOf(activity.homeWebView).getJavascriptInterface("mminder");
	}

	/**
	 * Calendar months are zero-based, hence month - 1, and clear() zeroes the milliseconds and
	 * other fields. For example (2027, 3, 4, 7, 8, 9) gives the default-zone instant 2027-03-04
	 * 07:08:09.000, which is compared exactly with the alarm's trigger time.
	 */
	private static long localTime(int year, int month, int day, int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);
		return cal.getTimeInMillis();
	}

	/**
	 * The alarm must wake the device at the exact instant, and its saved intent must be an
	 * explicit broadcast to mmAlert carrying Message and SoundName extras.
	 */
	private static void assertAlarm(ShadowAlarmManager.ScheduledAlarm alarm, long time, String message, String sound) {
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(time, alarm.getTriggerAtMs());
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), mmAlert.class), broadcast.getComponent());
		assertEquals(message, broadcast.getStringExtra("Message"));
		assertEquals(sound, broadcast.getStringExtra("SoundName"));
	}

	@Test
	public void pageSetsAndCancelsTheArrivalAlarm() {
		WebAppInterface mminder = launchMinder();
		mminder.setMMNotification("2027-03-04 07:08:09", "Arriving at Metro Center", "rapidbeeps.mp3");
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
		assertAlarm(shadowOf(alarmManager).getNextScheduledAlarm(), localTime(2027, 3, 4, 7, 8, 9),
				"Arriving at Metro Center", "rapidbeeps.mp3");

		// A second booking must replace the first: the count stays at 1 and the one alarm now
		// holds the new time and extras.
		mminder.setMMNotification("2027-12-31 23:59:00", "Arriving at Foggy Bottom", "toysiren.mp3");
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
		assertAlarm(shadowOf(alarmManager).getNextScheduledAlarm(), localTime(2027, 12, 31, 23, 59, 0),
				"Arriving at Foggy Bottom", "toysiren.mp3");

		// After cancelling the trip, no alarm is left pending.
		mminder.cancelTracking();
		assertNull(shadowOf(alarmManager).getNextScheduledAlarm());

		// The receiver's own SetAlarm keeps a single alarm as well; after two calls, the pending
		// broadcast holds the extras of the later call.
		mmAlert receiver = new mmAlert();
		receiver.SetAlarm(context, "Arriving at Gallery Place", "sirenalarm.mp3");
		receiver.SetAlarm(context, "Arriving at Dupont Circle", "alarmclock.mp3");
		Intent broadcast = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("Arriving at Dupont Circle", broadcast.getStringExtra("Message"));
		assertEquals("alarmclock.mp3", broadcast.getStringExtra("SoundName"));
		receiver.CancelAlarm(context);
		assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
	}

	@Test
	public void firedAlarmPostsNotificationAndStartsAlertScreen() throws Exception {
		launchMinder().setMMNotification("2027-03-04 07:08:09", "Arriving at Gallery Place", "sirenalarm.mp3");
		// Sending the PendingIntent delivers the broadcast, and idling the main looper lets the
		// receiver's work run before the checks.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by id 0, and its text must be the alarm's message.
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Arriving at Gallery Place", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_launcher, notification.icon);

		// The activity start is recorded on the application's shadow, and it must forward both
		// extras to MMAlertHandler.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MMAlertHandler.class.getName(), started.getComponent().getClassName());
		assertEquals("Arriving at Gallery Place", started.getStringExtra("Message"));
		assertEquals("sirenalarm.mp3", started.getStringExtra("SoundName"));
	}

	@Test
	public void alertScreenVibratesPlaysAndClosesWithItsDialog() throws Exception {
		// The expected sound source is built from the same asset the screen should open, sounds/
		// followed by the SoundName extra.
		AssetFileDescriptor sound = context.getAssets().openFd("sounds/singletone500hz.mp3");
		// Maps each descriptor to a key built only from its offset, so the source built here
		// equals the one the player records from its own descriptor for the same asset; without it
		// the equality check at the end would compare distinct descriptors.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		DataSource soundSource = DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
		// Registers the asset as playable, with a duration of 1000 ms and no preparation delay, so
		// the player can prepare and start at once.
		ShadowMediaPlayer.addMediaInfo(soundSource, new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects each MediaPlayer as it is created, which lets the test require exactly one
		// player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		Intent intent = new Intent(context, MMAlertHandler.class)
				.putExtra("Message", "Arriving at Judiciary Square")
				.putExtra("SoundName", "singletone500hz.mp3");
		ActivityController<MMAlertHandler> controller = Robolectric.buildActivity(MMAlertHandler.class, intent).setup();

		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrator patterns alternate off and on in milliseconds: start at once, buzz 100, pause
		// 100, buzz 300, pause 100, buzz 200.
		assertArrayEquals(new long[] { 0, 100, 100, 300, 100, 200 }, shadowOf(vibrator).getPattern());
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		assertEquals(soundSource, shadowOf(players.get(0)).getDataSource());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Arriving at Judiciary Square", shadowOf(dialog).getMessage().toString());
		// Clicking the neutral button and idling the looper must leave the alert screen finishing.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(controller.get().isFinishing());
	}
}
