package de.dalvarix.usbaudio.request;

/**
 * The <code>FeatureUnitControlRequest</code> class encapsulates a control request for
 * feature units.
 */
public class FeatureUnitControlRequest extends AbstractControlRequest
{
	// selectors are defined by the audio device standard.
	
	/** Selector for undefined feature unit controls. */	
	public final static short FEATURE_UNIT_UNDEFINED_CONTROL 		= 0x0;

	/** Selector for muting controls. */
	public final static short FEATURE_UNIT_MUTE_CONTROL 			= 0x1;
	
	/** Selector for volume controls. */
	public final static short FEATURE_UNIT_VOLUME_CONTROL			= 0x2;
	
	/** Selector for bass controls. */
	public final static short FEATURE_UNIT_BASS_CONTROL			= 0x3;
	
	/** Selector for automatic gain controls. */
	public final static short FEATURE_UNIT_AUTOMATIC_GAIN_CONTROL	= 0x7;
	
	/** Value where the control points to. This value is fix. */
	private final short channel;
	
	/** Value to select a feature unit. This value is fix. */
	private final short selector; 
	
	/** Number to describe the unit in the control request. This value is fix. */
	private final short unitID;
	
	/** Human readable name of the control. This value is fix. */
	private final String name;
	
	/** The interface to which the control belongs. This value is fix. */
	private final short interfaceNr;
	
	/** This value indicates, whether the control is supposed to be read only. This
	 * value is fix. */
	private final boolean readOnly;
	
	/* The following values are supposed to be changed. */
	
	/** The minimum value of the control. */
	private int minimum;
	
	/** The current value of the control. */
	private int current;
	
	/** The maximum value of the control. */
	private int maximum;
	
	/** The resolution of the control. */
	private int resolution;
	
	/** 
	 * This creates a new control object.
	 * @param name Name of the control.
	 * @param selector Selector that exposes the control feature.
	 * @param channel Channel of the control.
	 * @param unitID Unit ID of feature unit.
	 * @param interfaceNr Interface {0, 1, ..., N} to which the control belongs.
	 * @param readOnly Whether the control is read only.
	 */
	public FeatureUnitControlRequest(String name, short selector, short channel, short unitID, short interfaceNr, boolean readOnly)
	{
		// Everything except minimum, current, maximum and resolution is fixed here. Those four
		// start at 0 until their setters are called.
		super();
		
		this.name = name;
		this.selector = selector;
		this.channel = channel;
		this.unitID = unitID;
		this.interfaceNr = interfaceNr;
		this.readOnly = readOnly;
	}
	
	/** 
	 * Returns the human readable name of the control. 
	 * @return Name of the control.
	 */
	public String getName() 
	{
		return name;
	}

	/** 
	 * Returns the selector of the control. The selector describes the control's features.
	 * @return Selector of the control.
	 */
	public short getSelector() 
	{
		return selector;
	}

	/**
	 * Returns the channel of the control.
	 * @return Control channel.
	 */
	public short getChannel() 
	{
		return channel;
	}

	/**
	 * Returns unit ID of the feature unit.
	 * @return Unit ID.
	 */
	public short getUnitID()
	{
		return unitID;
	}
	
	/**
	 * Returns a unique ID for the control that can be used in applications.
	 */
	public int getUniqueID()
	{
		// & binds tighter than |, so each field is masked before combining: selector in bits
		// 16-23, channel in bits 8-15, unitID in bits 0-7. Only the low 8 bits of each survive.
		// The result is therefore always between 0 and 0xFFFFFF, and values that differ only above
		// bit 7 give the same ID. Example: selector 2, channel 1, unitID 5 gives 0x020105 =
		// 131333. The masks also drop sign extension, so channel -1 contributes 0xFF00.
		return (selector << 16) & 0xff0000 | (channel << 8) & 0x00ff00 | (unitID&0xff);
	}

	/**
	 * Returns the interface on which the request goes.
	 * @return interface index.
	 */
	public short getInterfaceNr()
	{
		return interfaceNr;
	}
	
	/** 
	 * Returns true, if the control is (belived to be) read only. 
	 * @return Control read only or not.
	 */
	public boolean getReadOnly()
	{
		return readOnly;
	}
	
	/**
	 * Sets the minimum of the control.
	 * @param minimum New minimum value.
	 */
	public final void setMinimum(int minimum)
	{
		// The setters store values as given, with no check against the other bounds or against
		// readOnly.
		this.minimum = minimum;
	}
	
	/**
	 * Sets the maximum value of this control.
	 * @param maximum New maximum value.
	 */
	public final void setMaximum(int maximum)
	{
		this.maximum = maximum;
	}
	/**
	 * Sets the resolution of the control.
	 * @param resolution New resolution.
	 */
	public final void setResolution(int resolution)
	{
		this.resolution = resolution;
	}
	
	/**
	 * Sets the current value of the control.
	 * @param current Current value.
	 */
	public final void setCurrent(int current)
	{
		this.current = current;
	}

	/**
	 * Returns the minimum value of this control.
	 */
	public int getMinimum() 
	{
		return minimum;
	}
	
	/**
	 * Returns the maximum value of this control.
	 */
	public int getMaximum() 
	{
		return maximum;
	}
	
	/**
	 * Returns the resolution of this control.
	 */
	public int getResolution() 
	{
		return resolution;
	}
	
	/**
	 * Returns the current value of the control.
	 */
	public int getCurrent() 
	{
		return current;
	}

	/**
	 * Print state to output stream.
	 * This method is for testing.
	 */
	public final void printState()
	{		
		// Values not yet set print as 0.
		System.out.println("Control: "+name);
		System.out.println("Minimum: "+minimum);
		System.out.println("Maximum: "+maximum);
		System.out.println("Current: "+current);
		System.out.println("Resolution: "+resolution);
		System.out.println("Readonly: "+readOnly);
	}
	
	/**
	 * This method prints Java source code of a constructor call that recreates
	 * this control, preceded by its unique ID.
	 */
	private void printConstructorTemplate()
	{
		System.out.println("// constructor template");
		// Output starts with the unique ID and a comma, then the call. Numbers are printed in
		// decimal behind (short) casts so the text compiles as short arguments.
		System.out.println(getUniqueID()+", new FeatureUnitControlRequest(");
		System.out.println("\""+name+"\", (short) "+selector+", (short) "+channel+",");
		System.out.println("(short) "+unitID+", (short) "+interfaceNr+", "+readOnly+");");
		System.out.println();
	}
}
