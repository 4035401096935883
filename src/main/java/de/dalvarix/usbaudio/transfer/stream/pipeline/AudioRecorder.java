package de.dalvarix.usbaudio.transfer.stream.pipeline;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.ArrayList;

/**
 * Recording thread: run() reads fixed-size chunks from AudioRecord and queues them; another thread
 * drains them through readInto as one continuous byte stream.
 */
public final class AudioRecorder extends Thread {

	private final int sampleRate;
	private final int channels;
	private final short bitSize;
	private final int encoding;
	
	private final boolean useAltSource;
	
	private final short bitDepth;
	private final ArrayList chunks;
	private String recordPath = "/mnt/sdcard/audiorecord.bin";
	
	private volatile boolean stopRequested;
	
	/**
	 * Position inside current, the chunk readInto is part way through; both carry over between
	 * readInto calls.
	 */
	private int offset;
	
	private byte [] current;
	
	/**
	 * @param bitSize number of bits per sample used as recording encoding
	 * @param bitDepth number of bits per sample used to size the recording buffer
	 */
	private AudioRecorder(int sampleRate, int channels, short bitSize, short bitDepth)
	{
	    // Records from the default input, not REMOTE_SUBMIX.
	    this(sampleRate,channels,bitSize,bitDepth,false);
	}
	
    /**
     * @param bitSize number of bits per sample used as recording encoding
     * @param bitDepth number of bits per sample used to size the recording buffer
     * @param useAltSource if <code>true</code>, <code>REMOTE_SUBMIX</code> audio input will be used instead of <code>DEFAULT</code> audio input
     */
    public AudioRecorder(int sampleRate, int channels, short bitSize, short bitDepth, boolean useAltSource)
    {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitSize = bitSize;
        this.bitDepth = bitDepth;
        
        if (bitSize == 8)
        {
            this.encoding = AudioFormat.ENCODING_PCM_8BIT;
        }
        else
        {
            this.encoding = AudioFormat.ENCODING_PCM_16BIT;
        }
        
        chunks = new ArrayList();
        stopRequested = false;
        offset = 0;
        current = null;
        this.useAltSource = useAltSource;
    }
	
	/**
	 * Reads exactly <code>count</code> bytes into <code>buffer</code> starting at <code>ofs</code>,
	 * blocking until they are recorded, or returns early once recording is stopped.
	 */
	public final void readInto(byte [] buffer, int ofs, int count)
	{
		// copied is an index into buffer, not a count, so it starts at ofs and the target is ofs +
		// count.
		int copied = ofs;
		while ((copied < ofs + count) && !stopRequested)
		{
			// Polls in 100 ms waits until a chunk is queued or a stop is requested.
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
			    // Copies the smaller of what is left in the chunk and what the caller still needs:
			    // a 4096-byte chunk at offset 4000 with 200 wanted gives 96 now and 104 from the
			    // next chunk.
			    int left = current.length-this.offset;
			    int max = ofs + count - copied;
			    int todo = Math.min(left, max);
			    System.arraycopy(current, this.offset, buffer, copied, todo);
			    copied += todo;
			    this.offset += todo;
			    
			    // A used-up chunk is dropped so the next pass takes the next one from the queue.
			    if (this.offset >= current.length)
			    {
			        this.offset = 0;
			        current = null;
			    }
			}
		}
	}
	
	/**
	 * Counts whole chunks still queued, not the partly read current one; read without taking the
	 * lock.
	 */
	public final int pendingCount()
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
	    // For 44100 Hz mono with bitDepth 16, one second is 88200 bytes, rounded up to a multiple
	    // of the minimum buffer.
	    while (bufferSize < bytesRequired)
	    {
	        bufferSize += bufferLengthInBytes;
	    }
	    
	    System.out.println("Used buffer size for recording=" + bufferSize);
	    
	    int source;
	    if (useAltSource)
	    {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	    	{
	    		source = MediaRecorder.AudioSource.REMOTE_SUBMIX;
	    	}
	    	else
	    	{
	    		source = MediaRecorder.AudioSource.REMOTE_SUBMIX;
	    	}
	    }
	    else
	    {
	    	source = MediaRecorder.AudioSource.DEFAULT;
	    }

	    AudioRecord recorder = new AudioRecord(source,
	            this.sampleRate,
	    		channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
	    		encoding,
	    		bufferSize);
	    
	    // On failure run() ends without recording, and readInto keeps waiting until requestStop.
	    if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
	    {
	        System.out.println("Audio recorder not properly initialized!");
	        recorder.release();
	        return;
	    }
	    recorder.startRecording();
	    while (!stopRequested)
	    {
	        // A new array for each chunk, sized to the minimum buffer rather than bufferSize, so a
	        // chunk already queued is never overwritten.
	        byte buffer[] = new byte[bufferLengthInBytes];
	        int offset = 0;
	        // A stop request mid-fill still queues this chunk, with its unfilled tail left as
	        // zeros.
	        while ((offset < buffer.length) && !stopRequested)
	        {
	            int read = recorder.read(buffer, offset, buffer.length-offset);
	            // A negative result is an error code that ends the recording.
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
	        synchronized(chunks)
	        {
	            chunks.add(buffer);
	            chunks.notify();
	        }
	    }
	    recorder.stop();
	    recorder.release();
	}
	
	public final void requestStop()
	{
        // The notify wakes a readInto waiting on the queue so it returns without waiting out the
        // timeout.
        stopRequested = true;
        synchronized(chunks)
        {
            chunks.notify();
        }
	}

}
