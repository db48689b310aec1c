/*
 * Plays one media URI by decoding its audio and video on separate background threads through
 * MediaCodecWrapper, streaming the PCM into an AudioTrack and releasing each video frame once that
 * track's playback head has reached it. The usual order is Init, SetSurface or SetRenderer,
 * LoadMedia, then Play, with the host calling Calc once per rendered frame to refresh the clock
 * and the reported playback position. Stop only raises TO_STOP flags; each loop sees them on its
 * next pass. At the end, onPlaybackEnd joins the other threads, releases the codecs, extractors
 * and track, and notifies the player. State enums and booleans are shared between threads without
 * locks, while AudioTrack calls on the playback and timing paths and the position fields are
 * guarded by synchronized(this).
 */
package com.eltefen.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.example.android.common.media.MediaCodecWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Audio and video are read by separate extractors and decoder threads. Video frames
 * are released against the AudioTrack playback head, so audio acts as the master clock. All times
 * are in microseconds unless noted.
 */
@SuppressLint("NewApi")
public class ZanDecoder implements MediaCodecWrapper.OutputSampleListener, MediaCodecWrapper.OutputFormatChangedListener {
	
	protected static String TAG = "ZanDecoder";
	
	protected static int AUDIO_TRACK_BUFFER_SIZE = 48000;
		
	protected static boolean LOG_FRAME_ENABLE = false;
	protected static boolean LOG_SAMPLE_ENABLE = false;
	protected static boolean LOG_PLAYBACK_POS = false;
	/**
	 * When true, Play starts no decoder threads and onPlaybackEnd joins none.
	 */
	protected static boolean DECODE_PLAYBACK_SAME_THREAD = false;			// Optional same thread decoding
	/**
	 * When true, Calc drives playbackVideo and itself calls onPlaybackEnd once video reaches
	 * TO_STOP, so no video playback thread is started.
	 */
	protected static boolean PLAYBACK_VIDEO_ON_RENDER_THREAD = false;		// Optional video playback on main render thread
	protected static boolean PLAYBACK_AUDIO_ON_RENDER_THREAD = false;
	/**
	 * Enables the wall-clock versus audio-head correction in calcTime.
	 */
	protected static boolean PLAYBACK_TIME_SMOOTHING = false;				// Audio time smoothing
	/**
	 * True makes the video codec render straight to mSurface; false registers this object so
	 * outputSample hands each decoded buffer to mZanRenderer.
	 */
	protected static boolean DECODE_TO_SURFACE = true;
	
	/**
	 * Assumed spacing between video frames, 33333 µs at 30 fps, used when deciding whether to skip
	 * frames.
	 */
	protected static long TIME_PER_FRAME = 1000000/30;
	/**
	 * Shifts the video target 100 ms behind the audio head; PLAYBACK_TIME_OFFSET applies the same
	 * shift to the position reported by GetPlaybackPosition.
	 */
	protected static long VIDEO_PLAYBACK_OFFSET = -100000;
	protected static long PLAYBACK_TIME_OFFSET = -100000;
	/**
	 * Tolerance: a frame up to 21333 µs ahead of the video target is still drawn rather than held.
	 */
	protected static long PLAYBACK_OFFSET_MAX = 21333;
	/**
	 * Milliseconds the audio playback thread sleeps before its first pass.
	 */
	protected static long AUDIO_PLAYBACK_START_DELAY = 0;
		
	protected Activity mActivity;
	protected ZanUnityPlayer mPlayer;
	/**
	 * Set to this in Init and registered as the audio codec's format-change listener.
	 */
	protected ZanDecoder mDecoder;
	
	protected ZanPlayerRenderer mZanRenderer;
	protected Surface mSurface;	
	protected Looper mLooper;
	
	protected MediaExtractor mVideoExtractor;
	protected MediaExtractor mAudioExtractor;	
	protected MediaCodecWrapper mVideoCodecWrapper;
	protected MediaCodecWrapper mAudioCodecWrapper;
	
	protected AudioTrack mAudioTrack;
	
	protected MediaCodec.BufferInfo mBufferInfoAudio;
	protected MediaCodec.BufferInfo mBufferInfoVideo;
	
	protected Thread   	  mThreadDecoderAudio;
	protected Thread   	  mThreadDecoderVideo;	
	protected boolean	  mInitialized;
	protected boolean	  mMediaLoaded;
	protected boolean	  mPlaying;
	protected boolean	  mPaused;
	protected boolean 	  mApplicationPaused;
	protected int         mStatFramesSkipped;
	protected int   	  mStatFramesDrawn;
	protected long        mPlaybackPos;
	protected long        mPlaybackPosAudio;
	protected long        mPlaybackPosVideo;
	
	protected int		  mAudioSampleRate;
	protected int		  mAudioTrackMinBuffer;
	protected int		  mAudioTrackBufferCap;
	/**
	 * Bytes handed to the codec for writing into the track since the track was created; compared
	 * with bytes played only for logging.
	 */
	protected int		  mAudioTrackBufferTotalWrite;
	protected float		  mAudioVolume;
	/**
	 * Microseconds per audio frame, used to turn the playback head position into time; at 44100 Hz
	 * it is about 22.68.
	 */
	protected float		  mUsPerSample;
	protected long  	  mAudioTrackPos;
	protected Object      mLockVideoPos;
	
	public enum eState {
		NONE,
		LOADED,
		PLAY,
		PAUSE,
		STOPPING,
		STOP
	}
	
	public enum eDecoderState {
		NONE,
		DECODING,
		TO_STOP,
		STOP
	};
	
	public enum ePlaybackState {
		NONE,
		PLAY,
		TO_STOP,
		STOP
	};
	
	/**
	 * DECODING while a decoder thread runs, TO_STOP when stop is requested or end of stream is
	 * reached, STOP once the loop has exited; playback treats STOP plus an empty output as end of
	 * media.
	 */
	protected eDecoderState mDecoderStateAudio;	
	protected eDecoderState mDecoderStateVideo;
	
	protected ePlaybackState mPlaybackStateAudio;	
	protected ePlaybackState mPlaybackStateVideo;
			
	/**
	 * Uptime in milliseconds at the last updateTime; decoder threads idle when more than 500 ms
	 * pass without a Calc.
	 */
	protected long mTimeCurrent;
	protected long mTimeDelta;	
	protected long mTimeElapsed;	
	
	/**
	 * Microsecond correction added to the audio position when smoothing is on; it decays toward
	 * zero by mPlaybackSmoothingPerFrame per call.
	 */
	protected long  mPlaybackSmoothOffset;
	protected long  mPlaybackSmoothingPerFrame = 1000;
	/**
	 * Clamp in milliseconds for one updateTime step, so a long gap between Calc calls advances
	 * mTimeElapsed by at most 50.
	 */
	protected long  mTimeDeltaMax = 50;
	
	protected Thread mThreadPlaybackVideo;
	protected Thread mThreadPlaybackAudio;
	
	public ZanDecoder() {}
	
	/**
	 * Only the first call takes effect until Term clears mInitialized.
	 */
	public void Init(Activity act, ZanUnityPlayer player) {
		if (!mInitialized) {			
			mActivity = act;
			mPlayer = player;
			mInitialized = true;
			mMediaLoaded = false;
			mAudioVolume = 1.0f;
			mBufferInfoAudio = new MediaCodec.BufferInfo();
			mBufferInfoVideo = new MediaCodec.BufferInfo();
			mLockVideoPos = new Object();
			mTimeElapsed = 0;
			mDecoder = this;
		}
	}
	
	/**
	 * Stop only flags the threads, so resources are released later by the playback end path, not
	 * here.
	 */
	public void Term() {
		Stop();
		
		if (mLooper != null) {
			mLooper.quit();
			mLooper = null;
		}	
				
		mInitialized = false;
	}
	
	public void SetRenderer(ZanPlayerRenderer r) {
		mZanRenderer = r;
	}
	
	public ZanPlayerRenderer GetRenderer() {
		return mZanRenderer;
	}
		
	/**
	 * Must be called before LoadMedia when decoding to a surface, because the video codec is
	 * created with this surface.
	 */
	public void SetSurface(Surface surf) {	
		Log.d(TAG, "Set surface: " + surf);
		mSurface = surf;		
	}
	
	/**
	 * Opens the same URI twice, so the audio and video threads each read from their own extractor.
	 * For each kind, the first track the wrapper accepts is selected. On IOException, or without an
	 * audio track to act as the clock, this releases what it opened, returns false and leaves
	 * mMediaLoaded unchanged.
	 */
	public boolean LoadMedia(String filepath) 
	{	
	                
		// Create File Extractors
        mVideoExtractor = new MediaExtractor();
        mAudioExtractor = new MediaExtractor();
        
        Uri videoUri = Uri.parse(filepath);
        
        Log.d(TAG, "Loading media at path: " + videoUri);
                      
		try {
			mVideoExtractor.setDataSource(mActivity, videoUri, null);
			
			// Load Video Codec
            int nTracks = mVideoExtractor.getTrackCount();
            
            Log.d(TAG, nTracks + " Tracks found");
            
            // Stops at the first track the wrapper accepts as video; if none is accepted,
            // mVideoCodecWrapper stays null.
            for (int i=0;i<nTracks;++i) {
            	MediaFormat format = mVideoExtractor.getTrackFormat(i);
            	
            	if (DECODE_TO_SURFACE) {
            		mVideoCodecWrapper = MediaCodecWrapper.fromVideoFormat(format, mSurface);
            	} else {
            		mVideoCodecWrapper = MediaCodecWrapper.fromVideoFormat(format, null);
            	}
            	            	
            	if (mVideoCodecWrapper == null) {
            		continue;
            	}
            	            	
            	mVideoExtractor.selectTrack(i);
            	Log.d(TAG, "Video Track Found, track " + i);
            	
            	// With surface output, frames go to the surface on release, so no listener is
            	// needed.
            	if (!DECODE_TO_SURFACE) {
            		mVideoCodecWrapper.setOutputSampleListener(this);
            	}
            	
            	break;
            }
            
            // Load Audio Codec
			mAudioExtractor.setDataSource(mActivity, videoUri, null);
			
			nTracks = mAudioExtractor.getTrackCount();
			
            for (int i=0;i<nTracks;++i) {
            	MediaFormat format = mAudioExtractor.getTrackFormat(i);
            	
            	mAudioCodecWrapper = MediaCodecWrapper.fromAudioFormat(format, null);
            	if (mAudioCodecWrapper == null) {
            		continue;
            	} else {
            		Log.d(TAG, "AudioTrack Found, track " + i);
            	}            	
            	
            	mAudioExtractor.selectTrack(i);
            	
				// mAudioCodecWrapper must already be set here, since CreateAudioTrack hands it the
				// new track.
				CreateAudioTrack(format);
				mAudioCodecWrapper.setOutputFormatChangedListener(mDecoder, null);
				
            	break;
            }                
            // Jumps to the catch below so the audio-less case is cleaned up like a read failure.
            if (mAudioCodecWrapper == null) {
            	throw new IOException("No audio track");
            }
		} catch (IOException e) {
			if (mVideoCodecWrapper != null) {
				mVideoCodecWrapper.stopAndRelease();
			}
			mVideoExtractor.release();
			mAudioExtractor.release();
			return false;
		}			        	
		
		mMediaLoaded = true;
		ResetParams();  
		
		return true;
	}
	
	public void UnloadMedia() {
		releaseAll();
	}
	
	/**
	 * Zeros all positions and restarts the time base, so the first updateTime after loading
	 * measures a small delta.
	 */
	public void ResetParams() {
		mPlaying = false;
		mPaused = false;
		mPlaybackPosVideo = 0;
		mPlaybackPosAudio = 0;
		mPlaybackPos = 0;
		mAudioTrackPos = 0;
		mTimeElapsed = 0;
		mTimeCurrent = SystemClock.uptimeMillis();
		mTimeDelta = 0;
	}

	/**
	 * updateTime runs even while paused, which keeps mTimeCurrent fresh so the decoder threads'
	 * 500 ms check keeps passing.
	 */
	public void Calc(){
		updateTime();
		
		if (mPlaying && !mPaused && !mApplicationPaused){
			calcTime();
			
			if (PLAYBACK_AUDIO_ON_RENDER_THREAD) {
				playbackAudio();
			}
						
			if (PLAYBACK_VIDEO_ON_RENDER_THREAD) {
				playbackVideo();
			
				// In this mode onPlaybackEnd, including its thread joins, runs on the calling
				// render thread.
				if (mPlaybackStateVideo == ePlaybackState.TO_STOP) {
					onPlaybackEnd();
				}
			}
		}
	}
	
	/**
	 * Decoders start before playback so the playback loops find output to peek; playbackStart then
	 * starts the AudioTrack, so a track must exist.
	 */
	public void Play(){
		if (!mPlaying) {
		
			mPlaying = true;
			mPaused = false;
			mStatFramesSkipped = 0;
			mStatFramesDrawn = 0;									
				
			if (!DECODE_PLAYBACK_SAME_THREAD) {
				decodeStart();
			}
			
			playbackStart();						
		}
	}
	
	/**
	 * mPaused is set before taking the lock so the feed loops stop at once even if the lock is
	 * busy.
	 */
	public void SetPause(boolean pause) {
		mPaused = pause;
		
		synchronized(this) {			
			if (pause) {
				if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					mAudioTrack.pause();
				}
			} else {
				if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					mAudioTrack.play();
				}
			}
		}		
	}
	
	/**
	 * Does nothing unless playing; it never joins or releases, the loops exit on their next pass
	 * and teardown follows from the video playback loop.
	 */
	public void Stop(){
		if (mPlaying) {
			mDecoderStateAudio = eDecoderState.TO_STOP;
			mDecoderStateVideo = eDecoderState.TO_STOP;
			mPlaybackStateVideo = ePlaybackState.TO_STOP;
			mPlaybackStateAudio = ePlaybackState.TO_STOP;						
		}
	}
	
	public long GetPlaybackPosition() {
		synchronized (this) {
			return mPlaybackPos; 
		}
	}
	
	/**
	 * Audio resumes only when neither the application nor the user has paused.
	 */
	public void OnApplicationPause(boolean pause) {
		mApplicationPaused = pause;				
		synchronized (this){
			if (pause || mPaused) {
				if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					mAudioTrack.pause();
				}
			} else {
				if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					mAudioTrack.play();
				}				
			}
		}		
	}
	
	/**
	 * The volume is kept even without a track so CreateAudioTrack applies it later.
	 */
	public void SetVolume(float vol) {
		mAudioVolume = vol;
		
		if (mAudioTrack != null && mMediaLoaded) {
			mAudioTrack.setStereoVolume(vol, vol);
		}
	}
	
	public float GetVolume() {
		return mAudioVolume;
	}
	
	public boolean IsMediaLoaded() {
		return mMediaLoaded;
	}
	
	public boolean IsPlaying() {
		return mPlaying;
	}
	
	public boolean IsPaused() {
		return mPaused;
	}
	
	protected void getValidSampleRates() {
		for (int rate : new int[] { 8000, 11025, 16000, 22050, 44100 }) {
			// add the rates you wish to check against
			AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
		}
	}
	
	/**
	 * Replaces any existing track. Capacity is the smallest power of two at least twice the
	 * minimum buffer: a minimum of 7104 bytes gives 16384. If getMinBufferSize returns an error
	 * code (zero or negative), the loop never runs, the capacity stays 2 and the rate is only
	 * logged.
	 */
	protected void CreateAudioTrack(MediaFormat format) {
		// create track
		synchronized (this) {
			if (mAudioTrack != null) {
				mAudioTrack.stop();
				mAudioTrack.release();
			}
			
			mAudioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			// A channel count of 1 selects mono; every other count selects stereo.
			int channelConfig = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ?
					AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			
			mUsPerSample = 1000000.0f/mAudioSampleRate;
			
			mAudioTrackBufferCap = 2;
			mAudioTrackMinBuffer = AudioTrack.getMinBufferSize(mAudioSampleRate, 
					   channelConfig, 
					   AudioFormat.ENCODING_PCM_16BIT);
						
			while (mAudioTrackBufferCap < mAudioTrackMinBuffer * 2) {
				mAudioTrackBufferCap = mAudioTrackBufferCap * 2;
			}
			
			if (mAudioTrackMinBuffer <= 0) {
				Log.d(TAG, "Sample rate not supported : " + mAudioSampleRate);
			}
			
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
									 mAudioSampleRate, 
									 channelConfig, 
									 AudioFormat.ENCODING_PCM_16BIT,
									 mAudioTrackBufferCap,
									 AudioTrack.MODE_STREAM);					
		
			mAudioTrack.setStereoVolume(mAudioVolume, mAudioVolume);
			// The wrapper writes released audio buffers into this track.
			mAudioCodecWrapper.setAudioTrack(mAudioTrack);
			
			if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				Log.d(TAG, "AudioTrack initialized");
				Log.d(TAG, "SampleRate: " + mAudioSampleRate);
				Log.d(TAG, "Us per sample: " + mUsPerSample);
				Log.d(TAG, "Min buffer: " + mAudioTrackMinBuffer);	
				Log.d(TAG, "Allocated buffer: " + mAudioTrackBufferCap);	
				mAudioTrackBufferTotalWrite = 0;
			} else {
				Log.d(TAG, "AudioTrack init failed");
			}
		}
	}
	
	/**
	 * Example: if 200 ms passed since the last call, mTimeDelta becomes 50.
	 */
	protected void updateTime() {
		synchronized (this){						
			mTimeDelta = SystemClock.uptimeMillis() - mTimeCurrent;			
			mTimeCurrent = SystemClock.uptimeMillis();
			
			if (mTimeDelta > mTimeDeltaMax) {
				mTimeDelta = mTimeDeltaMax;
			}			
		}		
	}
	
	/**
	 * Example: a head of 44100 frames at 44100 Hz gives 1,000,000 µs; with no smoothing and the
	 * −100000 offset, mPlaybackPos becomes 900000.
	 */
	protected void calcTime() {
				
		// Audio Track
		synchronized (this){
			// Playback may have ended on another thread since Calc checked mPlaying.
			if (mAudioTrack == null) {
				return;
			}
			int playbackHeadPos = mAudioTrack.getPlaybackHeadPosition();
			long newAudioPos = (long)(playbackHeadPos * mUsPerSample);
		
			mTimeElapsed += mTimeDelta;
		
			if (PLAYBACK_TIME_SMOOTHING) {
				// Adds wall-clock advance minus audio advance, then decays: a 16 ms step (16000
				// µs) against 10000 µs of audio gives +6000, reduced to 5000; anything within
				// ±1000 snaps to 0.
				if (mAudioTrackPos != 0) {
					long deltaPos = newAudioPos - mAudioTrackPos;
				
					mPlaybackSmoothOffset = mPlaybackSmoothOffset + (mTimeDelta*1000) - deltaPos;			
				
					if (mPlaybackSmoothOffset > mPlaybackSmoothingPerFrame) {				
						mPlaybackSmoothOffset -= mPlaybackSmoothingPerFrame;
					} else if (mPlaybackSmoothOffset < -mPlaybackSmoothingPerFrame) {
						mPlaybackSmoothOffset += mPlaybackSmoothingPerFrame;
					} else {
						mPlaybackSmoothOffset = 0;
					}			
				}
			}
			
			mAudioTrackPos = newAudioPos;
			mPlaybackPos = mAudioTrackPos + mPlaybackSmoothOffset + PLAYBACK_TIME_OFFSET;
			
			if (LOG_PLAYBACK_POS) {
				Log.d(TAG, "Time: " + mTimeElapsed +  " \tPlayback Pos: " + mPlaybackPos + " \tAudio Pos: " + mAudioTrackPos + " \tSmoothing : " + mPlaybackSmoothOffset);
			}
		}
	}
	
	/**
	 * Decoder states are set before each thread starts so the loop condition is DECODING on entry.
	 */
	protected void decodeStart() {
		// Start video decoding
		mDecoderStateVideo = eDecoderState.DECODING;
		
		mThreadDecoderVideo = new Thread(new Runnable() {
			public void run() {
				decodeVideo();
			}
		});		
		mThreadDecoderVideo.start();
	         		       	
        // Start audio decoding
		mDecoderStateAudio = eDecoderState.DECODING;
		
		mThreadDecoderAudio = new Thread(new Runnable() {
			public void run() {
				decodeAudio();
			}
		});	
		
		mThreadDecoderAudio.start();				
	}
	
	
	/**
	 * Feeds extractor samples into the codec. The extractor advances only when writeSample
	 * accepted the sample, so a rejected sample is retried on the next 1 ms pass. The loop ends on
	 * TO_STOP or when the current sample carries the end-of-stream flag.
	 */
	protected void decodeVideo()
	{
		while(mDecoderStateVideo != eDecoderState.TO_STOP)
		{								
			if (!mApplicationPaused && !mPaused && SystemClock.uptimeMillis() - mTimeCurrent < 500) {
				boolean isEos_video = ((mVideoExtractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				
				if (isEos_video) {
					Log.d(TAG, "Video Decoding Finished");
					mDecoderStateVideo = eDecoderState.TO_STOP;
					break;
				}
			
				boolean result = mVideoCodecWrapper.writeSample(mVideoExtractor, false,
						mVideoExtractor.getSampleTime(), mVideoExtractor.getSampleFlags());
			
				if (result) {									
					mVideoExtractor.advance();
				}
			}
				
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		mDecoderStateVideo = eDecoderState.STOP;
		Log.d(TAG, "Video Decode Thread End");
	}
	
	/**
	 * Same loop as decodeVideo, over the audio extractor and codec.
	 */
	protected void decodeAudio()
	{
		while(mDecoderStateAudio != eDecoderState.TO_STOP)
		{				
			if (!mApplicationPaused && !mPaused && SystemClock.uptimeMillis() - mTimeCurrent < 500) {
				boolean isEos_audio = ((mAudioExtractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				
				if (isEos_audio) {
					Log.d(TAG, "Audio Decoding Finished");
					mDecoderStateAudio = eDecoderState.TO_STOP;
					break;
				}
			
				boolean result = mAudioCodecWrapper.writeSample(mAudioExtractor, false,
						mAudioExtractor.getSampleTime(), mAudioExtractor.getSampleFlags());
			
				if (result) {									
					mAudioExtractor.advance();
				}
			}
				
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		mDecoderStateAudio = eDecoderState.STOP;
		Log.d(TAG, "Audio Decode Thread End");
	}
	
	/**
	 * Assumes LoadMedia succeeded, since it calls play on mAudioTrack without a null check.
	 */
	protected void playbackStart() {
		Log.d(TAG, "Playback Start");
		
		mPlaybackStateVideo = ePlaybackState.PLAY;
		
		if (!PLAYBACK_VIDEO_ON_RENDER_THREAD) {
			mThreadPlaybackVideo = new Thread(new Runnable() {
				public void run() {
					playbackThreadVideo();
				}
			});
			mThreadPlaybackVideo.start();
		}
		
		mPlaybackStateAudio = ePlaybackState.PLAY;
		
		if (!PLAYBACK_AUDIO_ON_RENDER_THREAD) {
			mThreadPlaybackAudio = new Thread(new Runnable() {
				public void run() {
					playbackThreadAudio();
				}
			});		
			mThreadPlaybackAudio.start();
		}
		
		synchronized (this) {
			mAudioTrack.play();	
		}
	}
	
	/**
	 * Polls every 2 ms and exits on TO_STOP or when mPlaying is false; this thread then runs
	 * onPlaybackEnd, so it drives teardown in threaded mode.
	 */
	protected void playbackThreadVideo() 
	{				
		while (mPlaying)
		{			
			long timeStart = System.nanoTime();
			
			if (mPlaybackStateVideo == ePlaybackState.TO_STOP) {
				break;
			}
						
			if (!mPaused && !mApplicationPaused) {
				playbackVideo();
			}
			
			long timeEnd = System.nanoTime();
			
			long timeElapsed = timeEnd - timeStart;			
			long timeSleepMs = (long)((TIME_PER_FRAME - (timeElapsed * 0.001)) * 0.001);
			
			timeSleepMs = timeSleepMs < 0 ? 0 : timeSleepMs;
						
			// TODO : Frame Timing
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
						
		}
		
		mPlaybackStateVideo = ePlaybackState.STOP;
		Log.d(TAG, "Video playback thread end");
		
		onPlaybackEnd();
	}
	
	/**
	 * End is detected when no output is pending and the decoder has stopped. Example: a frame at
	 * 1,000,000 µs with the head at 48000 frames at 44100 Hz gives a target of about 988,435;
	 * 1,000,000 is no more than target plus 21333, so it is drawn. The next frame, 1,033,333, is
	 * not behind the target, so nothing is skipped.
	 */
	protected void playbackVideo() {
		if (mPlaybackStateVideo == ePlaybackState.PLAY) {						
			boolean result = mVideoCodecWrapper.peekSample(mBufferInfoVideo);				
			int bufSize = mBufferInfoVideo.size;
			
			if (bufSize <= 0 && mDecoderStateVideo == eDecoderState.STOP) {
				mPlaybackStateVideo = ePlaybackState.TO_STOP;
			} else {
				if (result) {
					long posNow = mBufferInfoVideo.presentationTimeUs;
					long targetPos; 
				
					int playbackHeadPos;
					synchronized (this) {						
						playbackHeadPos = mAudioTrack.getPlaybackHeadPosition();
					}
				
					targetPos = (long)(playbackHeadPos * mUsPerSample) + VIDEO_PLAYBACK_OFFSET;
								
					if (LOG_FRAME_ENABLE) {
						Log.d(TAG, "Target Pos : " + targetPos);
					}
										
					if (posNow <= targetPos + PLAYBACK_OFFSET_MAX) {
						// Skip frames while the following frame is still behind the target position
						for (long next = posNow + TIME_PER_FRAME; next < targetPos
								&& mVideoCodecWrapper.getOutputBufferSize() > 1; next = posNow + TIME_PER_FRAME) {
							if (LOG_FRAME_ENABLE) {
								Log.d(TAG, "Frame Skip : " + posNow);
							}
													
							mStatFramesSkipped++;							
							mVideoCodecWrapper.popSample(false);							
														
							mVideoCodecWrapper.peekSample(mBufferInfoVideo);												
							posNow = mBufferInfoVideo.presentationTimeUs;							
						}
												
						synchronized (this) {
							mPlaybackPosVideo = posNow;
						}
						
						if (LOG_FRAME_ENABLE) {
							Log.d(TAG, "Frame Draw : " + posNow);
						}			
						
						mStatFramesDrawn++;																											
						 			
						// Releases the kept frame with rendering on, after its time has been
						// stored for other threads.
						mVideoCodecWrapper.popSample(true);
					} else {											
						if (LOG_FRAME_ENABLE) {
							Log.d(TAG, "Frame Wait : " + posNow);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Unlike the video loop, this one never calls onPlaybackEnd; the video thread joins it.
	 */
	protected void playbackThreadAudio() 
	{				
		try {
			Thread.sleep(AUDIO_PLAYBACK_START_DELAY);
		} catch (InterruptedException e) {			
			e.printStackTrace();
		}
		
		while (mPlaying && mPlaybackStateAudio != ePlaybackState.TO_STOP)
		{								
			if (!mPaused && !mApplicationPaused) {
				playbackAudio();															
			}
							
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
						
		}
		
		mPlaybackStateAudio = ePlaybackState.STOP;
		Log.d(TAG, "Audio Playback Thread End");		
	}
	
	
	/**
	 * Estimates queued audio as the pending sample's frame index minus the head, counting two
	 * bytes per frame, and writes only if the sample fits the track capacity. Example: a sample at
	 * 500,000 µs at 44100 Hz is frame 22050; with the head at 20000, 4100 bytes are queued, so a
	 * 4096-byte sample fits under 16384.
	 */
	protected void playbackAudio() {
		if (mPlaybackStateAudio == ePlaybackState.PLAY) {					
			boolean result = mAudioCodecWrapper.peekSample(mBufferInfoAudio);				
			
			if (mBufferInfoAudio.size <= 0 && mDecoderStateAudio == eDecoderState.STOP) {
				mPlaybackStateAudio = ePlaybackState.TO_STOP;
			} else {
				if (result) {				
						long now = mBufferInfoAudio.presentationTimeUs;						 
						
						int playbackHeadPos;
						synchronized (this) {
							playbackHeadPos = mAudioTrack.getPlaybackHeadPosition();
						}
						
						float bufferDuration = now / mUsPerSample - playbackHeadPos;
						
						float bytesPlayed = playbackHeadPos * 2;
						float bufferCurrentSize = bufferDuration * 2;
						float bufferSizeFromWrites = mAudioTrackBufferTotalWrite - bytesPlayed;
						
						if (LOG_SAMPLE_ENABLE) {
							Log.d(TAG, "Audio Buffer : " + bufferCurrentSize);
							Log.d(TAG, "Audio Buffer2 : " + bufferSizeFromWrites);
							Log.d(TAG, "Bytes played: " + bytesPlayed);
							Log.d(TAG, "Audio Track Pos: " + playbackHeadPos * mUsPerSample);
						} 
						
						if (mBufferInfoAudio.size + bufferCurrentSize <= mAudioTrackBufferCap) {
							mAudioCodecWrapper.popSample(true);
							mAudioTrackBufferTotalWrite += mBufferInfoAudio.size;						
							bufferCurrentSize = bufferCurrentSize + mBufferInfoAudio.size;
							bufferSizeFromWrites = bufferSizeFromWrites + mBufferInfoAudio.size;
							mPlaybackPosAudio = now;
						} else {	
							// When full, the track is started if it is not already playing so the
							// head moves and frees space; the sample stays queued for the next
							// pass.
							Log.d(TAG, "AudioTrackBuffer full: " + bufferCurrentSize + " + " + mBufferInfoAudio.size);
							Log.d(TAG, "playbackHeadPos : " + playbackHeadPos);
							// Not enough space to write audio sample, so start audio track
							
							synchronized(this) {
								if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
									Log.d(TAG, "Starting AudioTrack");
									mAudioTrack.play();
								}
							}
							
							// TODO : Signal to playbackAudio from decodeAudio
						}				
				}
			}
		}
	}
	
	/**
	 * The joins return only after each thread exits on its own: mPlaying is cleared only later in
	 * onEnd, so the audio playback thread must reach TO_STOP, and the decoders must hit end of
	 * stream or TO_STOP.
	 */
	protected void onPlaybackEnd() {
		Log.d(TAG, "Join threads");
		
		try {
			if (!PLAYBACK_AUDIO_ON_RENDER_THREAD) {
				mThreadPlaybackAudio.join();
			}
			
			if (!DECODE_PLAYBACK_SAME_THREAD) {								
				mThreadDecoderVideo.join();
				mThreadDecoderAudio.join();
			}									
		} catch (InterruptedException e) {			
			e.printStackTrace();
		}
		
		onEnd();
	}
	
	/**
	 * Clears mPlaying, releases everything, then notifies the player.
	 */
	protected void onEnd() {
		mPlaying = false;
		Log.d(TAG, "Playback End");
		Log.d(TAG, "Skipped Frames : " + mStatFramesSkipped + " / " + (mStatFramesSkipped + mStatFramesDrawn));
		releaseAll();
		mPlayer.OnPlaybackEnd(this);		
	}
	
	/**
	 * Guarded by mMediaLoaded, so a second call does nothing; the track is nulled under the lock
	 * so calcTime sees null and returns.
	 */
	protected void releaseAll() {
		if (mMediaLoaded) {
			Log.d(TAG, "Release All");
			
			mAudioCodecWrapper.stopAndRelease();
			mAudioExtractor.release();
			mAudioCodecWrapper = null;
			mAudioExtractor = null;
						
			mVideoCodecWrapper.stopAndRelease();
			mVideoExtractor.release();
			mVideoCodecWrapper = null;
			mVideoExtractor = null;
			
			synchronized (this) {
				mAudioTrack.release();
				mAudioTrack = null;
			}
			
			mMediaLoaded = false;
		}
	}	
	
	/**
	 * Called only when DECODE_TO_SURFACE is false, since only then is this object registered.
	 */
	public void outputSample(MediaCodecWrapper sender, MediaCodec.BufferInfo info, ByteBuffer buf) {
		mZanRenderer.SaveBuffer(buf, info); 
	}
	
	public void outputFormatChanged(MediaCodecWrapper sender, MediaFormat newFormat) {
		if (sender == mAudioCodecWrapper) {													
			Log.d(TAG, "Audio Format Changed");	
		}
	}
}
