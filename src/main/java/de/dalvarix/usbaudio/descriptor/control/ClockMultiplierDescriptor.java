package de.dalvarix.usbaudio.descriptor.control;

import java.util.ArrayList;

/**
 * An audio control interface clock multiplier descriptor.
 */
public final class ClockMultiplierDescriptor extends AudioControlDescriptor {

	/**
	 * Fixed value reported by getSize; the constructor reads only bytes 0 to 6, and getLength
	 * returns the length byte from the data.
	 */
	public static final int DESCRIPTOR_SIZE = 12;

	private final short length;
	private final short type;
	private final short subtype;
	private final short clockId;
	private final short sourceId;
	private final short controls;
	private final short selectorStringIndex;

	private String text;
	private final ArrayList entries;

	/**
	 * Creates a new clock multiplier descriptor.
	 * 
	 * @param desc
	 *            the {@code byte[]} holding the raw descriptor data
	 */
	public ClockMultiplierDescriptor(byte[] desc) {
		// Each byte is masked with 0xff because Java bytes are signed, so a raw 0xF0 reads as -16
		// and becomes 240. The array needs at least seven bytes, or this throws
		// ArrayIndexOutOfBoundsException.
		length = (short) (0xff & desc[0]);
		type = (short) (0xff & desc[1]);
		subtype = (short) (0xff & desc[2]);
		clockId = (short) (0xff & desc[3]);
		sourceId = (short) (0xff & desc[4]);
		controls = (short) (0xff & desc[5]);
		selectorStringIndex = (short) (0xff & desc[6]);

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
	 * @return {@link ClockMultiplierDescriptor#DESCRIPTOR_SIZE}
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
		// The index is ignored because this descriptor holds a single string, matching the count
		// of 1 from getFlags.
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
		// Every index yields the selector string index, so callers resolving strings get the same
		// value for any index.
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
	 * Returns the unit ID for a multiplier unit.
	 * 
	 * @return always returns 0
	 */
	@Override
	public final int getUnitId() {
		// Clock entities are identified through getClockId, and the unit ID is always 0.
		return 0;
	}

	/**
	 * Returns the list of source ids for this descriptor.
	 * 
	 * @return always returns an empty array
	 */
	@Override
	public final int[] getSourceIds() {
		return new int[0];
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
	 * multiplier descriptor.
	 */
	@Override
	public final void print() {
		StringBuffer text = new StringBuffer();
		text.append("Audio control interface clock multiplier descriptor:\n");
		text.append("----------------------------------------------------\n");
		text.append("Length: " + length + "\n");
		text.append("Descriptor subtype: " + subtype + "\n");
		text.append("Clock ID: " + clockId + "\n");
		text.append("Source ID: " + sourceId + "\n");
		text.append("Controls: " + controls + "\n");
		text.append("Selector string descriptor: " + selectorStringIndex + "\n");
		System.out.println(text.toString());
	}
	
	private StringBuffer toBuffer() {
		StringBuffer text = new StringBuffer();
		text.append("Audio control interface clock multiplier descriptor:\n");
		text.append("----------------------------------------------------\n");
		text.append("Length: " + length + "\n");
		text.append("Descriptor subtype: " + subtype + "\n");
		text.append("Clock ID: " + clockId + "\n");
		text.append("Source ID: " + sourceId + "\n");
		text.append("Controls: " + controls + "\n");
		text.append("Selector string descriptor: " + selectorStringIndex + "\n");
		return text;
	}

	@Override
	public final String describe(){
		return "Clock multiplier ID=" + clockId;
	}

	@Override
	public final int getClockId() {
		return clockId;
	}

	@Override
	public final int[] getInputIds() {
		// The clock this multiplier is fed from is reported here as an input, not through
		// getSourceIds.
		return new int[]{sourceId};
	}
}
