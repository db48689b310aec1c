/*
 * Stands in for Unity, the host that loads this plug-in, and drives the plug-in's system, sound,
 * notification, install-referrer and video calls from JUnit methods under Robolectric, printing
 * each result. Every method reads its input from system properties with defaults. SetUp builds a
 * fresh Activity before each method and stores it as UnityPlayer.currentActivity. Messages to
 * Unity are counted as ShadowLog entries under the tag "UnityPlayer", which the video method uses
 * to notice the playback-end callback. Alarms and notifications are read back through
 * Robolectric's shadow managers, and alarms are fired by hand.
 */
package com.eltefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.eltefen.android.audio.ZanSoundPool;
import com.eltefen.android.system.ZanFile;
import com.eltefen.android.system.ZanSystem;
import com.eltefen.media.ZanUnityPlayer;
import com.eltefen.notify.LocalNotification;
import com.unity3d.player.UnityPlayer;

import device.media.DeviceMediaExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Unity's part, the host that loads this plug-in, on Robolectric, which plays Android: one
 * method a job, calling the plug-in as Unity's scripts would and printing what came back. Not a
 * test: a plain "mvn test" leaves it out, and the README runs each method with its input given as
 * -D properties.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	protected Activity mActivity;

	@Before
	public void SetUp()
	{
		// setup() takes the Activity through create, start and resume, so it is ready as a Context
		// before any plug-in call.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = mActivity;
	}

	@Test
	public void system()
	{
		ZanSystem.Init(mActivity);
		System.out.println("GetPackageName: " + ZanSystem.GetPackageName());
		System.out.println("GetPathRaw: " + ZanFile.GetPathRaw(mActivity));
		ZanSystem.Term();
	}

	@Test
	public void sound()
	{
		ZanSoundPool pool = new ZanSoundPool();
		pool.Init(mActivity, AudioManager.STREAM_MUSIC);
		pool.SetVolume(Float.parseFloat(System.getProperty("volume", "1")));

		List<Integer> ids = new ArrayList<Integer>();
		// A name containing "/" is loaded as a path. Any other name is tried both as an asset and
		// as a raw resource, so the default "tap_01" adds two ids.
		for (String sound : System.getProperty("sounds", "tap_01").split(",")) {
			if (sound.contains("/")) {
				ids.add(Print("Load(" + sound + ")", pool.Load(sound)));
			} else {
				ids.add(Print("LoadAsset(" + sound + ")", pool.LoadAsset(sound)));
				ids.add(Print("LoadRaw(" + sound + ")", pool.LoadRaw(sound)));
			}
		}
		for (int id : ids) {
			// Ids of 0 are skipped here and in the unload pass, so a load that returned 0 is
			// neither played nor unloaded.
			if (id != 0) {
				Print("Play(" + id + ")", pool.Play(id));
			}
		}
		for (int id : ids) {
			if (id != 0) {
				pool.Unload(id);
			}
		}
		pool.Term();
	}

	@Test
	public void notification()
	{
		String[] keys = System.getProperty("keys", "1").split(",");
		// The seconds are turned into milliseconds with long arithmetic: the default 60 gives now
		// + 60000 ms, which every key shares.
		long when = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "60"));

		LocalNotification notification = new LocalNotification();
		for (String key : keys) {
			// Each key is parsed as the notification's int id. A non-numeric key throws before
			// anything is scheduled.
			notification.sendNotification(System.getProperty("ticker", "Ticker"), System.getProperty("title", "Title"),
					System.getProperty("message", "Message"), when, Integer.parseInt(key));
		}
		ShadowAlarmManager alarms = shadowOf(mActivity.getSystemService(AlarmManager.class));
		PrintAlarms("Alarms", alarms);
		// Only the first key is cancelled, so the two printed alarm lists differ by at most that
		// key's entry.
		notification.cancelNotification(Integer.parseInt(keys[0]));
		PrintAlarms("Alarms after cancelNotification(" + keys[0] + ")", alarms);

		// Android fires the alarms when their time comes
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarms.fireAlarm(alarm);
		}
		// Firing only queues the alarms' broadcasts. Idling the main looper runs them, so the
		// notifications are posted before they are read below.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notificationManager = mActivity.getSystemService(NotificationManager.class);
		for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
			Notification n = shown.getNotification();
			System.out.println("Notification " + shown.getId() + ": ticker " + n.tickerText + ", title "
					+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + ", text "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", icon 0x" + Integer.toHexString(n.icon));
		}
		notification.cancelAllNotification();
		System.out.println("Shown after cancelAllNotification: " + notificationManager.getActiveNotifications().length);
	}

	@Test
	public void referrer()
	{
		// As the store does after an install; Android routes it through the manifest
		mActivity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", System.getProperty("referrer", "utm_source=example")));
		// Without idling, the queued broadcast would not reach its receiver before the method
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void video() throws InterruptedException
	{
		String path = System.getProperty("path", "/sdcard/movie.mp4");
		double length = Double.parseDouble(System.getProperty("length", "3"));
		// A length of 0 or less registers no clip, so LoadMedia gets the path as it stands.
		if (length > 0) {
			RegisterClip(path, length, 2);
		}

		ZanUnityPlayer player = new ZanUnityPlayer();
		player.Init(mActivity, 320, 240);
		player.SetCallbackObject(System.getProperty("object", "VideoScreen"));
		player.SetCallbackOnPlaybackEnd(System.getProperty("method", "OnVideoEnd"));
		player.SetTexture(1, 320, 240);
		player.SetVolume(Float.parseFloat(System.getProperty("volume", "1")));
		Print("LoadMedia(" + path + ")", player.LoadMedia(path));
		if (!Print("Play", player.Play())) {
			return;
		}

		long nextPrint = 0;
		boolean paused = false;
		// The message count before playback is kept. The loop stops when a new message arrives or
		// after 3000 frames, which is at least 48 s of 16 ms sleeps.
		int callbacks = Callbacks();
		for (int frame = 0; frame < 3000 && Callbacks() == callbacks; frame++) {
			long position = Frame(player);
			if (position >= nextPrint) {
				System.out.println("Position: " + position + " us");
				// nextPrint advances one step per print. After a jump to 1.2 s, it prints again on
				// the following frames until nextPrint passes the position.
				nextPrint += 500000;
			}
			// The pause happens once, at the first frame at or past 1 s. The 20 frames (at least
			// 320 ms) show whether the position holds.
			if (!paused && position >= 1000000) {
				paused = true;
				player.SetPause(true);
				for (int i = 0; i < 20; i++) {
					position = Frame(player);
				}
				System.out.println("Paused for 20 frames, position held at " + position + " us");
				player.SetPause(false);
			}
		}
		PrintEnd(player);

		Print("Play again", player.Play());
		for (int frame = 0; frame < 60; frame++) {
			Frame(player);
		}
		System.out.println("Stop at " + player.GetPlaybackPosition() + " us");
		player.Stop();
		// This waits for exactly one more message than before playback. If the first loop ran out
		// its 3000 frames without one, the count is unchanged and this loop does not run.
		for (int frame = 0; frame < 300 && Callbacks() == callbacks + 1; frame++) {
			Frame(player);
		}
		PrintEnd(player);
		Frame(player);	// Unity's next frame releases the stopped clip's decoder and Surface
		player.Term();
	}

	/**
	 * Registers a clip with the device's media stand-in: video/avc at 30 fps and 44.1 kHz 16-bit
	 * audio of that many channels, 512 bytes a sample, that lasts 0.2 s longer, since video frames
	 * are released against the audio head less 100 ms.
	 */
	public static void RegisterClip(String path, double seconds, int channels)
	{
		DeviceMediaExtractor.Track video = new DeviceMediaExtractor.Track(MediaFormat.createVideoFormat("video/avc", 320, 240));
		// 1000000 / 30 truncates to 33333 µs. For 3 s, times run from 0 to 2999970, which gives 91
		// video samples.
		for (long time = 0; time < seconds * 1000000; time += 1000000 / 30) {
			video.AddSample(new byte[64], time);
		}
		DeviceMediaExtractor.Track audio = new DeviceMediaExtractor.Track(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, channels));
		// Each sample holds 256 / channels frames of 16-bit audio, so stereo gives 128 frames × 2
		// channels × 2 bytes = 512 bytes. Timestamps are in µs: frame 128 gives 2902.
		for (long frame = 0; frame < (seconds + 0.2) * 44100; frame += 256 / channels) {
			audio.AddSample(new byte[512], frame * 1000000 / 44100);
		}
		DeviceMediaExtractor.AddClip(path, video, audio);
	}

	/**
	 * One of Unity's frames: advance the player, draw into the texture, wait for the next frame.
	 */
	public static long Frame(ZanUnityPlayer player) throws InterruptedException
	{
		// The time is taken before drawing and returned, so callers see the position that the
		// frame was drawn at.
		long position = player.CalcGetTime();
		player.DrawFrame();
		Thread.sleep(16);
		return position;
	}

	/**
	 * How many messages Unity has been sent.
	 */
	public static int Callbacks()
	{
		// Callers only compare this count with an earlier one, so only its change matters.
		return ShadowLog.getLogsForTag("UnityPlayer").size();
	}

	protected static <T> T Print(String call, T result)
	{
		// Returning the result unchanged lets a call be printed inline, as in the Play check.
		System.out.println(call + ": " + result);
		return result;
	}

	protected static void PrintAlarms(String heading, ShadowAlarmManager alarms)
	{
		System.out.println(heading + ": " + alarms.getScheduledAlarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// getSavedIntent recovers the Intent wrapped in the alarm's PendingIntent, and its
			// component names the class the alarm will start.
			System.out.println("  at " + alarm.triggerAtTime + " ms, to " + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		}
	}

	protected static void PrintEnd(ZanUnityPlayer player)
	{
		System.out.println("IsEnd: " + player.IsEnd() + ", IsPlaying: " + player.IsPlaying());
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnityPlayer");
		// Only the latest message is shown, or "nothing" when none was logged.
		System.out.println("Unity got: " + (sent.isEmpty() ? "nothing" : sent.get(sent.size() - 1).msg));
	}
}
