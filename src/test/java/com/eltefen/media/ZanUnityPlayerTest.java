/*
 * Plays registered clips through ZanUnityPlayer with the frame helpers from UnityHostExample. The
 * tests cover playing to the end with pauses in between, replaying, stopping, replacing one loaded
 * clip with another, and refusing clips that cannot load. newPlayer sets the callback target
 * before the texture. Callbacks counts the messages Unity has been sent, and the tests read the
 * player's mZanRenderer and mZanDecoder fields directly.
 */
package com.eltefen.media;

import static com.eltefen.UnityHostExample.Callbacks;
import static com.eltefen.UnityHostExample.Frame;
import static com.eltefen.UnityHostExample.RegisterClip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaFormat;

import device.media.DeviceMediaExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZanUnityPlayerTest
{
	protected ZanUnityPlayer newPlayer()
	{
		ZanUnityPlayer player = new ZanUnityPlayer();
		player.Init(Robolectric.buildActivity(Activity.class).setup().get(), 320, 240);
		player.SetCallbackObject("Screen");
		player.SetCallbackOnPlaybackEnd("OnEnd");
		player.SetTexture(1, 320, 240);
		return player;
	}

	/**
	 * Ten more frames must each return the first frame's position, so a paused clock must not
	 * move; that held position is returned.
	 */
	protected long heldOverFrames(ZanUnityPlayer player) throws InterruptedException
	{
		long held = Frame(player);
		for (int i = 0; i < 10; i++) {
			assertEquals(held, Frame(player));
		}
		return held;
	}

	@Test
	public void playsTheClipToItsEndAndAgain() throws InterruptedException
	{
		RegisterClip("/sdcard/clip.mp4", 2, 2);
		ZanUnityPlayer player = newPlayer();
		assertTrue(player.LoadMedia("/sdcard/clip.mp4"));
		assertTrue(player.Play());

		long position = Long.MIN_VALUE;
		boolean paused = false;
		// Ends at the first message to Unity or after 1000 frames.
		for (int frame = 0; frame < 1000 && Callbacks() == 0; frame++) {
			long now = Frame(player);
			if (player.IsPlaying()) {	// at the end the position drops to 0 with the decoder
				assertTrue(now >= position);
				position = now;
			}
			// Once past 0.5 s, the hold is checked twice: first under SetPause, then under the
			// application pause after Play has lifted the first.
			if (!paused && position > 500000) {
				paused = true;
				player.SetPause(true);
				long held = heldOverFrames(player);
				assertTrue(player.Play());	// a second Play lifts the pause
				player.OnApplicationPause(true);
				assertEquals(held, heldOverFrames(player));
				player.OnApplicationPause(false);
			}
		}
		assertTrue(paused);
		// More than 1.8 s of the 2 s clip must have passed before the end message.
		assertTrue(position > 1800000);
		assertTrue(player.IsEnd());
		assertFalse(player.IsPlaying());
		// The end message passes null as its argument.
		assertEquals("UnitySendMessage(Screen, OnEnd, null)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

		assertTrue(player.Play());
		assertFalse(player.IsEnd());
		// Plays the clip again until at least 0.2 s, or for 100 frames.
		for (int frame = 0; frame < 100 && player.GetPlaybackPosition() < 200000; frame++) {
			Frame(player);
		}
		assertTrue(player.GetPlaybackPosition() >= 200000);
		// Kept so that, after Stop, its Surface can be checked as released.
		ZanPlayerRenderer stopped = player.mZanRenderer;
		player.Stop();
		for (int frame = 0; frame < 100 && Callbacks() == 1; frame++) {
			Frame(player);
		}
		assertFalse(player.IsPlaying());
		assertFalse(player.IsLoaded());
		// Two messages in total: the first end and the one that follows Stop.
		assertEquals(2, Callbacks());
		Frame(player);
		assertNull(stopped.GetSurface());	// the next Calc releases the retired pair
	}

	@Test
	public void anotherClipReplacesTheOneLoaded() throws InterruptedException
	{
		RegisterClip("/sdcard/first.mp4", 2, 2);
		RegisterClip("/sdcard/mono.mp4", 1, 1);
		ZanUnityPlayer player = newPlayer();
		assertTrue(player.LoadMedia("/sdcard/first.mp4"));
		// The renderer of a clip that was loaded but never played; loading the same path again
		// must release its Surface, as checked at the end.
		ZanPlayerRenderer unplayed = player.mZanRenderer;
		assertTrue(player.LoadMedia("/sdcard/first.mp4"));
		assertTrue(player.Play());
		for (int frame = 0; frame < 10; frame++) {
			Frame(player);
		}
		ZanPlayerRenderer stopped = player.mZanRenderer;

		// The first clip's end must not unload the mono one, which plays to its own end
		assertTrue(player.LoadMedia("/sdcard/mono.mp4"));
		assertTrue(player.Play());
		long position = 0;
		for (int frame = 0; frame < 500 && !player.IsEnd(); frame++) {
			position = Math.max(position, Frame(player));
		}
		assertTrue(player.IsEnd());
		// The mono clip is 1 s long, so more than 0.8 s shows it played through rather than
		// stopping with the first clip.
		assertTrue(position > 800000);
		assertNull(unplayed.GetSurface());
		assertNull(stopped.GetSurface());
	}

	@Test
	public void missingClipLoadsNothingAndDoesNotPlay()
	{
		ZanUnityPlayer player = newPlayer();
		assertFalse(player.LoadMedia("/sdcard/missing.mp4"));
		assertFalse(player.Play());
		assertFalse(player.IsPlaying());

		// Audio is the clock, so a clip without it does not load
		DeviceMediaExtractor.AddClip("/sdcard/silent.mp4", new DeviceMediaExtractor.Track(
				MediaFormat.createVideoFormat("video/avc", 320, 240)).AddSample(new byte[64], 0));
		assertFalse(player.LoadMedia("/sdcard/silent.mp4"));
		// A clip that has only a video track leaves no decoder, so the Play after it fails.
		assertNull(player.mZanDecoder);
		assertFalse(player.Play());
	}
}
