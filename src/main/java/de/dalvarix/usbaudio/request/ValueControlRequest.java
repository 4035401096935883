/*
 * Describes one audio control by the fixed values that address it (name, selector, channel, unit
 * ID, interface number and index) and by flags telling whether its current value and its range are
 * supported and read only. Only the current value and the range list change after construction.
 * The current value is set through setCurrent, and ranges are appended through addRange into a
 * RangeList that the constructor creates empty. getUniqueID packs selector, channel and unit ID
 * into one int.
 */
package de.dalvarix.usbaudio.request;

/**
 * Represention of a control request containing a V1 value.
 */
public final class ValueControlRequest extends AbstractControlRequest
{
	/**
	 * Predefined value for undefined controls.
	 */
	public final static short CONTROL_NONE	= 0; 
	
	/**
	 * Predefined value for muting controls.
	 */
	public final static short CONTROL_MUTE	= 1;
	
	/**
	 * Predefined value for volume controls.
	 */
	public final static short CONTROL_VOLUME	= 2;

	public final static short SET_CUR_CODE	= 1;
	
	public final static short GET_CUR_CODE	= 1;
	
	public final static short GET_RANGE_CODE	= 2;

	private final String name;
	private final short channel;
	private final short selector;
	private final short unitID;
	private final short interfaceNr;
	private final boolean curSupported;
	private final boolean rangeSupported;
	private final boolean curReadOnly;
	private final boolean rangeReadOnly;
	private final short interfaceIndex; // the index of the interface among all interfaces

	private final RangeList rangeList;
	
	/* Supported values, if "current" is supported. */
	private int current;
	
	private ValueControlRequest(	String name, 
							short selector, 
							short channel, 
							short unitID, 
							short interfaceNr, 
							boolean curSupported, 
							boolean rangeSupported,
							boolean curReadOnly,
							boolean rangeReadOnly, 
							short interfaceIndex)
	{
		super();
				
		this.name = name;
		this.selector = selector;
		this.channel = channel;
		this.unitID = unitID;
		this.interfaceNr = interfaceNr;
		this.curSupported = curSupported;
		this.rangeSupported = rangeSupported;
		this.curReadOnly = curReadOnly;
		this.rangeReadOnly = rangeReadOnly;		
		this.interfaceIndex = interfaceIndex;
		
		this.rangeList = new RangeList();
	}
	
	private String getName()
	{
		return name;
	}
	
	private short getSelector()
	{
		return selector;
	}
	
	private short getChannel()
	{
		return channel;
	}
	
	private short getUnitID()
	{
		return unitID;
	}
	
	/**
	 * Selector fills bits 16 to 23, channel bits 8 to 15 and unit ID bits 0 to 7; each is masked
	 * to its low byte, so higher bits are dropped. Example: selector 2, channel 1, unit 5 gives
	 * 0x020105, which is 131333.
	 */
	private int getUniqueID()
	{
		return (selector << 16) & 0xff0000 | (channel << 8) & 0x00ff00 | (unitID&0xff);
	}
	
	private short getInterfaceNr()
	{
		return interfaceNr;
	}
	
	private boolean getCurSupported()
	{
		return curSupported;
	}
	
	private boolean getCurReadOnly()
	{
		return curReadOnly;
	}
	
	private boolean getRangeSupported()
	{
		return rangeSupported;
	}
	
	private boolean getRangeReadOnly()
	{
		return rangeReadOnly;
	}
	
	/**
	 * Stores the value without checking curSupported or curReadOnly.
	 */
	private void setCurrent(int value)
	{
		this.current = value;
	}
	
	private int getCurrent()
	{
		return current;
	}
	
	/**
	 * Each call appends a new range; duplicate or overlapping ranges are kept as given.
	 */
	private void addRange(long min, long max, long step)
	{
		rangeList.addRange(min, max, step);
	}
	
	/**
	 * Ranges are not printed here.
	 */
	private void printInfo()
	{
		System.out.println("Control: "+name);
		System.out.println("Current: "+current);
		System.out.println("Cur supported: "+curSupported);
		System.out.println("Cur read only: "+curReadOnly);
		System.out.println("Range supported: "+rangeSupported);
		System.out.println("Range read only: "+rangeReadOnly);
	}
}
