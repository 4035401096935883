/*
 * Declares a sink for audio. It is given the stream's properties, takes blocks of byte or float
 * samples, and is started, paused, resumed and stopped from outside.
 */
package de.dalvarix.usbaudio.transfer;

import java.io.IOException;

public interface AudioConsumer {

	public void setAudioProperties(AudioProperties properties);
	
	public void consume(byte[] bytes, int offset, int bytesToConsume) throws IOException;
	
	public void consume(float[] floats, int offset, int floatsToConsume) throws IOException;
	
	public void startConsuming() throws IOException;
	
	public void pauseConsuming();
	
	public void resumeConsuming();
	
	public void stopConsuming();
}
