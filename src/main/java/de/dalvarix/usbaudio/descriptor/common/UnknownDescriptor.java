/*
 * Keeps any descriptor type with no dedicated class as a raw header plus payload bytes. print
 * dumps the type, the length and the payload in hex.
 */
package de.dalvarix.usbaudio.descriptor.common;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class UnknownDescriptor extends Descriptor
{

  private final short length;
  private final short descriptorType;

  private final byte[] payload;

  public UnknownDescriptor(final byte[] buffer)
  {
    // The stored length comes from byte 0 and may differ from buffer.length, which alone sizes the
    // payload.
    this.length = (short) (buffer[0] & 0xff);
    this.descriptorType = (short) (buffer[1] & 0xff);
    // Needs at least the 2 header bytes; a shorter buffer gives a negative array size and an
    // exception.
    this.payload = new byte[buffer.length - 2];
    System.arraycopy(buffer, 2, this.payload, 0, this.payload.length);
  }

  @Override
  public final short getType()
  {
    return this.descriptorType;
  }

  @Override
  public final short getLength()
  {
    return this.length;
  }

  @Override
  public final String getString(final short index)
  {
    return "";
  }

  @Override
  public final short getFlags()
  {
    return 0;
  }

  @Override
  public final short getValue(final short index)
  {
    return 0;
  }

  @Override
  public final void setString(final short index, final String text)
  {
  }

  @Override
  public final void print()
  {
    System.out.println(buildText().toString());
  }

  private StringBuffer buildText()
  {
    final StringBuffer sb = new StringBuffer();
    sb.append("Unknown descriptor:\n");
    sb.append("-------------------\n");
    sb.append("Descriptor type: " + this.descriptorType + "\n");
    sb.append("Length: " + this.length + "\n");
    sb.append("Payload: ");
    for (int i = 0; i < this.payload.length; i++)
    {
      // Hex without zero padding, e.g. byte 0x0A prints as "a".
      sb.append(Integer.toHexString(this.payload[i] & 0xff) + " ");
    }
    sb.append("\n");
    return sb;
  }
}
