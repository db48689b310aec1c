/*
 * Checks that ZanSoundPool keeps its first activity, plays loaded sounds once at the set volume,
 * and returns 0 for an unknown name.
 */
package com.eltefen.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;

import com.eltefen.syachihocall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class ZanSoundPoolTest
{
	@Test
	public void loadsAndPlaysSoundsAtTheVolumeSet()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ZanSoundPool pool = new ZanSoundPool();
		pool.Init(activity, AudioManager.STREAM_MUSIC);
		// A second Init with another activity and stream must leave the first activity in place,
		// as assertSame checks.
		pool.Init(Robolectric.buildActivity(Activity.class).setup().get(), AudioManager.STREAM_ALARM);
		assertSame(activity, pool.m_activity);
		pool.SetVolume(0.25f);
		ShadowSoundPool sounds = shadowOf(pool.m_soundPool);

		int id = pool.LoadAsset("tap_01");
		assertNotEquals(0, id);
		pool.Play(id);
		// Playbacks are looked up by raw resource id, so LoadAsset("tap_01") must end up playing
		// R.raw.tap_01.
		ShadowSoundPool.Playback played = sounds.getResourcePlaybacks(R.raw.tap_01).get(0);
		// The 0.25 volume set before loading applies to both channels; loop 0 plays the sound
		// once.
		assertEquals(0.25f, played.leftVolume, 0);
		assertEquals(0.25f, played.rightVolume, 0);
		assertEquals(0, played.loop);

		assertEquals(0, pool.LoadAsset("no_such_sound"));

		pool.Play(pool.LoadRaw("tap_01"));
		// LoadRaw of the same name plays the same resource, which raises the count from 1 to 2.
		assertEquals(2, sounds.getResourcePlaybacks(R.raw.tap_01).size());
	}
}
