/*
 * Holds one list of record stream configurations and one of play stream configurations, given at
 * construction; each getter returns that same list object, not a copy.
 */
package de.dalvarix.usbaudio.ui;

import java.util.ArrayList;

public class StreamingControlRequestsContainer
{
	private final ArrayList recordConfigs;
	private final ArrayList playConfigs;
	
	public StreamingControlRequestsContainer(ArrayList recordConfigs, ArrayList playConfigs)
	{
		this.recordConfigs = recordConfigs;
		this.playConfigs = playConfigs;
	}

	/**
	 * @return the recordConfigs
	 */
	public ArrayList getRecordStreamConfigs()
	{
		return recordConfigs;
	}

	/**
	 * @return the playConfigs
	 */
	public ArrayList getPlayStreamConfigs()
	{
		return playConfigs;
	}

	
}
