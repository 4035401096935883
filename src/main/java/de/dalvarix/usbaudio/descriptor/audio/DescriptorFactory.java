package de.dalvarix.usbaudio.descriptor.audio;

import de.dalvarix.usbaudio.descriptor.Descriptor;
import de.dalvarix.usbaudio.descriptor.base.AudioDescriptor;
import de.dalvarix.usbaudio.descriptor.common.EndpointDescriptor;
import de.dalvarix.usbaudio.descriptor.common.InterfaceDescriptor;
import de.dalvarix.usbaudio.descriptor.common.UnknownDescriptor;

/**
 * A {@link DescriptorFactory} is used to parse a certain amount of bytes. The bytes at a position are
 * used to initialize one of the descriptor subclasses. The decision is made on basis of the descriptor
 * type, subtype and format type.
 */
public final class DescriptorFactory
{
    /**
     * The main {@link Descriptor} parsing routine. Copies the descriptor at the given position and
     * returns a {@link Descriptor} subclass instance for it.
     * 
     * @param data
     *            the input byte array
     * @param position
     *            the position from which the {@link Descriptor} shall be parsed as the dataset could
     *            contain multiple {@link Descriptor}s
     * @param version
     *            the audio {@link Descriptor} version of the whole dataset
     * @return a parsed {@link Descriptor} instance either of an audio definition or a common device
     *         definition kind or an unknown
     */
    public static Descriptor parse(byte[] data, int position, int version)
    {
        /** 1st level of descriptor parsing information: Length, Descriptortype and Descriptorsubtype:*/
        int length = (data[position] & 0xff);
        int type = data[position + 1] & 0xff;
        int subtype = data[position + 2] & 0xff;
        int formatType = data[position + 3] & 0xff;

        /** 2nd level of descriptor parsing information: deal with data instance */
        byte[] descr = new byte[length];
        System.arraycopy(data, position, descr, 0, descr.length);

        switch (type)
        {
        /** first level(s) - deal with the global, more common descriptors */
        case InterfaceDescriptor.TYPE_INTERFACE:
            return new InterfaceDescriptor(descr);
        case EndpointDescriptor.TYPE_ENDPOINT:
            return new EndpointDescriptor(descr);
        /** second level - deal with the specific descriptors */
        case AudioDescriptor.CS_INTERFACE:
            // now check for those audio-device only specific subtypes:
            switch (subtype)
            {
            case AudioInterfaceDescriptor.AS_GENERAL:
                return new AudioInterfaceDescriptor(descr, version);
            case 2:
                switch (formatType)
                {
                case 1:
                    return new AudioFormatTypeIDescriptor(descr, version);
                default:
                    // a descriptor this parser is not prepared for
                    return new UnknownDescriptor(descr);
                }
            default:
                // a descriptor this parser is not prepared for
                return new UnknownDescriptor(descr);
            }
        case AudioEndpointDescriptor.CS_ENDPOINT:
            return new AudioEndpointDescriptor(descr, version);
        default:
            // a descriptor this parser is not prepared for
            return new UnknownDescriptor(descr);
        }
    }
}
