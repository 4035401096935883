/*
 * Decodes a device qualifier descriptor from raw bytes into fixed fields, reading the first 9
 * bytes in order. Single bytes are read unsigned, and the USB version is read as a 16-bit
 * little-endian value. This class stores no strings, so its string and value accessors return
 * fixed values, and only the other-speed configuration count is exposed publicly.
 */
package de.dalvarix.usbaudio.descriptor.common;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class DeviceQualifierDescriptor extends Descriptor {

    public static final int TYPE_DEVICE_QUALIFIER = 6;

    private final short length;
    private final short descriptorType;
    private final int bcdUsb;
    private final short deviceClass;
    private final short deviceSubClass;
    private final short deviceProtocol;
    private final short maxPacketSize0;
    private final short numOtherSpeedConfigurations;

    /**
     * data must hold at least 9 bytes, because the last field is read at offset 8. The array
     * length is only logged.
     */
    public DeviceQualifierDescriptor(byte[] data) {
        int offset = 0;

        System.out.println("Device qualifier descriptor length=" + data.length);

        length = (short) (data[offset] & 0xff);
        offset++;

        descriptorType = (short) (data[offset] & 0xff);
        offset++;

        // Little-endian: the second byte becomes the high byte. The 0xff00 mask removes the sign
        // extension that shifting a negative byte would otherwise introduce.
        bcdUsb = ((data[offset + 1] << 8) & 0xff00) | ((data[offset]) & 0x00ff);
        offset += 2;

        deviceClass = (short) (data[offset] & 0xff);
        offset++;

        deviceSubClass = (short) (data[offset] & 0xff);
        offset++;

        deviceProtocol = (short) (data[offset] & 0xff);
        offset++;

        maxPacketSize0 = (short) (data[offset] & 0xff);
        offset++;

        numOtherSpeedConfigurations = (short) (data[offset] & 0xff);

    }

    @Override
    public final short getType() {
        return descriptorType;
    }

    @Override
    public final short getLength() {
        return length;
    }

    private int getBcdUsb() {
        return bcdUsb;
    }

    private short getDeviceClass() {
        return deviceClass;
    }

    private short getDeviceSubClass() {
        return deviceSubClass;
    }

    private short getDeviceProtocol() {
        return deviceProtocol;
    }

    private short getMaxPacketSize0() {
        return maxPacketSize0;
    }

    public final short getNumOtherSpeedConfigurations() {
        return numOtherSpeedConfigurations;
    }

    @Override
    public final String getString(short subValue) {
        // Returns null, unlike the other descriptor classes here, which return empty strings.
        // Callers must handle null.
        return null;
    }

    @Override
    public final short getFlags() {
        return 0;
    }

    @Override
    public final short getValue(short subValue) {
        return 0;
    }

    @Override
    public final void setString(short subValue, String str) {
    }

    @Override
    public final void print() {
        StringBuffer buffer = buildDescription();
        System.out.println(buffer.toString());
    }

    private StringBuffer buildDescription() {
        StringBuffer mBuffer = new StringBuffer();
        mBuffer.append("Device qualifier descriptor:\n");
        mBuffer.append("----------------------------\n");
        mBuffer.append("Length: " + length + "\n");
        mBuffer.append("bcdUSB version: 0x" + Integer.toHexString(bcdUsb) + "\n");
        mBuffer.append("Number configs at other speed: " + numOtherSpeedConfigurations + "\n");
        return mBuffer;
    }

}
