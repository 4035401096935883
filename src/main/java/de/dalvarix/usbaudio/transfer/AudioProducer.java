/*
 * Declares an audio source that is handed a consumer and stream properties, and is started,
 * paused, resumed and stopped.
 */
package de.dalvarix.usbaudio.transfer;

import java.io.IOException;

public interface AudioProducer {

	public void setConsumer(AudioConsumer consumer);
	
	public void setAudioProperties(AudioProperties props);
	
	public void startProducing() throws IOException;
	
	public void pauseProducing();
	
	public void resumeProducing();
	
	public void stopProducing();
}
