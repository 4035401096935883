package de.dalvarix.usbaudio.descriptor.control;

import java.util.ArrayList;

/**
 * An audio control interface clock source descriptor.
 */
public final class ClockSourceDescriptor extends AudioControlDescriptor {

	/**
	 * Fixed value for getSize; the constructor reads bytes 0 to 7, and getLength returns the
	 * length byte.
	 */
	public static final int DESCRIPTOR_SIZE = 10;

	private final short length;
	private final short type;
	private final short subtype;
	private final short clockId;
	private final short attributes;
	private final short controls;
	private final short associatedTerminalId;
	private final short selectorStringIndex;

	private String text;
	private final ArrayList entries;

	/**
	 * Creates a new clock source descriptor.
	 * 
	 * @param desc
	 *            the {@code byte[]} holding the raw descriptor data
	 */
	public ClockSourceDescriptor(byte[] desc) {
		// Masking with 0xff turns Java's signed bytes into 0 to 255. The array must hold at least
		// eight bytes.
		length = (short) (0xff & desc[0]);
		type = (short) (0xff & desc[1]);
		subtype = (short) (0xff & desc[2]);
		clockId = (short) (0xff & desc[3]);
		attributes = (short) (0xff & desc[4]);
		controls = (short) (0xff & desc[5]);
		// Byte 6 is the terminal this clock is tied to, and getSourceIds reports it.
		associatedTerminalId = (short) (0xff & desc[6]);
		selectorStringIndex = (short) (0xff & desc[7]);

		entries = null;
	}

	/**
	 * Returns the descriptors type identifier.
	 * 
	 * @return the type
	 */
	@Override
	public final short getType() {
		return type;
	}

	/**
	 * Returns the size of this descriptor.
	 * 
	 * @return {@link ClockSourceDescriptor#DESCRIPTOR_SIZE}
	 */
	@Override
	public final int getSize() {
		return DESCRIPTOR_SIZE;
	}

	/**
	 * Returns the length of this descriptor in bytes.
	 * 
	 * @return the length
	 */
	@Override
	public final short getLength() {
		return length;
	}

	/**
	 * Returns the string associated with this descriptor.
	 * 
	 * @param index
	 *            the string descriptor index
	 * @return the string
	 */
	@Override
	public final String getString(short index) {
		// The index is ignored because there is one string per descriptor, as getFlags reports 1.
		return text;
	}

	/**
	 * Returns the number of string descriptors of this descriptor.
	 * 
	 * @return the number of string descriptors
	 */
	@Override
	public final short getFlags() {
		return 0x01;
	}

	/**
	 * Returns a string index of this entity.
	 * 
	 * @param index
	 *            the descriptor index
	 * @return the string index
	 */
	@Override
	public final short getValue(short index) {
		// Returns the clock source string index whatever index is passed.
		return selectorStringIndex;
	}

	/**
	 * Sets the string associated with this descriptor.
	 * 
	 * @param index
	 *            the descriptor index
	 * @param text
	 *            the string
	 */
	@Override
	public final void setString(short index, String text) {
		this.text = text;
	}

	/**
	 * Returns the unit ID of this descriptor.
	 * 
	 * @return always returns 0
	 */
	@Override
	public final int getUnitId() {
		// Clock entities are identified by getClockId, and the unit ID is always 0.
		return 0;
	}

	/**
	 * Returns the list of source ids for this descriptor.
	 * 
	 * @return an array holding the associated terminal ID
	 */
	@Override
	public final int[] getSourceIds() {
		// Unlike the clock multiplier and selector, the source reports its associated terminal
		// here rather than an empty array.
		return new int[] { associatedTerminalId };
	}

	/**
	 * Returns the list of entries for this descriptor.
	 * 
	 * @return the list of entries
	 */
	private ArrayList getEntries() {
		return entries;
	}

	/**
	 * Prints a pretty representation of the entries held by this clock
	 * source descriptor.
	 */
	@Override
	public final void print() {
		StringBuffer text = new StringBuffer();
		text.append("Audio control interface clock source descriptor:\n");
		text.append("------------------------------------------------\n");
		text.append("Length: " + length + "\n");
		text.append("Descriptor subtype: " + subtype + "\n");
		text.append("Clock ID: " + clockId + "\n");
		text.append("Attributes: " + attributes + "\n");
		text.append("Controls: " + controls + "\n");
		text.append("Associated terminal ID: " + associatedTerminalId + "\n");
		text.append("Clock source string descriptor: " + selectorStringIndex
				+ "\n");
		System.out.println(text.toString());
	}
	
	private StringBuffer toBuffer() {
		StringBuffer text = new StringBuffer();
		text.append("Audio control interface clock source descriptor:\n");
		text.append("------------------------------------------------\n");
		text.append("Length: " + length + "\n");
		text.append("Descriptor subtype: " + subtype + "\n");
		text.append("Clock ID: " + clockId + "\n");
		text.append("Attributes: " + attributes + "\n");
		text.append("Controls: " + controls + "\n");
		text.append("Associated terminal ID: " + associatedTerminalId + "\n");
		text.append("Clock source string descriptor: " + selectorStringIndex
				+ "\n");
		return text;
	}

	@Override
	public final String describe(){
		return "Clock source ID=" + clockId;
	}

	@Override
	public final int getClockId() {
		return clockId;
	}

	@Override
	public final int[] getInputIds() {
		// A clock source has no clock inputs, so this list is always empty.
		return new int[0];
	}
}
