package de.dalvarix.usbaudio.descriptor.audio;

import de.dalvarix.usbaudio.descriptor.base.AudioDescriptor;

/**
 * parses the audio streaming interface descriptor: depending on its version a short or long form
 */
public final class AudioInterfaceDescriptor extends AudioDescriptor
{
    public static final int AS_GENERAL = 0x01;

    private final short length, type, subtype, terminalId;
    private final short delayInFrames;
    private final int audioDataFormat;
    private final short controls, formatType;
    private final long supportedFormats;
    private final short channels;
    private final long channelConfig;
    private final short terminalStringIndex;
    private String terminalName;

    private final int version;

    /**
     * constructs new instance from byte sequence
     * 
     * @param data
     *            the descriptors bytes
     * @param version
     *            the version to be considered and to choose the correct length
     */
    public AudioInterfaceDescriptor(byte[] data, int version)
    {
        length = (short) (data[0] & 0xff);
        type = (short) (data[1] & 0xff);
        subtype = (short) (data[2] & 0xff);

        terminalId = (short) (data[3] & 0xff);

        this.version = version;

        if (version == VERSION_1_00)
        {
            delayInFrames = (short) (data[4] & 0xff);
            audioDataFormat = (data[6] << 8) & 0x0000ff00 | (data[5] & 0x000000ff);

            controls = 0;
            formatType = 0;
            supportedFormats = 0;
            channels = 0;
            channelConfig = 0;
            terminalStringIndex = 0;
        } else if (version == VERSION_2_00)
        {
            controls = (short) (data[4] & 0xff);
            formatType = (short) (data[5] & 0xff);
            supportedFormats = (data[9] << 24) & 0xff000000L | (data[8] << 16) & 0x00ff0000
                    | (data[7] << 8) & 0x0000ff00 | (data[6] & 0x000000ff);
            channels = (short) (data[10] & 0xff);
            channelConfig = (data[14] << 24) & 0xff000000L | (data[13] << 16) & 0x00ff0000
                    | (data[12] << 8) & 0x0000ff00 | (data[11] & 0x000000ff);
            terminalStringIndex = (short) (data[15] & 0xff);

            delayInFrames = 0;
            audioDataFormat = 0;
        } else
        {
            delayInFrames = 0;
            audioDataFormat = 0;
            controls = 0;
            formatType = 0;
            supportedFormats = 0;
            channels = 0;
            channelConfig = 0;
            terminalStringIndex = 0;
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

    /**
     * returns the descriptor subtype encoded inside the descriptor data
     * 
     * @return the subtype
     */
    private short getSubtype()
    {
        return subtype;
    }

    /**
     * @return the terminal id
     */
    public final short getTerminalId()
    {
        return terminalId;
    }

    /**
     * returns the supposed delay in frames
     * 
     * @return the delay in frames
     */
    private short getDelayInFrames()
    {
        return delayInFrames;
    }

    /**
     * returns the audio data format in which the the audio data should have
     * 
     * @return the format type for version 2.00, else the audio data format
     */
    private int getFormat()
    {
        // choose the correct fields according to encoding version
        if (version == VERSION_2_00)
            return formatType;
        else
            return audioDataFormat;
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
        return (short) (version == VERSION_2_00 ? 1 : 0);
    }

    @Override
    public final short getValue(short index)
    {
        return terminalStringIndex;
    }

    @Override
    public final void setString(short index, String value)
    {
        // the string at given index has been determined
        terminalName = value;
    }

    /**
     * @return a text description of this descriptor
     */
    private StringBuffer toText()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Audio streaming interface descriptor:" + NEWLINE);

        sb.append("Length: " + length + NEWLINE);
        sb.append("Descriptor subtype: " + subtype + NEWLINE);

        sb.append("Terminal ID: " + terminalId + NEWLINE);

        if (version == VERSION_1_00)
        {
            sb.append("Delay in frames: " + delayInFrames + NEWLINE);
            sb.append("Audio data format: " + audioDataFormat + NEWLINE);
        } else if (version == VERSION_2_00)
        {
            sb.append("Controls: " + controls + NEWLINE);
            sb.append("Format type: " + formatType + NEWLINE);
            sb.append("Supported formats: " + supportedFormats + NEWLINE);
            sb.append("Channels: " + channels + NEWLINE);
            sb.append("Channel config: " + channelConfig + NEWLINE);
            sb.append("Terminal string descriptor: " + terminalStringIndex + NEWLINE);
        }

        return sb;
    }

    @Override
    public final void print()
    {
        System.out.println(toText().toString());
    }

}
