package de.dalvarix.usbaudio.descriptor.base;

import de.dalvarix.usbaudio.descriptor.Descriptor;

/**
 * base for audio class descriptors, holds the class specific interface type and the audio class
 * versions
 */
public abstract class AudioDescriptor extends Descriptor
{
    public static final int CS_INTERFACE = 0x24;

    public static final int VERSION_1_00 = 0x0100;
    public static final int VERSION_2_00 = 0x0200;
}
