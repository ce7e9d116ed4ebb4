/*
 * Plays a raw 16-bit mono PCM file through an AudioTrack on a background thread. Play starts the
 * thread only when none is held; stop clears the volatile mIsRunning flag, joins the thread and
 * frees the slot for the next Play. run copies the file in 4096-byte chunks into a streaming track
 * until the file length is reached, the stream ends or the flag is cleared, then closes the file
 * and releases the track.
 */
package net.ixnenex.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PcmFilePlayer implements Runnable {
	private final static String TAG = "PcmFilePlayer";

	private Thread mPlayThread;
	private String mFilePath;
	private int mSampleRate;
	private int mChannelCount = 1;
	private volatile boolean mIsRunning;

	public void Play(String filePath, final int sampleRate) {
		// The thread reference is cleared only by stop, so after playback ends on its own, Play
		// does nothing until stop is called.
		if(mPlayThread == null){
			mFilePath = filePath;
			mSampleRate = sampleRate;
			mIsRunning = true;

			mPlayThread = new Thread(this);
			mPlayThread.start();
		}
	}

	public void Pause() {

	}
	/**
	 * The flag is read once per chunk, so join waits at most for the current chunk to be read and
	 * written.
	 */
	public void stop(){
		if(mPlayThread != null){
			mIsRunning = false;
			try{
				mPlayThread.join();
			}
			catch(InterruptedException e){
                e.printStackTrace();
			}
			finally{
				mPlayThread = null;
			}
		}
	}

	public void run() {
		// mIsRunning is set by Play before the thread starts, so an early stop is kept.

		File fileForPlayer = null;
		int minBufferSizePlayer = AudioTrack.getMinBufferSize(mSampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack audioTrackPlayer = new AudioTrack(
				AudioManager.STREAM_MUSIC, mSampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				minBufferSizePlayer, AudioTrack.MODE_STREAM);

		fileForPlayer = new File(mFilePath);

		// Create a new file input stream
		FileInputStream inputStream = null;
		try {
		try {
			inputStream = new FileInputStream(fileForPlayer);
		} catch (FileNotFoundException e1) {
            e1.printStackTrace();
			// Returning here still runs the outer finally, which stops and releases the track.
			return;
		}

		byte[] musicByte = new byte[4096];

		int musicByteInt = (int) fileForPlayer.length();

		audioTrackPlayer.play();

		int writtencount = 0;
		for(int totalwritten = 0; totalwritten < musicByteInt; totalwritten += writtencount){
			int readcount = 0;
			writtencount = 0;
			// fill the buffer until it is full or the stream ends
			for (; readcount < 4096; readcount += writtencount) {
				try {
					writtencount = inputStream.read(musicByte, readcount, 4096 - readcount);
				} catch (IOException e1) {
                    e1.printStackTrace();
				}
				if (writtencount < 0) {
					break;
				}

			}
			if(readcount != 4096){
				Log.e(TAG, "need to read fully (but last buffer can be smaller than full buffer size when it comes to file");
			}
			// A 10000-byte file gives chunks of 4096, 4096 and 1808 bytes; the last read returns
			// -1, so the 1808 bytes are written and the loop ends.
			boolean endOfStream = writtencount == -1;
			// A cleared flag ends playback before the chunk is written.
			if ((endOfStream && readcount == 0) || !mIsRunning) {
				break;
			}
			writtencount = audioTrackPlayer.write(musicByte, 0, readcount);
			if (endOfStream) {
				break;
			}
		}
		} finally {
		// Close the input streams.
		try {
			inputStream.close();
		} catch (Exception e) {
            e.printStackTrace();
		}

		// Release the audio hardware.
		audioTrackPlayer.stop();
		audioTrackPlayer.release();
		}
		Log.d(TAG, "speaker is done");

		Log.d(TAG, "AudioFilePlayer thread is done");
	}
}
