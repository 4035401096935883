package de.dalvarix.usbaudio.transfer.isochronous;

import android.os.Handler;

import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.transfer.filter.SampleFilter;
import de.dalvarix.usbaudio.transfer.stream.pipeline.TrackPlayer;
import de.dalvarix.usbaudio.util.RingBufferLogger;

/**
 * Reads ISO data from the device. The received data are handed to a track player.
 */
public final class IsoCaptureThread extends MessageThread {

	/** The interface for the device's endpoints. */
	private final NativeInterface nativeInterface;

	/** The streaming request with endpoint, interface and audio format. */
	private final StreamingControlRequest request;

	/** The sampling frequency in Hz. */
	private final int sampleRate;

	/** Optional conversion of data packets after reading them from USB device. */
	private final SampleFilter converter;

	/** ISO pipeline can be configured. */
	private final int numIsoPackets;

	/** Also configurable. */
	private final int pipelineSize;

	/**
	 * Constructor which accepts all needed parameters for initialization.
	 *
	 * @param nativeInterface
	 *            The JNI library interface.
	 * @param request
	 *            The streaming request with endpoint, interface and audio format.
	 * @param sampleRate
	 *            The sampling frequency, {@code e.g. 48000} in units of Hz.
	 * @param handler
	 *            The handler for communicating the error message.
	 * @param converter
	 *            Optional filter to convert the samples before handing them to the track player.
	 * @param numIsoPackets
	 *            The number of ISO packages belonging to a single transfer.
	 * @param pipelineSize
	 *            The number of transfers used in pipeline.
	 */
	private IsoCaptureThread(final NativeInterface nativeInterface, final StreamingControlRequest request, final int sampleRate, final Handler handler, final SampleFilter converter,
			final int numIsoPackets, final int pipelineSize) {
		this.nativeInterface = nativeInterface;
		this.request = request;
		this.sampleRate = sampleRate;
		this.handler = handler;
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
		logger.info("Number iso packets=" + numIsoPackets + ", pipeline size=" + pipelineSize);
		//2. Allocate transfers
		final int isoSize = numIsoPackets * maxPacketSize;
		final byte[][] isoBuffers = new byte[pipelineSize][isoSize];
		for (int i = 0; i < pipelineSize; i++) {
			final int ret = nativeInterface.allocateIsoTransfer(i, isoSize, numIsoPackets);
			if (ret != 0) {
				logger.error("Error allocating USB transfer=" + ret);
				for (int j = 0; j < i; j++) {
					nativeInterface.freeIsoTransfer(j);
				}
				postMessage("Could not allocate USB transfers!");
				return;
			}
		}
		//3. Start isochronous streaming
		int ret = nativeInterface.setAlternateInterface(request.getInterface(), request.getAlternateSetting());
		if (ret != 0) {
			logger.error("Error setting altinterface=" + ret);
			for (int i = 0; i < pipelineSize; i++) {
				nativeInterface.freeIsoTransfer(i);
			}
			postMessage("Could not start USB streaming!");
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
				postMessage("Requested sample rate could not be set!");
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
			// A null buffer with full-size lengths prepares the transfer for receiving. The data
			// is copied out later by flushIsoTransfer.
			nativeInterface.populateIsoTransfer(i, null, lengths, request.getEndpoint(), 2000);
		}
		for (int i = 0; i < pipelineSize; i++) {
			ret = nativeInterface.submitIsoTransfer(i);
			if (ret != 0) {
				logger.error("Fill pipeline: Error submitting USB transfer=" + ret);
				// Only transfers 0..i-1 were submitted, so only those are waited for before the
				// interface is reset and all transfers are freed.
				for (int j = 0; j < i; j++) {
					NativeInterface.waitForIsoTransfer(nativeInterface, j);
				}
				nativeInterface.setAlternateInterface(request.getInterface(), 0);
				for (int j = 0; j < pipelineSize; j++) {
					nativeInterface.freeIsoTransfer(j);
				}
				postMessage("Could not start USB streaming!");
				return;
			}
		}
		int next = 0;
		//6. Start track player
		final TrackPlayer player = new TrackPlayer(sampleRate, request.getNumberChannels(), request.getBitSize(), request.getUsedBitSize());
		player.setDaemon(true);
		player.start();
		//7. Loop until a stop is requested
		while (!stopRequested) {
			ret = NativeInterface.waitForIsoTransfer(nativeInterface, next);
			// The received bytes are copied into the Java buffer before the per-packet status and
			// length are read.
			nativeInterface.flushIsoTransfer(next, isoBuffers[next]);
			if (ret == 0) {
				// Packets lie in fixed slots of maxPacketSize bytes. length is what the device
				// actually sent and can be shorter, so only length bytes are enqueued.
				int offset = 0;
				for (int j = 0; j < numIsoPackets; j++) {
					final int status = nativeInterface.getIsoBufferStatus(next, j);
					final int length = nativeInterface.getIsoBufferLength(next, j);
					//enqueue in the track player if we did receive data
					if (status == 0) {
						if (converter != null) {
							// The filter gets an exact copy of this packet's bytes, and the first
							// length bytes of its result are enqueued.
							final byte[] out = new byte[length];
							System.arraycopy(isoBuffers[next], offset, out, 0, out.length);
							player.enqueue(converter.filter(out), 0, length);
						} else {
							player.enqueue(isoBuffers[next], offset, length);
						}
					}
					offset += maxPacketSize;
				}
			}
			// Data is read only when the wait returned 0, but any non-negative result still
			// resubmits the transfer to keep the pipe full.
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
					postMessage("Unrecoverable error during USB streaming!");
					stopRequested = true;
				}
			} else {
				logger.error("Unrecoverable error=" + ret + " --> giving up!");
				postMessage("Unrecoverable error during USB streaming!");
				stopRequested = true;
			}
			next = next + 1;
			if (next == pipelineSize) {
				next = 0;
			}
		}
		//8. Stop playback from the track player
		player.requestStop();
		try {
			player.join();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		//9. Clean up after stop request and wait for pending transfers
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
			postMessage("Could not stop USB streaming!");
		}
		//10. Close optional converter
		if (converter != null) {
			converter.release();
		}
	}
}
