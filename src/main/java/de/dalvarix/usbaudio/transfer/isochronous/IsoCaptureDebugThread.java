package de.dalvarix.usbaudio.transfer.isochronous;

import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.transfer.filter.SampleFilter;
import de.dalvarix.usbaudio.util.RingBufferLogger;

/**
 * Used for receiving raw ISO data and printing them to standard output.
 */
public final class IsoCaptureDebugThread extends LoggingThread {

	/** The interface for the device's endpoints. */
	private final NativeInterface nativeInterface;

	/** The RX/TX control request to enable streaming of data. */
	private final StreamingControlRequest request;

	/** The sampling frequency in Hz. */
	private final int sampleRate;

	/** Optional converter, only released when streaming ends. */
	private final SampleFilter converter;

	/** ISO pipeline can be configured. */
	private final int numIsoPackets;
	private final int pipelineSize;

	/**
	 * Constructor which accepts all needed parameters for initialization.
	 *
	 * @param nativeInterface The JNI library interface.
	 * @param request The streaming request with endpoint, interface and audio format.
	 * @param sampleRate The sampling frequency, {@code e.g. 48000} in units of Hz.
	 * @param converter Optional converter, released when streaming ends.
	 * @param numIsoPackets The number of ISO packets belonging to a single transfer.
	 * @param pipelineSize The number of transfers used in pipeline.
	 */
	private IsoCaptureDebugThread(final NativeInterface nativeInterface, final StreamingControlRequest request, final int sampleRate, final SampleFilter converter,
			final int numIsoPackets, final int pipelineSize) {
		this.nativeInterface = nativeInterface;
		this.request = request;
		this.sampleRate = sampleRate;
		this.converter = converter;
		this.numIsoPackets = numIsoPackets;
		this.pipelineSize = pipelineSize;
		this.stopRequested = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		//Fixed ISO buffer sizes
		final int maxPacketSize = request.getMaxPacketSize();
		//1. Info on sizes
		final RingBufferLogger logger = RingBufferLogger.getInstance();
		logger.info("Max. ISO size reported=" + maxPacketSize);
		logger.info("Number iso packets=" + numIsoPackets + ", pipeline size="+pipelineSize);
		//2. Allocate transfers
		final int isoSize = numIsoPackets * maxPacketSize;
		final byte[][] isoBuffers = new byte[pipelineSize][isoSize];
		for (int i = 0; i < pipelineSize; i++) {
			final int ret = nativeInterface.allocateIsoTransfer(i, isoSize, numIsoPackets);
			if (ret != 0) {
				logger.error("Error allocating USB transfer=" + ret);
				// Transfer i failed to allocate, so only 0..i-1 are freed.
				for (int j = 0; j < i; j++) {
					nativeInterface.freeIsoTransfer(j);
				}
				logError("Could not allocate USB transfers!");
				return;
			}
		}
		//3. Start streaming data
		int ret = nativeInterface.setAlternateInterface(request.getInterface(), request.getAlternateSetting());
		if (ret != 0) {
			logger.error("Error setting altinterface=" + ret);
			for (int i = 0; i < pipelineSize; i++) {
				nativeInterface.freeIsoTransfer(i);
			}
			logError("Could not start USB streaming!");
			return;
		}
		//4. Possibly configure device
		final SampleRateController sampleRateController = new SampleRateController(nativeInterface);
		if (request.getConfigureSamplingFrequency()) {
			logger.info("Change sample rate on endpoint " + request.getEndpoint() + ".");
			final boolean sampleRateSet = sampleRateController.setSampleRate(sampleRate, request.getEndpoint());
			final int sampleRateResponse = sampleRateController.getSampleRate(request.getEndpoint());
			logger.info("Requested sample rate=" + sampleRate + " Hz and returned sample rate=" + sampleRateResponse + " Hz, success=" + sampleRateSet + ".");
			if (!sampleRateSet) {
				logError("Requested sample rate could not be set!");
				nativeInterface.setAlternateInterface(request.getInterface(), 0);
				for (int i = 0; i < pipelineSize; i++) {
					nativeInterface.freeIsoTransfer(i);
				}
				return;
			}
		}
		//5. Fill the pipe
		for (int i = 0; i < pipelineSize; i++) {
			final int[] lengths = new int[numIsoPackets];
			for (int j = 0; j < lengths.length; j++) {
				lengths[j] = maxPacketSize;
			}
			// With a null buffer the transfer is set up for receiving, and bytes reach isoBuffers
			// only through flushIsoTransfer.
			nativeInterface.populateIsoTransfer(i, null, lengths, request.getEndpoint(), 2000);
		}
		for (int i = 0; i < pipelineSize; i++) {
			ret = nativeInterface.submitIsoTransfer(i);
			if (ret != 0) {
				logger.error("Fill pipeline: Error submitting USB transfer=" + ret);
				// Only the already submitted transfers 0..i-1 are waited for before the reset and
				// freeing.
				for (int j = 0; j < i; j++) {
					NativeInterface.waitForIsoTransfer(nativeInterface, j);
				}
				nativeInterface.setAlternateInterface(request.getInterface(), 0);
				for (int j = 0; j < pipelineSize; j++) {
					nativeInterface.freeIsoTransfer(j);
				}
				logError("Could not start USB streaming!");
				return;
			}
		}
		int next = 0;
		//6. Loop until a stop is requested
		while (!stopRequested) {
			ret = NativeInterface.waitForIsoTransfer(nativeInterface, next);
			// This must come before the packet loop, which prints straight from isoBuffers.
			nativeInterface.flushIsoTransfer(next, isoBuffers[next]);
			if (ret == 0) {
				int offset = 0;
				for (int j = 0; j < numIsoPackets; j++) {
					// old keeps the start of this packet's slot before offset is advanced.
					final int old = offset;
					final int status = nativeInterface.getIsoBufferStatus(next, j);
					final int length = nativeInterface.getIsoBufferLength(next, j);
					System.out.println("Iso status index "+ j + " status " + status + " length " + length);
					// Prints length bytes from the start of the slot, whatever the packet's
					// status.
					for (int i = old; i < old + length; i++) {
						System.out.print(isoBuffers[next][i] + " ");
					}
					System.out.println();
					offset += maxPacketSize;
				}
			}
			// A positive result is logged and the transfer is resubmitted. A negative one ends the
			// loop after this iteration.
			if (ret >= 0) {
				if (ret > 0){
					logger.warn("Transfer status not good: " + ret);
				}
				final int[] lengths = new int[numIsoPackets];
				for (int i = 0; i < lengths.length; i++) {
					lengths[i] = maxPacketSize;
				}
				nativeInterface.populateIsoTransfer(next, null, lengths, request.getEndpoint(), 2000);
				ret = nativeInterface.submitIsoTransfer(next);
				if (ret != 0) {
					logger.error("Error submitting USB transfer=" + ret);
					logError("Unrecoverable error during USB streaming!");
					stopRequested = true;
				}
			} else {
				logger.error("Unrecoverable error=" + ret + " --> giving up!");
				logError("Unrecoverable error during USB streaming!");
				stopRequested = true;
			}
			next = next + 1;
			if (next == pipelineSize) {
				next = 0;
			}
		}
		//7. Clean up after stop request and wait for pending transfers
		for (int i = 0; i < pipelineSize; i++) {
			NativeInterface.waitForIsoTransfer(nativeInterface, next);
			nativeInterface.freeIsoTransfer(next);
			next = next + 1;
			if (next == pipelineSize) {
				next = 0;
			}
		}
		ret = nativeInterface.setAlternateInterface(request.getInterface(), 0);
		if (ret != 0) {
			logger.error("Error setting altinterface back=" + ret);
			logError("Could not stop USB streaming!");
		}
		//8. Close optional converter
		if (converter != null) {
			converter.release();
		}
	}
}
