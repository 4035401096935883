package de.dalvarix.usbaudio.descriptor.control;

/**
 * An audio control interface extension unit descriptor.
 */
public final class ExtensionUnitDescriptor extends AudioControlDescriptor {

	/**
	 * Fixed value for getSize; the actual layout depends on the pin count, the release and, for
	 * release 1.00, the control size.
	 */
	public static final int DESCRIPTOR_SIZE = 8;

	private final short length;
	private final short type;
	private final short subtype;
	private final short unitId;
	private final int extensionCode;
	private final short inputPinCount;
	private final short[] sourceIds;
	private final short channelCount;
	private final int channelConfig;
	private final short channelNamesIndex;
	private final short controlSize;
	private final short[] controlBits;
	private final short stringIndex;
	private final long channelConfigLong;
	private final short controls;
	private final int version;

	private String firstString;
	private String secondString;

	/**
	 * Creates a new extension unit descriptor.
	 * 
	 * @param desc
	 *            the {@code byte[]} holding the raw descriptor data
	 * @param version
	 *            the Audio Device Class release (0x100 or 0x200)
	 */
	public ExtensionUnitDescriptor(byte[] desc, int version) {
		length = (short) (0xff & desc[0]);
		type = (short) (0xff & desc[1]);
		subtype = (short) (0xff & desc[2]);
		unitId = (short) (0xff & desc[3]);
		// Two bytes, little-endian, with byte 5 as the high byte. Shift binds tighter than &, so
		// desc[5] << 8 is masked to 0xff00. Bytes 0x34 and 0x12 give 0x1234 = 4660.
		extensionCode = (0xff00 & desc[5] << 8) | (0xff & desc[4]);
		inputPinCount = (short) (0xff & desc[6]);
		// With p input pins, the source IDs occupy bytes 7 to 6+p and the channel count sits at
		// 7+p. Every later offset is relative to that base.
		sourceIds = new short[inputPinCount];
		for (int i = 0; i < sourceIds.length; i++) {
			sourceIds[i] = (short) (0xff & desc[7 + i]);
		}
		channelCount = (short) (0xff & desc[7 + inputPinCount]);
		// Any release other than 1.00 or 2.00 keeps only the fields up to the channel count and
		// zeroes the rest.
		this.version = version;
		if (version == VERSION_1_00) {
			// Release 1.00 holds a two-byte channel config, the names index, control size n, n
			// control bytes, and then the string index at base+5+n. With p = 1 and n = 1 the base
			// is 8 and the string index is byte 14, so 15 bytes are needed.
			channelConfig = (0xff00 & desc[7 + inputPinCount + 2] << 8)
					| (0xff & desc[7 + inputPinCount + 1]);
			channelNamesIndex = (short) (0xff & desc[7 + inputPinCount + 3]);
			controlSize = (short) (0xff & desc[7 + inputPinCount + 4]);
			controlBits = new short[controlSize];
			for (int i = 0; i < controlSize; i++) {
				controlBits[i] = (short) (0xff & desc[7 + inputPinCount + 5
						+ i]);
			}
			stringIndex = (short) (0xff & desc[7 + inputPinCount + 5
					+ controlSize]);
			channelConfigLong = 0;
			controls = 0;
		} else if (version == VERSION_2_00) {
			// Release 2.00 holds a four-byte little-endian channel config at base+1 to base+4, then
			// the names index, controls and string index at base+5 to base+7.
			channelConfigLong = (0xff000000L & desc[7 + inputPinCount + 4] << 24)
					| (0xff0000 & desc[7 + inputPinCount + 3] << 16)
					| (0xff00 & desc[7 + inputPinCount + 2] << 8)
					| (0xff & desc[7 + inputPinCount + 1]);
			channelNamesIndex = (short) (0xff & desc[7 + inputPinCount + 5]);
			controls = (short) (0xff & desc[7 + inputPinCount + 6]);
			stringIndex = (short) (0xff & desc[7 + inputPinCount + 7]);
			channelConfig = 0;
			controlSize = 0;
			controlBits = new short[0];
		} else {
			channelConfig = 0;
			channelNamesIndex = 0;
			controlSize = 0;
			controlBits = new short[0];
			stringIndex = 0;
			channelConfigLong = 0;
			controls = 0;
		}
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
	 * @return {@link ExtensionUnitDescriptor#DESCRIPTOR_SIZE}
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
	 * Returns the unit ID of this extension unit.
	 * 
	 * @return the unit ID
	 */
	@Override
	public final int getUnitId() {
		return unitId;
	}

	/**
	 * Returns the list of source ids for this descriptor.
	 * 
	 * @return the source ids
	 */
	@Override
	public final int[] getSourceIds() {
		int[] array = new int[sourceIds.length];
		for (int i = 0; i < array.length; i++) {
			array[i] = sourceIds[i];
		}
		return array;
	}

	/**
	 * Returns the string associated with the given index.
	 * 
	 * @param index
	 *            the string descriptor index
	 * @return the string
	 */
	@Override
	public final String getString(short index) {
		// Index 0 is the extension string and index 1 the channel names string; any other index
		// throws IllegalArgumentException.
		if ((index >= 0) && (index <= 1)) {
			return index == 0 ? firstString : secondString;
		} else {
			throw new IllegalArgumentException("Descriptor index out of range!");
		}
	}

	/**
	 * Returns the number of string descriptors of this descriptor.
	 * 
	 * @return the number of string descriptors
	 */
	@Override
	public final short getFlags() {
		// Two strings, matching the indices 0 and 1 accepted by getString, getValue and setString.
		return 0x02;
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
		if ((index >= 0) && (index <= 1)) {
			// Pairs with getString and setString: index 0 maps to stringIndex and index 1 to
			// channelNamesIndex.
			return index == 0 ? stringIndex : channelNamesIndex;
		} else {
			throw new IllegalArgumentException("Descriptor index out of range!");
		}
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
		if ((index >= 0) && (index <= 1)) {
			if (index == 0)
				firstString = text;
			else
				secondString = text;
		} else {
			throw new IllegalArgumentException("Descriptor index out of range!");
		}
	}

	/**
	 * Prints a pretty representation of the entries held by this extension
	 * unit descriptor.
	 */
	@Override
	public final void print() {
		StringBuffer text = new StringBuffer();
		text.append("Audio control interface extension unit descriptor:\n");
		text.append("--------------------------------------------------\n");
		text.append("Length: " + length + "\n");
		text.append("Descriptor subtype: " + subtype + "\n");
		text.append("Unit ID: " + unitId + "\n");
		text.append("Extension code: " + extensionCode + "\n");
		text.append("Number input pins: " + inputPinCount + "\n");
		for (int i = 0; i < sourceIds.length; i++) {
			text.append("Source ID index " + i + ": " + sourceIds[i] + "\n");
		}
		text.append("Number channels: " + channelCount + "\n");
		if (version == VERSION_1_00) {
			text.append("Channel config: " + channelConfig + "\n");
			text.append("Channel names: " + channelNamesIndex + "\n");
			text.append("Control size: " + controlSize + "\n");
			for (int i = 0; i < controlBits.length; i++) {
				text.append("Controls " + i + ": " + controlBits[i] + "\n");
			}
			text.append("Extension string descriptor: " + stringIndex + "\n");
		} else if (version == VERSION_2_00) {
			text.append("Channel config: " + channelConfigLong + "\n");
			text.append("Channel names: " + channelNamesIndex + "\n");
			text.append("Controls: " + controls + "\n");
			text.append("Extension string descriptor: " + stringIndex + "\n");
		}
		System.out.println(text.toString());
	}

	private StringBuffer toBuffer() {
		StringBuffer text = new StringBuffer();
		text.append("Audio control interface extension unit descriptor:\n");
		text.append("--------------------------------------------------\n");
		text.append("Length: " + length + "\n");
		text.append("Descriptor subtype: " + subtype + "\n");
		text.append("Unit ID: " + unitId + "\n");
		text.append("Extension code: " + extensionCode + "\n");
		text.append("Number input pins: " + inputPinCount + "\n");
		for (int i = 0; i < sourceIds.length; i++) {
			text.append("Source ID index " + i + ": " + sourceIds[i] + "\n");
		}
		text.append("Number channels: " + channelCount + "\n");
		if (version == VERSION_1_00) {
			text.append("Channel config: " + channelConfig + "\n");
			text.append("Channel names: " + channelNamesIndex + "\n");
			text.append("Control size: " + controlSize + "\n");
			for (int i = 0; i < controlBits.length; i++) {
				text.append("Controls " + i + ": " + controlBits[i] + "\n");
			}
			text.append("Extension string descriptor: " + stringIndex + "\n");
		} else if (version == VERSION_2_00) {
			text.append("Channel config: " + channelConfigLong + "\n");
			text.append("Channel names: " + channelNamesIndex + "\n");
			text.append("Controls: " + controls + "\n");
			text.append("Extension string descriptor: " + stringIndex + "\n");
		}
		return text;
	}

	@Override
	public final String describe(){
		return "Extension unit ID=" + unitId;
	}

	@Override
	public final int getClockId() {
		// An extension unit has no clock ID, so -1 marks its absence.
		return -1;
	}

	@Override
	public final int[] getInputIds() {
		// Sources of this unit are reported by getSourceIds, and this list is always empty.
		return new int[0];
	}
}
