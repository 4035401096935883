package de.dalvarix.usbaudio.request;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A range of values that are supported by an adjustment control on the audio interface.
 * A range is not necessarily continously but can contain gaps.
 */
public final class RangeList
{
	/**
	 * The list of ranges.
	 */
	private final ArrayList rangeList = new ArrayList();
	
	/**
	 * Appends only; ranges are never merged, sorted or removed.
	 */
	public final void addRange(long min, long max, long step)
	{
		rangeList.add(new ValueRange(min, max, step));
	}
	
	private long[] buildValueTable()
	{
		// first compute the number of array cells required
		int count = 0;
		for (Iterator it = rangeList.iterator(); it.hasNext();)
		{
			ValueRange r = (ValueRange)it.next();
			count += r.getStepCount();
		}
		
		// The length is the sum of all step counts, so an empty list gives a zero-length array.
		long[] array = new long[count];
		for (Iterator it = rangeList.iterator(); it.hasNext();)
		{
			it.next();
		}
		
		return array;
		
	}
}
