package de.dalvarix.usbaudio.transfer.generic.impl;

import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.library.AbstractNativeInterface;
import de.dalvarix.usbaudio.transfer.AudioProperties;
import de.dalvarix.usbaudio.transfer.StreamingProperties;
import de.dalvarix.usbaudio.transfer.generic.GenericAltInterfaceSetter;
import de.dalvarix.usbaudio.transfer.generic.GenericSampleRateSetter;
import de.dalvarix.usbaudio.util.RingBufferLogger;

import java.io.IOException;

/**
 * Streams audio from a ring buffer to an isochronous OUT endpoint. Producers push data from
 * another thread through writeData or writeFloatData. run() sets up the interface and sample rate,
 * allocates a fixed ring of transfers, prefills them, then waits, refills and resubmits them in
 * order until stopped.
 */
public final class IsoPlaybackThread
        extends Thread {

    private final AbstractNativeInterface nativeInterface;

    private final AudioProperties audioProperties;

    private final StreamingProperties streamingProperties;

    private final GenericSampleRateSetter sampleRateSetter;

    private final GenericAltInterfaceSetter altInterfaceSetter;

    private final Handler handler;

    private final RingBufferLogger logger;

    private final ByteDataRingBuffer buffer;

    private final int chunkSize;

    private volatile boolean stopRequested;

    /**
     * Packets handed to the device so far, from which each packet's share of the frames follows.
     */
    private long packetCount;

    int altSetting;

    public IsoPlaybackThread(final AbstractNativeInterface nativeInterface, final AudioProperties audioProperties,
            final StreamingProperties streamingProperties, final GenericSampleRateSetter sampleRateSetter,
            final GenericAltInterfaceSetter altInterfaceSetter, final int bufferMs, final Handler handler)
            throws IOException {
        this.nativeInterface = nativeInterface;
        this.audioProperties = audioProperties;
        this.streamingProperties = streamingProperties;
        this.sampleRateSetter = sampleRateSetter;
        this.altInterfaceSetter = altInterfaceSetter;
        this.handler = handler;
        logger = RingBufferLogger.getInstance();
        // depending on bit size: number of bytes requested many samples / sec.
        int sampleByteSize = 0;
        // Partial bytes round up to a whole byte: 20-bit samples take 3 bytes, 16-bit take 2.
        if(audioProperties.getBitSize() % 8 != 0) {
            sampleByteSize = (audioProperties.getBitSize() / 8) + 1;
        }
        else {
            sampleByteSize = audioProperties.getBitSize() / 8;
        }
        // Bytes for bufferMs of audio. For example, 2 bytes * 48000 Hz * 2 channels * 100 ms /
        // 1000 = 19200.
        chunkSize = (sampleByteSize * audioProperties.getSampleRateHz() * audioProperties.getNumberChannels() * bufferMs)
                / 1000;
        // The ring buffer holds four chunks, e.g. 76800 bytes for the example above.
        buffer = new ByteDataRingBuffer(chunkSize * 4);
    }

    /**
     * this method can be (and has to be) used to transfer data to the producer chain.
     * to reduce 2nd thread complexity, this method does not return immediately but only after all
     * requested data is written to the buffer.
     *
     * @param b
     *            source array of the data to be written.
     * @param start
     *            start position in b (e.g. 0)
     * @param length
     *            max. number of bytes (e.g. b.length).
     * @throws IOException
     */
    public void writeData(final byte[] b, final int start, final int length) throws IOException {
        // Wakes waitForData right away; without the notify it would only see new data on its next
        // 100 ms poll. While the buffer is full, it waits for readData to free space.
        int written = 0;
        while (written < length && !stopRequested) {
            written += buffer.writeOrWait(b, start + written, length - written, 100);
        }
    }

    /**
     * this method can be (and has to be) used to transfer data to the producer chain.
     * to reduce 2nd thread complexity, this method does not return immediately but only after all
     * requested data is written to the buffer.
     *
     * @param b
     *            source array of the data to be written.
     * @param offset
     *            index of the first float in b
     * @param length
     *            number of floats to write (e.g. b.length).
     * @throws IOException
     */
    public void writeFloatData(final float[] b, final int offset, final int length) throws IOException {
        // Float input is only converted to whole-byte sample widths.
        if(streamingProperties.getUsedBitSize() % 8 != 0) {
            throw new IOException("Consumer cannot handle float input! Conversion to used bit size "
                    + streamingProperties.getUsedBitSize() + " bits not supported!");
        }
        // convert
        final byte[] dest = new byte[length * (streamingProperties.getUsedBitSize() / 8)];
        int dPos = 0;
        for(int i = offset; i < offset + length; i++) {
            // Each float is truncated to a long and written little-endian in usedBitSize/8 bytes.
            // For example, 258.7f at 16 bits gives 0x02, 0x01.
            final long l = (long) b[i];
            for(int u = 0; u < streamingProperties.getUsedBitSize() / 8; u++) {
                dest[dPos] = (byte) ((l >> (u * 8)) & 0xFF);
                dPos++;
            }
        }
        writeData(dest, 0, dest.length);
    }

    /**
     * @param length
     *            amount of data to wait for
     * @return false if the processing should continue, true if processing should stop entirely
     * @throws IOException
     *             if data stream failed in some way.
     */
    private boolean waitForData(final int length) throws IOException {
        // Returns as soon as length bytes are available or a stop is requested. The 100 ms timeout
        // bounds how late a stop is noticed when no writer notifies.
        int av = 0;
        while (av < length) {
            if (stopRequested) {
                // leave wait state
                break;
            }
            av = buffer.available();
            if (av < length) {
                synchronized (buffer) {
                    try {
                        buffer.wait(100);
                    }
                    catch (final InterruptedException e) {
                        // cannot be
                    }
                }
            }
        }
        return stopRequested;
    }

    /**
     * takes the length from the ring buffer and puts it into the ISO transfer buffer.
     */
    private void readData(final byte[] b, final int start, final int length) throws IOException {
        // Callers wait for enough data first, so this loop normally copies everything in one pass.
        // A negative read count becomes an IOException, which ends run().
        int copied = 0;
        int copy = 0;
        while (copied < length) {
            copy = buffer.read(b, (start + copied), (length - copied));
            // wakes a writer waiting for free space
            synchronized (buffer) {
                buffer.notifyAll();
            }
            if (copy >= 0) {
                copied += copy;
            }
            else {
                throw new IOException("Chain to data producer broken!");
            }
        }
    }

    @Override
    public void run() {
        try {
            final int startTransfer = streamingProperties.getFirstTransferIndex();
            final int endTransfer = streamingProperties.getFirstTransferIndex() + streamingProperties.getPipelineSize();
            // for iso transfer code below
            final int maxPacketSize = streamingProperties.getMaxPacketSize();
            // Bytes of the largest packet, one millisecond of whole frames at the transfer bit size.
            // For example, 2 channels * 48 frames * 2 bytes = 192. At 44100 Hz this gives 180 for
            // 45 frames, as nextPacketLengths hands on 44.1 frames a packet on average.
            final int dataPacketSize = audioProperties.getNumberChannels()
                    * ((audioProperties.getSampleRateHz() + 999) / 1000) * (streamingProperties.getTransferBitSize() / 8);
            // check if transfer full length desired
            final int usedPacketSize = streamingProperties.isMaxPacketSizeOnly() ? maxPacketSize : dataPacketSize;
            logger.info("Max. ISO size reported=" + maxPacketSize);
            logger.info("Max. size only required=" + streamingProperties.isMaxPacketSizeOnly());
            logger.info("Used ISO size for transfer=" + usedPacketSize);
            logger.info("Number iso packets=" + streamingProperties.getNumberIsoPackets() + ", pipeline size="
                    + streamingProperties.getPipelineSize());
            // preparation phase
            if (!altInterfaceSetter.setAltSetting(nativeInterface)) {
                // setting the interface went wrong
                sendStatus("Could not start USB streaming!");
                return;
            }
            // TODO potential check if alt. interface affects/resets sample rate
            final int intendedRate = audioProperties.getSampleRateHz();
            // The rate is applied after the alt setting. A mismatch undoes the alt setting before
            // giving up.
            final int setRate = sampleRateSetter.applySampleRate(nativeInterface,
                    audioProperties.getSampleRateHz());
            if (setRate != intendedRate) {
                altInterfaceSetter.resetAltSetting(nativeInterface);
                sendStatus("Requested sample rate could not be set!");
                return;
            }
            // One transfer carries getNumberIsoPackets packets of usedPacketSize bytes, e.g. 8 *
            // 192 = 1536 bytes.
            // ready to create iso transfers
            final int isoTransferSize = (usedPacketSize * streamingProperties.getNumberIsoPackets());
            // const. but maybe different buffers to prevent collisions
            final byte[][] transferBuffers = new byte[streamingProperties.getPipelineSize()][isoTransferSize];
            // Each pipeline slot has its own array, indexed by transfer index minus startTransfer.
            // A slot is rewritten only after its own transfer has completed.
            int i;
            // Transfer indices run from startTransfer up to endTransfer, exclusive. On failure,
            // only the slots already allocated (startTransfer up to i - 1) are freed.
            for (i = startTransfer; i < endTransfer; i++) {
                final int isoAllocErr = nativeInterface.allocateIsoTransfer(i, isoTransferSize,
                        streamingProperties.getNumberIsoPackets());
                if (isoAllocErr != 0) {
                    // oh no
                    logger.error("Error allocating USB transfer=" + isoAllocErr);
                    for (int t = startTransfer; t < i; t++) {
                        // free the allocated ones
                        nativeInterface.freeIsoTransfer(t);
                    }
                    // return to zero bandwidth setting;
                    altInterfaceSetter.resetAltSetting(nativeInterface);
                    sendStatus("Could not allocate USB transfers!");
                    return;
                }
                // no populate call here to reserve data for predetermined time
            }
            // wait here for populated ring buffer
            final int populationSize = Math.max(chunkSize, isoTransferSize * streamingProperties.getPipelineSize());
            logger.info("Waiting for buffer fill of " + populationSize + " bytes.");
            final boolean abort = waitForData(populationSize);
            if (abort) {
                // Transfers are allocated but not yet submitted here, so they are freed without
                // waiting.
                for (i = startTransfer; i < endTransfer; i++) {
                    nativeInterface.freeIsoTransfer(i);
                }
                altInterfaceSetter.resetAltSetting(nativeInterface);
                logger.info("Waiting for produced data aborted!");
                sendStatus("Waiting for produced data aborted!");
                return;
            }
            // now populate the buffers, fresh from the ring buffer
            for (i = startTransfer; i < endTransfer; i++) {
                // Every slot is filled before any is submitted, so the device starts with a
                // contiguous stream.
                final int[] lengths = new int[streamingProperties.getNumberIsoPackets()];
                readData(transferBuffers[i - startTransfer], 0, nextPacketLengths(lengths, usedPacketSize));
                nativeInterface.populateIsoTransfer(i, transferBuffers[i - startTransfer], lengths,
                        streamingProperties.getEndpointAddress(), 2000);
            }
            // end phase one
            int transferSubErr;
            // fill the pipeline
            for (i = startTransfer; i < endTransfer; i++) {
                // On a failed submit, transfers before i are already in flight and are waited on
                // before all transfers are freed.
                transferSubErr = nativeInterface.submitIsoTransfer(i);
                if (transferSubErr != 0) {
                    // no go
                    logger.error("Error submitting USB transfer=" + transferSubErr);
                    // wait for transmission to stop
                    for (int t = startTransfer; t < i; t++) {
                        AbstractNativeInterface.waitForIsoTransfer(nativeInterface, t);
                        // ignore result
                    }
                    // now free all USB transfers
                    for (int t = startTransfer; t < endTransfer; t++) {
                        nativeInterface.freeIsoTransfer(t);
                    }
                    // reset alt setting (zero datarate)
                    altInterfaceSetter.resetAltSetting(nativeInterface);
                    sendStatus("Could not start USB streaming!");
                    return;
                }
            }
            // Transfers are completed and resubmitted in the same round-robin order they were
            // first submitted.
            int nextTransfer = startTransfer;
            while (!stopRequested) {
                // wait for completion of the next USB transfer
                final int result = AbstractNativeInterface.waitForIsoTransfer(nativeInterface, nextTransfer);
                final int[] lengths = new int[streamingProperties.getNumberIsoPackets()];
                final int transferSize = nextPacketLengths(lengths, usedPacketSize);
                // now wait in active loop for enough audio data to fill next packet
                final boolean abortNow = waitForData(transferSize);
                // just stop if loaded with wrong config
                if (abortNow == true) {
                    break;
                }
                // recycling continues
                if (result >= 0) {
                    // transmission succeeded or packets are dropped
                    if (result != 0) {
                        logger.warn("Transfer status not good: " + result);
                    }
                    // now populate their buffers, fresh from the ring buffer
                    readData(transferBuffers[nextTransfer - startTransfer], 0, transferSize);
                    nativeInterface.populateIsoTransfer(nextTransfer,
                            transferBuffers[nextTransfer - startTransfer], lengths,
                            streamingProperties.getEndpointAddress(), 2000);
                    final int nextResult = nativeInterface.submitIsoTransfer(nextTransfer);
                    if (nextResult != 0) {
                        logger.error("Error submitting USB transfer=" + nextResult);
                        sendStatus("Unrecoverable error during USB streaming!");
                        // end thread
                        stopRequested = true;
                    }
                }
                else {
                    // leave the scene
                    // for loop below will do!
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
                // Starting at nextTransfer walks the slots in submission order, waiting for each
                // before freeing it. pipelineSize iterations visit every slot once.
                AbstractNativeInterface.waitForIsoTransfer(nativeInterface, nextTransfer);
                nativeInterface.freeIsoTransfer(nextTransfer);
                // next USB transfer
                nextTransfer++;
                if (nextTransfer == endTransfer) {
                    nextTransfer = startTransfer;
                }
            }
            // The alt setting is reset only after all transfers are freed.
            if (!altInterfaceSetter.resetAltSetting(nativeInterface)) {
                sendStatus("Could not stop USB streaming!");
                return;
            }
            return;
        }
        catch (final IOException e) {
            // Ring buffer read failures end the thread and are reported through the handler.
            sendStatus("Consumer data chain broken due to " + e.getMessage());
            return;
        }
    }

    /**
     * Sets the lengths of the next packets, which lie one after the other in a transfer, and
     * returns their sum. Each packet carries the whole frames due by its millisecond: at 44100 Hz
     * nine packets carry 44 frames and every tenth 45. With max packet size only, each carries
     * usedPacketSize.
     */
    private int nextPacketLengths(final int[] lengths, final int usedPacketSize) {
        final long rate = audioProperties.getSampleRateHz();
        int total = 0;
        for (int j = 0; j < lengths.length; j++) {
            lengths[j] = streamingProperties.isMaxPacketSizeOnly() ? usedPacketSize
                    : (int) ((packetCount + 1) * rate / 1000 - packetCount * rate / 1000)
                            * audioProperties.getNumberChannels() * (streamingProperties.getTransferBitSize() / 8);
            packetCount++;
            total += lengths[j];
        }
        return total;
    }

    /**
     * The flag is checked by the wait loops and the streaming loop. While waiting for data, a stop
     * is seen within about 100 ms.
     */
    public void requestStop() {
        stopRequested = true;
    }

    /**
     * does nothing.
     */
    public static void noOp() {
        // noop
    }

    /**
     * Status text is delivered as Message.obj on the handler's thread.
     */
    private void sendStatus(final String s) {
        final Message m = handler.obtainMessage();
        m.obj = s;
        handler.sendMessage(m);
    }
}
