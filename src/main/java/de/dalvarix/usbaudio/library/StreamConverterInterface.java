/*
 * Exposes the native "streamconverter" library, which converts a byte buffer between per-sample
 * byte widths.
 */
package de.dalvarix.usbaudio.library;

public class StreamConverterInterface {

	public StreamConverterInterface()
	{
		System.loadLibrary("streamconverter");
	}
	
	public native byte[] convertBuffer(final byte[] input, 
			final int initialReadOffset, 
			final int bytesPerSampleIn,
			final int bytesPerSampleOut,
			final int channels);
	
}
