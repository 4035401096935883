/*
 * Parses one selector unit descriptor from a raw byte array. Byte 4 gives the number of source IDs
 * that start at byte 5, so the fields after them sit at offsets shifted by that count. Release
 * 1.00 puts the string index right after the sources. Release 2.00 puts a controls byte there
 * first and the string index one byte later. Other versions keep only the header and sources.
 */
package de.dalvarix.usbaudio.descriptor.control;

public final class AudioSelectorUnitDescriptor extends AudioControlDescriptor {
	
	public static final int DESCRIPTOR_SIZE = 5;
	
	private final short length;
	private final short type;
	private final short subtype;
	private final short unitId;
	private final short inputPinCount;
	private final short[] sourceIds;
	private final short selectorStringIndex;
	
	private String text;
	private final short controls;
	
	private final int version;
	
	public AudioSelectorUnitDescriptor(byte[] packet, int version) {
		this.length = (short) unsignedByte(packet, 0);
		this.type = (short) unsignedByte(packet, 1);
		this.subtype = (short) unsignedByte(packet, 2);
		this.unitId = (short) unsignedByte(packet, 3);
		this.inputPinCount = (short) unsignedByte(packet, 4);
		// With 3 pins the IDs are read from bytes 5, 6 and 7.
		this.sourceIds = new short[this.inputPinCount];
		for (int i = 0; i < this.sourceIds.length; i++) {
			this.sourceIds[i] = (short) unsignedByte(packet, i + 5);
		}
		
		this.version = version;
		if (version == VERSION_1_00) {
			// Release 1.00: with 3 pins the string index is byte 8.
			this.selectorStringIndex = (short) unsignedByte(packet, this.inputPinCount + 5);
			this.controls = 0x0;
		} else if (version == VERSION_2_00) {
			// Release 2.00: with 3 pins controls is byte 8 and the string index byte 9.
			this.controls = (short) unsignedByte(packet, this.inputPinCount + 5);
			this.selectorStringIndex = (short) unsignedByte(packet, this.inputPinCount + 6);
		} else {
			// Unrecognised version: neutral values, because both fields are final.
			this.selectorStringIndex = 0;
			this.controls = 0x0;
		}
	}
	
	/**
	 * Reads past the end return 0, so a short packet fills the fields with zeros instead of
	 * throwing.
	 */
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
	
	@Override
	public int getUnitId() {
		return this.unitId;
	}

	@Override
	public int[] getSourceIds() {
		// Widens into a fresh int array, so the stored shorts cannot be changed by callers.
		int[] ids = new int[this.sourceIds.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = this.sourceIds[i];
		}
		return ids;
	}
	
	@Override
	public String getString(short langID) {
		// Returns null until setString has been called; langID is ignored.
		return this.text;
	}
	
	@Override
	public short getFlags() {
		// string
		return 0x01;
	}
	
	@Override
	public short getValue(short langID) {
		// Returns the selector string index for any langID.
		return this.selectorStringIndex;
	}

	@Override
	public void setString(short langID, String string) {
		this.text = string;
	}
	
	
	@Override
	public void print() {
		StringBuffer output = new StringBuffer();
		output.append("Audio control interface selector descriptor:\n");
		output.append("--------------------------------------------\n");
		output.append("Length: "+this.length+"\n");
		output.append("Descriptor subtype: "+this.subtype+"\n");
		output.append("Unit ID: "+this.unitId+"\n");
		output.append("Number input pins: "+this.inputPinCount+"\n");
		for (int i = 0; i < this.sourceIds.length; i++) {
			output.append("Source ID index "+i+": "+this.sourceIds[i]+"\n");
		}
		// Controls is shown only for release 2.00, matching the constructor.
		if (this.version == VERSION_2_00) {
			output.append("Controls: "+this.controls+"\n");
		}
		output.append("Selector string descriptor: "+this.selectorStringIndex+"\n");
		System.out.println(output.toString());		
	}
	
	/**
	 * Same text as print, but returned rather than printed.
	 */
	private StringBuffer buildDescription() {
		StringBuffer output = new StringBuffer();
		output.append("Audio control interface selector descriptor:\n");
		output.append("--------------------------------------------\n");
		output.append("Length: "+this.length+"\n");
		output.append("Descriptor subtype: "+this.subtype+"\n");
		output.append("Unit ID: "+this.unitId+"\n");
		output.append("Number input pins: "+this.inputPinCount+"\n");
		for (int i = 0; i < this.sourceIds.length; i++) {
			output.append("Source ID index "+i+": "+this.sourceIds[i]+"\n");
		}
		if (this.version == VERSION_2_00) {
			output.append("Controls: "+this.controls+"\n");
		}
		output.append("Selector string descriptor: "+this.selectorStringIndex+"\n");
		return output;
	}

	@Override
	public String describe() {
		return "Selector unit ID="+this.unitId;
	}


	@Override
	public int getClockId() {
		// A selector unit parses no clock reference, so -1 is returned and getInputIds gives an
		// empty array.
		return -1;
	}


	@Override
	public int[] getInputIds() {
		return new int[0];
	}
	
}
