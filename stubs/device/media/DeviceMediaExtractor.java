package device.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a device's media extractor: a Robolectric shadow of MediaExtractor, registered for
 * every run in robolectric.properties in place of Robolectric's own. It serves the clips that were
 * registered with AddClip by path, and reads the selected track sample by sample. After the last
 * sample the time, the flags and readSampleData give -1, as a device's extractor does.
 */
@Implements(MediaExtractor.class)
public class DeviceMediaExtractor
{
	public static class Track
	{
		protected final MediaFormat mFormat;
		protected final List<byte[]> mSamples = new ArrayList<>();
		protected final List<Long> mTimes = new ArrayList<>();

		public Track(MediaFormat format)
		{
			mFormat = format;
		}

		public Track AddSample(byte[] data, long presentationTimeUs)
		{
			mSamples.add(data);
			mTimes.add(presentationTimeUs);
			return this;
		}
	}

	protected static final Map<String, List<Track>> sClips = new ConcurrentHashMap<>();

	protected List<Track> mTracks;
	protected Track mSelected;
	protected int mSample;

	public static void AddClip(String path, Track... tracks)
	{
		sClips.put(path, Arrays.asList(tracks));
	}

	@Implementation
	protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException
	{
		mTracks = sClips.get(uri.toString());
		if (mTracks == null) {
			throw new FileNotFoundException("No media at " + uri);
		}
	}

	@Implementation
	protected int getTrackCount()
	{
		return mTracks.size();
	}

	@Implementation
	protected MediaFormat getTrackFormat(int index)
	{
		return mTracks.get(index).mFormat;
	}

	@Implementation
	protected void selectTrack(int index)
	{
		mSelected = mTracks.get(index);
		mSample = 0;
	}

	protected boolean hasSample()
	{
		return mSelected != null && mSample < mSelected.mSamples.size();
	}

	@Implementation
	protected int readSampleData(ByteBuffer buffer, int offset)
	{
		if (!hasSample()) {
			return -1;
		}
		byte[] data = mSelected.mSamples.get(mSample);
		ByteBuffer target = buffer.duplicate();
		target.position(offset);
		target.put(data);
		return data.length;
	}

	@Implementation
	protected long getSampleTime()
	{
		return hasSample() ? mSelected.mTimes.get(mSample) : -1;
	}

	@Implementation
	protected int getSampleFlags()
	{
		return hasSample() ? MediaExtractor.SAMPLE_FLAG_SYNC : -1;
	}

	@Implementation
	protected boolean advance()
	{
		if (!hasSample()) {
			return false;
		}
		mSample++;
		return hasSample();
	}

	@Implementation
	protected void release()
	{
		mTracks = null;
		mSelected = null;
	}
}
