/*
 * Gathers Timeline objects for a single stream id and turns them into a plain array of their
 * rates, keeping only rates that are zero or above.
 */
package de.dalvarix.usbaudio.ui;

import de.dalvarix.usbaudio.timeline.Timeline;

import java.util.ArrayList;

public final class TimestampCollector
{
	private final int streamId;
	private final ArrayList timestamps;
	
	private TimestampCollector(int streamId)
	{
		this.streamId = streamId;
		this.timestamps = new ArrayList();
	}
	
	private int getStreamId()
	{
		return streamId;
	}
	
	private void addTimestamp(Timeline interpolatedFrameCounter)
	{
		timestamps.add(interpolatedFrameCounter);
	}
	
	private long[] toTimestampArray()
	{
		ArrayList acceptedRates = new ArrayList();
		
		long rate = -1;
		for (Timeline timeline : (ArrayList<Timeline>) timestamps)
		{
			// A rate of -1 or less is dropped, so timelines with rates 48000, -1 and 44100 give
			// the two-element array {48000, 44100}.
			if ((rate = timeline.getRate()) > -1)
			{
				acceptedRates.add(rate);
			}
		}
		
		long[] rates = new long[acceptedRates.size()];
		for (int i = 0; i < acceptedRates.size(); i++)
		{
			// Each rate was boxed as a Long when it was added, so this cast and unboxing hold.
			rates[i] = (Long) acceptedRates.get(i);
		}
		
		return rates;
	}
}
