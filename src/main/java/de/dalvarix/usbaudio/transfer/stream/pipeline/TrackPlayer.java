/*
 * Plays queued PCM through an AudioTrack on its own thread at the given rate, with no resampling.
 * enqueue copies each block into the shared chunks list, and run takes blocks off in order and
 * writes each one fully to the track. Once requestStop sets the volatile flag, run stops and
 * releases the track. Encoding is 8-bit PCM when bitSize is 8 and 16-bit otherwise, and the
 * channel setup is stereo only for exactly 2 channels and mono for any other count.
 */
package de.dalvarix.usbaudio.transfer.stream.pipeline;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

public final class TrackPlayer
extends Thread 
{
	private final int sampleRate;
	private final int channels;
	private final short bitSize;
	private final int encoding;
	
	private final short bitDepth;
	/**
	 * FIFO shared by enqueue and run; it is locked on itself, which is also the monitor for wait
	 * and notify.
	 */
	private ArrayList chunks;
	
	private volatile boolean stopRequested;
	
	public TrackPlayer(int sampleFrequency, int channels, short bitSize, short bitDepth)
	{
	    this.sampleRate = sampleFrequency;
	    this.channels = channels;
	    this.bitSize = bitSize;
	    this.bitDepth = bitDepth;
	    chunks = new ArrayList();
	    
	    if (bitSize == 8)
	    {
	    	this.encoding = AudioFormat.ENCODING_PCM_8BIT;
	    }
	    else
	    {
	    	this.encoding = AudioFormat.ENCODING_PCM_16BIT;
	    }

	    stopRequested = false;
	}
	
	public final void enqueue(byte [] buffer, int offset, int length)
	{
		// The block is copied so the caller can refill its buffer right away.
		byte [] copy = new byte[length];
	    System.arraycopy(buffer, offset, copy, 0, copy.length);
	    synchronized(chunks)
	    {
	        chunks.add(copy);
	        chunks.notify();
	    }
	}
	
	@Override
	public final void run()
	{
	    int bufferLengthInBytes = AudioTrack.getMinBufferSize(this.sampleRate, channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding);
	    
	    System.out.println("Minimum buffer size for playback=" + bufferLengthInBytes);
	    // A negative size is an error code for a rate or format the phone can't take.
	    if (bufferLengthInBytes <= 0)
	    {
	        return;
	    }
	    
	    // round up to whole minimum buffers covering one second of audio
	    int bytesRequired = this.sampleRate * channels * (this.bitDepth / 8);
	    int bufferSize = 0;
	    // bitDepth sets the size: 22050 Hz mono at 8 bits needs 22050 bytes, and with a 1024-byte
	    // minimum that rounds up to 22528.
	    while (bufferSize < bytesRequired)
	    {
	        bufferSize += bufferLengthInBytes;
	    }
	    
	    System.out.println("Used buffer size for playback=" + bufferSize);
	    System.out.println("Request: Channel count=" + channels);
	    System.out.println("Request: Sample rate=" + sampleRate);
	    System.out.println("Request: Bit size=" + bitSize);
	    
	    AudioTrack player = new AudioTrack(AudioManager.STREAM_MUSIC,
	            this.sampleRate,
	    		channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
	    		encoding,
	    		bufferSize,
	    		AudioTrack.MODE_STREAM);
	    
	    boolean started = false;
	    
	    // Logs the track's actual settings beside the requested ones printed above.
	    System.out.println("Track: Native sample rate="+AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC));
	    System.out.println("Track: Channel count="+player.getChannelCount());
	    System.out.println("Track: Sample rate="+player.getSampleRate());
	    System.out.println("Track: Bit size="+(player.getAudioFormat()==AudioFormat.ENCODING_PCM_8BIT?"8":"16"));
	    
	    while (!stopRequested)
	    {
	        byte [] chunk = null;
	        synchronized(chunks)
	        {
	            if (chunks.size() > 0)
	            {
	                chunk = (byte[]) chunks.remove(0);
	            }
	            else
	            {
	                try
	                {
	                    // The bounded wait means a missed notify delays a stop request by at most
	                    // 100 ms.
	                    chunks.wait(100);
	                }
	                catch (InterruptedException e)
	                {
	                    e.printStackTrace();
	                }
	            }
	        }
	        if (chunk != null)
	        {
	            int offset = 0;
	            while ((offset < chunk.length) && !stopRequested)
	            {
	                // A partial write advances offset, and the rest of the block is tried again.
	                int written = player.write(chunk, offset, chunk.length-offset);
	                // A negative result is an error code that ends the playback.
	                if (written < 0)
	                {
	                    System.out.println("Problem writing data to audio track: " + written);
	                    stopRequested = true;
	                }
	                else
	                {
	                    if (written == 0)
	                    {
	                        System.out.println("No data written???");
	                    }
	                    offset += written;
	                }
	                
	                // play runs only after a write takes 0 bytes, so the track already holds
	                // written data when playback starts; started limits this to one call.
	                if (!started && (written == 0) && (player.getState() == AudioTrack.STATE_INITIALIZED))
	                {
	                    player.play();
	                    started = true;
	                }
	            }
	        }
	    }
	    // This is reached after a stop request or a write error; stop and then release free the
	    // track.
	    player.stop();
	    player.release();
	}
	
	public final void requestStop()
	{
        stopRequested = true;
        // notify wakes run from its wait, so the stop flag is seen without waiting out the
        // timeout.
        synchronized(chunks)
        {
            chunks.notify();
        }
	}
}
