package de.dalvarix.usbaudio.descriptor.common;

import de.dalvarix.usbaudio.descriptor.Descriptor;

/**
 * This class contains only static methods that can
 * parse a byte buffer containing a descriptor to 
 * a Java descriptor representation.
 */
public final class DescriptorParser
{


  private static Descriptor parseDescriptor(final byte[] buffer, int offset)
  {
    // The first byte is the total descriptor length. The buffer must hold offset plus that many
    // bytes, or arraycopy throws.
    final int length = buffer[offset] & 0xff;
    
    final int descriptorType = buffer[offset+1] & 0xff;
    final byte[] descriptorBuffer = new byte[length];
    System.arraycopy(buffer, offset, descriptorBuffer, 0, descriptorBuffer.length);
 
    // Interface association, interface and endpoint descriptors get their own class; anything
    // else becomes UnknownDescriptor.
    switch (descriptorType)
    {
      case InterfaceAssociationDescriptor.TYPE_INTERFACE_ASSOCIATION:
        return new InterfaceAssociationDescriptor(descriptorBuffer);
      case InterfaceDescriptor.TYPE_INTERFACE:
        return new InterfaceDescriptor(descriptorBuffer);
      case EndpointDescriptor.TYPE_ENDPOINT:
        return new EndpointDescriptor(descriptorBuffer);
      default:
        return new UnknownDescriptor(descriptorBuffer);
    }
    
  }
}
