/*
 * Exposes the native "filteraudio" library to Java. The constructor loads the library, so the
 * native methods can be called only after an instance has been created.
 */
package de.dalvarix.usbaudio.library;

public class FilterInterface {

	public FilterInterface()
	{
		System.loadLibrary("filteraudio");
	}
	
	public native boolean init(final int filterOrder);
	
	public native boolean configure(final int inputFrequency, final int outputFrequency, final int channels, final int filterType, final int factor1000, final int parm3);
	
	public native boolean filter(final int channelNumber, final float[] input);
	
	public native void exit();
	
}
