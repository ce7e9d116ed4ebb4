package net.nordalor.karaoke.util.androidaudioconverter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.nordalor.karaoke.util.androidaudioconverter.callback.IConvertCallback;
import net.nordalor.karaoke.util.androidaudioconverter.callback.ILoadCallback;
import net.nordalor.karaoke.util.androidaudioconverter.model.AudioFormat;

/**
 * Converts an audio file (e.g. a WAVE recording) to another format with FFmpeg. The converted file
 * is written beside the source with the format's extension ("a.dat" -> "a.mp3").
 * load() must have succeeded once before convert().
 */
public class AndroidAudioConverter
{
	private static boolean sIsLoaded = false;

	private Context mContext;
	private File mAudioFile;
	private AudioFormat mFormat;
	private IConvertCallback mCallback;

	private AndroidAudioConverter(Context context)
	{
		mContext = context;
	}

	/**
	 * Loads the FFmpeg binary.
	 * @param context
	 * @param callback - told whether FFmpeg can be used
	 */
	public static void load(Context context, final ILoadCallback callback)
	{
		try
		{
			FFmpeg.getInstance(context).loadBinary(new LoadBinaryResponseHandler()
			{
				@Override
				public void onSuccess()
				{
					sIsLoaded = true;
					callback.onSuccess();
				}

				@Override
				public void onFailure()
				{
					sIsLoaded = false;
					callback.onFailure(new Exception("Failed to load FFmpeg"));
				}
			});
		}
		catch (Exception e)
		{
			sIsLoaded = false;
			callback.onFailure(e);
		}
	}

	public static AndroidAudioConverter with(Context context)
	{
		return new AndroidAudioConverter(context);
	}

	public AndroidAudioConverter setFile(File audioFile)
	{
		mAudioFile = audioFile;
		return this;
	}

	public AndroidAudioConverter setFormat(AudioFormat format)
	{
		mFormat = format;
		return this;
	}

	public AndroidAudioConverter setCallback(IConvertCallback callback)
	{
		mCallback = callback;
		return this;
	}

	/**
	 * Starts the conversion; the result goes to the callback.
	 */
	public void convert()
	{
		if (sIsLoaded == false)
		{
			mCallback.onFailure(new Exception("FFmpeg is not loaded"));
			return;
		}

		if (mAudioFile == null || mAudioFile.exists() == false || mFormat == null)
		{
			mCallback.onFailure(new IOException("Nothing to convert: " + mAudioFile));
			return;
		}

		final File convertedFile = GetConvertedFile(mAudioFile, mFormat);
		// -y overwrites a converted file left from an earlier run.
		String[] command = new String[]{"-y", "-i", mAudioFile.getPath(), convertedFile.getPath()};

		// The result is handed on once FFmpeg has closed this run, so the callback may start the
		// next FFmpeg command.
		final Handler handler = new Handler(Looper.getMainLooper());
		try
		{
			FFmpeg.getInstance(mContext).execute(command, new ExecuteBinaryResponseHandler()
			{
				@Override
				public void onSuccess(String message)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mCallback.onSuccess(convertedFile);
						}
					});
				}

				@Override
				public void onFailure(final String message)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mCallback.onFailure(new IOException(message));
						}
					});
				}
			});
		}
		catch (Exception e)
		{
			mCallback.onFailure(e);
		}
	}

	private static File GetConvertedFile(File audioFile, AudioFormat format)
	{
		String name = audioFile.getName();
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex > 0)
		{
			name = name.substring(0, dotIndex);
		}
		return new File(audioFile.getParentFile(), name + "." + format.name().toLowerCase(Locale.US));
	}
}
