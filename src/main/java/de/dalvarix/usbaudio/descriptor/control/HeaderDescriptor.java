/*
 * Decodes the audio control header descriptor, whose bytes 3 and 4 give the specification release
 * that decides how the rest is read. Release 1.00 headers carry a total length and a list of
 * streaming interface numbers. Release 2.00 headers carry a category, a total length and a
 * controls byte. Other releases keep only the common fields, and fields absent from the parsed
 * layout are set to 0 or an empty array. The header holds no string descriptor, so the string and
 * value accessors return constants.
 */
package de.dalvarix.usbaudio.descriptor.control;

import de.dalvarix.usbaudio.descriptor.base.AudioDescriptor;

/**
 * Contains some general information. For example, the Audio Device Class
 * specification release number is reported in this descriptor.
 */
public final class HeaderDescriptor extends AudioDescriptor {

    /** Type of this descriptor subtype */
    public final static int SUBTYPE = 0x01;

    /** Length */
    private final short length;

    /** Descriptor type */
    private final short descriptorType;

    /** Descriptor subtype */
    private final short descriptorSubtype;

    /**
     * Audio Device Class specification release number in binary coded decimal
     */
    private final int specRelease;

    /** Total length */
    private final int totalLength;

    /** Number of streaming interfaces */
    private final short streamingInterfaceCount;

    /** Interface numbers */
    private final short[] interfaceNumbers;

    /** Function category (release 2.00) */
    private final short category;

    /** Controls bitmap (release 2.00) */
    private final short controls;

    /**
     * Parses a header descriptor.
     * @param rawData raw descriptor bytes
     */
    public HeaderDescriptor(final byte[] rawData) {

        int cnt;

        length = (short) (rawData[0] & 0xff);
        descriptorType = (short) (rawData[1] & 0xff);
        descriptorSubtype = (short) (rawData[2] & 0xff);

        // Spec release, little endian; 0x100 for 1.00
        specRelease = (((rawData[4]) << 8) & 0xff00) | (rawData[3] & 0xff);

        // The two release bytes are combined low byte first, with the high byte masked to 0xff00,
        // so bytes 0x00, 0x01 give 0x0100. Any release other than the two handled falls through to
        // the last branch.
        if(specRelease == VERSION_1_00) {

            // Release 1.00 specific header

            totalLength = (((rawData[6]) << 8) & 0xff00) | (rawData[5] & 0xff);
            // Number of interface numbers that follow, one byte each from byte 8; a count of 2
            // reads bytes 8 and 9.
            streamingInterfaceCount = (short) (rawData[7] & 0xff);

            interfaceNumbers = new short[streamingInterfaceCount];
            for(cnt = 0; cnt < streamingInterfaceCount; cnt++) {

                interfaceNumbers[cnt] = (short) (rawData[8 + cnt] & 0xff);
            }

            category = 0x00;
            controls = 0x00;

        } else if(specRelease == VERSION_2_00) {

            // Release 2.00 specific header

            category = (short) (rawData[5] & 0xff);
            // In release 2.00 the total length moves to bytes 6 and 7 because byte 5 holds the
            // category.
            totalLength = (((rawData[7]) << 8) & 0xff00) | (rawData[6] & 0xff);
            controls = (short) (rawData[8] & 0xff);

            // This layout has no interface list, so the count is 0 and the array is empty.
            streamingInterfaceCount = 0x00;
            interfaceNumbers = new short[0];

        } else {

            // Unknown release, not parsed
            category = 0x00;
            totalLength = 0x00;
            controls = 0x00;

            streamingInterfaceCount = 0x00;
            interfaceNumbers = new short[0];
        }
    }

    @Override
    public short getType() {

        return descriptorType;
    }

    @Override
    public short getLength() {

        return length;
    }

    public int getSpecRelease() {

        return specRelease;
    }

    private short[] getInterfaceNumbers() {

        return interfaceNumbers;
    }

    private short getCategory() {

        return category;
    }

    private short getControls() {

        return controls;
    }

    @Override
    public String getString(final short type) {

        return "";
    }

    @Override
    public short getFlags() {

        return 0x0000;
    }

    @Override
    public short getValue(final short type) {

        return 0x0000;
    }

    @Override
    public void setString(final short type, final String name) {

        // Empty: No string descriptor in this descriptor type
    }

    @Override
    public void print() {

        System.out.println(buildDescription().toString());
    }

    /**
     * Builds a human readable description of this descriptor.
     */
    private StringBuffer buildDescription() {

        final StringBuffer buffer = new StringBuffer();
        int cnt;

        buffer.append("Audio control interface header descriptor:\n");
        buffer.append("------------------------------------------\n");
        buffer.append("Length: " + length + "\n");
        buffer.append("Descriptor subtype: " + descriptorSubtype + "\n");
        // The release prints in decimal, so 0x0100 appears as 256 and 0x0200 as 512.
        buffer.append("Audio Device Class specification release: " + specRelease + "\n");

        buffer.append("Total length: " + totalLength + "\n");

        // Only the fields read for the release are printed; for other releases the output ends
        // after the total length, which is then 0.
        if(specRelease == VERSION_1_00) {

            buffer.append("Number streaming interfaces: " + streamingInterfaceCount + "\n");

            for(cnt = 0; cnt < interfaceNumbers.length; cnt++) {

                buffer.append("Interface number " + cnt + ": " + interfaceNumbers[cnt] + "\n");
            }

        } else if(specRelease == VERSION_2_00) {

            buffer.append("Category: " + category + "\n");
            buffer.append("Controls: " + controls + "\n");

        }

        return buffer;
    }
}
