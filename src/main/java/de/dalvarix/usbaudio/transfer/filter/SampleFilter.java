/*
 * Filters interleaved 16-bit little-endian PCM through a native filter, with one filter per
 * channel. Each call processes only whole frames of 2 * channels bytes. A trailing partial frame
 * is kept in carry and placed in front of the next buffer, so byte order holds across calls.
 * Samples are turned into signed floats per channel, passed to the native filter, then clamped and
 * written back as bytes. release is called once processing ends, as the streaming thread does
 * after its loop.
 */
package de.dalvarix.usbaudio.transfer.filter;

import de.dalvarix.usbaudio.library.FilterInterface;

public final class SampleFilter {

    private final FilterInterface filterInterface;

    private final int channels;
    /**
     * Holds the bytes of an incomplete frame left over from the previous call, or null when none
     * are pending.
     */
    private byte[] carry;

    private SampleFilter(final int channels) {
        this.channels = channels;
        carry = null;

        this.filterInterface = new FilterInterface();
        filterInterface.init(channels);
    }

    private void configureFilters(final int type, final int cutoffFrequency,
                                  final FilterType filterType, final int ripple, final int order) {
        // Every channel index from 0 to channels - 1 gets the same settings, with the enum's code
        // sent in place of the enum.
        for (int c = 0; c < this.channels; c++) {
            filterInterface.configure(c, type, cutoffFrequency, filterType.getCode(), ripple, order);
        }
    }

    public final byte[] filter(final byte[] buffer) {
        if (buffer == null) return buffer;
        byte[] workBuffer;
        if (carry != null) {
            // bytes left over from the previous call come first
            final int available = buffer.length + carry.length;
            // Rounds down to whole frames. For stereo with 3 carried bytes and a 10-byte buffer,
            // 13 / 2 / 2 * 2 * 2 = 12. So 12 bytes are filtered, consumed = 9, and buffer[9]
            // becomes the new 1-byte carry.
            int moduloSample = available / 2 / this.channels * 2 * this.channels;
            if (moduloSample == 0) {
                // still no whole frame: all bytes wait for the next call
                final byte[] joined = new byte[available];
                System.arraycopy(carry, 0, joined, 0, carry.length);
                System.arraycopy(buffer, 0, joined, carry.length, buffer.length);
                carry = joined;
                return new byte[0];
            }

            workBuffer = new byte[moduloSample];
            System.arraycopy(carry, 0, workBuffer, 0, carry.length);
            System.arraycopy(buffer, 0, workBuffer, carry.length, workBuffer.length - carry.length);
            if (moduloSample < available) {
                final int consumed = moduloSample - carry.length;
                carry = new byte[available - moduloSample];
                System.arraycopy(buffer, consumed, carry, 0, carry.length);
            } else {
                carry = null;
            }
        } else {
            int moduloSample = buffer.length / 2 / this.channels * 2 * this.channels;

            // With no partial frame, the input array itself is filtered in place and returned, so
            // the caller's bytes are overwritten.
            if (moduloSample == buffer.length) {
                workBuffer = buffer;
            } else {
                workBuffer = new byte[moduloSample];
                System.arraycopy(buffer, 0, workBuffer, 0, workBuffer.length);
                carry = new byte[buffer.length - moduloSample];
                System.arraycopy(buffer, moduloSample, carry, 0, carry.length);
            }
        }

        float[][] dataConverted = new float[this.channels][workBuffer.length / 2 / this.channels];
        for (int v = 0; v < dataConverted[0].length; v++) {
            // The low byte comes first. Bytes 0xFF, 0xFF give 65535, which the check below shifts
            // to -1.
            dataConverted[0][v] = ((workBuffer[v * (this.channels * 2) + 1] << 8) & 0xFF00) | (workBuffer[v * (this.channels * 2) + 0] & 0xFF);
            if (dataConverted[0][v] > Short.MAX_VALUE) {
                dataConverted[0][v] += (-1) * (1 << 16);
            }
            if (this.channels == 2) {
                dataConverted[1][v] = ((workBuffer[v * (this.channels * 2) + 3] << 8) & 0xFF00) | (workBuffer[v * (this.channels * 2) + 2] & 0xFF);
                if (dataConverted[1][v] > Short.MAX_VALUE) {
                    dataConverted[1][v] += (-1) * (1 << 16);
                }
            }
        }

        // Channel 0 is filtered, and channel 1 as well when stereo. The loop below writes back
        // whatever these arrays hold after the calls.
        filterInterface.filter(0, dataConverted[0]);
        if (this.channels == 2) {
            filterInterface.filter(1, dataConverted[1]);
        }

        for (int v = 0; v < dataConverted[0].length; v++) {
            // Clamps to the 16-bit range, then goes back to the unsigned range before splitting
            // into bytes, so -1 becomes 65535 and is written as 0xFF, 0xFF.
            dataConverted[0][v] = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, dataConverted[0][v]));
            if (dataConverted[0][v] < 0.0f) {
                dataConverted[0][v] += (1 << 16);
            }
            // Math.round gives an int, whose low byte is stored first and high byte second.
            workBuffer[v * (this.channels * 2) + 0] = (byte) ((Math.round(dataConverted[0][v])) & 0x00FF);
            workBuffer[v * (this.channels * 2) + 1] = (byte) ((Math.round(dataConverted[0][v])) >> 8 & 0x00FF);
            if (this.channels == 2) {
                dataConverted[1][v] = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, dataConverted[1][v]));
                if (dataConverted[1][v] < 0.0f) {
                    dataConverted[1][v] += (1 << 16);
                }
                workBuffer[v * (this.channels * 2) + 2] = (byte) ((Math.round(dataConverted[1][v])) & 0x00FF);
                workBuffer[v * (this.channels * 2) + 3] = (byte) ((Math.round(dataConverted[1][v])) >> 8 & 0x00FF);
            }
        }
        return workBuffer;
    }

    public final void release() {
        filterInterface.exit();
    }

}
