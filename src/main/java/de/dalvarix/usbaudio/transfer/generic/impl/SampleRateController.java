/*
 * Sets and reads an endpoint's sampling frequency with USB audio class control transfers through
 * the given native interface. Every request sends or receives the rate as three little-endian
 * bytes. Each getter decodes those bytes into an int and returns -1 when the transfer reports a
 * negative result. The setter reports the same condition as false.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import de.dalvarix.usbaudio.library.AbstractNativeInterface;
import de.dalvarix.usbaudio.request.AbstractControlRequest;

public final class SampleRateController
{
    private final AbstractNativeInterface nativeInterface;


    public SampleRateController(final AbstractNativeInterface nativeInterface) {
        this.nativeInterface = nativeInterface;
    }

    public final boolean setSampleRate(final int sampleRate, final short endpoint)
    {
        // Three bytes hold rates up to 0xFFFFFF; higher bits of sampleRate are dropped.
        final byte[] rate = new byte[3];

        // Least significant byte first: 44100 = 0x00AC44 becomes {0x44, 0xAC, 0x00}.
        rate[0] = (byte) (sampleRate & 0xff);
        rate[1] = (byte) ((sampleRate >> 8) & 0xff);
        rate[2] = (byte) ((sampleRate >> 16) & 0xff);

        boolean success = true;

        final int transferred = nativeInterface.syncControlTransfer(AbstractControlRequest.REQUEST_TYPE_SET_ENDPOINT, //class request to endpoint, host to device
                AbstractControlRequest.REQUEST_CODE_V1_SET_CUR,
                0x0100, //CS_SAMPLING_FREQ_CONTROL
                endpoint,
                rate,
                3,
                500);
        // Only a negative result counts as failure, so a short positive transfer still returns
        // true.
        if (transferred < 0)
        {
            success = false;
            System.out.println("Problem when setting new sample rate on endpoint " + endpoint+", code="+transferred);
        }
        return success;
    }

    public final int getSampleRate(final short endpoint)
    {
        int sampleRate;
        final byte[] rate = new byte[3];

        boolean success = true;

        final int transferred = nativeInterface.syncControlTransfer(AbstractControlRequest.REQUEST_TYPE_GET_ENDPOINT, //class request to endpoint, device to host
                AbstractControlRequest.REQUEST_CODE_V1_GET_CUR,
                0x0100, //CS_SAMPLING_FREQ_CONTROL
                endpoint,
                rate,
                3,
                500);

        if (transferred < 0)
        {
            success = false;
            System.out.println("Problem when querying new sample rate on endpoint " + endpoint+", code="+transferred);
        }
        // Each masked term undoes Java's sign extension of a byte, so {0x44, 0xAC, 0x00} decodes
        // to 0xAC44 = 44100 rather than a negative value. Bytes that were not filled stay 0.
        sampleRate = (((0xff & rate[0]) |
                ((0xff00 & (rate[1] << 8)) |
                        ((0xff0000 & (rate[2] << 16))))));

        // Returning -1 on failure keeps a decoded value of 0 distinguishable from an error.
        return success ? sampleRate : -1;
    }

    /**
     * The same three-byte exchange as getSampleRate, but with the GET_MIN request code;
     * getMaxSampleRate below uses GET_MAX.
     */
    private int getMinSampleRate(final short endpoint)
    {
        int sampleRate;
        final byte[] rate = new byte[3];

        boolean success = true;

        final int transferred = nativeInterface.syncControlTransfer(AbstractControlRequest.REQUEST_TYPE_GET_ENDPOINT, //class request to endpoint, device to host
                AbstractControlRequest.REQUEST_CODE_V1_GET_MIN,
                0x0100, //CS_SAMPLING_FREQ_CONTROL
                endpoint,
                rate,
                3,
                500);

        if (transferred < 0)
        {
            success = false;
            System.out.println("Problem when querying min sample rate on endpoint " + endpoint+", code="+transferred);
        }
        sampleRate = (((0xff & rate[0]) |
                ((0xff00 & (rate[1] << 8)) |
                        ((0xff0000 & (rate[2] << 16))))));

        return success ? sampleRate : -1;
    }

    private int getMaxSampleRate(final short endpoint)
    {
        int sampleRate;
        final byte[] rate = new byte[3];

        boolean success = true;

        final int transferred = nativeInterface.syncControlTransfer(AbstractControlRequest.REQUEST_TYPE_GET_ENDPOINT, //class request to endpoint, device to host
                AbstractControlRequest.REQUEST_CODE_V1_GET_MAX,
                0x0100, //CS_SAMPLING_FREQ_CONTROL
                endpoint,
                rate,
                3,
                500);

        if (transferred < 0)
        {
            success = false;
            System.out.println("Problem when querying max sample rate on endpoint " + endpoint+", code="+transferred);
        }
        sampleRate = (((0xff & rate[0]) |
                ((0xff00 & (rate[1] << 8)) |
                        ((0xff0000 & (rate[2] << 16))))));

        return success ? sampleRate : -1;
    }
}
