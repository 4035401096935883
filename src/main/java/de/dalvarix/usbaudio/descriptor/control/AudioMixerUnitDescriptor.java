/*
 * Parses one mixer unit descriptor from a raw byte array, all at construction time. Bytes 0 to 4
 * are fixed, and byte 4 gives the number of source IDs that follow, so every later offset moves by
 * that count. The version argument picks the layout of the tail. Release 1.00 has a two-byte
 * channel config, release 2.00 has a four-byte one plus a controls byte, and any other version
 * leaves the tail zero or empty. Text for the string index is not parsed here: getValue exposes
 * the index and setString stores whatever text the caller supplies.
 */
package de.dalvarix.usbaudio.descriptor.control;

public final class AudioMixerUnitDescriptor extends AudioControlDescriptor {

	public static final int DESCRIPTOR_SIZE = 4;
	
	private final short length;
	private final short type;
	private final short subtype;
	private final short unitId;
	private final short numberInputPins;
	/**
	 * One entry per input pin, so the length is whatever byte 4 held, from 0 to 255.
	 */
	private final short[] sourceIds;
	private final short numberOutputChannels;
	private final int channelConfig;
	private final short channelNameIndex;
	private final short[] bitmapControls;
	private final short mixerStringIndex;
	
	private String text;
	/**
	 * Used only for release 2.00 and held as a long so all four bytes stay unsigned.
	 */
	private final long channelConfigLong;
	private final short[] bitmapControlsLong;
	private final short controls;
	
	private final int version;
	
	public AudioMixerUnitDescriptor(byte[] packet, int version) {
		length = (short) unsignedByte(packet, 0);
		type = (short) unsignedByte(packet, 1);
		subtype = (short) unsignedByte(packet, 2);
		unitId = (short) unsignedByte(packet, 3);
		numberInputPins = (short) unsignedByte(packet, 4);
		// If the packet is shorter than the count claims, the missing IDs read as 0 through
		// unsignedByte instead of throwing.
		sourceIds = new short[numberInputPins];
		for (int i = 0; i < sourceIds.length; i++) {
			sourceIds[i] = (short) unsignedByte(packet, i + 5);
		}
		// The output channel count sits right after the source list, so with 2 pins the sources
		// are at 5 and 6 and this byte is at 7.
		numberOutputChannels = (short) unsignedByte(packet, numberInputPins + 5);
		
		this.version = version;
		if (version == VERSION_1_00) {
			// Little-endian: bytes 0x03 and 0x00 give 3. The shift binds tighter than the mask, so
			// only the second byte lands in bits 8 to 15.
			channelConfig = (unsignedByte(packet, numberInputPins + 6)  
					| unsignedByte(packet, numberInputPins + 7) << 8 & 0xFF00);
			channelNameIndex = (short) unsignedByte(packet, numberInputPins + 8);
			// The bitmap runs from pins+9 up to, but not including, the last byte, which is the
			// string index. For a 13-byte packet with 2 pins that is 13-1-2-9 = 1 byte at index
			// 11. Math.max keeps a short packet from giving a negative array size.
			bitmapControls = new short[Math.max(0, packet.length - 1 - numberInputPins - 9)];
			for (int i = 0; i < bitmapControls.length; i++) {
				// Direct indexing stays in bounds because the last index read is packet.length-2.
				bitmapControls[i] = (short) (packet[numberInputPins + 9 + i] & 0xFF);
			}
			mixerStringIndex = (short) unsignedByte(packet, packet.length-1);
			
			// Final fields must be set on every branch, so the release 2.00 fields get neutral
			// values here.
			channelConfigLong = 0;
			bitmapControlsLong = new short[0];
			controls = 0;
		} else if (version == VERSION_2_00) {
			// Four little-endian bytes. The last mask is a long literal, so a top byte of 0x80
			// gives 2147483648 rather than a negative int.
			channelConfigLong = (unsignedByte(packet, numberInputPins + 6)  
					| unsignedByte(packet, numberInputPins + 7) << 8 & 0xFF00
					| unsignedByte(packet, numberInputPins + 8) << 16 & 0xFF0000
					| unsignedByte(packet, numberInputPins + 9) << 24 & 0xFF000000L);
			channelNameIndex = (short) unsignedByte(packet, numberInputPins + 10);
			// The bitmap ends before the controls byte and the string index, the last two bytes.
			bitmapControlsLong = new short[Math.max(0, packet.length - 2 - numberInputPins - 11)];
			// For a 17-byte packet with 2 pins the bitmap has 17-2-2-11 = 2 bytes at 13 and 14,
			// controls is at 15 and the string index at 16.
			for (int i = 0; i < bitmapControlsLong.length; i++) {
				bitmapControlsLong[i] = (short) (packet[numberInputPins + 11 + i] & 0xFF);
			}
			controls = (short) unsignedByte(packet, packet.length-2);
			mixerStringIndex = (short) unsignedByte(packet, packet.length-1);
			
			channelConfig = 0;
			bitmapControls = new short[0];
		} else {
			// Unrecognised versions keep only the common header and the source list.
			channelConfig = 0;
			channelNameIndex = 0;
			bitmapControls = new short[0];
			mixerStringIndex = 0;
			channelConfigLong = 0;
			bitmapControlsLong = new short[0];
			controls = 0;
		}
	}
	
	/**
	 * Returns the byte as 0 to 255, or 0 when the index falls outside the array, so truncated
	 * packets never throw here.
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
		// Copies into a new int array, so callers cannot change the stored IDs.
		int[] ids = new int[this.sourceIds.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = this.sourceIds[i];
		}
		return ids;
	}
	
	@Override
	public String getString(short langID) {
		// Returns null until setString has been called; langID is not used.
		return this.text;
	}
	
	@Override
	public short getFlags() {
		// string
		return 0x01;
	}
	
	@Override
	public short getValue(short langID) {
		// Returns the mixer string index whatever langID is given.
		return this.mixerStringIndex;
	}

	@Override
	public void setString(short langID, String string) {
		this.text = string;
	}
	
	@Override
	public void print() {
		// The version branches match the constructor's, so an unrecognised version prints only the
		// common fields and the string index.
		StringBuffer output = new StringBuffer();
		output.append("Audio control interface mixer unit descriptor:\n");
		output.append("----------------------------------------------\n");
		output.append("Length: "+this.length+"\n");
		output.append("Descriptor subtype: "+this.subtype+"\n");
		output.append("Unit ID: "+this.unitId+"\n");
		output.append("Number input pins: "+this.numberInputPins+"\n");
		for (int i = 0; i < this.sourceIds.length; i++) {
			output.append("Source ID index "+i+": "+this.sourceIds[i]+"\n");
		}
		output.append("Number output channels: "+this.numberOutputChannels+"\n");
		if (this.version == VERSION_1_00) {
			output.append("Channel config: "+this.channelConfig+"\n");
			output.append("Channel name descriptor: "+this.channelNameIndex+"\n");
			for (int i = 0; i < this.bitmapControls.length; i++) {
				output.append("Bitmap mixer controls index "+i+": "+this.bitmapControls[i]+"\n");
			}
		} else if (this.version == VERSION_2_00) {
			output.append("Channel config: "+this.channelConfigLong+"\n");
			output.append("Channel name descriptor: "+this.channelNameIndex+"\n");
			for (int i = 0; i < this.bitmapControlsLong.length; i++) {
				output.append("Bitmap mixer controls index "+i+": "+this.bitmapControlsLong[i]+"\n");
			}
			output.append("Controls: "+this.controls+"\n");
		} 
		output.append("Mixer string descriptor: "+this.mixerStringIndex+"\n");
		System.out.println(output.toString());		
	}
	
	/**
	 * Builds the same text as print but returns it instead of writing it to standard output.
	 */
	private StringBuffer buildDescription() {
		StringBuffer output = new StringBuffer();
		output.append("Audio control interface mixer unit descriptor:\n");
		output.append("----------------------------------------------\n");
		output.append("Length: "+this.length+"\n");
		output.append("Descriptor subtype: "+this.subtype+"\n");
		output.append("Unit ID: "+this.unitId+"\n");
		output.append("Number input pins: "+this.numberInputPins+"\n");
		for (int i = 0; i < this.sourceIds.length; i++) {
			output.append("Source ID index "+i+": "+this.sourceIds[i]+"\n");
		}
		output.append("Number output channels: "+this.numberOutputChannels+"\n");
		if (this.version == VERSION_1_00) {
			output.append("Channel config: "+this.channelConfig+"\n");
			output.append("Channel name descriptor: "+this.channelNameIndex+"\n");
			for (int i = 0; i < this.bitmapControls.length; i++) {
				output.append("Bitmap mixer controls index "+i+": "+this.bitmapControls[i]+"\n");
			}
		} else if (this.version == VERSION_2_00) {
			output.append("Channel config: "+this.channelConfigLong+"\n");
			output.append("Channel name descriptor: "+this.channelNameIndex+"\n");
			for (int i = 0; i < this.bitmapControlsLong.length; i++) {
				output.append("Bitmap mixer controls index "+i+": "+this.bitmapControlsLong[i]+"\n");
			}
			output.append("Controls: "+this.controls+"\n");
		} 
		output.append("Mixer string descriptor: "+this.mixerStringIndex+"\n");
		return output;
	}
	
	@Override
	public String describe() {
		return "Mixer unit ID="+unitId;
	}

	@Override
	public int getClockId() {
		// No clock reference is parsed for a mixer unit, so -1 is returned.
		return -1;
	}

	@Override
	public int[] getInputIds() {
		return new int[0];
	}
	
}
