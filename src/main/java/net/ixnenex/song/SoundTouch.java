/*
 * Java front end to the native soundtouch library, which is loaded once when the class
 * initializes. Each instance remembers a track id and passes it to static native calls, so all
 * instances share one native layer told apart only by that id. Every native method is static
 * synchronized, so calls from all instances are serialized on the class lock. The constructor
 * calls setup for its track.
 */
package net.ixnenex.song;

import android.content.Context;

public class SoundTouch
{
	public static final String LIB_FILE_NAME="libsoundtouch.so";
	public static String LIB_FILE_PATH="";
	
	static {
        System.loadLibrary("soundtouch");
    }
	
	public static final int BUFFER_SIZE = 4096;
	private int mTrack;
	private int mChannels;
	private int mSamplingRate;
	private int mBytesPerSample;
	private float mTempo;
	private float mPitchSemi;
	private final float PITCH_LEVEL_VALUE = 1.0f;
	
	/**
	 * Pitch is multiplied by PITCH_LEVEL_VALUE (1.0), so 3 reaches setup as 3.0f; setPitchSemi
	 * applies the same scaling.
	 */
	public SoundTouch(Context context, int id, int channels, int samplingRate, int bytes_per_sample, float tempo, int pitch)
	{
		mTrack=id;
		mChannels=channels;
		mSamplingRate=samplingRate;
		mBytesPerSample=bytes_per_sample;
		mTempo=tempo;
		mPitchSemi=pitch;
		setup(id, channels, samplingRate, bytes_per_sample, tempo, pitch*PITCH_LEVEL_VALUE);
	}
	
	public void finish()
	{
		//TODO::버퍼의 데이터길이를 얻을수 있는지 내부적으로 살펴보기
		finish(mTrack, BUFFER_SIZE);
	}
	
	public void clearBuffer()
	{
		clearBytes(mTrack);
	}
	
	public void putBytes(byte[] data)
	{
		// Sends the whole array. A null array throws NullPointerException at data.length, before
		// the native call.
		putBytes(mTrack, data, data.length);
	}
	
	public void putBytes(int flag, byte[] data)
	{
		putBytesWithMode(flag, mTrack, data, data.length);
	}
	
	public int getBytes(byte[] data)
	{
		return getBytes(mTrack, data, data.length);
	}
	
	public void setTempo(float fTempo)
	{
		setTempo(mTrack, fTempo);
	}
	
	public void setPitchSemi(int interval)
	{
		setPitchSemi(mTrack, ((float)interval*PITCH_LEVEL_VALUE));
	}
	
	/**
	 * Passes the given track argument, not this instance's track id.
	 */
	public byte[] MixData(int track, byte[] data)
	{
		return mixPCMData(track, data);
	}
	
	public byte[] DivideData(int track, byte[] data)
	{
		return dividePCMData(track, data);
	}
	
	public byte[] ChangeVolumeLevel(byte[] data, float fValue)
	{
		return changePCMDataVolumeLevel(data, fValue);
	}
	
	private static final synchronized native void setup(int track, int channels, int samplingRate, int bytesPerSample, float tempo, float pitchSemi);
	private static final synchronized native void finish(int track, int buffersize);
	private static final synchronized native void clearBytes(int id);
	private static final synchronized native void putBytes(int track, byte[] data, int length);
	private static final synchronized native void putBytesWithMode(int mode, int track, byte[] data, int length);
	private static final synchronized native int getBytes(int track, byte[] data, int length);
	private static final synchronized native void setTempo(int id, float fTempo);
	private static final synchronized native void setPitchSemi(int track, float fsemi);
	private static final synchronized native byte[] mixPCMData(int mode, byte[] data);
	private static final synchronized native byte[] dividePCMData(int mode, byte[] data);
	/**
	 * Unlike the other natives this one is not final, but it is still static synchronized and
	 * takes no track id.
	 */
	private static synchronized native byte[] changePCMDataVolumeLevel(byte[] data, float fValue);
}
