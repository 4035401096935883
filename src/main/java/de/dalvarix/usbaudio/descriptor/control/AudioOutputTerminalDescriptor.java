/*
 * Parses one output terminal descriptor from a raw byte array. Offsets 0 to 7 are fixed for every
 * version. From byte 8 on, release 1.00 has only a string index, while release 2.00 has a clock
 * source ID, a two-byte controls field and then the string index at 11. For any other version the
 * string index is 0 and the clock source is -1. The parsed clock source comes back from
 * getInputIds, and terminal text is stored later through setString.
 */
package de.dalvarix.usbaudio.descriptor.control;

public final class AudioOutputTerminalDescriptor extends AudioControlDescriptor {

	public static final int DESCRIPTOR_SIZE = 3;

	private final short length;
	private final short type;
	private final short subtype;
	private final short terminalId;
	/**
	 * Two little-endian bytes, so the value ranges from 0 to 0xFFFF.
	 */
	private final int terminalType;
	private final short associatedTerminal;
	private final short sourceId;
	private final short stringIndex;
	private String text;
	
	/**
	 * -1 when no clock byte was parsed, a value no unsigned byte can take.
	 */
	private final short clockSourceId;
	private final int controls;
	
	private final int version;
	
	public AudioOutputTerminalDescriptor(byte[] packet, int version) {
		length = (short) unsignedByte(packet, 0);
		type = (short) unsignedByte(packet, 1);
		subtype = (short) unsignedByte(packet, 2);
		terminalId = (short) unsignedByte(packet, 3);
		// Bytes 0x01 and 0x03 give 0x0301.
		terminalType = unsignedByte(packet, 4)
				| unsignedByte(packet, 5) << 8 & 0xFF00;
		associatedTerminal = (short) unsignedByte(packet, 6);
		sourceId = (short) unsignedByte(packet, 7);
		this.version = version;
		
		if (version == VERSION_1_00) {
			stringIndex = (short) unsignedByte(packet, 8);
			// The release 1.00 layout has no clock or controls field, so sentinel values fill
			// them.
			clockSourceId = -1;
			controls = 0x0;
		} else if (version == VERSION_2_00) {
			clockSourceId = (short) unsignedByte(packet, 8);
			// Little-endian: bytes 0x05 and 0x00 give 5.
			controls = unsignedByte(packet, 9)
					| unsignedByte(packet, 10) << 8 & 0xFF00;
			stringIndex = (short) unsignedByte(packet, 11);
		} else {
			stringIndex = 0;
			clockSourceId = -1;
			controls = 0x0;
		}
	}
	
	private static int unsignedByte(byte[] packet, int index) {
		return index >= 0 && index < packet.length ? packet[index] & 0xFF : 0;
	}
	
	
	@Override
	public short getType() {
		return this.type;
	}
	
	@Override
	public int getSize() {
		return DESCRIPTOR_SIZE;
	}
	
	@Override
	public short getLength() {
		return this.length;
	}
	
	/**
	 * Private accessors for the same string index and text that getValue, getString and setString
	 * use.
	 */
	private short getStringIndex() {
		return this.stringIndex;
	}
	
	private void setText(String string) {
		this.text = string;
	}
	
	private String getText() {
		return this.text;
	}
	
	@Override
	public int getUnitId() {
		return this.terminalId;
	}

	@Override
	public int[] getSourceIds() {
		// A terminal has exactly one source byte, so the array always has one element.
		return new int[] {this.sourceId};
	}

	public boolean isUsbTerminal() {
		// True only when the high byte of the type is 0x01: 0x0101 gives true, 0x0301 gives false.
		if (this.terminalType >= 0x0100 && this.terminalType <= 0x01FF) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String getString(short langID) {
		return this.text;
	}
	
	@Override
	public short getFlags() {
		// string
		return 0x01;
	}
	
	@Override
	public short getValue(short langID) {
		return this.stringIndex;
	}
	
	@Override
	public void setString(short langID, String string) {
		this.text = string;
	}
	
	
	@Override
	public void print() {
		StringBuffer output = new StringBuffer();
		output.append("Audio control interface output terminal descriptor:\n");
		output.append("---------------------------------------------------\n");
		output.append("Length: "+this.length+"\n");
		output.append("Descriptor subtype: "+this.subtype+"\n");
		output.append("Terminal ID: "+this.terminalId+"\n");
		output.append("Terminal type: "+this.terminalType+"\n");
		output.append("Associated terminal: "+this.associatedTerminal+"\n");
		output.append("Source ID: "+this.sourceId+"\n");
		// The clock and controls fields are printed only for release 2.00, the one layout that
		// parses them.
		if (this.version == VERSION_2_00) {
			output.append("Clock source ID: "+this.clockSourceId+"\n");
			output.append("Controls: "+this.controls+"\n");
		}
		output.append("Terminal string descriptor: "+this.stringIndex+"\n");
		System.out.println(output.toString());		
	}
	
	/**
	 * Same text as print, but returned instead of printed.
	 */
	private StringBuffer buildDescription() {
		StringBuffer output = new StringBuffer();
		output.append("Audio control interface output terminal descriptor:\n");
		output.append("---------------------------------------------------\n");
		output.append("Length: "+this.length+"\n");
		output.append("Descriptor subtype: "+this.subtype+"\n");
		output.append("Terminal ID: "+this.terminalId+"\n");
		output.append("Terminal type: "+this.terminalType+"\n");
		output.append("Associated terminal: "+this.associatedTerminal+"\n");
		output.append("Source ID: "+this.sourceId+"\n");
		if (this.version == VERSION_2_00) {
			output.append("Clock source ID: "+this.clockSourceId+"\n");
			output.append("Controls: "+this.controls+"\n");
		}
		output.append("Terminal string descriptor: "+this.stringIndex+"\n");
		return output;
	}


	@Override
	public String describe() {
		return "Output terminal ID="+terminalId;
	}


	@Override
	public int getClockId() {
		// Always -1; the parsed clock source ID is exposed through getInputIds instead.
		return -1;
	}

	
	@Override
	public int[] getInputIds() {
		// For release 1.00 or an unrecognised version this returns {-1}.
		return new int[] {this.clockSourceId};
	}
	
}
