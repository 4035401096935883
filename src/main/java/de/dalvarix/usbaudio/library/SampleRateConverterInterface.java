/*
 * Exposes the native "samplerateconverter" library, which works on per-channel float buffers.
 * Input is pushed or fed in and output pulled out, each with its own per-channel factor setter.
 * Creating an instance loads the library.
 */
package de.dalvarix.usbaudio.library;

public class SampleRateConverterInterface {

	public SampleRateConverterInterface()
	{
		System.loadLibrary("samplerateconverter");
	}
	
	public native boolean init(final int channels, final int pushFrequency, final int pullFrequency);
	
	public native void setPushFactor(final int channelNumber, final float factor);
	
	public native float[] pushBuffer(final int channelNumber, final float[] input, final int length);
	
	public native void setPullFactor(final int channelNumber, final float factor);
	
	/**
	 * Set the buffer for the pull operation.
	 * 
	 * @param channelNumber
	 * @param input
	 * @return
	 */
	public native boolean feedPull(final int channelNumber, final float[] input);
	
	/**
	 * outputSize sets the requested length of the returned array for the given channel.
	 */
	public native float[] pullBuffer(final int channelNumber, final int outputSize);
	
	public native void exitAll();
	
}
