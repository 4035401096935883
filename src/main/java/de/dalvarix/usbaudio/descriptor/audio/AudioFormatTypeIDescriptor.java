package de.dalvarix.usbaudio.descriptor.audio;

import de.dalvarix.usbaudio.descriptor.base.AudioDescriptor;

/**
 * parses the audio streaming format type I descriptor: depending on its version with channels and
 * sample frequencies (1.00) or only with slot size and resolution (2.00)
 */
public final class AudioFormatTypeIDescriptor extends AudioDescriptor
{
    private final short length, type, subtype, formatType;
    private final short nrChannels, subslotSize, bitResolution;
    /**
     * Also sizes samFreqs in the 1.00 layout: 0 selects the range, and n selects n discrete
     * entries.
     */
    private final short samFreqType;
    private final int lowerSamFreq, upperSamFreq;
    /**
     * Never null; it is empty unless the 1.00 layout lists discrete frequencies.
     */
    private final int[] samFreqs;

    /**
     * Kept so that toText prints only what the chosen layout actually read.
     */
    private final int version;

    /**
     * constructs new instance from byte sequence
     * 
     * @param data
     *            the descriptors bytes
     * @param version
     *            the version to be considered and to choose the correct layout
     */
    public AudioFormatTypeIDescriptor(byte[] data, int version)
    {
        length = (short) (data[0] & 0xff);
        type = (short) (data[1] & 0xff);
        subtype = (short) (data[2] & 0xff);
        formatType = (short) (data[3] & 0xff);

        this.version = version;

        // Java requires each final field to be assigned exactly once on every branch, so a new
        // field needs a value in all three branches.
        if (version == VERSION_1_00)
        {
            nrChannels = (short) (data[4] & 0xff);
            subslotSize = (short) (data[5] & 0xff);
            bitResolution = (short) (data[6] & 0xff);
            samFreqType = (short) (data[7] & 0xff);

            if (samFreqType == 0)
            {
                // continuous range: lower and upper frequency, 3 bytes each
                lowerSamFreq = readFrequency(data, 8);
                upperSamFreq = readFrequency(data, 11);
                samFreqs = new int[0];
            } else
            {
                // samFreqType discrete frequencies, 3 bytes each
                lowerSamFreq = 0;
                upperSamFreq = 0;
                // data must hold 8 + 3 * samFreqType bytes, which for 3 frequencies is 17, the
                // size of such a descriptor; a shorter array throws ArrayIndexOutOfBoundsException
                // in the loop.
                samFreqs = new int[samFreqType];
                for (int i = 0; i < samFreqs.length; i++)
                    samFreqs[i] = readFrequency(data, 8 + 3 * i);
            }
        } else if (version == VERSION_2_00)
        {
            // In this layout the same offsets 4 and 5 hold slot size and resolution, unlike 1.00,
            // where byte 4 is the channel count.
            subslotSize = (short) (data[4] & 0xff);
            bitResolution = (short) (data[5] & 0xff);

            nrChannels = 0;
            samFreqType = 0;
            lowerSamFreq = 0;
            upperSamFreq = 0;
            samFreqs = new int[0];
        } else
        {
            nrChannels = 0;
            subslotSize = 0;
            bitResolution = 0;
            samFreqType = 0;
            lowerSamFreq = 0;
            upperSamFreq = 0;
            samFreqs = new int[0];
        }
    }

    /**
     * @return the 3 byte little-endian frequency at the given position
     */
    private static int readFrequency(byte[] data, int position)
    {
        // Bytes are sign-extended when shifted, so the masks drop the extra bits: 0x80, 0xbb, 0x00
        // give 0x00 << 16 | 0xbb00 | 0x80 = 0xbb80 = 48000, while without its mask 0xbb << 8 would
        // be 0xffffbb00. The result always lies in 0 to 16777215.
        return (data[position + 2] << 16) & 0x00ff0000 | (data[position + 1] << 8) & 0x0000ff00
                | (data[position] & 0x000000ff);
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

    public final short getNrChannels()
    {
        return nrChannels;
    }

    /**
     * @return the bytes one audio subslot (version 1.00: subframe) takes
     */
    public final short getSubslotSize()
    {
        return subslotSize;
    }

    public final short getBitResolution()
    {
        return bitResolution;
    }

    /**
     * @return 0 for a continuous range of frequencies, else the number of discrete frequencies
     */
    public final short getSamFreqType()
    {
        return samFreqType;
    }

    public final int getLowerSamFreq()
    {
        return lowerSamFreq;
    }

    public final int getUpperSamFreq()
    {
        return upperSamFreq;
    }

    public final int[] getSamFreqs()
    {
        return samFreqs;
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

        sb.append("Audio streaming format type I descriptor:" + NEWLINE);

        sb.append("Length: " + length + NEWLINE);
        sb.append("Descriptor subtype: " + subtype + NEWLINE);
        sb.append("Format type: " + formatType + NEWLINE);

        // Channels print only for 1.00, because other layouts leave them 0; the descriptor type is
        // never printed.
        if (version == VERSION_1_00)
            sb.append("Channels: " + nrChannels + NEWLINE);
        sb.append("Subslot size: " + subslotSize + NEWLINE);
        sb.append("Bit resolution: " + bitResolution + NEWLINE);
        // The loop below prints nothing for a range or for another version, because samFreqs is
        // empty then.
        if (version == VERSION_1_00 && samFreqType == 0)
            sb.append("Sample frequencies: " + lowerSamFreq + " to " + upperSamFreq + NEWLINE);
        for (int i = 0; i < samFreqs.length; i++)
            sb.append("Sample frequency: " + samFreqs[i] + NEWLINE);

        return sb;
    }

    @Override
    public final void print()
    {
        System.out.println(toText().toString());
    }

}
