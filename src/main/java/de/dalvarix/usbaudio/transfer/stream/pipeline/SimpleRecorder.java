/*
 * Records PCM from the default input on its own thread and hands it out as a byte stream. run
 * reads fixed blocks of the minimum record buffer size into new arrays and appends them to the
 * shared chunks list. readInto takes blocks off the front and copies from them into the caller's
 * buffer, keeping the partly used block and its read position in current and offset between calls.
 * requestStop sets the volatile flag and wakes any waiter, which ends both loops; run then stops
 * and releases the recorder.
 */
package de.dalvarix.usbaudio.transfer.stream.pipeline;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;

public final class SimpleRecorder extends Thread {

	private final int sampleRate;
	private final int channels;
	private final short bitSize;
	private final int encoding;
	
	private final short bitDepth;
	private final ArrayList chunks;
	private String recordPath = "/mnt/sdcard/audiorecord.bin";
	
	private volatile boolean stopRequested;
	
	/**
	 * Read position inside current; it is reset to 0 whenever current is used up.
	 */
	private int offset;
	
	/**
	 * Block that readInto is copying from, or null when the next one must be taken from chunks.
	 */
	private byte [] current;
	private SimpleRecorder(int sampleRate, int channels, short bitSize, short bitDepth)
	{
	    this.sampleRate = sampleRate;
	    this.channels = channels;
	    this.bitSize = bitSize;
	    this.bitDepth = bitDepth;
	    
	    int encoding = 0;
	    if (bitSize == 8)
	    {
	        encoding = AudioFormat.ENCODING_PCM_8BIT;
	    }
	    else
	    {
	        encoding = AudioFormat.ENCODING_PCM_16BIT;
	    }
	    this.encoding = encoding;
	    
	    chunks = new ArrayList();
	    stopRequested = false;
	    offset = 0;
	    current = null;
	}
	
	/**
	 * Reads exactly <code>count</code> bytes into <code>buffer</code> starting at <code>ofs</code>,
	 * blocking until they are recorded, or returns early once recording is stopped.
	 */
	private void readInto(byte [] buffer, int ofs, int count)
	{
		int copied = ofs;
		// copied is an absolute index into buffer. For example, count 1000 with 640-byte blocks
		// copies 640, drops the spent block, then copies 360 from the next, leaving offset at 360
		// for the next call.
		while ((copied < ofs + count) && !stopRequested)
		{
			while ((current == null) && !stopRequested)
			{
			    synchronized(chunks)
			    {
			        if (chunks.size() > 0)
			        {
			            current = (byte[]) chunks.remove(0);
			        }
			        else
			        {
			            try
			            {
			                // The 100 ms timeout bounds the wait, so stopRequested is rechecked
			                // even without a notify.
			                chunks.wait(100);
			            }
			            catch (InterruptedException e)
			            {
			                e.printStackTrace();
			            }

			        }
			    }
			}
			if (current != null)
			{
			    int left = current.length-this.offset;
			    int max = ofs + count - copied;
			    int todo = Math.min(left, max);
			    System.arraycopy(current, this.offset, buffer, copied, todo);
			    copied += todo;
			    this.offset += todo;
			    
			    if (this.offset >= current.length)
			    {
			        this.offset = 0;
			        current = null;
			    }
			}
		}
	}
	
	private int pendingCount()
	{
	    return chunks.size();
	}
	
	@Override
	public final void run()
	{
	    int bufferLengthInBytes = AudioRecord.getMinBufferSize(this.sampleRate, channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding);
	    
	    System.out.println("Minimum buffer size for recording=" + bufferLengthInBytes);
	    // A negative size is an error code for a rate or format the phone can't take.
	    if (bufferLengthInBytes <= 0)
	    {
	        return;
	    }
	    
	    // round up to whole minimum buffers covering one second of audio
	    int bytesRequired = this.sampleRate * channels * (this.bitDepth / 8);
	    int bufferSize = 0;
	    // For 44100 Hz stereo at 16 bits, 176400 bytes are needed, and a 3528-byte minimum makes
	    // exactly 50 blocks. A bitDepth below 8 gives 0 bytes required and leaves bufferSize at 0.
	    while (bufferSize < bytesRequired)
	    {
	        bufferSize += bufferLengthInBytes;
	    }
	    
	    System.out.println("Used buffer size for recording=" + bufferSize);
	    AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
	            this.sampleRate,
	    		channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
	    		encoding,
	    		bufferSize);
	    
	    if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
	    {
	        System.out.println("Audio recorder not properly initialized!");
	        // The recorder is released on this early return as well, so its resources are freed.
	        recorder.release();
	        return;
	    }
	    recorder.startRecording();
	    while (!stopRequested)
	    {
	        // A fresh array is made for each block, since the queued one is handed on to readInto
	        // and must not be overwritten.
	        byte buffer[] = new byte[bufferLengthInBytes];
	        int offset = 0;
	        while ((offset < buffer.length) && !stopRequested)
	        {
	            // A read of 0 loops again without advancing; a negative code ends the recording.
	            int read = recorder.read(buffer, offset, buffer.length-offset);
	            if (read < 0)
	            {
	                System.out.println("Recording data error=" + read);
	                stopRequested = true;
	            }
	            else
	            {
		            if (read == 0)
		            {
		                System.out.println("No data read???");
		            }
		            offset += read;
	            }
	        }
	        // The block is queued even when a stop cut it short, so its unread tail stays zero.
	        synchronized(chunks)
	        {
	            chunks.add(buffer);
	            chunks.notify();
	        }
	    }
	    recorder.stop();
	    recorder.release();
	}
	
	private void requestStop()
	{
        stopRequested = true;
        synchronized(chunks)
        {
            chunks.notify();
        }
	}

}
