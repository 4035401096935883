/*
 * Keeps a single, lazily created history of log lines, each prefixed I:, W: or E: by level, prints
 * each line to standard output, and drops the oldest line once the history grows past capacity.
 */
package de.dalvarix.usbaudio.util;

import java.util.ArrayList;

public class RingBufferLogger
{	
	private static int capacity = 500;
	private static RingBufferLogger instance;
	
	private final ArrayList lines; 
	
	/*
	 * singleton
	 */
	private RingBufferLogger()
	{
		this.lines = new ArrayList(capacity);
	}
	
	private static void setCapacity(int capacity)
	{
		RingBufferLogger.capacity = capacity;
	}

	public static RingBufferLogger getInstance()
	{
		if (instance == null)
		{
			instance = new RingBufferLogger();
		}
		
		return instance;
	}
	
	public void clear()
	{
		lines.clear();
	}
	
	public void info(String line)
	{
		this.append("I:" + line);
	}
	
	public void warn(String line)
	{
		this.append("W:" + line);
	}
	
	public void error(String line)
	{
		this.append("E:" + line);
	}
	
	public String[] getHistory()
	{
		// With fewer lines than capacity, the array keeps length capacity and has null entries
		// after the last line.
		return (String[]) lines.toArray(new String[capacity]);
	}
	
	private void append(String line)
	{
		// The size check runs before adding, so the list settles at capacity+1 lines: with
		// capacity 500, at 501 lines the oldest is removed and the new one brings it back to 501.
		if (lines.size() >  capacity)
		{
			lines.remove(0);
		}
		
		lines.add(line);
		System.out.println(line);
	}

}
