/*
 * Decodes an interface association descriptor from raw bytes. It reads 8 bytes in order, each
 * unsigned, and keeps one name string that callers fill in later. The covered interfaces run from
 * firstInterface through firstInterface + interfaceCount - 1. getValue always returns the string
 * index, and getString and setString always use the single name, regardless of the chooser
 * argument.
 */
package de.dalvarix.usbaudio.descriptor.common;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class InterfaceAssociationDescriptor extends Descriptor {

    public static final int TYPE_INTERFACE_ASSOCIATION = 0x0b;

    private final short length;
    private final short descriptorType;
    private final short firstInterface;
    private final short interfaceCount;
    private final short functionClass;
    private final short functionSubClass;
    private final short functionProtocol;
    private final short stringIndex;
    private String name;

    /**
     * data must hold at least 8 bytes, because the string index is read at offset 7.
     */
    public InterfaceAssociationDescriptor(byte[] data) {
        int offset = 0;

        length = (short) (data[offset] & 0xff);
        offset++;

        descriptorType = (short) (data[offset] & 0xff);
        offset++;

        firstInterface = (short) (data[offset] & 0xff);
        offset++;

        interfaceCount = (short) (data[offset] & 0xff);
        offset++;

        functionClass = (short) (data[offset] & 0xff);
        offset++;

        functionSubClass = (short) (data[offset] & 0xff);
        offset++;

        functionProtocol = (short) (data[offset] & 0xff);
        offset++;

        stringIndex = (short) (data[offset] & 0xff);

        // The name starts as an empty string and changes only through setString.
        name = "";
    }

    @Override
    public final short getType() {
        return descriptorType;
    }

    @Override
    public final short getLength() {
        return length;
    }

    public final short getFirstInterface() {
        return firstInterface;
    }

    public final short getInterfaceCount() {
        return interfaceCount;
    }

    public final short getFunctionClass() {
        return functionClass;
    }

    public final short getFunctionSubClass() {
        return functionSubClass;
    }

    private short getFunctionProtocol() {
        return functionProtocol;
    }

    @Override
    public final String getString(short subValue) {
        return name;
    }

    @Override
    public final short getFlags() {
        // Returns 1, which equals the number of string slots that getString and setString serve
        // for this class.
        return 1;
    }

    @Override
    public final short getValue(short subValue) {
        // Ignores subValue and always returns the string descriptor index that goes with the name.
        return stringIndex;
    }

    @Override
    public final void setString(short subValue, String str) {
        // Overwrites the name, whatever subValue is.
        this.name = str;
    }

    @Override
    public final void print() {
        StringBuffer buffer = buildDescription();
        System.out.println(buffer.toString());
    }

    private StringBuffer buildDescription() {
        StringBuffer mBuffer = new StringBuffer();
        mBuffer.append("Interface association descriptor:\n");
        mBuffer.append("---------------------------------\n");
        mBuffer.append("Length: " + length + "\n");
        mBuffer.append("First interface: " + firstInterface + "\n");
        mBuffer.append("Interface count: " + interfaceCount + "\n");
        mBuffer.append("Function class: " + functionClass + "\n");
        mBuffer.append("Function subclass: " + functionSubClass + "\n");
        mBuffer.append("Function protocol: " + functionProtocol + "\n");
        mBuffer.append("String descriptor index: " + stringIndex + "\n");
        return mBuffer;
    }

}
