package net.nordalor.karaoke.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.ixnenex.KaraokeDefine;

/**
 * Raw PCM helpers for the recording: 16-bit signed little-endian samples, interleaved when there
 * are two channels (the record channel type, KaraokeDefine.GetRecordChannelType()).
 */
public class SoundUtils
{
	private static final int SIZE_BUFFER = 8192;

	/**
	 * Resamples a PCM file by linear interpolation.
	 * @param inputFile - PCM at inputSampleRate
	 * @param inputSampleRate
	 * @param outputFile - PCM at outputSampleRate
	 * @param outputSampleRate
	 * @return true if the output file was written
	 */
	public static boolean ResamplePCMFile(File inputFile, int inputSampleRate, File outputFile, int outputSampleRate) throws IOException
	{
		if (inputSampleRate <= 0 || outputSampleRate <= 0 || inputFile.exists() == false)
		{
			return false;
		}

		int channels = Math.max(1, KaraokeDefine.GetRecordChannelType());

		InputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile), SIZE_BUFFER);
		OutputStream outputStream;
		try
		{
			outputStream = new BufferedOutputStream(new FileOutputStream(outputFile), SIZE_BUFFER);
		}
		catch (IOException e)
		{
			inputStream.close();
			throw e;
		}
		try
		{
			short[] currentFrame = new short[channels];
			short[] nextFrame = new short[channels];

			// currentFrame is input frame "index", nextFrame is frame index + 1.
			if (ReadFrame(inputStream, currentFrame) == false)
			{
				return true;
			}
			boolean hasNext = ReadFrame(inputStream, nextFrame);
			long index = 0;

			for (long outputIndex = 0; ; outputIndex++)
			{
				// Position of this output frame on the input time line, in input frames.
				long numerator = outputIndex * inputSampleRate;
				long position = numerator / outputSampleRate;
				double fraction = (double) (numerator % outputSampleRate) / outputSampleRate;

				while (index < position)
				{
					if (hasNext == false)
					{
						return true;
					}
					short[] swap = currentFrame;
					currentFrame = nextFrame;
					nextFrame = swap;
					hasNext = ReadFrame(inputStream, nextFrame);
					index++;
				}

				for (int channel = 0; channel < channels; channel++)
				{
					double sample = currentFrame[channel];
					if (hasNext)
					{
						sample += (nextFrame[channel] - currentFrame[channel]) * fraction;
					}
					WriteSample(outputStream, (int) Math.round(sample));
				}
			}
		}
		finally
		{
			inputStream.close();
			outputStream.close();
		}
	}

	/**
	 * Adds two PCM files sample by sample, clipping to the 16-bit range. The output is as long as
	 * the longer input; the shorter one counts as silence after its end.
	 * @param firstFile
	 * @param secondFile
	 * @param outputFile
	 */
	public static void MixPCMData(File firstFile, File secondFile, File outputFile) throws IOException
	{
		InputStream firstStream = new BufferedInputStream(new FileInputStream(firstFile), SIZE_BUFFER);
		InputStream secondStream = null;
		OutputStream outputStream;
		try
		{
			secondStream = new BufferedInputStream(new FileInputStream(secondFile), SIZE_BUFFER);
			outputStream = new BufferedOutputStream(new FileOutputStream(outputFile), SIZE_BUFFER);
		}
		catch (IOException e)
		{
			firstStream.close();
			if (secondStream != null)
			{
				secondStream.close();
			}
			throw e;
		}
		try
		{
			while (true)
			{
				int first = ReadSample(firstStream);
				int second = ReadSample(secondStream);
				if (first == Integer.MIN_VALUE && second == Integer.MIN_VALUE)
				{
					break;
				}

				int mixed = (first == Integer.MIN_VALUE ? 0 : first) + (second == Integer.MIN_VALUE ? 0 : second);
				WriteSample(outputStream, mixed);
			}
		}
		finally
		{
			firstStream.close();
			secondStream.close();
			outputStream.close();
		}
	}

	/**
	 * Writes the PCM data as a WAVE file (44-byte RIFF header followed by the samples).
	 * @param pcmFile
	 * @param waveFile
	 * @param channels - 1 or 2
	 * @param sampleRate
	 */
	public static void PcmToWave(File pcmFile, File waveFile, int channels, int sampleRate) throws IOException
	{
		long dataSize = pcmFile.length();
		int byteRate = sampleRate * channels * 2;

		InputStream inputStream = new FileInputStream(pcmFile);
		DataOutputStream outputStream;
		try
		{
			outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(waveFile), SIZE_BUFFER));
		}
		catch (IOException e)
		{
			inputStream.close();
			throw e;
		}
		try
		{
			outputStream.writeBytes("RIFF");
			outputStream.writeInt(Integer.reverseBytes((int) (36 + dataSize)));
			outputStream.writeBytes("WAVE");
			outputStream.writeBytes("fmt ");
			outputStream.writeInt(Integer.reverseBytes(16));                          // fmt chunk size
			outputStream.writeShort(Short.reverseBytes((short) 1));                   // PCM
			outputStream.writeShort(Short.reverseBytes((short) channels));
			outputStream.writeInt(Integer.reverseBytes(sampleRate));
			outputStream.writeInt(Integer.reverseBytes(byteRate));
			outputStream.writeShort(Short.reverseBytes((short) (channels * 2)));      // block align
			outputStream.writeShort(Short.reverseBytes((short) 16));                  // bits per sample
			outputStream.writeBytes("data");
			outputStream.writeInt(Integer.reverseBytes((int) dataSize));

			byte[] buffer = new byte[SIZE_BUFFER];
			int count;
			while ((count = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, count);
			}
		}
		finally
		{
			inputStream.close();
			outputStream.close();
		}
	}

	/**
	 * @return false at the end of the stream (a partial frame is dropped)
	 */
	private static boolean ReadFrame(InputStream inputStream, short[] frame) throws IOException
	{
		for (int channel = 0; channel < frame.length; channel++)
		{
			int sample = ReadSample(inputStream);
			if (sample == Integer.MIN_VALUE)
			{
				return false;
			}
			frame[channel] = (short) sample;
		}
		return true;
	}

	/**
	 * @return the next little-endian 16-bit sample, Integer.MIN_VALUE at the end of the stream
	 */
	private static int ReadSample(InputStream inputStream) throws IOException
	{
		int low = inputStream.read();
		if (low == -1)
		{
			return Integer.MIN_VALUE;
		}
		int high = inputStream.read();
		if (high == -1)
		{
			return Integer.MIN_VALUE;
		}
		return (short) ((high << 8) | low);
	}

	private static void WriteSample(OutputStream outputStream, int sample) throws IOException
	{
		if (sample > Short.MAX_VALUE)
		{
			sample = Short.MAX_VALUE;
		}
		else if (sample < Short.MIN_VALUE)
		{
			sample = Short.MIN_VALUE;
		}
		outputStream.write(sample & 0xFF);
		outputStream.write((sample >> 8) & 0xFF);
	}
}
