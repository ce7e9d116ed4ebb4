package net.nordalor.karaoke.util.androidaudioconverter.model;

/**
 * Target formats of AndroidAudioConverter; the lower-case name is the file extension
 */
public enum AudioFormat
{
	MP3
}
