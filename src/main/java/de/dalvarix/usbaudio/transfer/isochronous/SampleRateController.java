/*
 * Reads and sets an endpoint's sampling rate through synchronous USB control transfers on the
 * native interface. Each method sends one endpoint-directed request with a 3-byte little-endian
 * rate, a 500 ms timeout and wValue 0x0100, whose high byte selects the control. Calls share no
 * state beyond the native interface. Failures are printed to standard output and reported as false
 * by the setter and as -1 by the getters.
 */
package de.dalvarix.usbaudio.transfer.isochronous;

import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.AbstractControlRequest;

public final class SampleRateController {

    private final NativeInterface nativeInterface;

    public SampleRateController(final NativeInterface nativeInterface) {
        this.nativeInterface = nativeInterface;
    }

    public final boolean setSampleRate(final int sampleRate, final short endpoint) {
        boolean result = true;
        final byte[] data = new byte[3];
        // Only the low 24 bits are sent, lowest byte first, so 44100 = 0x00AC44 becomes 0x44,
        // 0xAC, 0x00.
        data[0] = (byte) (sampleRate & 0x000000FF);
        data[1] = (byte) ((sampleRate >> 8) & 0x000000FF);
        data[2] = (byte) ((sampleRate >> 16) & 0x000000FF);

        final short bmRequestType = AbstractControlRequest.REQUEST_TYPE_SET_ENDPOINT;
        final short bRequest = AbstractControlRequest.REQUEST_CODE_V1_SET_CUR;
        final int wValue = 0x0100;
        final short wIndex = endpoint;

        final int timeout = 500;

        // Only a negative return counts as failure; any non-negative code leaves result true.
        final int code = this.nativeInterface.syncControlTransfer(bmRequestType, bRequest, wValue, wIndex, data, 3, timeout);
        if (code < 0) {
            result = false;
            System.out.println("Problem when setting new sample rate on endpoint " + endpoint + ", code=" + code);
        }

        return result;
    }

    public final int getSampleRate(final short endpoint) {
        boolean result = true;
        // The transfer fills these three bytes, which start as zero in a new Java array.
        final byte[] data = new byte[3];

        final short bmRequestType = AbstractControlRequest.REQUEST_TYPE_GET_ENDPOINT;
        final short bRequest = AbstractControlRequest.REQUEST_CODE_V1_GET_CUR;
        final int wValue = 0x0100;
        final short wIndex = endpoint;
        final int timeout = 500;

        final int code = this.nativeInterface.syncControlTransfer(bmRequestType, bRequest, wValue, wIndex, data, 3, timeout);
        if (code < 0) {
            result = false;
            System.out.println("Problem when querying new sample rate on endpoint " + endpoint + ", code=" + code);
        }

        int resultInt = 0;
        // The masks stop sign extension. 0xAC is -84 as a byte but adds 172 here, so 0x44, 0xAC,
        // 0x00 rebuild 44100.
        resultInt |= (data[0] & 0xff);
        resultInt |= (data[1] << 8 & 0xff00);
        resultInt |= (data[2] << 16 & 0xff0000);

        // A failed transfer yields -1 whatever data holds. A real rate is never negative, since at
        // most 24 bits are set.
        return result ? resultInt : -1;
    }

    /**
     * Uses the same request layout as getSampleRate, but with the minimum-value request code.
     */
    public final int getMinSampleRate(final short endpoint) {
        boolean result = true;
        final byte[] data = new byte[3];

        final short bmRequestType = AbstractControlRequest.REQUEST_TYPE_GET_ENDPOINT;
        final short bRequest = AbstractControlRequest.REQUEST_CODE_V1_GET_MIN;
        final int wValue = 0x0100;
        final short wIndex = endpoint;
        final int timeout = 500;

        final int code = this.nativeInterface.syncControlTransfer(bmRequestType, bRequest, wValue, wIndex, data, 3, timeout);
        if (code < 0) {
            result = false;
            System.out.println("Problem when querying min sample rate on endpoint " + endpoint + ", code=" + code);
        }

        int resultInt = 0;
        resultInt |= (data[0] & 0xff);
        resultInt |= (data[1] << 8 & 0xff00);
        resultInt |= (data[2] << 16 & 0xff0000);

        return result ? resultInt : -1;
    }

    /**
     * Works like getMinSampleRate, but asks for the maximum value.
     */
    public final int getMaxSampleRate(final short endpoint) {
        boolean result = true;
        final byte[] data = new byte[3];

        final short bmRequestType = AbstractControlRequest.REQUEST_TYPE_GET_ENDPOINT;
        final short bRequest = AbstractControlRequest.REQUEST_CODE_V1_GET_MAX;
        final int wValue = 0x0100;
        final short wIndex = endpoint;
        final int timeout = 500;

        final int code = this.nativeInterface.syncControlTransfer(bmRequestType, bRequest, wValue, wIndex, data, 3, timeout);
        if (code < 0) {
            result = false;
            System.out.println("Problem when querying max sample rate on endpoint " + endpoint + ", code=" + code);
        }

        int resultInt = 0;
        resultInt |= (data[0] & 0xff);
        resultInt |= (data[1] << 8 & 0xff00);
        resultInt |= (data[2] << 16 & 0xff0000);

        return result ? resultInt : -1;
    }

}
