package de.dalvarix.usbaudio.descriptor.control;

import java.util.ArrayList;

/**
 * An audio control interface clock selector descriptor.
 */
public final class ClockSelectorDescriptor extends AudioControlDescriptor {

	/**
	 * Fixed value for getSize; the real layout grows by one byte per input pin, as the constructor
	 * shows.
	 */
	public static final int DESCRIPTOR_SIZE = 11;

	private final short length;
	private final short type;
	private final short subtype;
	private final short clockId;
	private final short inputPinCount;
	private final short[] inputPinIds;
	private final short controls;
	private final short selectorStringIndex;

	private String text;
	private final ArrayList entries;

	/**
	 * Creates a new clock selector descriptor.
	 * 
	 * @param desc
	 *            the {@code byte[]} holding the raw descriptor data
	 */
	public ClockSelectorDescriptor(byte[] desc) {
		length = (short) (0xff & desc[0]);
		type = (short) (0xff & desc[1]);
		subtype = (short) (0xff & desc[2]);
		clockId = (short) (0xff & desc[3]);
		// With p input pins, the pin IDs sit at bytes 5 to 4+p, controls at 5+p and the string
		// index at 6+p. For p = 2 that is pins at 5 and 6, controls at 7 and the string at 8, so
		// the array needs 7+p bytes.
		inputPinCount = (short) (0xff & desc[4]);
		// A count of 0 gives an empty pin array, and controls then sit at byte 5.
		inputPinIds = new short[inputPinCount];
		int index = 5;
		for (int i = 0; i < inputPinIds.length; i++) {
			// Masking with 0xff keeps pin IDs in 0 to 255 despite Java's signed bytes.
			inputPinIds[i] = (short) (0xff & desc[index++]);
		}
		controls = (short) (0xff & desc[index++]);
		selectorStringIndex = (short) (0xff & desc[index]);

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
	 * @return {@link ClockSelectorDescriptor#DESCRIPTOR_SIZE}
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
		// Only one string is kept, and the index is ignored.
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
		// Returns the same string index for every index, consistent with the single string
		// reported by getFlags.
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
		// Clock entities expose their ID through getClockId, and the unit ID is always 0.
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
	 * selector descriptor.
	 */
	@Override
	public final void print() {
		StringBuffer text = new StringBuffer();
		text.append("Audio control interface clock selector descriptor:\n");
		text.append("--------------------------------------------------\n");
		text.append("Length: " + length + "\n");
		text.append("Descriptor subtype: " + subtype + "\n");
		text.append("Clock ID: " + clockId + "\n");
		text.append("Input pins: " + inputPinCount + "\n");
		for (int i = 0; i < inputPinIds.length; i++) {
			text.append("Clock input pin " + (i + 1) + " ID: "
					+ inputPinIds[i] + "\n");
		}
		text.append("Controls: " + controls + "\n");
		text.append("Clock selector string descriptor: " + selectorStringIndex + "\n");
		System.out.println(text.toString());
	}
	
	private StringBuffer toBuffer() {
		StringBuffer text = new StringBuffer();
		text.append("Audio control interface clock selector descriptor:\n");
		text.append("--------------------------------------------------\n");
		text.append("Length: " + length + "\n");
		text.append("Descriptor subtype: " + subtype + "\n");
		text.append("Clock ID: " + clockId + "\n");
		text.append("Input pins: " + inputPinCount + "\n");
		for (int i = 0; i < inputPinIds.length; i++) {
			text.append("Clock input pin " + (i + 1) + " ID: "
					+ inputPinIds[i] + "\n");
		}
		text.append("Controls: " + controls + "\n");
		text.append("Clock selector string descriptor: " + selectorStringIndex + "\n");
		return text;
	}

	@Override
	public final String describe(){
		return "Clock selector ID=" + clockId;
	}

	@Override
	public final int getClockId() {
		return clockId;
	}

	@Override
	public final int[] getInputIds() {
		// A new int array is built on each call, so callers cannot alter the stored pin IDs.
		int[] array = new int[inputPinIds.length];
		for (int i = 0; i < array.length; i++){
			array[i] = inputPinIds[i];
		}
		return array;
	}
}
