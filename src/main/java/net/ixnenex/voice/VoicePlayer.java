/*
 * Plays live microphone audio straight back through an AudioTrack, with an added echo, while a
 * wired headset is connected, and can also save the same bytes to a file. onPreExecute creates the
 * recorder and track at 44100 Hz mono 16-bit and fires OnStart. doInBackground then loops reading,
 * mixing and writing until mIsCanceled is set or an error occurs. Its finally block releases the
 * audio objects, resets routing and closes the file.
 */
package net.ixnenex.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.ixnenex.audio.AudioSystem;

public class VoicePlayer {
    private static final String TAG = "VoicePlayer";

    //Listener
    public interface OnVoicePlayerListener {
        public void OnStart();
        public void OnFinish();
    }

    public static VoicePlayerTask StartVoicePlayerTask(final Context context
                                                        , final boolean isSaveFile
                                                        , final String saveFilePath
                                                        , final OnVoicePlayerListener onVoicePlayerListener
                                                        ) {
        VoicePlayerTask task =
                new VoicePlayerTask(context, isSaveFile, saveFilePath,onVoicePlayerListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public static class VoicePlayerTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        /**
         * Volatile because StopTask sets it on the caller's thread while the worker loop reads it.
         */
        private volatile boolean mIsCanceled;
        private OnVoicePlayerListener mListener;
        private AudioRecord mAudioRecord;
        private AudioTrack mAudioTrack;
        private AudioSystem mAudioSystem;
        private boolean mIsSaveFile;
        private String mSaveFilePath;
        private float mVocalVolume;
        /**
         * The minimum byte size AudioRecord reports for these settings; it is used for the
         * recorder, the track and each read.
         */
        private int mBufferSize;
        private static final int RECORDING_SAMPLE_RATE = 44100;
        private static final int RECORDING_CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
        private static final int RECORDING_CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO;
        private static final int RECORDING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
        public VoicePlayerTask(final Context context
                                , final boolean isSaveFile
                                , final String saveFilePath
                                , final OnVoicePlayerListener onVoicePlayerListener
                                ) {
            mContext = context;
            mListener = onVoicePlayerListener;
            mAudioSystem = new AudioSystem();
            mIsSaveFile = isSaveFile;
            mSaveFilePath = saveFilePath;
            mBufferSize = AudioRecord.getMinBufferSize(RECORDING_SAMPLE_RATE, RECORDING_CHANNEL_IN, RECORDING_FORMAT);
            mVocalVolume = AudioTrack.getMaxVolume();
            mIsCanceled = false;
        }

        public void SetVocalVolume(float volume) {
            // Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0; a value set before execute is
            // applied in onPreExecute.
            if(volume < 0) {
                volume = 0;
            }else if(volume > 1) {
                volume = 1;
            }
            mVocalVolume = volume;
            // the track is released once the task has finished
            AudioTrack track = mAudioTrack;
            if(track != null) {
                track.setStereoVolume(volume, volume);
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute()");
            super.onPreExecute();
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION
                    , RECORDING_SAMPLE_RATE, RECORDING_CHANNEL_IN, RECORDING_FORMAT, mBufferSize);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL
                    , RECORDING_SAMPLE_RATE, RECORDING_CHANNEL_OUT, RECORDING_FORMAT, mBufferSize, AudioTrack.MODE_STREAM);
            mAudioTrack.setStereoVolume(mVocalVolume, mVocalVolume);
            if(mListener != null) {
                mListener.OnStart();
            }
        }
        @Override
        protected Void doInBackground(Void... voids) {
            BufferedOutputStream bos = null;
            try{
                // A file is written only when saving is requested with a non-empty path; it
                // receives raw 16-bit PCM with no header.
                if(mIsSaveFile == true && mSaveFilePath != null && mSaveFilePath.length() > 0) {
                    bos = new BufferedOutputStream(new FileOutputStream(mSaveFilePath));
                }
                mAudioTrack.play();
                int buffSize = mBufferSize;
                byte[] buf = new byte[buffSize];
                mAudioRecord.startRecording();
                while (mIsCanceled == false) {
                    // Re-evaluated on every pass, so plugging in or unplugging switches routing
                    // mid-session; here Bluetooth wins over wired.
                    boolean isConnectedHeadSet = mAudioSystem.IsConnectedHeadSet();
                    if (mAudioSystem.IsConnectedBluetoothHeadSet()) {
                        mAudioSystem.setForceUse(4);
                    } else if (isConnectedHeadSet) {
                        mAudioSystem.setForceUse(2);
                    } else {
                        mAudioSystem.setForceUse(1);
                    }
                    int numRead = mAudioRecord.read(buf, 0, buffSize);
                    // Without a wired headset the data read is discarded and nothing is played or
                    // saved, but the loop keeps reading; a negative count from read also skips the
                    // pass.
                    if (isConnectedHeadSet && numRead >= 0) {
                        // 5512 bytes is 2756 samples, about 62.5 ms at 44100 Hz. With a buffer of
                        // 5513 bytes or less the loop below never runs.
                        int increase = 5512;

                        // mix in the sample 5512 bytes earlier at half level
                        for(int i = increase; i + 1 < buffSize; i += 2) {
                            // Little-endian 16-bit samples; the sum is clamped to the short range.
                            int sample = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
                            // Mixing goes forward in place, so from byte 11024 on, the earlier
                            // sample already carries its own echo, which repeats the echo within
                            // one buffer.
                            int echo = (short) ((buf[i - increase] & 0xff) | (buf[i - increase + 1] << 8));
                            // For example, a sample of 30000 with an echo of 8000 gives 34000,
                            // which is clamped to 32767.
                            sample += echo / 2;
                            if (sample > Short.MAX_VALUE) {
                                sample = Short.MAX_VALUE;
                            } else if (sample < Short.MIN_VALUE) {
                                sample = Short.MIN_VALUE;
                            }
                            buf[i] = (byte) sample;
                            buf[i + 1] = (byte) (sample >> 8);
                        }
                        mAudioTrack.write(buf, 0, numRead);
                        if (bos!=null) {
                            bos.write(buf, 0, numRead);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to record data: " + e);
            } finally {
                ReleaseAudio();
                if (mAudioSystem != null) {
                    boolean isConnectedHeadSet = mAudioSystem.IsConnectedHeadSet();
                    boolean isConnectedHeadPhone = mAudioSystem.IsConnectedHeadPhone();
                    boolean isConnectedBluetooth = mAudioSystem.IsConnectedBluetoothHeadSet();
                    // After playback, wired headset or headphones take priority over Bluetooth,
                    // which is the reverse of the order inside the loop.
                    if(isConnectedHeadSet == true || isConnectedHeadPhone == true) {
                        mAudioSystem.setForceUse(2);
                    } else if (isConnectedBluetooth) {
                        mAudioSystem.setForceUse(4);
                    } else {
                        mAudioSystem.setForceUse(1);
                    }
                }
                if(bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
        @Override
        protected void onCancelled() {
            // Releases the audio objects if doInBackground never ran.
            ReleaseAudio();
        }
        /**
         * Each object is nulled after release, so a second call from onCancelled after the finally
         * block does nothing.
         */
        private void ReleaseAudio() {
            if(mAudioRecord != null) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
            if(mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }
        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask calls this only when the task was not cancelled; after StopTask,
            // onCancelled runs instead and OnFinish is not delivered.
            if(mListener != null) {
                mListener.OnFinish();
            }
        }
        public void StopTask() {
            Log.d(TAG, "StopTask()");
            if(getStatus() != AsyncTask.Status.FINISHED) {
                cancel(true);
            }
            // The flag ends the loop at its next check whether or not the interrupt from cancel
            // has any effect.
            mIsCanceled = true;
        }
    }
}
