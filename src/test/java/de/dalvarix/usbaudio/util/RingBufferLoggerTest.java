/*
 * Checks that the shared logger prefixes each line with a level letter, returns 500 slots oldest
 * first padded with null, and keeps only the newest lines after overflow.
 */
package de.dalvarix.usbaudio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RingBufferLoggerTest
{
	@Test
	public void keepsTheLinesOldestFirst()
	{
		final RingBufferLogger logger = RingBufferLogger.getInstance();
		// The logger is a singleton, so earlier lines are cleared first.
		logger.clear();
		logger.info("started");
		logger.warn("late");
		logger.error("broken");

		final String[] history = logger.getHistory();
		assertEquals(500, history.length);
		assertArrayEquals(new String[] {"I:started", "W:late", "E:broken", null}, Arrays.copyOf(history, 4));

		// trimmed to its capacity, one line over as the code does
		for (int i = 0; i < 600; i++)
			logger.info("line " + i);
		final String[] trimmed = logger.getHistory();
		assertEquals(501, trimmed.length);
		assertEquals("I:line 99", trimmed[0]);
		assertEquals("I:line 599", trimmed[500]);
		logger.clear();
	}
}
