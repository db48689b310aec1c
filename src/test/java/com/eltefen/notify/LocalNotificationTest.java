/*
 * Schedules notifications under integer keys and checks that a later send replaces an earlier one
 * with the same key, and that cancelling one key leaves the others. Sending the alarm's pending
 * intent posts the notification with its texts and the app icon. Tapping the notification opens
 * the activity that resolves as the launcher, and cancelAllNotification clears every shown
 * notification.
 */
package com.eltefen.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.eltefen.syachihocall.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
	@Test
	public void alarmPostsTheNotificationUnderItsKey() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowNotificationManager shown = shadowOf(activity.getSystemService(NotificationManager.class));
		long when = System.currentTimeMillis() + 5 * 60 * 1000;

		LocalNotification notification = new LocalNotification();
		notification.sendNotification("Old", "Old", "Old", when, 7);
		// A second send under key 7 replaces the first, so the text posted below is this one's,
		// not "Old".
		notification.sendNotification("Ticker", "Title", "Message", when, 7);
		notification.sendNotification("Other", "Other", "Other", when, 8);
		notification.cancelNotification(8);
		// Cancelling key 8 leaves only the key 7 alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm wakes the device and fires at exactly the time passed in, in wall-clock
		// milliseconds.
		assertEquals(when, alarm.triggerAtTime);

		// Sending the pending intent directly acts as the alarm firing; idling the looper lets the
		// receiver post the notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shown.getNotification(7);
		assertEquals("Ticker", posted.tickerText);
		assertEquals("Title", posted.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("Message", posted.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.app_icon, posted.icon);
		// Only one notification is shown, under key 7.
		assertEquals(1, shown.size());

		// Tapping it, after another is posted, opens the launcher activity that Unity's manifest has
		notification.sendNotification("Next", "Next", "Next", when, 9);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		ComponentName launcher = new ComponentName(activity, "com.unity3d.player.UnityPlayerActivity");
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager packages = activity.getPackageManager();
		// Registers an activity with the main and launcher filter so that the tapped intent has
		// something to resolve to.
		shadowOf(packages).addActivityIfNotPresent(launcher);
		shadowOf(packages).addIntentFilterForActivity(launcher, main);
		posted.contentIntent.send();
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		// The started intent must resolve to the launcher activity's class.
		assertEquals(launcher.getClassName(), packages.resolveActivity(opened, 0).activityInfo.name);

		notification.cancelAllNotification();
		// Cancelling all removes every shown notification.
		assertEquals(0, shown.size());
	}
}
