/*
 * Decodes a class-specific endpoint descriptor (type 0x25) from its raw bytes, with the layout
 * chosen by the audio class version passed in, not by any field of the data. The constructor fills
 * every field once, and the getters and toText only read them. print writes toText to standard
 * output. The inherited string, flag and value methods carry nothing here: getString returns an
 * empty string, getFlags and getValue return zero, and setString ignores its input.
 */
package de.dalvarix.usbaudio.descriptor.audio;

import de.dalvarix.usbaudio.descriptor.Descriptor;
import de.dalvarix.usbaudio.descriptor.base.AudioDescriptor;

/**
 * parses the descriptor indicating an endpoint class descriptor: depending on its version a short or
 * long form
 */
public final class AudioEndpointDescriptor extends Descriptor
{
    public static final int CS_ENDPOINT = 0x25;

    private final short length, type, subtype, attributes;
    private final short lockDelayUnits;
    private final int lockDelay;
    private final short controls;

    private final int version;

    /**
     * constructs new instance from byte sequence
     * 
     * @param data
     *            the descriptors bytes
     * @param version
     *            the version to be considered and to choose the correct length
     */
    public AudioEndpointDescriptor(byte[] data, int version)
    {
        // Each byte is masked with 0xff, so a byte such as (byte) 0xFA is stored as 250 rather
        // than -6.
        length = (short) (data[0] & 0xff);
        type = (short) (data[1] & 0xff);
        subtype = (short) (data[2] & 0xff);
        attributes = (short) (data[3] & 0xff);

        this.version = version;

        // Version 1.00 keeps the lock delay units at byte 4 and the delay at bytes 5-6, while 2.00
        // inserts a controls byte at 4 and shifts both by one. The array needs 7 or 8 bytes to
        // match, or indexing throws ArrayIndexOutOfBoundsException.
        if (version == AudioDescriptor.VERSION_1_00)
        {
            lockDelayUnits = (short) (data[4] & 0xff);
            // Little-endian 16-bit read: with data[5] = 0x10 and data[6] = (byte) 0x82, the shift
            // sign-extends to 0xFFFF8200, the mask keeps 0x8200, and the OR gives 0x8210 = 33296.
            lockDelay = (data[6] << 8) & 0x0000ff00 | (data[5] & 0x000000ff);

            controls = 0;
        } else if (version == AudioDescriptor.VERSION_2_00)
        {
            controls = (short) (data[4] & 0xff);
            lockDelayUnits = (short) (data[5] & 0xff);
            lockDelay = (data[7] << 8) & 0x0000ff00 | (data[6] & 0x000000ff);
        } else
        {
            controls = 0;
            lockDelayUnits = 0;
            lockDelay = 0;
        }
    }

    @Override
    public final short getType()
    {
        return type;
    }

    @Override
    public final short getLength()
    {
        return length;
    }

    private short getSubtype()
    {
        return subtype;
    }

    public final short getAttributes()
    {
        return attributes;
    }

    private short getLockDelayUnits()
    {
        return lockDelayUnits;
    }

    private int getLockDelay()
    {
        return lockDelay;
    }

    @Override
    public final String getString(short index)
    {
        // this descriptor contains no string
        return "";
    }

    @Override
    public final short getFlags()
    {
        // no flags used yet
        return 0;
    }

    @Override
    public final short getValue(short index)
    {
        return 0;
    }

    @Override
    public final void setString(short index, String value)
    {}

    /**
     * @return a text description of this descriptor
     */
    private StringBuffer toText()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Audio streaming endpoint descriptor:" + NEWLINE);

        sb.append("Length: " + length + NEWLINE);
        sb.append("Descriptor subtype: " + subtype + NEWLINE);

        sb.append("Attributes: " + attributes + NEWLINE);

        // Controls are printed only for version 2.00, but the lock delay lines appear for every
        // version and show zero for unrecognized ones.
        if (version == AudioDescriptor.VERSION_2_00)
            sb.append("Controls: " + controls + NEWLINE);
        sb.append("Lock delay units: " + lockDelayUnits + NEWLINE);
        sb.append("Lock delay: " + lockDelay + NEWLINE);

        return sb;
    }

    @Override
    public final void print()
    {
        System.out.println(toText().toString());
    }

}
