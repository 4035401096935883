/*
 * Decodes a standard endpoint descriptor from raw bytes. The first 7 bytes are always read. The
 * refresh and sync address bytes are read only when the array is long enough to contain them.
 * Fields are stored unsigned in shorts or ints, so -1 can mark an absent optional byte without
 * clashing with any real value from 0 to 255.
 */
package de.dalvarix.usbaudio.descriptor.common;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class EndpointDescriptor extends Descriptor {

    public static final int TYPE_ENDPOINT = 5;

    private final short length;
    private final short descriptorType;
    private final short endpointAddress;
    private final short attributes;
    private final int maxPacketSize;
    private final short pollingInterval;
    private final short refresh;
    private final short synchAddress;

    /**
     * data must hold at least 7 bytes. The optional fields depend on data.length, not on the
     * descriptor's own length byte.
     */
    public EndpointDescriptor(byte[] data) {
        int offset = 0;

        length = (short) (data[offset] & 0xff);
        offset++;

        descriptorType = (short) (data[offset] & 0xff);
        offset++;

        endpointAddress = (short) (data[offset] & 0xff);
        offset++;

        attributes = (short) (data[offset] & 0xff);
        offset++;

        // Little-endian 16-bit value. For example, bytes 0x00 then 0x02 give 512.
        maxPacketSize = ((data[offset + 1] << 8) & 0xff00) | ((data[offset]) & 0x00ff);
        offset += 2;

        pollingInterval = (short) (data[offset] & 0xff);
        offset++;

        // With exactly 7 bytes, both optional fields become -1. With 8 bytes, only refresh is
        // read. With 9 or more bytes, both are read.
        if (data.length > offset) {
            refresh = (short) (data[offset] & 0xff);
            offset++;

            if (data.length > offset) {
                synchAddress = (short) (data[offset] & 0xff);
            } else {
                synchAddress = -1;
            }
        } else {
            refresh = -1;
            synchAddress = -1;
        }
    }

    @Override
    public final short getType() {
        return descriptorType;
    }

    @Override
    public final short getLength() {
        return length;
    }

    public final short getEndpointAddress() {
        return endpointAddress;
    }

    private short getAttributes() {
        return attributes;
    }

    public final int getMaxPacketSize() {
        return maxPacketSize;
    }

    private short getPollingInterval() {
        return pollingInterval;
    }

    /**
     * Note that -1 will be returned if the descriptor is too short to contain it.
     *
     * @return The refresh value or -1 if not present.
     */
    private short getRefresh() {
        return refresh;
    }

    /**
     * Note that -1 will be returned if the descriptor is too short to contain it.
     *
     * @return The synchAddress value or -1 if not present.
     */
    private short getSynchAddress() {
        return synchAddress;
    }

    @Override
    public final String getString(short subValue) {
        // The accessors below return fixed values because this descriptor stores no strings.
        return "";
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

    /**
     * Prints the numbers as decimal. An absent refresh or sync address appears as -1.
     */
    private StringBuffer buildDescription() {
        StringBuffer mBuffer = new StringBuffer();
        mBuffer.append("Endpoint descriptor:\n");
        mBuffer.append("--------------------\n");
        mBuffer.append("Length: " + length + "\n");
        mBuffer.append("Endpoint address: " + endpointAddress + "\n");
        mBuffer.append("Attributes: " + attributes + "\n");
        mBuffer.append("Max packet size: " + maxPacketSize + "\n");
        mBuffer.append("Polling interval: " + pollingInterval + "\n");
        mBuffer.append("Refresh: " + refresh + "\n");
        mBuffer.append("Synch address: " + synchAddress + "\n");
        return mBuffer;
    }
}
