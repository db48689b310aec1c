package com.example.android.common.media;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Wraps one started MediaCodec decoder. One thread feeds it with writeSample; another drains it
 * with peekSample and popSample. Decoded samples wait in the wrapper, oldest first, until popped.
 */
public class MediaCodecWrapper
{
	public interface OutputSampleListener {
		void outputSample(MediaCodecWrapper sender, MediaCodec.BufferInfo info, ByteBuffer buffer);
	}

	public interface OutputFormatChangedListener {
		void outputFormatChanged(MediaCodecWrapper sender, MediaFormat newFormat);
	}

	protected MediaCodec mDecoder;
	protected ByteBuffer[] mInputBuffers;
	protected ByteBuffer[] mOutputBuffers;
	protected final ArrayDeque<Integer> mOutputIndices = new ArrayDeque<Integer>();
	protected final ArrayDeque<MediaCodec.BufferInfo> mOutputInfos = new ArrayDeque<MediaCodec.BufferInfo>();

	protected AudioTrack mAudioTrack;
	protected OutputSampleListener mOutputSampleListener;
	protected OutputFormatChangedListener mOutputFormatChangedListener;
	protected Handler mHandler;

	protected MediaCodecWrapper(MediaCodec codec)
	{
		mDecoder = codec;
		codec.start();
		mInputBuffers = codec.getInputBuffers();
		mOutputBuffers = codec.getOutputBuffers();
	}

	/**
	 * A started decoder for a video track, or null for any other track.
	 */
	public static MediaCodecWrapper fromVideoFormat(MediaFormat format, Surface surface) throws IOException
	{
		return fromFormat("video/", format, surface);
	}

	/**
	 * A started decoder for an audio track, or null for any other track.
	 */
	public static MediaCodecWrapper fromAudioFormat(MediaFormat format, Surface surface) throws IOException
	{
		return fromFormat("audio/", format, surface);
	}

	protected static MediaCodecWrapper fromFormat(String kind, MediaFormat format, Surface surface) throws IOException
	{
		String mimeType = format.getString(MediaFormat.KEY_MIME);
		if (mimeType == null || !mimeType.startsWith(kind)) {
			return null;
		}
		MediaCodec codec = MediaCodec.createDecoderByType(mimeType);
		codec.configure(format, surface, null, 0);
		return new MediaCodecWrapper(codec);
	}

	public void setAudioTrack(AudioTrack track)
	{
		mAudioTrack = track;
	}

	public void setOutputSampleListener(OutputSampleListener listener)
	{
		mOutputSampleListener = listener;
	}

	/**
	 * With a handler the listener is called on its thread, else on the thread that drains.
	 */
	public void setOutputFormatChangedListener(OutputFormatChangedListener listener, Handler handler)
	{
		mOutputFormatChangedListener = listener;
		mHandler = handler;
	}

	/**
	 * Queues the extractor's current sample when the codec has a free input buffer. Returns false
	 * when it has none, and the caller offers the same sample again.
	 */
	public boolean writeSample(MediaExtractor extractor, boolean isSecure, long presentationTimeUs, int flags)
	{
		int index = mDecoder.dequeueInputBuffer(0);
		if (index < 0) {
			return false;
		}

		int size = extractor.readSampleData(mInputBuffers[index], 0);
		if (isSecure) {
			MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
			extractor.getSampleCryptoInfo(cryptoInfo);
			mDecoder.queueSecureInputBuffer(index, 0, cryptoInfo, presentationTimeUs, flags);
		} else {
			mDecoder.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
		}
		return true;
	}

	/**
	 * Copies the info of the oldest decoded sample into out. Returns false, with out.size 0, when
	 * none waits.
	 */
	public boolean peekSample(MediaCodec.BufferInfo out)
	{
		update();

		MediaCodec.BufferInfo info = mOutputInfos.peek();
		if (info == null) {
			out.size = 0;
			return false;
		}
		out.set(info.offset, info.size, info.presentationTimeUs, info.flags);
		return true;
	}

	/**
	 * Hands the oldest decoded sample to the audio track and the sample listener, then releases it;
	 * render shows a video frame on the surface.
	 */
	public void popSample(boolean render)
	{
		int index = mOutputIndices.poll();
		MediaCodec.BufferInfo info = mOutputInfos.poll();
		ByteBuffer buffer = mOutputBuffers[index];

		if (mAudioTrack != null) {
			byte[] data = new byte[info.size];
			ByteBuffer source = buffer.duplicate();
			source.position(info.offset);
			source.get(data);
			mAudioTrack.write(data, 0, data.length);
		}
		if (mOutputSampleListener != null) {
			mOutputSampleListener.outputSample(this, info, buffer);
		}
		mDecoder.releaseOutputBuffer(index, render);
	}

	/**
	 * How many decoded samples wait.
	 */
	public int getOutputBufferSize()
	{
		return mOutputIndices.size();
	}

	public void stopAndRelease()
	{
		mDecoder.stop();
		mDecoder.release();
	}

	/**
	 * Takes every output that the codec has ready.
	 */
	protected void update()
	{
		while (true) {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int index = mDecoder.dequeueOutputBuffer(info, 0);

			if (index >= 0) {
				mOutputIndices.add(index);
				mOutputInfos.add(info);
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				notifyFormatChanged(mDecoder.getOutputFormat());
			} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				mOutputBuffers = mDecoder.getOutputBuffers();
			} else {
				break;
			}
		}
	}

	protected void notifyFormatChanged(final MediaFormat format)
	{
		if (mOutputFormatChangedListener == null) {
			return;
		}
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					mOutputFormatChangedListener.outputFormatChanged(MediaCodecWrapper.this, format);
				}
			});
		} else {
			mOutputFormatChangedListener.outputFormatChanged(this, format);
		}
	}
}
