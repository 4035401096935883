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
 
    // Type 11 maps to an interface association descriptor and type 5 to an endpoint descriptor;
    // anything else becomes UnknownDescriptor.
    switch (descriptorType)
    {
      case 11:
        return new InterfaceAssociationDescriptor(descriptorBuffer);
      case InterfaceDescriptor.TYPE_INTERFACE:
        return new InterfaceDescriptor(descriptorBuffer);
      case 5:
        return new EndpointDescriptor(descriptorBuffer);
      default:
        return new UnknownDescriptor(descriptorBuffer);
    }
    
  }
}
