/*
 * Decodes a string descriptor that lists language IDs into an array of 16-bit values. print lists
 * each value with its position.
 */
package de.dalvarix.usbaudio.descriptor.common;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class StringLanguageDescriptor extends Descriptor
{
  public static final int TYPE_STRING_LANGUAGE = 0x03;

  private final short length;
  private final short descriptorType;
  private final int[] languageIds;

  public StringLanguageDescriptor(final byte[] buffer)
  {
    this.length = (short) (buffer[0] & 0xff);
    this.descriptorType = (short) (buffer[1] & 0xff);
    // One ID per two bytes after the header, and an odd trailing byte is dropped; e.g. a 7-byte
    // buffer gives (7-2)/2 = 2 IDs.
    this.languageIds = new int[(buffer.length - 2) / 2];
    for (int i = 0; i < this.languageIds.length; i++)
    {
      // Little-endian: bytes 0x34 at offset 2 and 0x12 at offset 3 combine to 0x1234. Masking the
      // high byte with 0xff00 removes sign extension from the shifted byte.
      this.languageIds[i] = (buffer[i * 2 + 3] << 8) & 0xff00 | (buffer[i * 2 + 2]) & 0xff;
    }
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

  public final int[] getLanguageIds()
  {
    // Hands out the internal array itself, so changes by the caller are seen here.
    return this.languageIds;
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
    sb.append("String descriptor language descriptor:\n");
    sb.append("--------------------------------------\n");
    sb.append("Length: " + this.length + "\n");
    for (int i = 0; i < this.languageIds.length; i++)
    {
      // Values are printed in decimal.
      sb.append("Supported language index " + i + ": " + this.languageIds[i] + "\n");
    }

    return sb;
  }
}
