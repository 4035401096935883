/*
 * Selects a device clock by a vendor control request. The requested sample rate is looked up in a
 * fixed table, and the selector value at the same index is written with a SET_CUR control
 * transfer. That value is then read back with GET_CUR, and both values are logged. Each of the two
 * transfers allocates the native control buffer, schedules the request, waits for completion and
 * frees the buffer again, so allocation and free stay paired per request.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import de.dalvarix.usbaudio.library.AbstractNativeInterface;
import de.dalvarix.usbaudio.request.AbstractControlRequest;
import de.dalvarix.usbaudio.transfer.generic.GenericSampleRateSetter;
import de.dalvarix.usbaudio.util.RingBufferLogger;

public final class EmuSampleRateSetter
        extends GenericSampleRateSetter {

    /**
     * Parallel to CLOCK_SELECTOR_VALUES: entry i of one belongs to entry i of the other, so both
     * arrays must keep the same length and order.
     */
    private final static int[] SAMPLE_RATES = new int[] { 44100, 48000, 88200, 96000, 176400, 192000 };

    private final static short[] CLOCK_SELECTOR_VALUES = new short[] { 0, 1, 2, 3, 4, 5 };

    private final RingBufferLogger logger;

    public EmuSampleRateSetter() {
        logger = RingBufferLogger.getInstance();
    }

    @Override
    public int applySampleRate(final AbstractNativeInterface nativeInterface, final int sampleRate) {

        // Stays -1 when the requested rate is not in the table; then no request is sent and the
        // loop ends without a match.
        int clockSelector = -1;
        // TODO figure out what to do if requested SR not available
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                clockSelector = CLOCK_SELECTOR_VALUES[i];
                // Only the last byte carries the selector; for example 96000 sits at index 3, so
                // data[8] becomes 3.
                final byte[] data = new byte[9];
                // clock selector values:
                // 0x0: 44.1 kHz
                // 0x1: 48 kHz
                // 0x2: 88.2 kHz
                // 0x3: 96 kHz
                // 0x4: 176.4 kHz
                // 0x5: 192 kHz
                // max 8 bits
                data[8] = (byte) (clockSelector & 0xFF);
                int allocationResult = nativeInterface.allocateControlTransferBuffer(9);
                // A failed allocation leaves the loop at once and skips both the write and the
                // read-back; since nothing was allocated, nothing is freed.
                if (allocationResult < 0) {
                    logger.error("EMU clock selector malloc error, code=" + allocationResult);
                    break;
                }
                // write the clock selector value
                int scheduleResult = nativeInterface.scheduleControlTransfer(AbstractControlRequest.REQUEST_TYPE_SET_UNIT, AbstractControlRequest.REQUEST_CODE_V1_SET_CUR, 768,
                        3072, 1, data, 1000);
                if (scheduleResult < 0) {
                    logger.error("EMU clock selector request problem (schedule), code=" + scheduleResult);
                }
                else {
                    // wait for completion of the data stage
                    final int transferStatus = nativeInterface.tryWaitControlTransferComplete(nativeInterface, 100);
                    if (transferStatus != 0) {
                        logger.error("EMU clock selector transfer status not good=" + transferStatus);
                        // then again logging is all we can do
                    }
                }
                // Freed after every successful allocation, also when scheduling or waiting failed,
                // since those failures are only logged.
                nativeInterface.freeControlTransferBuffer();
                // read back
                data[8] = (byte) (0xFF);
                allocationResult = nativeInterface.allocateControlTransferBuffer(9);
                if (allocationResult < 0) {
                    logger.error("EMU clock selector malloc error, code=" + allocationResult);
                    break;
                }
                scheduleResult = nativeInterface.scheduleControlTransfer(AbstractControlRequest.REQUEST_TYPE_GET_UNIT, AbstractControlRequest.REQUEST_CODE_V1_GET_CUR, 768,
                        3072, 1, data, 1000);
                if (scheduleResult < 0) {
                    logger.error("EMU clock selector request problem (schedule), code=" + scheduleResult);
                }
                else {
                    // wait for completion of the data stage
                    final int transferStatus = nativeInterface.tryWaitControlTransferComplete(nativeInterface, 100);
                    if (transferStatus != 0) {
                        logger.error("EMU clock selector transfer status not good=" + transferStatus);
                        // then again logging is all we can do
                    }
                }
                nativeInterface.finalizeControlTransfer(data);
                nativeInterface.freeControlTransferBuffer();
                logger.info("Tried to set 0x" + Integer.toHexString(clockSelector & 0xFF) + " and read back 0x"
                        + Integer.toHexString((data[8] & 0xFF)) + ".");
                break;
            }
        }
        // The requested rate is returned unchanged in every case; the outcome of the transfers
        // shows only in the log.
        return sampleRate;
    }
}
