package de.dalvarix.usbaudio.transfer.isochronous;

import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.transfer.filter.SampleFilter;
import de.dalvarix.usbaudio.transfer.stream.pipeline.AudioRecorder;
import de.dalvarix.usbaudio.util.RingBufferLogger;

/**
 * Transmits ISO data to the device. The sample data is read from an audio recorder thread.
 */
public final class IsoPlaybackThread extends Thread {

    /** The interface for the device's endpoints */
    private final NativeInterface nativeInterface;

    /** The streaming request with endpoint, interface and audio format */
    private final StreamingControlRequest request;

    /** The sampling frequency in Hz */
    private final int sampleRate;

    /** To communicate error messages */
    private final Handler handler;

    /** Optional conversion of data packets before writing them to USB device */
    private final SampleFilter converter;

    /**
     * Set to leave the streaming loop.
     */
    private volatile boolean stopRequested;

    /**
     * ISO pipeline can be configured.
     */
    private final int numIsoPackets;
    private final int pipelineSize;

    private final boolean padding;

    /**
     * Constructor which accepts all needed parameters for initialization.
     *
     * @param nativeInterface The JNI library interface.
     * @param endpoint The streaming request with endpoint, interface and audio format.
     * @param sampleRate The sampling frequency, {@code e.g. 48000} in units of Hz.
     * @param handler The handler for communicating the error message.
     * @param converter Optional filter applied to the samples before sending them.
     * @param numIsoPackets The number of ISO packets belonging to a single transfer.
     * @param pipelineSize The number of transfers used in pipeline.
     */
    private IsoPlaybackThread(final NativeInterface nativeInterface, final StreamingControlRequest endpoint, final int sampleRate, final Handler handler, final SampleFilter converter,
            final int numIsoPackets, final int pipelineSize) {
        this.nativeInterface = nativeInterface;
        this.request = endpoint;
        this.sampleRate = sampleRate;
        this.handler = handler;
        this.converter = converter;
        this.numIsoPackets = numIsoPackets;
        this.pipelineSize = pipelineSize;
        this.padding = !endpoint.getShortPacketsSupported();
        this.stopRequested = false;
    }

	/*
     * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
    @Override
    public final void run() {
        final int maxPacketSize = request.getMaxPacketSize();
        // Bytes of the largest 1 ms packet, whole frames of channels × bytes per sample. For 48000
        // Hz, 2 channels and 16 bit that is 48 × 2 × 2 = 192. At 44100 Hz it is 180 for 45 frames,
        // as packetSize hands on 44.1 frames a packet on average.
        final int usedIsoSize = (sampleRate + 999) / 1000 * request.getNumberChannels() * (request.getBitSize() / 8);
        final RingBufferLogger logger = RingBufferLogger.getInstance();
        //1. Info on sizes
        logger.info("Max. ISO size reported=" + maxPacketSize);
        logger.info("Used ISO size for transfer=" + usedIsoSize);
        logger.info("Padding=" + !request.getShortPacketsSupported());
        logger.info("Number iso packets=" + numIsoPackets + ", pipeline size="+pipelineSize);
        //2. Possibly configure device
        final SampleRateController sampleRateController = new SampleRateController(nativeInterface);
        // The rate is set and read back before any transfer is allocated, so a failed set can
        // return without freeing anything.
        if (request.getConfigureSamplingFrequency()) {
            final boolean sampleRateSet = sampleRateController.setSampleRate(sampleRate, request.getEndpoint());
            final int sampleRateResponse = sampleRateController.getSampleRate(request.getEndpoint());
            logger.info("Requested sample rate=" + sampleRate + " Hz and returned sample rate=" + sampleRateResponse + " Hz, success=" + sampleRateSet + ".");
            if (!sampleRateSet) {
                sendError("Requested sample rate could not be set!");
                return;
            }
        }
        //3. Allocate transfers
        final int isoSize = usedIsoSize * numIsoPackets;
        // Each transfer has one buffer holding numIsoPackets packets of up to usedIsoSize bytes
        // back to back, e.g. 8 × 192 = 1536 bytes.
        final byte[][] isoBuffers = new byte[pipelineSize][isoSize];
        for (int k = 0; k < pipelineSize; k++) {
            final int ret = nativeInterface.allocateIsoTransfer(k, isoSize, numIsoPackets);
            if (ret != 0) {
                logger.error("Error allocating USB transfer=" + ret);
                // Only transfers 0..k-1 were allocated. Transfer k failed and is not freed.
                for (int j = 0; j < k; j++) {
                    nativeInterface.freeIsoTransfer(j);
                }
                sendError("Could not allocate USB transfers!");
                return;
            }
        }
        //4. Start streaming data from the audio source
        final AudioRecorder recorder = new AudioRecorder(sampleRate, request.getNumberChannels(), request.getBitSize(), request.getUsedBitSize(), padding);
        recorder.setDaemon(true);
        recorder.start();
        // Wait until the recorder has buffered enough chunks
        while (recorder.pendingCount() < 20) {
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
        //5. Start isochronous streaming
        int ret = nativeInterface.setAlternateInterface(request.getInterface(), request.getAlternateSetting());
        if (ret != 0) {
            logger.error("Error setting altinterface=" + ret);
            // The recorder is already running here, so it has to be stopped and joined as well as
            // all transfers freed.
            for (int k = 0; k < pipelineSize; k++) {
                nativeInterface.freeIsoTransfer(k);
            }
            sendError("Could not start USB streaming!");
            recorder.requestStop();
            try {
                recorder.join();
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        // Every transfer gets its first payload before any is submitted. Packet i of transfer k
        // follows packet i - 1.
        long packetCount = 0;
        for (int k = 0; k < pipelineSize; k++) {
            final int[] lengths = new int[numIsoPackets];
            int offset = 0;
            for (int i = 0; i < lengths.length; i++) {
                lengths[i] = packetSize(packetCount++);
                if (converter != null) {
                    final byte[] in = new byte[lengths[i]];
                    recorder.readInto(in, 0, lengths[i]);
                    // The filter works on a separate copy of the packet. It must return at least
                    // the packet's bytes, or arraycopy throws.
                    System.arraycopy(converter.filter(in), 0, isoBuffers[k], offset, lengths[i]);
                } else {
                    recorder.readInto(isoBuffers[k], offset, lengths[i]);
                }
                offset += lengths[i];
            }
            nativeInterface.populateIsoTransfer(k, isoBuffers[k], lengths, request.getEndpoint(), 2000);
        }
        //6. Fill the pipe
        for (int k = 0; k < pipelineSize; k++) {
            ret = nativeInterface.submitIsoTransfer(k);
            if (ret != 0) {
                logger.error("Error submitting USB transfer=" + ret);
                // Transfers 0..k-1 are already in flight, so they are waited for before the
                // interface is reset and every transfer is freed.
                for (int j = 0; j < k; j++) {
                    NativeInterface.waitForIsoTransfer(nativeInterface, j);
                }
                nativeInterface.setAlternateInterface(request.getInterface(), 0);
                for (int j = 0; j < pipelineSize; j++) {
                    nativeInterface.freeIsoTransfer(j);
                }
                sendError("Could not start USB streaming!");
                recorder.requestStop();
                try {
                    recorder.join();
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        int next = 0;
        //7. Loop until a stop is requested
        while (!stopRequested) {
            ret = NativeInterface.waitForIsoTransfer(nativeInterface, next);
            // A negative result is fatal. A positive status is only logged, and the transfer is
            // still refilled and resubmitted.
            if (ret >= 0) {
                if (ret != 0){
                    logger.warn("Transfer status not good: " + ret);
                }
                final int[] lengths = new int[numIsoPackets];
                int offset = 0;
                for (int i = 0; i < lengths.length; i++) {
                    lengths[i] = packetSize(packetCount++);
                    if (converter != null) {
                        final byte[] in = new byte[lengths[i]];
                        recorder.readInto(in, 0, lengths[i]);
                        System.arraycopy(converter.filter(in), 0, isoBuffers[next], offset, lengths[i]);
                    } else {
                        recorder.readInto(isoBuffers[next], offset, lengths[i]);
                    }
                    offset += lengths[i];
                }
                nativeInterface.populateIsoTransfer(next, isoBuffers[next], lengths, request.getEndpoint(), 2000);
                ret = nativeInterface.submitIsoTransfer(next);
                if (ret != 0) {
                    logger.error("Error submitting USB transfer=" + ret);
                    sendError("Unrecoverable error during USB streaming!");
                    // This only sets the flag, so the current iteration still finishes and
                    // advances next.
                    requestStop();
                }
            } else {
                logger.error("Unrecoverable error=" + ret + " --> giving up!");
                sendError("Unrecoverable error during USB streaming!");
                requestStop();
            }
            // Transfers are serviced round robin in submission order. With pipelineSize 4, next
            // runs 0, 1, 2, 3, 0, ...
            next = next + 1;
            if (next == pipelineSize) {
                next = 0;
            }
        }
        //8. Stop data streaming from the audio source
        recorder.requestStop();
        try {
            recorder.join();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
        //9. Clean up after stop request and wait for pending transfers
        for (int k = 0; k < pipelineSize; k++) {
            NativeInterface.waitForIsoTransfer(nativeInterface, next);
            nativeInterface.freeIsoTransfer(next);
            next = next + 1;
            if (next == pipelineSize) {
                next = 0;
            }
        }
        // Alternate setting 0 is selected only after all transfers are freed.
        ret = nativeInterface.setAlternateInterface(request.getInterface(), 0);
        if (ret != 0) {
            logger.error("Error setting altinterface=" + ret);
            sendError("Could not stop USB streaming!");
        }
        //10. Close optional converter
        if (converter != null) {
            converter.release();
        }
    }

    /**
     * Returns the bytes of the given packet: the whole frames due by its millisecond, so at 44100
     * Hz nine packets carry 44 frames and every tenth 45.
     */
    private int packetSize(final long packet) {
        return (int) ((packet + 1) * sampleRate / 1000 - packet * sampleRate / 1000) * request.getNumberChannels() * (request.getBitSize() / 8);
    }

    /**
     * Requests a stop of the streaming
     */
    public final void requestStop() {
        // The loop reads the flag once per turn.
        stopRequested = true;
    }

    /**
     * Sends a message to the handler for notification about errors
     *
     * @param string The text message
     */
    private void sendError(final String string) {
        // The error text is delivered as the message object through the handler.
        final Message msg = handler.obtainMessage();
        msg.obj = string;
        handler.sendMessage(msg);
    }
}
