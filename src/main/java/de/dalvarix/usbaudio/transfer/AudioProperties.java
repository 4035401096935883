/*
 * Immutable triple of sample rate in Hz, channel count and bits per sample; UsbAudioExample builds
 * one from a parsed stream's channels and bit size with a rate of 48000 and hands it to its
 * producer and consumer.
 */
package de.dalvarix.usbaudio.transfer;

/**
 * Format of the audio a producer hands its consumer.
 */
public class AudioProperties
{
	private final int sampleRateHz;
	private final int numberChannels;
	private final int bitSize;

	public AudioProperties(int sampleRateHz, int numberChannels, int bitSize)
	{
		this.sampleRateHz = sampleRateHz;
		this.numberChannels = numberChannels;
		this.bitSize = bitSize;
	}

	public int getSampleRateHz()
	{
		return sampleRateHz;
	}

	public int getNumberChannels()
	{
		return numberChannels;
	}

	public int getBitSize()
	{
		return bitSize;
	}
}
