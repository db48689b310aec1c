/*
 * Wraps a SoundPool for short sound effects. Init must run before any load or play call. Loads
 * return sound ids, and Play applies one shared volume and rate to every stream. Term releases the
 * pool, and a later Init builds a new one.
 */
package com.eltefen.android.audio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.eltefen.android.system.ZanFile;

public class ZanSoundPool 
{
	protected static final int MAX_STREAMS = 5;
	protected static final String DEBUG_TAG = "ZanSoundPool";

	protected boolean m_initialized;

	protected SoundPool m_soundPool;
	protected AudioManager m_audioManager;
	protected Activity m_activity;
	protected String m_packageName;
	protected float m_streamVolume;
	protected float m_streamMaxVolume;
	protected float m_volume;
	protected float m_rate;
	
	/**
	 * Does nothing while already initialized, so a second call keeps the first activity and stream
	 * type; at most five sounds play at once.
	 */
	public void Init(Activity activity, int streamType){
		if(!m_initialized){

			m_activity = activity;
			m_soundPool = new SoundPool(MAX_STREAMS, streamType, 0);
			m_audioManager = (AudioManager)m_activity.getSystemService(Context.AUDIO_SERVICE);
			m_volume = 0.5f;
			m_packageName = m_activity.getApplicationContext().getPackageName();
			m_rate = 1.0f;

			m_initialized = true;
		}
	}

	public void Term(){
		if(m_initialized){

			m_soundPool.release();
			m_soundPool = null;
			m_activity = null;

			m_initialized = false;
		}
	}


	/**
	 * Only later Play calls use the new volume; streams already playing keep theirs.
	 */
	public void SetVolume(float volume){
		m_volume = volume;
	}

	public int Load(String path){

		Log.d(DEBUG_TAG, "Loading file : " + path);

		return(m_soundPool.load(path, 1));
	}

	public int LoadRaw(String filename){

		String path = ZanFile.GetPathRaw(m_activity) + filename;

		Log.d(DEBUG_TAG, "Loading file : " + path);

		// SoundPool opens a path only as a file, so the raw resource is loaded by its id.
		return(LoadAsset(filename));
	}
	
	public int LoadAsset(String filename){
		
		Resources res = m_activity.getResources();
		// Looks up filename as a raw resource name, such as "jump" for res/raw/jump. A zero id
		// means no such resource, and 0 is then returned in place of a sound id.
		int id = res.getIdentifier(filename, "raw", m_activity.getPackageName());
		
		if(id != 0){ // returned 0 if the resource was not found
			return(m_soundPool.load(m_activity, id, 1));
		}
		else{
			return(0);
		}
	}

	public int Play(int id){
		// Uses equal left and right volume, priority 0, no looping and a rate of 1.0 unless
		// changed; returns a stream id, or 0 when playback fails.
		return(m_soundPool.play(id, m_volume, m_volume, 0, 0, m_rate));
	}

	public void Unload(int id){
		m_soundPool.unload(id);
	}
}
