/*
 * Wraps a single descriptor taken from a larger byte array, sized by its own first byte, as an
 * UnknownDescriptor.
 */
package de.dalvarix.usbaudio.descriptor.factory;

import de.dalvarix.usbaudio.descriptor.Descriptor;
import de.dalvarix.usbaudio.descriptor.common.UnknownDescriptor;

public final class DescriptorFactory {

    public static Descriptor createDescriptor(final byte[] data, final int offset) {
        // The byte at offset gives the copy size. Copying fails if that length runs past the end
        // of data.
        byte[] descriptorData = new byte[data[offset] & 0xff];
        System.arraycopy(data, offset, descriptorData, 0, descriptorData.length);
        return new UnknownDescriptor(descriptorData);
    }
}
