/*
 * Decodes a string descriptor into its length byte, type byte and text. The text is fixed at
 * construction, and the setter and the generic accessors do nothing.
 */
package de.dalvarix.usbaudio.descriptor.common;

import de.dalvarix.usbaudio.descriptor.Descriptor;

import java.io.UnsupportedEncodingException;

public final class StringDescriptor extends Descriptor
{
  /**
   * Same value as StringLanguageDescriptor.TYPE_STRING_LANGUAGE, so the type byte alone does not
   * tell the two apart.
   */
  public static final int TYPE_STRING = 0x03;

  private final short length;
  private final short descriptorType;
  private final String text;

  public StringDescriptor(final byte[] buffer)
  {
    this.length = (short) (buffer[0] & 0xff);
    this.descriptorType = (short) (buffer[1] & 0xff);
    String res = null;
    try
    {
      // Decodes everything after the 2-byte header, bounded by the array length rather than the
      // length byte; a 6-byte array yields 2 characters.
      res = new String(buffer, 2, buffer.length - 2, "UTF-16LE");
    }
    catch (UnsupportedEncodingException e)
    {
      // Java platforms must support UTF-16LE, so this path falls back to a placeholder text.
      e.printStackTrace();
    }
    if (res != null)
    {
      this.text = res;
    }
    else
    {
      this.text = "INVALID UTF-16LE";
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

  public final String getText()
  {
    return this.text;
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
  }
}
