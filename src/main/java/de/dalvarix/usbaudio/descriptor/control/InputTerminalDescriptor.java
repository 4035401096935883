/*
 * Decodes an input terminal descriptor, whose layout after byte 6 depends on the release passed to
 * the constructor. Both releases share length, type, subtype, terminal ID, terminal type and
 * associated terminal. Release 1.00 then reads a channel count, a two-byte channel config and two
 * string indices. Release 2.00 adds a clock source ID, a four-byte channel config and a two-byte
 * controls word. Fields absent from the chosen layout are 0, and the clock source ID is then -1.
 * The terminal ID doubles as the unit ID, and the name stays null until setString stores it.
 */
package de.dalvarix.usbaudio.descriptor.control;

/**
 * Input terminal descriptor.
 */
public final class InputTerminalDescriptor extends AudioControlDescriptor {

    /** Type of this descriptor subtype */
    public final static int SUBTYPE = 0x02;

    /** Length */
    private final short length;

    /** Descriptor type */
    private final short descriptorType;

    /** Descriptor subtype */
    private final short descriptorSubtype;

    /** Terminal ID */
    private final short terminalId;

    /** Terminal type */
    private final int terminalType;

    /** Associated terminal */
    private final short associatedTerminal;

    /** Number of output channels */
    private final short channelCount;

    /** Channel config (release 1.00) */
    private final int channelConfig;

    /** Channel config (release 2.00) */
    private final long channelConfigV2;

    /** Channel names descriptor index */
    private final short channelNamesIndex;

    /** Terminal string descriptor index */
    private final short terminalIndex;

    /** Terminal name descriptor */
    private String name;

    /** Clock source ID (release 2.00) */
    private final short clockSourceId;

    /** Controls bitmap (release 2.00) */
    private final int controls;

    /**
     * Audio Device Class release of the device.
     */
    private final int version;

    /**
     * Parses an input terminal descriptor.
     * @param rawData raw descriptor bytes
     * @param version Audio Device Class release (0x100 or 0x200)
     */
    public InputTerminalDescriptor(final byte[] rawData, final int version) {
        length = (short) (rawData[0] & 0xff);
        descriptorType = (short) (rawData[1] & 0xff);
        descriptorSubtype = (short) (rawData[2] & 0xff);

        terminalId = (short) (rawData[3] & 0xff);

        // Terminal type is little endian in bytes 4 and 5; the high byte is masked to 0xff00, so
        // bytes 0x01, 0x01 give 0x0101.
        terminalType = (((rawData[5]) << 8) & 0xff00) | (rawData[4] & 0xff);

        associatedTerminal = (short) (rawData[6] & 0xff);

        this.version = version;
        if(version == VERSION_1_00) {

            // Audio Device Class release 1.00
            channelCount = (short) (rawData[7] & 0xff);

            // Release 1.00 puts the channel config in bytes 8 and 9, followed by the channel names
            // index at byte 10 and the terminal string index at byte 11.
            channelConfig = (((rawData[9]) << 8) & 0xff00) | (rawData[8] & 0xff);

            channelNamesIndex = (short) (rawData[10] & 0xff);

            terminalIndex = (short) (rawData[11] & 0xff);
            // -1 means no clock source was read; getInputIds still returns this value.
            clockSourceId = -1;
            channelConfigV2 = 0;
            controls = 0;

        } else if(version == VERSION_2_00) {

            // Audio Device Class release 2.00
            clockSourceId = (short) (rawData[7] & 0xff);
            channelCount = (short) (rawData[8] & 0xff);
            // Bytes 9 to 12, low byte first, form the release 2.00 channel config. Everything sits
            // one byte later than in release 1.00 because byte 7 holds the clock source ID.
            channelConfigV2 = ((rawData[12]) << 24 & 0xFF000000) | ((rawData[11]) << 16 & 0x00FF0000) | ((rawData[10]) << 8 & 0x0000FF00) | (rawData[9] & 0xff);
            channelNamesIndex = (short) (rawData[13] & 0xff);
            // The controls word takes bytes 14 and 15, which moves the terminal string index to
            // byte 16.
            controls = (((rawData[15]) << 8) & 0xff00) | (rawData[14] & 0xff);
            terminalIndex = (short) (rawData[16] & 0xff);
            channelConfig = 0;

        } else {
            // unknown version
            channelCount = 0;

            channelConfig = 0;

            channelNamesIndex = 0;

            terminalIndex = 0;
            // For an unknown release only the common fields are decoded, and the clock source
            // stays -1 as in release 1.00.
            clockSourceId = -1;
            channelConfigV2 = 0;
            controls = 0;
        }

    }

    @Override
    public short getType() {

        return descriptorType;
    }

    @Override
    public int getSize() {
        return SUBTYPE;
    }

    @Override
    public short getLength() {

        return length;
    }

    private short getTerminalId() {

        return terminalId;
    }

    private int getTerminalType() {

        return terminalType;
    }

    private short getAssociatedTerminal() {

        return associatedTerminal;
    }

    @Override
    public int getUnitId() {

        // The terminal ID is reported as the unit ID.
        return terminalId;
    }

    @Override
    public int[] getSourceIds() {

        // An input terminal is not fed by another unit, so it has no source IDs.
        return new int[0];
    }

    /**
     * Check whether the terminal type lies in the USB terminal range 0x0100 to 0x01ff.
     * @return true for USB terminal types
     */
    public boolean isUsbTerminal() {

        // Both bounds are inclusive: 0x0100 and 0x0101 count as USB terminals, while 0x0201 does
        // not.
        if((terminalType >= 0x0100) && (terminalType <= 0x01ff)) { return true; }
        return false;
    }

    @Override
    public String getString(final short type) {

        return name;
    }

    @Override
    public short getFlags() {

        return 1;
    }

    @Override
    public short getValue(final short type) {

        // Returns the terminal string index for any type argument; 0 for an unknown release.
        return terminalIndex;
    }

    @Override
    public void setString(final short type, final String name) {

        this.name = name;
    }

    @Override
    public void print() {

        System.out.println(buildDescription().toString());
    }

    @Override
    public String describe() {
        return "Input terminal ID=" + terminalId;
    }

    /**
     * Builds a human readable description of this descriptor.
     */
    private StringBuffer buildDescription() {

        final StringBuffer buffer = new StringBuffer();

        buffer.append("Audio control interface input terminal descriptor:\n");
        buffer.append("--------------------------------------------------\n");
        buffer.append("Length: " + length + "\n");
        buffer.append("Descriptor subtype: " + descriptorSubtype + "\n");
        buffer.append("Terminal ID: " + terminalId + "\n");
        buffer.append("Terminal type: " + terminalType + "\n");
        buffer.append("Associated terminal: " + associatedTerminal + "\n");

        // Prints only the fields of the release used when decoding, with both channel config
        // values in decimal.
        if(version == VERSION_1_00) {

            // Audio Device Class release 1.00
            buffer.append("Number channels: " + channelCount + "\n");
            buffer.append("Channel config: " + channelConfig + "\n");
            buffer.append("Channel names string descriptor: " + channelNamesIndex + "\n");
            buffer.append("Terminal string descriptor: " + terminalIndex + "\n");

        } else if(version == VERSION_2_00) {

            // Audio Device Class release 2.00
            buffer.append("Clock source ID: " + clockSourceId + "\n");
            buffer.append("Number channels: " + channelCount + "\n");
            buffer.append("Channel config: " + channelConfigV2 + "\n");
            buffer.append("Channel names string descriptor: " + channelNamesIndex + "\n");
            buffer.append("Controls: " + controls + "\n");
            buffer.append("Terminal string descriptor: " + terminalIndex + "\n");

        }

        return buffer;
    }

    @Override
    public int getClockId() {
        return -1;
    }

    @Override
    public int[] getInputIds() {
        // The clock source ID is the only input. For release 1.00 and unknown releases the array
        // therefore holds -1 rather than being empty.
        return new int[]{clockSourceId};
    }

}
