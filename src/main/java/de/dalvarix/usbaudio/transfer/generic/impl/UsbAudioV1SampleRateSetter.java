/*
 * Applies a requested sample rate to one endpoint and reports the rate to use. Without
 * verification it passes the request through untouched. With verification it asks a
 * SampleRateController to write the rate and then reads back what the device reports.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import de.dalvarix.usbaudio.library.AbstractNativeInterface;
import de.dalvarix.usbaudio.transfer.generic.GenericSampleRateSetter;
import de.dalvarix.usbaudio.util.RingBufferLogger;

/**
 * The concrete sample rate setter the handling of USB audio streams.
 *
 */
public class UsbAudioV1SampleRateSetter extends GenericSampleRateSetter
{
    private final boolean verifyRate;
    private final short endpointAddress;
    private final RingBufferLogger logger;

    public UsbAudioV1SampleRateSetter(final boolean verifyRate, final short endpointAddress)
    {
        this.verifyRate = verifyRate;
        this.endpointAddress = endpointAddress;
        logger = RingBufferLogger.getInstance();
    }

    @Override
    public final int applySampleRate(final AbstractNativeInterface nativeInterface, final int sampleRate)
    {
        int retSampleRate = sampleRate;
        // When verifyRate is false, no control transfer is made and the requested value is
        // returned as is.
        if(verifyRate) {
            final SampleRateController sRateController = new SampleRateController(nativeInterface);
            boolean success = sRateController.setSampleRate(sampleRate, endpointAddress);
            // The read-back value wins: a request for 48000 answered with 44100 returns 44100, and
            // a failed read already yields -1.
            retSampleRate = sRateController.getSampleRate(endpointAddress);

            logger.info("Requested sample rate="+sampleRate+" Hz and returned sample rate="+retSampleRate+" Hz, success="+success+".");
            // A failed write overrides even a successful read-back, so -1 is returned whenever the
            // device rejected the new rate.
            if(!success) {
                retSampleRate = -1;
            }
        }

        return retSampleRate;
    }

}
