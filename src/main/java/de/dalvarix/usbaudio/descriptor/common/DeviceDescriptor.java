/*
 * Decodes a standard device descriptor from raw bytes into its fixed fields and keeps three name
 * strings that callers fill in later. The constructor reads 18 bytes in order: single bytes are
 * read unsigned, and 16-bit fields are combined little-endian. Index 0, 1 or 2 selects the
 * manufacturer, product or serial entry consistently across getValue, getString and setString.
 */
package de.dalvarix.usbaudio.descriptor.common;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class DeviceDescriptor extends Descriptor {

    public static final int TYPE_DEVICE = 1;

    private final short length;
    private final short descriptorType;
    private final int bcdUsb;
    private final short deviceClass;
    private final short deviceSubClass;
    private final short deviceProtocol;
    private final short maxPacketSize0;
    private final int idVendor;
    private final int idProduct;
    private final int bcdDevice;
    private final short manufacturerIndex;
    private final short productIndex;
    private final short serialNumberIndex;
    private final short numConfigurations;
    private String manufacturerName;
    private String productName;
    private String serialNumberName;

    /**
     * data must hold at least 18 bytes, because the last field is read at offset 17. The array's
     * actual length is only logged and is not compared with the length byte.
     */
    public DeviceDescriptor(byte[] data) {
        int offset = 0;

        System.out.println("Device descriptor length=" + data.length);

        length = (short) (data[offset] & 0xff);
        offset++;

        descriptorType = (short) (data[offset] & 0xff);
        offset++;

        // The low byte comes first. For example, bytes 0x00 then 0x02 give 0x0200, which print()
        // shows as "0x200".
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

        // The vendor and product IDs are read the same little-endian way, and masking keeps each
        // result in the range 0 to 65535.
        idVendor = ((data[offset + 1] << 8) & 0xff00) | ((data[offset]) & 0x00ff);
        offset += 2;

        idProduct = ((data[offset + 1] << 8) & 0xff00) | ((data[offset]) & 0x00ff);
        offset += 2;

        bcdDevice = ((data[offset + 1] << 8) & 0xff00) | ((data[offset]) & 0x00ff);
        offset += 2;

        manufacturerIndex = (short) (data[offset] & 0xff);
        offset++;

        productIndex = (short) (data[offset] & 0xff);
        offset++;

        serialNumberIndex = (short) (data[offset] & 0xff);
        offset++;

        // This is the last field, so offset is not advanced after it.
        numConfigurations = (short) (data[offset] & 0xff);

        // The names start as empty strings and change only through setString.
        manufacturerName = "";
        productName = "";
        serialNumberName = "";
    }

    @Override
    public final short getType() {
        return descriptorType;
    }

    @Override
    public final short getLength() {
        return length;
    }

    public final int getBcdUsb() {
        return bcdUsb;
    }

    public final short getDeviceClass() {
        return deviceClass;
    }

    public final short getDeviceSubClass() {
        return deviceSubClass;
    }

    public final short getDeviceProtocol() {
        return deviceProtocol;
    }

    private short getMaxPacketSize0() {
        return maxPacketSize0;
    }

    public final int getIdVendor() {
        return idVendor;
    }

    public final int getIdProduct() {
        return idProduct;
    }

    private int getBcdDevice() {
        return bcdDevice;
    }

    private String getManufacturerName() {
        return manufacturerName;
    }

    private String getProductName() {
        return productName;
    }

    private String getSerialNumberName() {
        return serialNumberName;
    }

    public final short getNumConfigurations() {
        return numConfigurations;
    }

    // 0: manufacturer, 1: product, 2: serial number
    @Override
    public final String getString(short stringChoser) {
        switch (stringChoser) {
            case 0:
                return manufacturerName;
            case 1:
                return productName;
            case 2:
                return serialNumberName;
            default:
                return "";
        }

    }

    @Override
    public final short getFlags() {
        // Returns 3, which equals the number of string slots that getString and setString serve
        // for this class.
        return 3;
    }

    // 0: manufacturer index, 1: product index, 2: serial number index
    @Override
    public final short getValue(short valueChoser) {
        switch (valueChoser) {
            case 0:
                return manufacturerIndex;
            case 1:
                return productIndex;
            case 2:
                return serialNumberIndex;
            default:
                return 0;
        }
    }

    @Override
    public final void setString(short stringChoser, String str) {
        switch (stringChoser) {
            case 0:
                this.manufacturerName = str;
                break;
            case 1:
                this.productName = str;
                break;
            case 2:
                this.serialNumberName = str;
                break;
        }
    }

    @Override
    public final void print() {
        StringBuffer buffer = buildDescription();
        System.out.println(buffer.toString());
    }

    /**
     * Shows the length, the USB version in hex and the three string indexes. The class, the IDs
     * and the names are not included.
     */
    private StringBuffer buildDescription() {
        StringBuffer mBuffer = new StringBuffer();
        mBuffer.append("Device descriptor:\n");
        mBuffer.append("------------------\n");
        mBuffer.append("Length: " + length + "\n");
        mBuffer.append("bcdUSB version: 0x" + Integer.toHexString(bcdUsb) + "\n");
        mBuffer.append("Manufacturer string descriptor index: " + manufacturerIndex + "\n");
        mBuffer.append("Product string descriptor index: " + productIndex + "\n");
        mBuffer.append("Serial string descriptor index: " + serialNumberIndex + "\n");
        return mBuffer;
    }

}
