/*
 * Callback of AndroidAudioConverter.load; convert() fails until onSuccess has been delivered.
 */
package net.nordalor.karaoke.util.androidaudioconverter.callback;

/**
 * Result of AndroidAudioConverter.load
 */
public interface ILoadCallback
{
	void onSuccess();

	/**
	 * Also called at once with the thrown exception when loadBinary throws.
	 */
	void onFailure(Exception error);
}
