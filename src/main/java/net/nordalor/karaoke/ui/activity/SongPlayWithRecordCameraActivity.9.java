package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.File;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.LyricsView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.CameraView;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.SoundUtils;
import net.nordalor.karaoke.util.androidaudioconverter.AndroidAudioConverter;
import net.nordalor.karaoke.util.androidaudioconverter.callback.IConvertCallback;
import net.nordalor.karaoke.util.androidaudioconverter.model.AudioFormat;

// Karaoke playback activity that records the singer's voice and camera video,
// then mixes the voice, MP3 and MIDI audio tracks and muxes them with the video.
public class SongPlayWithRecordCameraActivity extends Activity implements CameraView.OnCameraViewListener,
	DownloadSongManager.OnDownloadSongManagerListener, HeadSetConnectReceiver.OnHeadSetConnectListener,
	LyricsView.OnLyricsSurfaceViewListener, PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener,
	SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener,
	View.OnClickListener, View.OnTouchListener
{
	private CameraView mCameraView;
	private SongPlayer mSongPlayer;
	private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;
	private File mMidiPCMFile;
	private File mMp3PCMFile;

	private MixAudioTask mMixAudioTask;
	private Handler mHandler;

	public void StopRecordCamera()
	{
		if (EchoAudio.getInstance() != null)
		{
			if(EchoAudio.getInstance().isRecordVoice())
			{
				// Clearing the record flag first makes a repeated call skip this whole block.
				EchoAudio.getInstance().setRecordVoice(false);

				String strVideoFilename = mCameraView.GetRecordCameraFilePath();
				boolean result = mCameraView.StopRecordingVideo();
				String strVoiceFilename = EchoAudio.getInstance().getRecordFilePath();
				if(result)
				{
					int recodeSample = mSongPlayer.GetVoiceSupportSampleRate();
					int mp3Sample = mSongPlayer.GetVocalPlayerSampleRate();
					int midiSample = mSongPlayer.GetMidiPlayerSampleRate();
					// Only one mix runs at a time. mMixAudioTask is reset to null only after the
					// FFmpeg mux finishes.
					if(mMixAudioTask == null) {		// mixing

						SetProgressText(getString(R.string.progress_msg_encoding));
						ShowProgressLayout();

						mMixAudioTask = MixAudio(getApplicationContext(), mMp3PCMFile, mMidiPCMFile,
								strVoiceFilename, recodeSample, mp3Sample, midiSample, new OnMixAudioTaskListener() {

									@Override
									public void OnMixAudioStart() {
										// arg1 carries 30 * 1000 = 30000 with the encoding warning
										// text, and it is posted from onPreExecute on the UI
										// thread.
										Message msg = Message.obtain();
										msg.what = 1001;
										msg.arg1 = 30 * 1000;
										msg.obj = getString(R.string.toast_msg_encoding_warning);
										mHandler.sendMessage(msg);
									}

									@Override
									public void OnMixAudioFinish(String path, int code) {
										// These are the activity's own references. The task
										// already deleted its copies, which may point to the
										// resampled files instead.
										if(mMp3PCMFile != null) {
											if(mMp3PCMFile.exists()) {
												mMp3PCMFile.delete();
											}
											mMp3PCMFile = null;
										}

										if(mMidiPCMFile != null) {
											if(mMidiPCMFile.exists()) {
												mMidiPCMFile.delete();
											}
											mMidiPCMFile = null;
										}

										if(mSongPlayer != null) {
											// to stop writing previous song pcm file data
											mSongPlayer.SetNeedPcmData(false);
										}

										// A null path means the task produced no WAV, and code is
										// the task's last error (1 to 7). Codes 10 to 12 are added
										// by the later stages.
										if(path == null) {
											ShowCommonToastMessage(getString(R.string.toast_msg_fail_encoding) + ", code : " + code);
											finish();
										} else {
											File file = new File(path);
											// A WAV that exists but is empty counts as failure,
											// code 10.
											if(file.exists() && file.length() > 0) {
												ConvertWavToMp3(path, strVideoFilename);
											} else {
												ShowCommonToastMessage(getString(R.string.toast_msg_fail_encoding) + ", code : 10");
												finish();
											}
										}
									}
								});
					}
				}
				else {	// fail encoding

					if(strVoiceFilename != null)
					{
						File voiceFile = new File(strVoiceFilename);
						if(new File(strVoiceFilename).exists())
						{
							new File(strVoiceFilename).delete();
						}
					}

					if(strVideoFilename != null) {
						File videoFile = new File(strVideoFilename);
						if(new File(strVideoFilename).exists())
						{
							new File(strVideoFilename).delete();
						}
					}

					if(mMp3PCMFile != null) {
						if(mMp3PCMFile.exists()) {
							mMp3PCMFile.delete();
						}
						mMp3PCMFile = null;
					}

					if(mMidiPCMFile != null) {
						if(mMidiPCMFile.exists()) {
							mMidiPCMFile.delete();
						}
						mMidiPCMFile = null;
					}
				}
			}
		}
		else {	// no EchoAudio instance

			if(mMp3PCMFile != null) {
				if(mMp3PCMFile.exists()) {
					mMp3PCMFile.delete();
				}
				mMp3PCMFile = null;
			}

			if(mMidiPCMFile != null) {
				if(mMidiPCMFile.exists()) {
					mMidiPCMFile.delete();
				}
				mMidiPCMFile = null;
			}

			finish();
		}
	}

	@Override
	public void OnOpenedCamera() {
		mCameraView.StartPreview();
		if (mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
			RequestLimitAppUse();
		}
		else
			mHandler.sendEmptyMessage(700);
	}

	public interface OnMixAudioTaskListener {
		public void OnMixAudioStart();
		public void OnMixAudioFinish(String path, int code);
	}

	/**
	 * Second stage of the chain: WAV mix to MP3, then MuxVideoAudio. The WAV is deleted only after
	 * a successful conversion. On failure the activity finishes with code 11.
	 */
	private void ConvertWavToMp3(String wavPath, String videoPath) {

		if(GlobalDefine.IsDebugMode()) {
			Log.i("KARAOKE_DBG", "ConvertWavToMp3 - start");
		}

		IConvertCallback callback = new IConvertCallback() {
			@Override
			public void onSuccess(File convertedFile) {
				if(GlobalDefine.IsDebugMode()) {
					Log.i("KARAOKE_DBG", "ConvertWavToMp3 - onSuccess");
				}

				File wavFile = new File(wavPath);
				if(wavFile.exists()) {
					wavFile.delete();
				}

				MuxVideoAudio(convertedFile.getAbsolutePath(), videoPath);
			}
			@Override
			public void onFailure(Exception error) {
				if(GlobalDefine.IsDebugMode()) {
					Log.i("KARAOKE_DBG", "ConvertWavToMp3 - onFailure + ");
				}
				ShowCommonToastMessage(getString(R.string.toast_msg_fail_encoding) + ", code : 11");
				finish();
			}
		};

		AndroidAudioConverter.with(this)
				.setFile(new File(wavPath))
				.setFormat(AudioFormat.MP3)
				.setCallback(callback)
				.convert();
	}

	private void MuxVideoAudio(final String mp3Path, final String videoPath) {

		if(GlobalDefine.IsDebugMode()) {
			Log.i("KARAOKE_DBG", "MuxVideoAudio start");
		}

		final String outputPath = mp3Path.replace("mp3", "mp4");

		// Two inputs (audio, then video). "-c copy" copies both streams into the container without
		// re-encoding.
		String intputstring[] = {"-i", mp3Path, "-i", videoPath, "-c", "copy", outputPath};

		try {
			FFmpeg.getInstance(this).execute(intputstring, new ExecuteBinaryResponseHandler() {

				@Override
				public void onStart() {
					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "ffmpeg start");
					}
				}

				@Override
				public void onProgress(String message) {
					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "ffmpeg onProgress : " + message);
					}
				}

				@Override
				public void onSuccess(String message) {
					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "ffmpeg onSuccess : " + message);
					}
				}

				@Override
				public void onFailure(String message) {
					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "ffmpeg onFailure : " + message);
					}
				}

				@Override
				public void onFinish() {

					File mp3File = new File(mp3Path);
					if (mp3File.delete()) {
						mp3File.delete();
					}

					File videoFile = new File(videoPath);
					if (videoFile.delete()) {
						videoFile.delete();
					}

					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "ffmpeg onFinish");
					}


					File file = new File(outputPath);
					if(file.exists() && file.length() > 0) {
						// A non-empty result is renamed from the mp4 name to the "dav" extension,
						// e.g. "a.mp4" becomes "a.dav".
						String mp4Path = outputPath.replace("mp4", "dav");
						file.renameTo(new File(mp4Path));
						// Pending messages with what 30000 are dropped once the output file
						// exists.
						if(mHandler.hasMessages(30000)) {
							mHandler.removeMessages(30000);
						}
					}
					else {
						try {
							file.delete();
						} catch(Exception e) { e.printStackTrace();}
						ShowCommonToastMessage(getString(R.string.toast_msg_fail_encoding) + ", code : 12");

					}
					// The activity finishes on both success and failure. The task reference is
					// cleared afterwards so no other mix starts meanwhile.
					finish();

					mMixAudioTask = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static MixAudioTask MixAudio(Context context, File mp3PCMFile, File midiPCMFile, String VoiceFile,
								  int voiceSamlpe, int mp3SampleRate, int midiSampleRate, OnMixAudioTaskListener listener) {
		MixAudioTask task = new MixAudioTask(context, mp3PCMFile, midiPCMFile, VoiceFile, voiceSamlpe, mp3SampleRate,
				midiSampleRate, listener);
		// THREAD_POOL_EXECUTOR lets the mix run beside other AsyncTasks instead of queueing on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		return task;
	}

	public static class MixAudioTask extends AsyncTask<Void, Integer, Void> {

		private final String TAG = "MixAudioTask";

		private Context mContext;
		private OnMixAudioTaskListener mListener;
		private File mMp3PCMFile;
		private File mMidiPCMFile;
		private String mVoiceFilePath;
		private String mOutputFilePath;
		private int mVoiceSampleRate;
		private int mMp3SampleRate;
		private int mMidiSampleRate;
		private int mCode;
		private boolean mIsCanceled;

		public MixAudioTask(Context context, File mp3PCMFile, File midiPCMFile, String VoiceFile,
							int voiceSamlpe, int mp3SampleRate, int midiSampleRate,
							OnMixAudioTaskListener listener) {
			mContext = context;
			mListener = listener;
			mMp3PCMFile = mp3PCMFile;
			mMidiPCMFile = midiPCMFile;
			mVoiceFilePath = VoiceFile;
			mVoiceSampleRate = voiceSamlpe;
			mMp3SampleRate = mp3SampleRate;
			mMidiSampleRate = midiSampleRate;
			mOutputFilePath = null;
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute()");
			super.onPreExecute();

			if(mListener != null) {
				mListener.OnMixAudioStart();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected Void doInBackground(Void... params) {
			mIsCanceled = false;

			// pcm file path
			if(mVoiceFilePath != null) {

				File VoiceFile = new File(mVoiceFilePath);
				if(VoiceFile.exists() && VoiceFile.length() > 0) {


					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "mp3 sample rate : " + mMp3SampleRate);
						Log.i("KARAOKE_DBG", "midi sample rate : " + mMidiSampleRate);
					}

					// Output names are derived from the voice path, e.g. "a_voice.pcm" becomes
					// "a.pcm" for the mix and "a.wav" for the WAV.
					File mixFile = new File(VoiceFile.getAbsolutePath().replace("_voice", ""));
					String wavPath = mixFile.getAbsolutePath().replace("pcm", "wav");
					File wavFile = new File(wavPath);

					// resampling mp3 pcm file
					if(mMp3PCMFile != null && mMp3PCMFile.length() > 0) {
						// A missing file has length 0, so this check also skips absent files.
						if(GlobalDefine.IsDebugMode()) {
							Log.i("KARAOKE_DBG", "has mp3 file");
						}
						// For example, "x_mp3.pcm" becomes "x_mp3_resample.pcm". On success the
						// resampled file replaces the original.
						File mp3ResampleFile = new File(mMp3PCMFile.getAbsolutePath().replace("_mp3", "_mp3_resample"));
						// Resampling runs only when the rates differ, so both tracks reach
						// MixPCMData at the voice rate. If it returns false, the original file and
						// rate are kept. An exception sets code 1 and mixing still goes on.
						if(mVoiceSampleRate != mMp3SampleRate) {
							try {
								boolean result = SoundUtils.ResamplePCMFile(mMp3PCMFile, mMp3SampleRate, mp3ResampleFile, mVoiceSampleRate);
								if(result) {
									if(mMp3PCMFile != null) {
										mMp3PCMFile.delete();
									}
									mMp3PCMFile = mp3ResampleFile;
								}
							} catch (Exception e) {
								mCode = 1;
							}
						}
					}

					// resampling midi pcm file
					if(mMidiPCMFile != null && mMidiPCMFile.length() > 0) {

						if(GlobalDefine.IsDebugMode()) {
							Log.i("KARAOKE_DBG", "has midi file");
						}

						File midiResampleFile = new File(mMidiPCMFile.getAbsolutePath().replace("_midi", "_midi_resample"));
						if(mVoiceSampleRate != mMidiSampleRate) {
							if(GlobalDefine.IsDebugMode()) {
								Log.i("KARAOKE_DBG", "different sample rate - midi file");
							}
							try {

								boolean result = SoundUtils.ResamplePCMFile(mMidiPCMFile, mMidiSampleRate, midiResampleFile, mVoiceSampleRate);
								if(result) {
									if(mMidiPCMFile != null) {
										mMidiPCMFile.delete();
									}
									mMidiPCMFile = midiResampleFile;
								}
							} catch (Exception e) {
								mCode = 2;
							}
						}
					}

					// If both accompaniments exist, mp3 and midi are mixed into a temp file first
					// and the voice is mixed in after. If neither exists, nothing is mixed,
					// mOutputFilePath stays null and mCode may still be 0.
					if(mMp3PCMFile != null && mMp3PCMFile.exists() && mMp3PCMFile.length() > 0
							&& mMidiPCMFile != null && mMidiPCMFile.exists() && mMidiPCMFile.length() > 0) {
						File temp = new File(mMp3PCMFile.getAbsolutePath().replace("_mp3", "_mp3_midi_resample"));


						try {
							SoundUtils.MixPCMData(mMp3PCMFile, mMidiPCMFile, temp);
							SoundUtils.MixPCMData(VoiceFile, temp, mixFile);

							// delete
							temp.delete();
						} catch (Exception e) {
							mCode = 3;
						}
					}
					else if(mMp3PCMFile != null && mMp3PCMFile.exists() && mMp3PCMFile.length() > 0) {
						try {
							SoundUtils.MixPCMData(VoiceFile, mMp3PCMFile, mixFile);
						} catch (Exception e) {
							mCode = 4;
						}
					}
					else if(mMidiPCMFile != null && mMidiPCMFile.exists() && mMidiPCMFile.length() > 0) {
						try {
							SoundUtils.MixPCMData(VoiceFile, mMidiPCMFile, mixFile);
						} catch (Exception e) {
							mCode = 5;
						}
					}

					if(mixFile.exists() && mixFile.length() > 0) {
						try {
							// The WAV header takes its rate from EchoAudio's native sample rate
							// and the record channel type. The raw mix file is deleted whether or
							// not the conversion succeeded.
							SoundUtils.PcmToWave(mixFile, wavFile, KaraokeDefine.GetRecordChannelType(), EchoAudio.getInstance().GetNativeSampleRate());
							mOutputFilePath = wavPath;
						} catch (Exception e) {
							mCode = 6;
						}
						mixFile.delete();
					}
				}
				else {
					// The voice file is missing or empty, so no mix is attempted.
					mCode = 7;
				}

				// The voice and PCM inputs are always deleted here, whether mixing succeeded or
				// not.
				if(mMp3PCMFile != null) {
					if(mMp3PCMFile.exists()) {
						mMp3PCMFile.delete();
					}
					mMp3PCMFile = null;
				}

				if(mMidiPCMFile != null) {
					if(mMidiPCMFile.exists()) {
						mMidiPCMFile.delete();
					}
					mMidiPCMFile = null;
				}

				VoiceFile.delete();
			}

			Log.i("KARAOKE_DBG", "doInBackground end");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the UI thread, so the listener may touch views and finish the activity.
			if(mListener != null)
				mListener.OnMixAudioFinish(mOutputFilePath, mCode);
		}

		/**
		 * Once cancel(true) takes effect, AsyncTask skips onPostExecute, so OnMixAudioFinish is
		 * not called and the activity's PCM files are left for it to clean up.
		 */
		public void StopTask() {
			Log.i(TAG, "StopTask()");
			if(getStatus() != MixAudioTask.Status.FINISHED) {
				cancel(true);
			}
			mIsCanceled = true;
		}
	}


	private void CheckSkipInterlude() {}

	// ◻◻◻◻◻◻◻ songPlayer listener ◻◻◻◻◻◻◻

	@Override
	public void CurrentPosition(int position) {}

	@Override
	public void DrawNote(long currentPosition, long durationPosition) {}

	@Override
	public void DrawNoteEnemy(long currentPosition, long durationPosition) {}

	@Override
	public void OnError() {}

	@Override
	public void OnVoiceFinish() {}

	@Override
	public void SetNoteList() {}

	@Override
	public void SongInfoDismiss() {}


}
