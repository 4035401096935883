/*
 * Wraps one shared sample-rate converter behind a lazily created singleton. The private
 * constructor initialises it, setFactor gives the same conversion factor to channel indices 0 to
 * 4, and resample pushes one channel's float samples through and returns what the converter gives
 * back.
 */
package de.dalvarix.usbaudio.transfer.stream.pipeline;

import de.dalvarix.usbaudio.library.SampleRateConverterInterface;

public final class RateConverter {

	private static RateConverter instance = null;
	
	private final SampleRateConverterInterface converter = new SampleRateConverterInterface();
	
	private RateConverter()
	{
	    converter.init(5, 5, 4096);
	}

	public static RateConverter getInstance()
	{
		if (instance == null)
		{
			instance = new RateConverter();
		}
		return instance;
	}

	public final void setFactor(float factor)
	{
	    // The factor is set for each of the channels that init sets up.
	    for (int c = 0; c < 5; c++)
	    {
	        converter.setPushFactor(c, factor);
	    }
	}
	
	final float [] resample(int channelIndex, float [] buffer, int samples)
	{
	    return converter.pushBuffer(channelIndex, buffer, samples);
	}
}
