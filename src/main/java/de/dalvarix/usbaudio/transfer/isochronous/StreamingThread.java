package de.dalvarix.usbaudio.transfer.isochronous;

import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.transfer.filter.SampleFilter;
import de.dalvarix.usbaudio.util.RingBufferLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Records from one USB audio endpoint and plays the data back on another. Transfer slots
 * 0..pipelineSize-1 are record transfers and pipelineSize..2*pipelineSize-1 are play transfers.
 * Each ring is cycled in order, so waits follow submission order.
 */
public final class StreamingThread extends Thread {

    private final NativeInterface nativeInterface;

    private final StreamingControlRequest recordRequest;
    private final StreamingControlRequest playRequest;

    private final int recordSampleRate;
    private final int playSampleRate;

    private volatile boolean stopRequested;

    private final Handler handler;

    private final int isoPacketCount;
    private final int pipelineSize;

    private final SampleFilter filter;

    /**
     * filter may be null, in which case recorded packets pass through unfiltered. isoPacketCount is
     * the number of iso packets per transfer, and pipelineSize is the number of transfers per
     * direction.
     */
    private StreamingThread(final NativeInterface nativeInterface, final StreamingControlRequest recordRequest, final StreamingControlRequest playRequest,
                            final int recordSampleRate, final int playSampleRate, final Handler handler, final SampleFilter filter, final int isoPacketCount, final int pipelineSize) {
        this.nativeInterface = nativeInterface;
        this.recordRequest = recordRequest;
        this.playRequest = playRequest;
        this.recordSampleRate = recordSampleRate;
        this.playSampleRate = playSampleRate;
        this.handler = handler;
        this.filter = filter;
        this.isoPacketCount = isoPacketCount;
        this.pipelineSize = pipelineSize;
        stopRequested = false;
    }

    @Override
    public final void run() {
        // read out the maximum iso packet size both for recording and playback
        final int recordMaxIsoSize = this.recordRequest.getMaxPacketSize();
        // The play buffer size comes from this value, not from the record size.
        final int playMaxIsoSize = this.playRequest.getMaxPacketSize();

        final RingBufferLogger logger = RingBufferLogger.getInstance();
        logger.info("Max. rec ISO size reported=" + recordMaxIsoSize);
        logger.info("Number iso packets=" + this.isoPacketCount + ", pipeline size=" + this.pipelineSize);

        final SampleRateController rateController = new SampleRateController(this.nativeInterface);

        // Converted packets waiting to be played, one entry per good record packet, oldest first.
        final List<byte[]> samplesToPlay = new ArrayList<>();

        // initialize record transfers
        // pipeline size, thus 2 pipelines, next to each other: record first
        final byte[][] recordBuffers = new byte[this.pipelineSize][recordMaxIsoSize * this.isoPacketCount];
        for (int i = 0; i < this.pipelineSize; i++) {
            int code;
            // Each record transfer holds isoPacketCount packets of recordMaxIsoSize bytes. On
            // failure only slots below i exist, so only those are freed.
            if ((code = this.nativeInterface.allocateIsoTransfer(i, recordMaxIsoSize * this.isoPacketCount, this.isoPacketCount)) != 0) {
                logger.error("Error allocating record USB transfer=" + code);
                // free already allocated transfers
                for (int j = 0; j < i; j++) {
                    this.nativeInterface.freeIsoTransfer(j);
                }
                // post failure back to the UI
                postError("Could not allocate USB transfers!");
                // and quit this thread
                return;
            }
        }
        // pipeline size, thus 2 pipelines, next to each other: then play
        final byte[][] playBuffers = new byte[this.pipelineSize][playMaxIsoSize * this.isoPacketCount];
        // Play slots follow the record slots, so on failure j < i also frees every record slot.
        for (int i = this.pipelineSize; i < this.pipelineSize + this.pipelineSize; i++) {
            int code;
            if ((code = this.nativeInterface.allocateIsoTransfer(i, playMaxIsoSize * this.isoPacketCount, this.isoPacketCount)) != 0) {
                // log the error
                logger.error("Error allocating play USB transfer=" + code);
                // free already allocated transfers
                for (int j = 0; j < i; j++) {
                    this.nativeInterface.freeIsoTransfer(j);
                }
                // post failure back to the UI
                postError("Could not allocate USB transfers!");
                // and quit this thread
                return;
            }
        }
        // The record alternate setting is selected before the rate is set. Each failure from here
        // frees all 2*pipelineSize slots before returning.
        int code;
        // switch on the recording alternative interface
        if ((code = this.nativeInterface.setAlternateInterface(this.recordRequest.getInterface(), this.recordRequest.getAlternateSetting())) != 0) {
            // log the error
            logger.error("Error setting altinterface=" + code);
            // clean up the transfers
            for (int i = 0; i < this.pipelineSize + this.pipelineSize; i++) {
                this.nativeInterface.freeIsoTransfer(i);
            }
            // post failure back to the UI
            postError("Could not start USB streaming for recording!");
            // and quit this thread
            return;
        }
        // initialize the sampling frequency
        if (this.recordRequest.getConfigureSamplingFrequency()) {
            // The rate is read back only for the log; failure depends on the set request alone.
            final boolean success = rateController.setSampleRate(this.recordSampleRate, this.recordRequest.getEndpoint());
            // and read out what was set
            final int newSampleRate = rateController.getSampleRate(this.recordRequest.getEndpoint());
            logger.info("Requested record sample rate=" + this.recordSampleRate + " Hz and returned sample rate=" + newSampleRate + " Hz, success=" + success + ".");
            if (!success) {
                // post failure back to the UI
                postError("Requested recording sample rate could not be set!");
                // clean up the transfers
                for (int i = 0; i < this.pipelineSize + this.pipelineSize; i++) {
                    this.nativeInterface.freeIsoTransfer(i);
                }
                // and quit this thread
                return;
            }
        }
        // now populate the record pipeline
        for (int i = 0; i < this.pipelineSize; i++) {
            // all packets used in the isochronous transfer
            final int[] packetSizes = new int[this.isoPacketCount];
            for (int c = 0; c < packetSizes.length; c++) {
                packetSizes[c] = recordMaxIsoSize;
            }
            // Record transfers get a null buffer, and each packet asks for the full max size. 2000
            // is the timeout passed through.
            this.nativeInterface.populateIsoTransfer(i, null, packetSizes, this.recordRequest.getEndpoint(), 2000);
        }

        for (int i = 0; i < this.pipelineSize; i++) {
            if ((code = this.nativeInterface.submitIsoTransfer(i)) != 0) {
                logger.error("Error submitting USB transfer=" + code);
                // wait for the already submitted ones
                for (int w = 0; w < i; w++) {
                    // Already submitted transfers are waited for before alternate setting 0 and
                    // freeing, so none is freed while it is still pending.
                    NativeInterface.waitForIsoTransfer(this.nativeInterface, w);
                }
                // stop streaming
                this.nativeInterface.setAlternateInterface(this.recordRequest.getInterface(), 0);
                // free
                for (int f = 0; f < this.pipelineSize + this.pipelineSize; f++) {
                    this.nativeInterface.freeIsoTransfer(f);
                }
                // post failure back to the UI
                postError("Could not start USB streaming!");
                // and quit this thread
                return;
            }
        }
        // and now the main streaming loop
        int nextRecordBuffer = 0;
        // Play indices start after the record slots, and playBuffers is indexed by nextPlayBuffer
        // - pipelineSize.
        int nextPlayBuffer = this.pipelineSize;

        boolean isPlaying = false;

        // Errors inside the loop set stopRequested instead of returning, so the wait-and-free
        // block after the loop still runs. requestStop takes hold at the next check of this
        // condition.
        while (!this.stopRequested) {
            // first check the state of the buffers and submit the right buffer again
            // recording first
            code = NativeInterface.waitForIsoTransfer(this.nativeInterface, nextRecordBuffer);
            // once the buffer has returned, retrieve the data
            this.nativeInterface.flushIsoTransfer(nextRecordBuffer, recordBuffers[nextRecordBuffer]);
            // now check the status of all the packets
            if (code == 0) {
                // Packet p starts at p*recordMaxIsoSize whatever its real length, so offset also
                // advances past bad packets. With recordMaxIsoSize 192, packet 2 starts at 384.
                int offset = 0;
                for (int packetCount = 0; packetCount < this.isoPacketCount; packetCount++) {
                    final int status = this.nativeInterface.getIsoBufferStatus(nextRecordBuffer, packetCount);
                    final int packetSize = this.nativeInterface.getIsoBufferLength(nextRecordBuffer, packetCount);
                    // only handle good packets
                    if (status == 0) {
                        // perform some signal processing, if we recorded accordingly
                        final byte[] bytesRead = new byte[packetSize];
                        System.arraycopy(recordBuffers[nextRecordBuffer], offset, bytesRead, 0, bytesRead.length);
                        // Each good packet is filtered on its own and converted to the play
                        // channel count, giving one entry in samplesToPlay.
                        final byte[] data = this.filter != null ? this.filter.filter(bytesRead) : bytesRead;
                        samplesToPlay.add(convertChannels(data, this.recordRequest.getNumberChannels(), this.playRequest.getNumberChannels()));
                    }
                    // and continue with next packet
                    offset += recordMaxIsoSize;
                }
            }
            // A positive status is logged and the transfer is reused with its data unparsed. A
            // negative status stops streaming.
            if (code >= 0) {
                if (code > 0) {
                    logger.warn("Transfer status not good: " + code);
                }
                // all packets used in the isochronous transfer
                final int[] packetSizes = new int[this.isoPacketCount];
                for (int c = 0; c < packetSizes.length; c++) {
                    packetSizes[c] = recordMaxIsoSize;
                }
                this.nativeInterface.populateIsoTransfer(nextRecordBuffer, null, packetSizes, this.recordRequest.getEndpoint(), 2000);
                // and resubmit the transfer again
                if ((code = this.nativeInterface.submitIsoTransfer(nextRecordBuffer)) != 0) {
                    logger.error("Error submitting USB transfer=" + code);
                    // post failure back to the UI
                    postError("Unrecoverable error during USB streaming!");
                    // ensure we stop where we are
                    this.stopRequested = true;
                }
            } else {
                // waiting for the record transfer failed
                logger.error("Bad status waiting for record transfer=" + code);
                // post failure back to the UI
                postError("Unrecoverable error during USB streaming!");
                // ensure we stop where we are
                this.stopRequested = true;
            }
            // increase the counter and do a cyclic rotation back to 0
            nextRecordBuffer++;
            // The record ring wraps after pipelineSize; with 2 it runs 0, 1, 0, 1.
            nextRecordBuffer = nextRecordBuffer == this.pipelineSize ? 0 : nextRecordBuffer;
            // only start playing, if there is something to play...
            if (!isPlaying) {
                // Prefill starts once more than four packets, and at least isoPacketCount, are
                // queued. Each pass fills one play transfer with isoPacketCount packets, and nothing
                // is submitted yet.
                if (samplesToPlay.size() > 4 && samplesToPlay.size() >= this.isoPacketCount) {
                    // all packets used in the isochronous transfer
                    final int[] packetSizes = new int[this.isoPacketCount];
                    // collect all the packets into one consecutive segment
                    int offset = 0;
                    for (int c = 0; c < packetSizes.length; c++) {
                        // Packets are packed back to back, with their real lengths in packetSizes.
                        // Together they must fit in playMaxIsoSize*isoPacketCount bytes, or
                        // arraycopy throws.
                        final byte[] chunk = samplesToPlay.remove(0);
                        packetSizes[c] = chunk.length;
                        System.arraycopy(chunk, 0, playBuffers[nextPlayBuffer - this.pipelineSize], offset, chunk.length);
                        offset += chunk.length;
                    }
                    this.nativeInterface.populateIsoTransfer(nextPlayBuffer, playBuffers[nextPlayBuffer - this.pipelineSize], packetSizes, this.playRequest.getEndpoint(), 2000);
                    // increase the counter
                    nextPlayBuffer++;
                    // once the play pipeline is filled, switch to playback
                    if (nextPlayBuffer == this.pipelineSize + this.pipelineSize) {
                        // Only once every play slot is populated is the play alternate setting
                        // selected, the rate set and all play transfers submitted in slot order.
                        nextPlayBuffer = this.pipelineSize;
                        // switch alternate interface for playback
                        if ((code = this.nativeInterface.setAlternateInterface(this.playRequest.getInterface(), this.playRequest.getAlternateSetting())) != 0) {
                            // log the error
                            logger.error("Error setting altinterface=" + code);
                            // post failure back to the UI
                            postError("Could not start USB streaming for playback!");
                            // and quit this thread
                            this.stopRequested = true;
                        }
                        // initialize the sampling frequency
                        if (this.playRequest.getConfigureSamplingFrequency()) {
                            final boolean success = rateController.setSampleRate(this.playSampleRate, this.playRequest.getEndpoint());
                            // and read out what was set
                            final int newSampleRate = rateController.getSampleRate(this.playRequest.getEndpoint());
                            logger.info("Requested play sample rate=" + this.playSampleRate + " Hz and returned sample rate=" + newSampleRate + " Hz, success=" + success + ".");
                            if (!success) {
                                // post failure back to the UI
                                postError("Requested playback sample rate could not be set!");
                                this.nativeInterface.setAlternateInterface(this.playRequest.getInterface(), 0);
                                // and quit this thread
                                this.stopRequested = true;
                            }
                        }
                        // Nothing is submitted once a step above failed.
                        for (int i = this.pipelineSize; i < this.pipelineSize + this.pipelineSize && !this.stopRequested; i++) {
                            int submitCode;
                            if ((submitCode = this.nativeInterface.submitIsoTransfer(i)) != 0) {
                                logger.error("Error submitting USB transfer=" + submitCode);
                                // post failure back to the UI
                                postError("Unrecoverable error during USB streaming!");
                                // wait for the play transfers before this one; the cleanup below
                                // frees every play transfer
                                for (int w = this.pipelineSize; w < i; w++) {
                                    NativeInterface.waitForIsoTransfer(this.nativeInterface, w);
                                }
                                // stop streaming
                                this.nativeInterface.setAlternateInterface(this.playRequest.getInterface(), 0);
                                // and quit this thread
                                this.stopRequested = true;
                            }
                        }
                        // enable play flag, unless playback could not start
                        isPlaying = !this.stopRequested;
                    }
                }
            } else {
                // playback state

                // only check the playback buffer when enough frames are available
                if (samplesToPlay.size() > this.isoPacketCount) {
                    // next check the playback buffers
                    code = NativeInterface.waitForIsoTransfer(this.nativeInterface, nextPlayBuffer);
                    // This point is reached only with more than isoPacketCount packets queued, so
                    // the refill below never takes from an empty list. The wait above blocks until
                    // the oldest play transfer returns.
                    if (code >= 0) {
                        if (code > 0) {
                            logger.warn("Transfer status not good: " + code);
                        }
                        // all packets used in the isochronous transfer
                        final int[] packetSizes = new int[this.isoPacketCount];
                        // collect all the packets into one consecutive segment
                        int offset = 0;
                        for (int c = 0; c < packetSizes.length; c++) {
                            final byte[] chunk = samplesToPlay.remove(0);
                            packetSizes[c] = chunk.length;
                            System.arraycopy(chunk, 0, playBuffers[nextPlayBuffer - this.pipelineSize], offset, chunk.length);
                            offset += chunk.length;
                        }
                        this.nativeInterface.populateIsoTransfer(nextPlayBuffer, playBuffers[nextPlayBuffer - this.pipelineSize], packetSizes, this.playRequest.getEndpoint(), 2000);
                        // and resubmit the transfer again
                        if ((code = this.nativeInterface.submitIsoTransfer(nextPlayBuffer)) != 0) {
                            logger.error("Error submitting USB transfer=" + code);
                            // post failure back to the UI
                            postError("Unrecoverable error during USB streaming!");
                            // ensure we stop where we are
                            this.stopRequested = true;
                        }
                    } else {
                        // waiting for the play transfer failed
                        logger.error("Bad status waiting for play transfer=" + code);
                        // post failure back to the UI
                        postError("Unrecoverable error during USB streaming!");
                        // ensure we stop where we are
                        this.stopRequested = true;
                    }
                    // increase the counter and do a cyclic rotation back to the first play transfer
                    nextPlayBuffer++;
                    // The play ring wraps from 2*pipelineSize back to pipelineSize; with 2 it runs
                    // 2, 3, 2, 3.
                    nextPlayBuffer = nextPlayBuffer == this.pipelineSize + this.pipelineSize ? this.pipelineSize : nextPlayBuffer;
                }
            }
        }
        // when we get here, we must wait for all pending transfers
        // and free all the transfer buffers
        for (int closeCount = 0; closeCount < this.pipelineSize; closeCount++) {
            // free record transfers
            NativeInterface.waitForIsoTransfer(this.nativeInterface, nextRecordBuffer);
            // Every record slot is waited for before it is freed, starting with the oldest
            // outstanding one.
            this.nativeInterface.freeIsoTransfer(nextRecordBuffer);
            // free play transfers
            if (isPlaying) {
                // Play transfers are submitted only when isPlaying becomes true. Before that they
                // are freed without waiting.
                NativeInterface.waitForIsoTransfer(this.nativeInterface, nextPlayBuffer);
            }
            this.nativeInterface.freeIsoTransfer(nextPlayBuffer);
            // increase the counters and cycle
            nextRecordBuffer++;
            nextRecordBuffer = nextRecordBuffer == this.pipelineSize ? 0 : nextRecordBuffer;
            nextPlayBuffer++;
            nextPlayBuffer = nextPlayBuffer == this.pipelineSize + this.pipelineSize ? this.pipelineSize : nextPlayBuffer;
        }
        // switch alternate interfaces back to zero bandwidth
        // switch off the recording alternative interface
        if ((code = this.nativeInterface.setAlternateInterface(this.recordRequest.getInterface(), 0)) != 0) {
            // log the error
            logger.error("Error setting altinterface=" + code);
            // post failure back to the UI
            postError("Could not stop USB streaming!");
        }
        // switch off the playback alternative interface
        if (isPlaying && (code = this.nativeInterface.setAlternateInterface(this.playRequest.getInterface(), 0)) != 0) {
            // log the error
            logger.error("Error setting altinterface=" + code);
            // post failure back to the UI
            postError("Could not stop USB streaming!");
        }
        // The native filter state is released once streaming has stopped.
        if (this.filter != null) {
            this.filter.release();
        }
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Posts a description of an error back to the UI.
     * @param msg the error description
     */
    private void postError(final String msg) {
        // Sends msg as the message object; the handler receives it on its own thread.
        final Message message = this.handler.obtainMessage();
        message.obj = msg;
        this.handler.sendMessage(message);
    }

    /**
     * Works on 16-bit samples. Equal channel counts return data itself. With more output channels,
     * each sample is written factor = toChannels / fromChannels times in a row, so mono to stereo
     * turns bytes a, b into a, b, a, b. With fewer output channels each frame keeps its first
     * toChannels samples, so stereo to mono turns a, b, c, d into a, b.
     */
    private static byte[] convertChannels(final byte[] data, final int fromChannels, final int toChannels) {
        if (fromChannels == toChannels) {
            return data;
        } else if (toChannels > fromChannels) {
            byte[] conversion;
            final int factor = toChannels / fromChannels;

            conversion = new byte[data.length * factor];
            for (int v = 0; v < data.length; v += 2) {
                for (int m = 0; m < factor; m++) {
                    conversion[v * factor + (m * 2) + 0] = data[v + 0];
                    conversion[v * factor + (m * 2) + 1] = data[v + 1];
                }
            }

            return conversion;
        }
        final byte[] conversion = new byte[data.length / (2 * fromChannels) * 2 * toChannels];
        for (int v = 0; v < conversion.length; v += 2) {
            final int source = (v / 2 / toChannels * fromChannels + v / 2 % toChannels) * 2;
            conversion[v + 0] = data[source + 0];
            conversion[v + 1] = data[source + 1];
        }
        return conversion;
    }


}
