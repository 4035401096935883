/*
 * Declares the ID, description and size queries that every audio control descriptor subclass must
 * answer.
 */
package de.dalvarix.usbaudio.descriptor.control;

import de.dalvarix.usbaudio.descriptor.base.AudioDescriptor;

public abstract class AudioControlDescriptor extends AudioDescriptor {

	public abstract int getUnitId();

	public abstract int[] getSourceIds();
	
	/**
	 * The extension unit, which has no clock, returns -1 here.
	 */
	public abstract int getClockId();
	
	public abstract int[] getInputIds();
	
	public abstract String describe();
	
	public abstract int getSize();
	
}
