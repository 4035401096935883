/*
 * Runs a USB isochronous capture loop on its own thread and hands each received packet to an
 * AudioConsumer. run first selects the alternate setting and sample rate, then allocates,
 * populates and submits a ring of transfers. It then waits on each transfer in turn, copies its
 * data out, passes good packets on and resubmits the transfer. A stop request or any failure ends
 * the loop, after which every transfer is waited for and freed and the alternate setting is reset.
 * Status texts reach the owner through the Handler.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.library.AbstractNativeInterface;
import de.dalvarix.usbaudio.transfer.AudioConsumer;
import de.dalvarix.usbaudio.transfer.AudioProperties;
import de.dalvarix.usbaudio.transfer.StreamingProperties;
import de.dalvarix.usbaudio.transfer.generic.GenericAltInterfaceSetter;
import de.dalvarix.usbaudio.transfer.generic.GenericSampleRateSetter;
import de.dalvarix.usbaudio.util.RingBufferLogger;

import java.io.IOException;

public final class IsoCaptureThread
        extends Thread {

    private final AbstractNativeInterface nativeInterface;

    private final AudioProperties audioProperties;

    private final StreamingProperties streamingProperties;

    private final GenericSampleRateSetter sampleRateSetter;

    private final GenericAltInterfaceSetter altInterfaceSetter;

    private final Handler handler;

    private final RingBufferLogger logger;

    /**
     * Set by requestStop from another thread and by run itself on errors; volatile so the loop
     * sees the change, which it checks only after the current transfer wait returns.
     */
    private volatile boolean stopRequested;

    private final AudioConsumer consumer;

    int altSetting;

    public IsoCaptureThread(final AbstractNativeInterface nativeInterface, final AudioProperties audioProperties,
            final StreamingProperties streamingProperties, final GenericSampleRateSetter sampleRateSetter,
            final GenericAltInterfaceSetter altInterfaceSetter, final AudioConsumer consumer, final Handler handler) {
        this.nativeInterface = nativeInterface;
        this.audioProperties = audioProperties;
        this.streamingProperties = streamingProperties;
        this.sampleRateSetter = sampleRateSetter;
        this.altInterfaceSetter = altInterfaceSetter;
        this.consumer = consumer;
        this.handler = handler;
        logger = RingBufferLogger.getInstance();
    }

    @Override
    public void run() {
        try {
            final int startTransfer = streamingProperties.getFirstTransferIndex();
            // Exclusive upper index; for example, first index 2 and pipeline size 4 give transfers
            // 2 to 5, stored in buffer slots 0 to 3.
            final int endTransfer = streamingProperties.getFirstTransferIndex() + streamingProperties.getPipelineSize();
            // preparation phase
            if (!altInterfaceSetter.setAltSetting(nativeInterface)) {
                // setting the interface went wrong
                sendStatus("Could not start USB streaming!");
                return;
            }
            // TODO potential check if alt. interface affects/resets sample rate
            final int intendedRate = audioProperties.getSampleRateHz();
            final int setRate = sampleRateSetter.applySampleRate(nativeInterface,
                    audioProperties.getSampleRateHz());
            // The alternate setting is already active at this point, so it is reset before
            // leaving.
            if (setRate != intendedRate) {
                sendStatus("Requested sample rate could not be set!");
                altInterfaceSetter.resetAltSetting(nativeInterface);
                return;
            }
            // ready to create iso transfers
            // length in bytes as required by libusb
            // const. but maybe different buffers to prevent collisions or just a single simple
            // buffer for reading, i.e. this is not a buffer.
            final int isoTransferSize = (streamingProperties.getMaxPacketSize() * streamingProperties.getNumberIsoPackets());
            final byte[][] transferBuffers = new byte[streamingProperties.getPipelineSize()][isoTransferSize];
            int i;
            for (i = startTransfer; i < endTransfer; i++) {
                final int isoAllocErr = nativeInterface.allocateIsoTransfer(i, isoTransferSize,
                        streamingProperties.getNumberIsoPackets());
                if (isoAllocErr != 0) {
                    // oh no
                    logger.error("Error allocating USB transfer=" + isoAllocErr);
                    // Only transfers from startTransfer up to i - 1 were allocated, so only those
                    // are freed.
                    for (int t = startTransfer; t < i; t++) {
                        // free the allocated ones
                        nativeInterface.freeIsoTransfer(t);
                    }
                    // return to zero bandwidth setting;
                    altInterfaceSetter.resetAltSetting(nativeInterface);
                    sendStatus("Could not allocate USB transfers!");
                    return;
                }
            }
            for (i = startTransfer; i < endTransfer; i++) {
                final int[] lengths = new int[streamingProperties.getNumberIsoPackets()];
                // Every packet is requested at max packet size; the device may deliver less, which
                // getIsoBufferLength reports later.
                for (int j = 0; j < lengths.length; j++) {
                    // all packets fully utilized
                    lengths[j] = streamingProperties.getMaxPacketSize();
                }
                nativeInterface.populateIsoTransfer(i, null, lengths,
                        streamingProperties.getEndpointAddress(),
                        2000);
            }
            int transferSubErr;
            // fill the pipeline
            for (i = startTransfer; i < endTransfer; i++) {
                transferSubErr = nativeInterface.submitIsoTransfer(i);
                if (transferSubErr != 0) {
                    // no go
                    logger.error("Fill pipeline: Error submitting USB transfer=" + transferSubErr);
                    // wait for transmission to stop
                    for (int t = startTransfer; t < i; t++) {
                        AbstractNativeInterface.waitForIsoTransfer(nativeInterface, t);
                        // ignore result
                    }
                    // reset alt setting (zero datarate)
                    altInterfaceSetter.resetAltSetting(nativeInterface);
                    // now free all USB transfers
                    for (int t = startTransfer; t < endTransfer; t++) {
                        nativeInterface.freeIsoTransfer(t);
                    }
                    sendStatus("Could not start USB streaming!");
                    return;
                }
            }
            int nextTransfer = startTransfer;
            // A consumer's failure ends the loop like a stop, so that the transfers are freed and
            // the alt setting reset before it is passed on.
            IOException consumerError = null;
            // Transfers were submitted in ring order, so each pass waits on the oldest one,
            // nextTransfer, and resubmits it behind the others.
            while (stopRequested == false) {
                // wait for completion of the next USB transfer
                final int result = AbstractNativeInterface.waitForIsoTransfer(nativeInterface, nextTransfer);
                // copy the received data
                nativeInterface.flushIsoTransfer(nextTransfer, transferBuffers[nextTransfer - startTransfer]);
                if (result == 0) {
                    int offset = 0;
                    // Packets sit at fixed max-packet-size strides: with 192-byte slots, packet 2
                    // starts at offset 384 however short packets 0 and 1 were. A packet with
                    // non-zero status is skipped but still advances the offset, and after the
                    // first consumer failure no further packets are passed on.
                    for (int v = 0; v < streamingProperties.getNumberIsoPackets(); v++) {
                        final int status = nativeInterface.getIsoBufferStatus(nextTransfer,
                                v);
                        final int length = nativeInterface.getIsoBufferLength(nextTransfer,
                                v);
                        if (status == 0 && consumerError == null) {
                            try {
                                consumer.consume(transferBuffers[nextTransfer - startTransfer], offset, length);
                            }
                            catch (final IOException e) {
                                consumerError = e;
                                stopRequested = true;
                            }
                        }
                        // increase only by max packet size!
                        offset += (streamingProperties.getMaxPacketSize());
                    }
                }
                // recycling continues
                if (result >= 0) {
                    // transmission succeeded or packets are dropped
                    if (result > 0) {
                        // A positive result is only logged and the transfer is still recycled;
                        // only a negative result ends streaming.
                        logger.warn("Transfer status not good: " + result);
                    }
                    // prepare the transfer for the next reception
                    final int[] lengths = new int[streamingProperties.getNumberIsoPackets()];
                    for (int j = 0; j < lengths.length; j++) {
                        // all packets fully utilized
                        lengths[j] = streamingProperties.getMaxPacketSize();
                    }
                    nativeInterface.populateIsoTransfer(nextTransfer, null, lengths,
                            streamingProperties.getEndpointAddress(),
                            2000);
                    // A failed resubmission stops streaming; the cleanup loop below still waits on
                    // and frees every transfer.
                    final int nextResult = nativeInterface.submitIsoTransfer(nextTransfer);
                    if (nextResult != 0) {
                        logger.error("Error submitting USB transfer=" + nextResult);
                        // end thread
                        sendStatus("Unrecoverable error during USB streaming!");
                        stopRequested = true;
                    }
                }
                else {
                    // leave the scene
                    logger.error("Unrecoverable error=" + result + " --> giving up!");
                    sendStatus("Unrecoverable error during USB streaming!");
                    stopRequested = true;
                }
                // Wraps from the last index back to startTransfer.
                if ((nextTransfer + 1) == endTransfer) {
                    nextTransfer = startTransfer;
                }
                else {
                    // next USB transfer
                    nextTransfer++;
                }
                // end while
            }
            // now free all USB transfers
            for (i = startTransfer; i < endTransfer; i++) {
                // Starts at nextTransfer, the oldest transfer still outstanding, and walks the
                // ring once, so each index is waited for and freed once.
                AbstractNativeInterface.waitForIsoTransfer(nativeInterface, nextTransfer);
                nativeInterface.freeIsoTransfer(nextTransfer);
                // next USB transfer
                nextTransfer++;
                if (nextTransfer == endTransfer) {
                    nextTransfer = startTransfer;
                }
            }
            // Runs after all transfers are freed; if it fails, that failure is reported and any
            // pending consumer error is dropped.
            if (!altInterfaceSetter.resetAltSetting(nativeInterface)) {
                sendStatus("Could not stop USB streaming!");
                return;
            }
            // A consumer failure is rethrown only now, after cleanup, so the catch below reports
            // it like any other IOException.
            if (consumerError != null) {
                throw consumerError;
            }
            return;
        }
        catch (final IOException e) {
            sendStatus("Producer data chain broken due to " + e.getMessage());
            return;
        }
    }

    /**
     * allows to shut down the thread normally.
     */
    public void requestStop() {
        // Only sets the flag; run notices it once the transfer it is waiting on completes.
        stopRequested = true;
    }

    /**
     * does nothing.
     */
    public static void noOp() {
        // noop
    }

    /**
     * Posts s as the message object to the handler given at construction, which is how run reports
     * outcomes to its owner.
     */
    private void sendStatus(final String s) {
        final Message m = handler.obtainMessage();
        m.obj = s;
        handler.sendMessage(m);
    }
}
