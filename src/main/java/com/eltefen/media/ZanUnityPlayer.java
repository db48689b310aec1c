/*
 * Drives one video through a decoder and renderer pair that createDecoder builds fresh for each
 * load; texture id, size and volume are cached here so every new pair starts with them. Play
 * starts the current pair. Stop does not terminate it; it moves the pair into the Destroy fields.
 * Calc must keep being called, both to pump the current decoder and to terminate a retired one
 * once it reports it is no longer loaded. When the decoder reports its end, OnPlaybackEnd releases
 * the pair and, if a callback object was set, sends a Unity message.
 */
package com.eltefen.media;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

public class ZanUnityPlayer
{
	protected static String TAG = "ZanUnityPlayer";
	/**
	 * Chooses between the renderer's DrawFrame and DrawTexture in this class's DrawFrame.
	 */
	protected static boolean DECODE_TO_SURFACE = true;
	
	protected Activity mActivity;
	protected ZanDecoder mZanDecoder;
	protected ZanPlayerRenderer mZanRenderer;
	/**
	 * Holds one pair that Stop has handed off, until Calc sees its media unloaded and terminates
	 * it; there is a single slot, not a queue.
	 */
	protected ZanDecoder mZanDecoderDestroy;
	protected ZanPlayerRenderer mZanRendererDestroy;
	protected String mFilename;
	
	protected String mCallbackObject;
	protected String mCallbackOnPlaybackEnd;
	protected boolean mCallbackSet;
	
	protected int mWidth = 320;
	protected int mHeight = 240;
	/**
	 * Zero means no output texture yet; createDecoder attaches a texture to a new pair only when
	 * this is nonzero, and Init resets it.
	 */
	protected int mTexOutID;
	protected int mTexWidth;
	protected int mTexHeight;
	protected boolean mTextureSet;
	
	protected Surface mSurface;
	protected SurfaceTexture mSurfaceTexture;
	
	protected boolean mPlaying;
	protected boolean mPaused;
	protected boolean mIsEnd;
	protected boolean mFrameAvailable;
	protected boolean mApplicationPause;
	protected boolean mMediaLoaded;
	protected boolean mUseOpenGLES30;
	protected float mVolume = 1.0f;
	
	public ZanUnityPlayer()
	{
		Log.d(TAG, "Constructor");
	}
	
	public void Init(Activity activity, int width, int height)
	{
		Log.d(TAG, "Init");
		
		mActivity = activity;
		mWidth = width;
		mHeight = height;
		mTexOutID = 0;
	}
	
	public void SetUseOpenGLES30(boolean flag)
	{
		mUseOpenGLES30 = flag;
	}

	public void Term()
	{
		Log.d(TAG, "Term");
	}
	
	public void OnContextCreated()
	{
		// Needs a pair to exist, so it only works after a successful LoadMedia and before the pair
		// is released.
		mZanRenderer.OnContextCreated();
	}
	
	public void SetCallbackObject(String object)
	{
		mCallbackObject = object;
		mCallbackSet = true;
	}
	
	public void SetCallbackOnPlaybackEnd(String cb)
	{
		mCallbackOnPlaybackEnd = cb;
	}
	
	public void SetTexture(int id, int width, int height)
	{
		Log.d(TAG, "SetTexture: " + id);
		mTexOutID = id;
		mTexWidth = width;
		mTexHeight = height;
		
		// With no pair yet, the values are only cached above and applied by createDecoder on the
		// next load.
		if(mZanRenderer != null && mZanDecoder != null){
			mZanRenderer.SetTexture(mTexOutID, width, height);
			mZanDecoder.SetSurface(mZanRenderer.GetSurface());
		}
		mTextureSet = true;
	}

	public boolean LoadMedia(String file)
	{
		Log.d(TAG, "LoadMedia");
		//	Delete Old Decoder
		if(mZanDecoder != null){
			Stop();
		}
		
		createDecoder();
		
		mMediaLoaded = mZanDecoder.LoadMedia(file);
		// The name is kept even when loading fails, and Play reuses it to reload.
		mFilename = file;
		
		if(!mMediaLoaded){
			Log.w(TAG, "Media Loading Failed");
			// The terminated pair is dropped, so a later Play() tries mFilename again.
			deleteDecoder(mZanDecoder);
			mZanDecoder = null;
			mZanRenderer = null;
		}
		else{
			mIsEnd = false;
			Log.d(TAG, "LoadMedia Success");
		}
		return mMediaLoaded;
	}
	
	public void UnloadMedia()
	{
		if(mMediaLoaded){
			if(mZanDecoder != null){
				mZanDecoder.UnloadMedia();
				deleteDecoder(mZanDecoder);
				mZanDecoder = null;
				mZanRenderer = null;
			}
			mMediaLoaded = false;
		}
	}
	
	public void Calc()
	{
		// The retired decoder is pumped first so it can finish unloading; mMediaLoaded is cleared
		// only when no current pair has replaced it.
		if(mZanDecoderDestroy != null){
			mZanDecoderDestroy.Calc();
			
			if(mZanDecoderDestroy.IsMediaLoaded() == false){
				deleteDecoder(mZanDecoderDestroy);
				mZanDecoderDestroy = null;
				mZanRendererDestroy = null;
				
				if(mZanDecoder == null)
					mMediaLoaded = false;
			}
		}
		if(mZanDecoder != null)
			mZanDecoder.Calc();
	}
	
	public long CalcGetTime()
	{
		Calc();
		if(mZanDecoder != null)
			return mZanDecoder.GetPlaybackPosition();
		else
			return 0;
	}
	
	public boolean Play()
	{
		// The pair is gone after Stop, a failed load or the end of playback, so Play reloads
		// mFilename first; if that fails too it returns false.
		if(mZanDecoder == null){
			LoadMedia(mFilename);
			if(mZanDecoder == null){
				return false;
			}
		}
		
		if(mZanDecoder.IsMediaLoaded() == false)
		{
			Log.w(TAG, "Media not loaded. Cannot start playback");
			return false;
		}
		
		// A second Play while already playing only resumes a pause and never restarts the decoder.
		if(mPlaying == false){
			Log.d(TAG, "Play");
			mPlaying = true;
			mZanDecoder.Play();
		}
		else{
			if(mPaused)
				SetPause(false);
		}
		
		return true;
	}

	public void SetPause(boolean bPause)
	{
		Log.d(TAG, "Pause " + bPause);
		mPaused = bPause;
		if(mZanDecoder != null)
			mZanDecoder.SetPause(bPause);
	}
	
	public void Stop()
	{
		Log.d(TAG, "Stop");
		
		// A decoder that was never played has no threads to end it, so it is unloaded here.
		if(mZanDecoder != null && !mPlaying)
			mZanDecoder.UnloadMedia();
		// Cleared before the handoff so IsPlaying is false even while the old decoder is still
		// shutting down.
		mPlaying = false;
		if(mZanDecoder !=  null){
			mZanDecoder.Stop();
			
			// Keep the stopped decoder until Calc() sees it unloaded
			mZanDecoderDestroy = mZanDecoder;
			mZanRendererDestroy = mZanRenderer;
			mZanDecoder = null;
			mZanRenderer = null;
		}
	}
	
	public void OnPlaybackEnd(ZanDecoder decoder)
	{
		// A decoder retired by LoadMedia ends after the new one is made; Calc releases it.
		if(mZanDecoder != null && decoder != mZanDecoder)
			return;
		mPlaying = false;
		mIsEnd = true;
		
		Log.d(TAG, "OnPlaybackEnd");

		// This releases the current pair, so a later Play reloads the file and starts from a new
		// decoder.
		UnloadMedia();
		
		if(mCallbackSet){
			// The method name goes to the named Unity object with a null message argument.
			UnityPlayer.UnitySendMessage(mCallbackObject, mCallbackOnPlaybackEnd, null);
		}
	}
	
	public long GetPlaybackPosition()
	{
		if(mZanDecoder != null)
			return mZanDecoder.GetPlaybackPosition();
		else
			return 0;
	}
	
	public void DrawFrame()
	{
		if(mTextureSet && mZanRenderer != null){
			if(DECODE_TO_SURFACE)
				mZanRenderer.DrawFrame();
			else
				mZanRenderer.DrawTexture();
		}
	}
	
	public void ClearFrame()
	{
		mZanRenderer.ClearFrame();
	}

	public void OnApplicationPause(boolean bPause)
	{
		Log.d(TAG, "On Application Pause: " + bPause);
		
		if(mZanDecoder != null)
			mZanDecoder.OnApplicationPause(bPause);
		mApplicationPause = true;
	}
	
	public void SetVolume(float volume)
	{
		mVolume = volume;
		if(mZanDecoder != null)
			mZanDecoder.SetVolume(volume);
	}
	
	public float GetVolume()
	{
		return mVolume;
	}

	public boolean IsLoaded()
	{
		return mMediaLoaded;
	}
	
	public boolean IsPlaying()
	{
		return mPlaying;
	}
	
	public boolean IsPaused()
	{
		return mPaused;
	}
	
	public boolean IsEnd()
	{
		return mIsEnd;
	}

	/**
	 * Order matters: the decoder is tied to this player, then gets its renderer and cached volume,
	 * and only then a surface from the renderer if a texture is already known.
	 */
	protected ZanDecoder createDecoder()
	{
		Log.d(TAG, "Create Decoder");
		mZanDecoder = new ZanDecoder();
		mZanDecoder.Init(mActivity, this);
		
		mZanRenderer = new ZanPlayerRenderer();
		mZanRenderer.Init(mWidth, mHeight);
		mZanDecoder.SetRenderer(mZanRenderer);
		
		mZanDecoder.SetVolume(mVolume);

		if(mTexOutID != 0){
			mZanRenderer.SetTexture(mTexOutID, mTexWidth, mTexHeight);
			mZanDecoder.SetSurface(mZanRenderer.GetSurface());
		}

		return mZanDecoder;
	}
	
	protected void deleteDecoder(ZanDecoder decoder)
	{
		Log.d(TAG, "Delete Decoder");
		// The renderer is terminated before the decoder that owns it.
		decoder.GetRenderer().Term();
		
		decoder.Term();
	}
}
