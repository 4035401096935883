/*
 * Holds the fields of a USB interface descriptor (type 0x04), decoded from a raw byte array such
 * as the one DescriptorParser builds for that type. All numeric fields are fixed at construction.
 * Only the attached text can change: setString stores it and getString returns it. print writes a
 * multi-line summary from buildText to standard output.
 */
package de.dalvarix.usbaudio.descriptor.common;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class InterfaceDescriptor extends Descriptor
{
  public static final int TYPE_INTERFACE = 0x04;

  private final short length;
  private final short descriptorType;
  private final short interfaceNumber;
  private final short alternateSetting;
  private final short numEndpoints;
  private final short interfaceClass;
  private final short interfaceSubclass;
  private final short interfaceProtocol;
  private final short stringIndex;

  /**
   * Starts empty and is replaced by each setString call, whatever index is passed.
   */
  private String text;

  public InterfaceDescriptor(final byte[] buffer)
  {
    // Reads nine bytes at fixed offsets 0 to 8, so the buffer needs at least 9 bytes or an
    // ArrayIndexOutOfBoundsException follows. Each byte is masked with 0xff so values stay in
    // 0..255, e.g. byte 0xFE gives 254 rather than -2.
    this.length = (short) (buffer[0] & 0xff);
    this.descriptorType = (short) (buffer[1] & 0xff);
    this.interfaceNumber = (short) (buffer[2] & 0xff);
    this.alternateSetting = (short) (buffer[3] & 0xff);
    this.numEndpoints = (short) (buffer[4] & 0xff);
    this.interfaceClass = (short) (buffer[5] & 0xff);
    this.interfaceSubclass = (short) (buffer[6] & 0xff);
    this.interfaceProtocol = (short) (buffer[7] & 0xff);
    this.stringIndex = (short) (buffer[8] & 0xff);

    this.text = "";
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

  public final short getInterfaceNumber()
  {
    return this.interfaceNumber;
  }

  public final short getAlternateSetting()
  {
    return this.alternateSetting;
  }

  private short getNumEndpoints()
  {
    return this.numEndpoints;
  }

  public final short getInterfaceClass()
  {
    return this.interfaceClass;
  }

  public final short getInterfaceSubclass()
  {
    return this.interfaceSubclass;
  }

  private short getInterfaceProtocol()
  {
    return this.interfaceProtocol;
  }

  @Override
  public final String getString(final short index)
  {
    return this.text;
  }

  @Override
  public final short getFlags()
  {
    // Constant 1, whereas StringDescriptor, StringLanguageDescriptor and UnknownDescriptor return
    // 0.
    return 1;
  }

  @Override
  public final short getValue(final short index)
  {
    // The index argument is ignored; the stored string index comes back for every index.
    return this.stringIndex;
  }

  @Override
  public final void setString(final short index, final String text)
  {
    this.text = text;
  }

  @Override
  public final void print()
  {
    System.out.println(buildText().toString());
  }

  private StringBuffer buildText()
  {
    // The summary leaves out the descriptor type and the attached text.
    final StringBuffer sb = new StringBuffer();
    sb.append("Interface descriptor:\n");
    sb.append("---------------------\n");
    sb.append("Length: " + length + "\n");
    sb.append("Interface number: " + interfaceNumber + "\n");
    sb.append("Alternate setting: " + alternateSetting + "\n");
    sb.append("Number endpoints: " + numEndpoints + "\n");
    sb.append("Interface class: " + interfaceClass + "\n");
    sb.append("Interface subclass: " + interfaceSubclass + "\n");
    sb.append("Interface protocol: " + interfaceProtocol + "\n");
    sb.append("String descriptor index: " + stringIndex + "\n");

    return sb;
  }

}
