/*
 * Records an isochronous USB audio stream into WAV files on a worker thread. The run method first
 * checks storage and sets the sample rate. It then allocates a ring of transfers, switches the
 * interface to its streaming alternate setting and submits every transfer. The main loop waits on
 * each transfer in turn, writes its good packets to the current file and queues copies for the
 * level meter thread. It then resubmits the transfer, rolling over to a new file when the size
 * limit is passed in continuous mode. Shutdown runs in reverse: stop the meter, close the file,
 * wait for and free every transfer, then select alternate setting 0.
 */
package de.dalvarix.usbaudio.transfer.isochronous;

import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.storage.RecordingFiles;
import de.dalvarix.usbaudio.transfer.generic.GenericSampleRateSetter;
import de.dalvarix.usbaudio.util.RingBufferLogger;
import de.dalvarix.usbaudio.wav.WavWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public final class IsoStreamTask extends MessageThread {
	
	/**
	 * Gates the endpoint sample-rate request below; when false and no setter is supplied, no
	 * sample rate is requested at all.
	 */
	private static final boolean debugEnabled = true;
	/**
	 * Progress goes to the UI each time the file has grown by at least this many bytes (0.1 MByte)
	 * since the last report.
	 */
	private static final long reportIntervalBytes = 100000L;

	/**
	 * Also used by LevelMeterThread to format its dB readings.
	 */
	static final DecimalFormat dbFormat = new DecimalFormat("00.00");
	
	private LevelMeterThread levelThread;
	
	private final NativeInterface nativeInterface;
	private final StreamingControlRequest controlRequest;
	private final String basePath;
	private final long fileSizeLimit;
	private final int packetsPerTransfer;
	private final int pipelineSize;
	private final Handler progressHandler;
	private final Handler levelHandler;
	private final int sampleRate;
	private final boolean continuousRecording;
	/**
	 * Queue of packet copies shared with the level meter thread: this thread appends and notifies,
	 * the meter removes from the front, both under the list's own lock.
	 */
	private final ArrayList buffers;
	private final GenericSampleRateSetter sampleRateSetter;

	private String currentFileName;
	
	private long currentFileSize;
	private long lastReportedSize;
	private long lastRateReportTime;
	
	/**
	 * Counts the bytes written since the last data-rate log line and is reset after each one.
	 */
	private float bytesSinceRateReport;
	
	private IsoStreamTask(NativeInterface nativeInterface,
			StreamingControlRequest controlRequest,
			int sampleRate,
			Handler levelHandler,
			int packetsPerTransfer,
			int pipelineSize,
			long fileSizeLimit,
			boolean continuousRecording,
			String basePath,
			Handler uiHandler,
			Handler progressHandler,
			GenericSampleRateSetter sampleRateSetter) {
		super();
		this.nativeInterface = nativeInterface;
		this.controlRequest = controlRequest;
		this.sampleRate = sampleRate;
		// Stores the UI handler in the field inherited from MessageThread.
		this.handler = uiHandler;
		this.packetsPerTransfer = packetsPerTransfer;
		this.pipelineSize = pipelineSize;
		this.fileSizeLimit = fileSizeLimit;
		this.continuousRecording = continuousRecording;
		this.basePath = basePath;
		this.levelHandler = levelHandler;
		this.progressHandler = progressHandler;
		this.sampleRateSetter = sampleRateSetter;
		this.buffers = new ArrayList();
		this.stopRequested = false;
	}

	@Override
	public final void run(){
		// Each packet gets a fixed slot of this many bytes inside a transfer buffer, so it sets
		// both the transfer size and the packet offsets.
		int maxPacketSize=controlRequest.getMaxPacketSize();
		DecimalFormat sizeFormat=new DecimalFormat("####0.0");
		
		//usb transfer log
		RingBufferLogger logger=RingBufferLogger.getInstance();

		logger.info("Max. ISO size reported="+maxPacketSize);
		logger.info("Number iso packets="+packetsPerTransfer+", pipeline size="+pipelineSize);
		
		RecordingFiles recordingFiles=new RecordingFiles(basePath, "recording", "wav");

		if(!recordingFiles.ensureDirectory()) {
			logger.error("External storage not available for writing?");
			this.postMessage("External storage not available for writing?");
			return;
		}
		// At least one full file's worth of free space is required before streaming starts.
		if(recordingFiles.availableBytes()<this.fileSizeLimit) {
			logger.error("External storage (almost) full!");
			this.postMessage("External storage (almost) full!");
			return;
		}
		
		//control interface to set sample rate
		SampleRateController sampleRateController=new SampleRateController(nativeInterface);
		// A supplied setter takes precedence, and its outcome is not checked; the endpoint control
		// path runs only without one.
		if(sampleRateSetter!=null){
			sampleRateSetter.applySampleRate(nativeInterface, sampleRate);
		}
		else {
			if(debugEnabled && controlRequest.getConfigureSamplingFrequency()==true){
				boolean result=sampleRateController.setSampleRate(sampleRate, controlRequest.getEndpoint());
				// The read-back rate and the min/max range are only logged; only the result of
				// setSampleRate decides whether to abort.
				int currentRate=sampleRateController.getSampleRate(controlRequest.getEndpoint());
				logger.info("Requested sample rate="+sampleRate+" Hz and returned sample rate="+currentRate+" Hz, success="+result+".");
				
				int minRate=sampleRateController.getMinSampleRate(controlRequest.getEndpoint());
				int maxRate=sampleRateController.getMaxSampleRate(controlRequest.getEndpoint());
				
				logger.info("EP sample rates range min="+minRate+" Hz, max="+maxRate+" Hz.");
				if(result==false){
					logger.error("Requested sample rate could not be set!");
					postMessage("Requested sample rate could not be set!");
					return;
				}
			}
		}

		logger.info("Starting streaming.");


		// For example, a 192-byte max packet with 8 packets per transfer gives 1536-byte
		// transfers.
		int transferSize=maxPacketSize*packetsPerTransfer;
		
		//allocate iso transfers
		int status;
		// One Java-side buffer per transfer index; received data is copied into it by
		// flushIsoTransfer.
		byte[][] buffer=new byte[pipelineSize][transferSize];
		for (int i=0; i<pipelineSize; i++){
			status=nativeInterface.allocateIsoTransfer(i,transferSize,packetsPerTransfer);
			if(status!=0){
				logger.error("Error allocating USB transfer="+status);
				// Only the transfers allocated before the failing index are freed.
				for(int c=0; c<i; c++) {
					nativeInterface.freeIsoTransfer(c);
				}
				this.postMessage("Could not allocate USB transfers!");
				return;
			}
		}


		// Selecting the streaming alternate setting comes after allocation, so a failure here can
		// still free every transfer.
		status=nativeInterface.setAlternateInterface(controlRequest.getInterface(), controlRequest.getAlternateSetting());
		if(status!=0){
			logger.error("Error setting altinterface="+status);
			for(int c=0; c<pipelineSize; c++) {
				nativeInterface.freeIsoTransfer(c);
			}
			this.postMessage("Could not start USB streaming!");
			return;
		}

		//first, populate and submit N transfers to fill the pipe
		for (int i=0; i<pipelineSize; i++){

			int[] lengths=new int[packetsPerTransfer];
			//populate packet length list
			for(int c=0; c<lengths.length; c++){
				// Every packet asks for a full maxPacketSize; the device may return fewer bytes,
				// reported later per packet.
				lengths[c]=maxPacketSize;
			}

			// populate scheduled transfers
			nativeInterface.populateIsoTransfer(i, null, lengths, controlRequest.getEndpoint(), 2000);
		}
		//submit the transfers
		for (int i=0; i<pipelineSize; i++){
			status=nativeInterface.submitIsoTransfer(i);
			if(status!=0) {
				//submit didn't work
				logger.error("Fill pipeline: Error submitting USB transfer="+status);
				//we need to wait for all with EP set, in every case
				for(int c=0; c<i; c++) {
					status=NativeInterface.waitForIsoTransfer(nativeInterface, c);
				}
				// Reverting to alternate setting 0 stops streaming before the transfers are freed.
				nativeInterface.setAlternateInterface(controlRequest.getInterface(), 0);
				//then free all
				for(int c=0; c<pipelineSize; c++) {
					nativeInterface.freeIsoTransfer(c);
				}
				this.postMessage("Could not start USB streaming!");
				return;
			}
		}
		//we can do endless loop on USB part and rotate our buffer index

		//rotating index to buffers
		int rotateIndex=0;

		// open the file for writing
		currentFileName=recordingFiles.nextFileName();
		WavWriter writer=new WavWriter(currentFileName, controlRequest.getNumberChannels(), sampleRate, controlRequest.getBitSize(), true);

		try {
			writer.open();
		} catch (IOException e) {
			logger.error(e.getMessage());
			this.postMessage("File could not be successfully opened for writing!");
			// With the stop flag set, the main loop is skipped, but the shutdown sequence below
			// still runs.
			this.stopRequested=true;
		}
		

		levelThread = new LevelMeterThread(buffers, levelHandler, controlRequest.getNumberChannels(), controlRequest.getBitSize(), sampleRate);
		levelThread.setDaemon(true);
		levelThread.start();

		lastReportedSize=0L;
		lastRateReportTime=System.currentTimeMillis();
		
		//main loop
		while(!stopRequested){

			// Transfers are submitted and resubmitted in index order, so waiting on rotateIndex
			// always targets the oldest outstanding one.
			status=NativeInterface.waitForIsoTransfer(nativeInterface, rotateIndex);
			
			// The received data is copied out before the status is examined, whatever that status
			// is.
			nativeInterface.flushIsoTransfer(rotateIndex, buffer[rotateIndex]);

			if(status==0) {
				int offset=0;
				//all is good, lets parse
				for (int i=0; i<packetsPerTransfer; i++){
					
					// Packets whose status is non-zero are skipped entirely, and nothing from them
					// is written or metered.
					int packetStatus=nativeInterface.getIsoBufferStatus(rotateIndex, i);
					int packetLength=nativeInterface.getIsoBufferLength(rotateIndex, i);
					if(packetStatus==0){
						try {
							writer.write(buffer[rotateIndex], offset, packetLength);
							bytesSinceRateReport+=packetLength;
						} catch (IOException e) {
							logger.error(e.getMessage());
							this.postMessage("Problem writing samples to file!");
							this.stopRequested=true;
						}
						
						// The meter gets its own copy because this buffer is overwritten once the
						// transfer is resubmitted.
						byte[] clone=new byte[packetLength];
						System.arraycopy(buffer[rotateIndex], offset, clone, 0, packetLength);
						synchronized(buffers) {
							buffers.add(clone);
							buffers.notify();
						}
						
						currentFileSize=writer.getFileSize();
						//check if file size exceeded
						if(currentFileSize > this.fileSizeLimit) {
							if(this.continuousRecording==false) {
								this.postMessage("Recording finished!");
								this.stopRequested=true;
							}
							else {
								// close what we have so far
								try {
									writer.close();
								} catch (IOException e) {
									logger.error(e.getMessage());
									this.postMessage("File could not be successfully closed!");
									this.stopRequested=true;
								}
								// then check if we still have space left
								if(recordingFiles.availableBytes()<this.fileSizeLimit) {
									this.postMessage("External storage (almost) full!");
									this.stopRequested=true;
								}
								if(!stopRequested) {
									currentFileName=recordingFiles.nextFileName();
									writer=new WavWriter(currentFileName, controlRequest.getNumberChannels(), sampleRate, controlRequest.getBitSize(), true);
									try {
										writer.open();
									} catch (IOException e) {
										logger.error(e.getMessage());
										this.postMessage("Next file could not be successfully opened for writing!");
										this.stopRequested=true;
									}
									// Both counters restart so progress reporting for the new file
									// starts from zero.
									lastReportedSize=0L;
									currentFileSize=0L;
								}
							}
						}

						if(currentFileSize-lastReportedSize >= IsoStreamTask.reportIntervalBytes) {
							Message msg=progressHandler.obtainMessage();
							// For example, 2500000 bytes is shown as "2.5MByte".
							msg.obj=currentFileName+" "+sizeFormat.format(currentFileSize/1000000f)+"MByte";
							progressHandler.sendMessage(msg);
							lastReportedSize=currentFileSize;
						}
						long now=System.currentTimeMillis();
						// Logs the rate roughly once per second; the byte count divided by 1024 is
						// kByte per second only because the window is about one second.
						if(now-lastRateReportTime>1000) {
							logger.info("Current data rate="+(bytesSinceRateReport/1024f)+"kByte/sec.");
							lastRateReportTime=now;
							bytesSinceRateReport=0f;
						}
					}
					// The offset advances by a full slot even for short or failed packets, so
					// packet 2 always starts at 2*maxPacketSize, for example 384 with 192-byte
					// packets.
					offset+=maxPacketSize;
				}
			}
			else if(status<0) {
				//bad error
				logger.error("Unrecoverable error="+status+" --> giving up!");
				this.postMessage("Unrecoverable error during USB streaming!");
				stopRequested=true;
			}
			else {
				//just hickup, log
				logger.warn("Transfer status not good: "+status);
			}

			// A transfer that failed with a negative status is not resubmitted; positive (warning)
			// statuses keep it in the ring.
			if(status>=0) {
				//now resubmit the transfer
				int[] lengths=new int[packetsPerTransfer];
				//populate packet length list
				for(int c=0; c<lengths.length; c++){
					lengths[c]=maxPacketSize;
				}
				// populate scheduled transfers
				nativeInterface.populateIsoTransfer(rotateIndex, null, lengths, controlRequest.getEndpoint(), 2000);

				//submit the transfer for reading
				status=nativeInterface.submitIsoTransfer(rotateIndex);
				if(status!=0) {
					//bad error
					logger.error("Error submitting USB transfer="+status);
					this.postMessage("Unrecoverable error during USB streaming!");
					stopRequested=true;
				}
			}

			//switch to next transfer
			rotateIndex++;
			if(rotateIndex==pipelineSize) {
				rotateIndex=0;
			}
		}

		// stop level thread
		levelThread.requestStop();
		try {
			levelThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try {
			writer.close();
		} catch (IOException e) {
			this.postMessage("File could not be successfully closed!");
		}

		//finally wait for all transfers to finish
		for(int i=0; i<pipelineSize; i++){
			status=NativeInterface.waitForIsoTransfer(nativeInterface, rotateIndex);
			//now free the transfer
			nativeInterface.freeIsoTransfer(rotateIndex);
			rotateIndex++;
			if(rotateIndex==pipelineSize) {
				rotateIndex=0;
			}
		}
		//then stop streaming
		status=nativeInterface.setAlternateInterface(controlRequest.getInterface(), 0);
		if(status!=0) {
			logger.error("Error setting altinterface back="+status);
			this.postMessage("Could not stop USB streaming!");
		}

	}
}
