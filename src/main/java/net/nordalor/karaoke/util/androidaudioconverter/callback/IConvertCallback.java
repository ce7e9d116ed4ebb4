package net.nordalor.karaoke.util.androidaudioconverter.callback;

import java.io.File;

/**
 * Result of AndroidAudioConverter.convert, on the main thread
 */
public interface IConvertCallback
{
	/**
	 * @param convertedFile - the converted file, beside the source file
	 */
	void onSuccess(File convertedFile);

	void onFailure(Exception error);
}
