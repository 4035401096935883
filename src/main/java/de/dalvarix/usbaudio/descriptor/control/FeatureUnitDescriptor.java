/*
 * Decodes a feature unit descriptor from its raw bytes and turns every control announced in its
 * per-channel bitmaps into a FeatureUnitControlRequest. The constructor picks the layout from the
 * release passed in. For VERSION_1_00 the bitmap width is read from byte 5 and each control is one
 * bit. For VERSION_2_00 the width is fixed at four bytes and each control takes two access bits.
 * All state is final after construction except the name, which stays null until setString stores
 * it. buildDescription repeats the same bit tests to print the controls, so both decoding loops
 * must change together.
 */
package de.dalvarix.usbaudio.descriptor.control;

import de.dalvarix.usbaudio.request.FeatureUnitControlRequest;

import java.util.ArrayList;

/**
 * Description of a feature unit. A control request is created for every
 * control that is present in the bmaControl bitmaps.
 */
public final class FeatureUnitDescriptor extends AudioControlDescriptor {

    /** Control names of release 1.00, one bit per control */
    public final static String[] CONTROL_NAMES = {"Mute",
                                                  "Volume",
                                                  "Bass",
                                                  "Mid",
                                                  "Treble",
                                                  "Graphic Equalizer",
                                                  "Automatic Gain",
                                                  "Delay",
                                                  "Bass Boost",
                                                  "Loudness",
                                                 };

    /** Control names of release 2.00, two bits per control */
    public final static String[] CONTROL_NAMES_V2 = {"Mute",
                                                     "Volume",
                                                     "Bass",
                                                     "Mid",
                                                     "Treble",
                                                     "Graphic Equalizer",
                                                     "Automatic Gain",
                                                     "Delay",
                                                     "Bass Boost",
                                                     "Loudness",
                                                     "Input Gain",
                                                     "Input Gain Pad",
                                                     "Phase Inverter",
                                                     "Underflow",
                                                     "Overflow",
                                                    };

    /** Type of this descriptor subtype */
    public final static int SUBTYPE = 0x06;

    /** Length */
    private final short length;

    /** Descriptor type */
    private final short descriptorType;

    /** Descriptor subtype */
    private final short descriptorSubtype;

    /** Unit id */
    private final short unitId;

    /** Source id */
    private final short sourceId;

    /** Size of controls in bytes */
    private final short bmaControlSize;

    /** Bitmapped controls */
    private final long[] bmaControls;

    /** String descriptor */
    private String name;
    /**
     * Index taken from the last raw byte. getValue hands it out for every type argument, and it is
     * 0 for an unknown release.
     */
    private final short selectorStringIndex;

    /* Control requests for each control! */
    private final ArrayList controlRequests;

    /**
     * Release given to the constructor; buildDescription uses it to pick the same bit layout the
     * constructor decoded.
     */
    private final int bmaControlVersion;

    /**
     * Parses a feature unit descriptor.
     * @param rawData raw descriptor bytes
     * @param interfaceNr interface number used for the control requests
     * @param bmaControlVersion Audio Device Class release (0x100 or 0x200)
     */
    public FeatureUnitDescriptor(final byte[] rawData, final short interfaceNr, final int bmaControlVersion) {

        // Bytes 0 to 4 have one layout for both releases; masking with 0xff keeps values above 127
        // positive instead of sign-extending them.
        length = (short) (rawData[0] & 0xff);
        descriptorType = (short) (rawData[1] & 0xff);
        descriptorSubtype = (short) (rawData[2] & 0xff);
        unitId = (short) (rawData[3] & 0xff);
        sourceId = (short) (rawData[4] & 0xff);
        this.bmaControlVersion = bmaControlVersion;

        int cnt;
        int i;
        int posi;
        long shiftedByte;
        int access;

        if(bmaControlVersion == VERSION_1_00) {

            bmaControlSize = (short) (rawData[5] & 0xff);
            // The bytes between byte 6 and the trailing string index are split into bitmaps of
            // this width, so the count is (length - 7) / width. For example, 13 bytes with width 2
            // give 3 bitmaps, and each bitmap's index cnt is passed to its requests. A width byte
            // of 0 makes this division throw ArithmeticException.
            bmaControls = new long[(rawData.length - 7) / bmaControlSize];
            controlRequests = new ArrayList();

            // Parse bitmaps
            posi = 6;
            for(cnt = 0; cnt < bmaControls.length; cnt++) {

                // Bitmaps are little endian: byte i lands at bits 8*i, so the pair 0x03, 0x00
                // yields bitmap 3.
                for(i = 0; i < bmaControlSize; i++) {

                    // Shift is done in int arithmetic before widening to long
                    shiftedByte = (rawData[posi] & 0xff) << 8 * i;
                    bmaControls[cnt] |= shiftedByte;
                    posi++;
                }

                // Parse controls which map to a bit of the bitmap only
                for(i = 0; i < CONTROL_NAMES.length; i++) {

                    // Check if bit set
                    if((bmaControls[cnt] & (0x01 << i)) != 0) {

                        // The bit position picks the name, and i + 1 is the control selector.
                        // Bitmap 3 thus yields Mute with selector 1 and Volume with selector 2 for
                        // channel cnt, neither read-only. Bits above the tenth are never tested.
                        controlRequests.add(new FeatureUnitControlRequest(CONTROL_NAMES[i], (short) (i + 1), (short) cnt, unitId, interfaceNr, false));

                    }
                }
            }

            // Integer division drops leftover bytes, so a length that does not hold whole bitmaps
            // is refused. For example, 14 bytes with width 2 give 3 bitmaps, posi stops at 12
            // instead of 13, and the constructor throws.
            if(posi != (rawData.length - 1)) { throw new UnsupportedOperationException("Internal error paring feature unit descriptor!"); }

            // String descriptor index
            selectorStringIndex = (short) (rawData[rawData.length - 1] & 0xff);

        } else if(bmaControlVersion == VERSION_2_00) {
            bmaControlSize = 4;
            // Release 2.00 has no width byte, so bitmaps start at byte 5 and the count is (length
            // - 6) / 4. For example, 14 bytes give 2 bitmaps over bytes 5 to 12, leaving byte 13
            // for the string index.
            bmaControls = new long[(rawData.length - 6) / bmaControlSize];
            controlRequests = new ArrayList();

            // Parse bitmaps
            posi = 5;
            for(cnt = 0; cnt < bmaControls.length; cnt++) {

                for(i = 0; i < bmaControlSize; i++) {

                    // Shift is done in int arithmetic before widening to long
                    shiftedByte = (rawData[posi] & 0xff) << 8 * i;
                    bmaControls[cnt] |= shiftedByte;
                    posi++;
                }

                // Parse controls, two bits per control (1 = read only)
                for(i = 0; i < 2 * CONTROL_NAMES_V2.length; i += 2) {

                    // The pair at bits i and i + 1 is the access value: 0 means absent, 1
                    // read-only, and 2 or 3 writable. For example, bitmap 0x07 gives Mute with 3
                    // (writable) and Volume with 1 (read-only).
                    if((access = (int) ((bmaControls[cnt] >> i) & 0x03)) != 0) {

                        // The selector is the pair index plus one, so the pair at bits 2 and 3
                        // becomes selector 2 with the name Volume.
                        controlRequests.add(new FeatureUnitControlRequest(CONTROL_NAMES_V2[i / 2], (short) ((i / 2) + 1), (short) cnt, unitId, interfaceNr, access == 0x01));

                    }
                }
            }

            // Same whole-bitmap check as for release 1.00: a length of 15 leaves posi at 13
            // instead of 14 and throws.
            if(posi != (rawData.length - 1)) { throw new UnsupportedOperationException("Internal error paring feature unit descriptor!"); }

            // String descriptor index
            selectorStringIndex = (short) (rawData[rawData.length - 1] & 0xff);
        } else {
            // Any other release yields no bitmaps and an empty request list, so callers get a unit
            // without controls rather than an exception.
            bmaControlSize = 0x00;
            bmaControls = new long[0];
            controlRequests = new ArrayList();

            // String descriptor index
            selectorStringIndex = 0;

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

    @Override
    public String getString(final short type) {
        // Returns whatever setString stored, regardless of type; null until then.
        return name;
    }

    @Override
    public short getFlags() {

        return 1;
    }

    @Override
    public short getValue(final short type) {

        return selectorStringIndex;
    }

    @Override
    public void setString(final short type, final String name) {

        this.name = name;
    }

    @Override
    public int getUnitId() {

        return unitId;
    }

    @Override
    public int[] getSourceIds() {

        // A feature unit has exactly one source, so the array always has length one.
        final int[] returnValue = new int[1];
        returnValue[0] = sourceId;

        return returnValue;
    }

    /**
     * Return the list of possible control requests on this unit.
     * @return control requests
     */
    public ArrayList getControlRequests() {

        // Returns the list itself, so changes made by a caller are seen by every later caller.
        return controlRequests;
    }

    @Override
    public int getClockId() {
        return -1;
    }

    @Override
    public int[] getInputIds() {
        return new int[]{};
    }

    @Override
    public void print() {

        System.out.println(buildDescription().toString());
    }

    @Override
    public String describe() {
        return "Feature unit ID=" + unitId;
    }

    /**
     * Builds a human readable description of this descriptor.
     */
    private StringBuffer buildDescription() {

        // Prints one line per header field, then for each bitmap its decimal value followed by the
        // names of the controls it announces.
        final StringBuffer buffer = new StringBuffer();

        buffer.append("Audio control interface feature unit descriptor:\n");
        buffer.append("------------------------------------------------\n");
        buffer.append("Length: " + length + "\n");
        buffer.append("Descriptor subtype: " + descriptorSubtype + "\n");
        buffer.append("Unit ID: " + unitId + "\n");
        buffer.append("Source ID: " + sourceId + "\n");
        buffer.append("Size of bmaControl: " + bmaControlSize + "\n");

        int cnt;
        int i;
        int access;
        if(bmaControlVersion == VERSION_1_00) {

            for(cnt = 0; cnt < bmaControls.length; cnt++) {

                buffer.append("BMA control index " + cnt + ": " + bmaControls[cnt] + "\n");

                // Print controls which map to a bit of the bitmap only
                for(i = 0; i < CONTROL_NAMES.length; i++) {

                    if((bmaControls[cnt] & (0x01 << i)) != 0) {

                        buffer.append("  " + CONTROL_NAMES[i] + "\n");
                    }
                }
            }

        } else if(bmaControlVersion == VERSION_2_00) {

            for(cnt = 0; cnt < bmaControls.length; cnt++) {

                buffer.append("BMA control index " + cnt + ": " + bmaControls[cnt] + "\n");

                // Print controls, two bits per control
                for(i = 0; i < 2 * CONTROL_NAMES_V2.length; i += 2) {

                    // Check if control present
                    if((access = (int) ((bmaControls[cnt] >> i) & 0x03)) != 0) {

                        // Access 1 prints as (RO), while 2 and 3 both print as (RW), matching the
                        // read-only flag given to the requests.
                        buffer.append("  " + CONTROL_NAMES_V2[i / 2] + (access == 0x01 ? "(RO)" : "(RW)") + "\n");
                    }
                }
            }

        }

        // Selector string descriptor index
        buffer.append("Selector string descriptor: " + selectorStringIndex + "\n");

        return buffer;
    }

}
