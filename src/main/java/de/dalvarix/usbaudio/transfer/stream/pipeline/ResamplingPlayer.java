/*
 * Plays queued 16-bit PCM through an AudioTrack on its own thread, resampling when the requested
 * rate falls outside 8000 to 48000 Hz. Callers enqueue copies of byte blocks into the shared
 * chunks list, and run takes them off in order. Each block is converted through the shared
 * RateConverter one channel at a time and then written to the track. The constructor sets the
 * factor on that shared converter, so the last player built decides the factor for every user of
 * it. requestStop ends the loop, after which the track is stopped and released.
 */
package de.dalvarix.usbaudio.transfer.stream.pipeline;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

public final class ResamplingPlayer extends Thread {

	private final static int PCM16_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private final static int WAIT_MILLIS = 500;
	
	private final int outputRate;
	private final int channels;
	private final short bitSize;
	
	private final short bitDepth;
	/**
	 * FIFO of copied byte blocks shared by enqueue and run; it is locked on itself, which is also
	 * the monitor for wait and notify.
	 */
	private ArrayList chunks;
	
	private volatile boolean stopRequested;
	
	private float conversionFactor;
	
	private final RateConverter converter;
	
	private int index;
	
	public ResamplingPlayer(int sampleRate, int channels, short bitSize, short bitDepth)
	{
	    this.channels = channels;
	    this.bitSize = bitSize;
	    this.bitDepth = bitDepth;
	    chunks = new ArrayList();
	    
	    // The output rate is clamped to 8000 to 48000 Hz. For example, 96000 Hz in gives 48000 out
	    // and a factor of 2.0, 44100 gives 44100 and 1.0, and 4000 gives 8000 and 0.5.
	    if (sampleRate < 8000)
	    {
	    	outputRate = 8000;
	    }
	    else if (sampleRate > 48000)
	    {
	    	outputRate = 48000;
	    }
	    else
	    {
	    	outputRate = sampleRate;
	    }
	    
	    System.out.println("Playing back at sample rate=" + outputRate + " Hz.");
	    
	    converter = RateConverter.getInstance();
	    
	    conversionFactor = (float)sampleRate / (float)outputRate;
	    
	    System.out.println("Initial sample rate conversion factor=" + conversionFactor);
	    
	    index = 0;
	    
	    converter.setFactor(conversionFactor);

	    stopRequested = false;
	}
	
	public void enqueue(byte [] buffer, int offset, int length)
	{
		// The block is copied so the caller may reuse its buffer as soon as this returns.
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
	    int bufferLengthInBytes = AudioTrack.getMinBufferSize(this.outputRate, channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, PCM16_ENCODING);
	    
	    System.out.println("Minimum buffer size for playback=" + bufferLengthInBytes);
	    // A negative size is an error code for a rate or format the phone can't take.
	    if (bufferLengthInBytes <= 0)
	    {
	        return;
	    }
	    
	    // round up to whole minimum buffers covering one second of audio
	    int bytesRequired = this.outputRate * channels * (this.bitDepth / 8);
	    int bufferSize = 0;
	    // For 48000 Hz stereo at 16 bits, bytesRequired is 192000; with a 3840-byte minimum the
	    // loop stops at 50 blocks, exactly 192000 bytes.
	    while (bufferSize < bytesRequired)
	    {
	        bufferSize += bufferLengthInBytes;
	    }
	    
	    System.out.println("Used buffer size for playback=" + bufferSize);
	    
	    AudioTrack player = new AudioTrack(AudioManager.STREAM_MUSIC,
	            this.outputRate,
	    		channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
	    		PCM16_ENCODING,
	    		bufferSize,
	    		AudioTrack.MODE_STREAM);
	    
	    boolean started = false;
	    
	    System.out.println("Native sample rate="+AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC));
	    System.out.println("Channel count="+player.getChannelCount());
	    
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
	                // The wait lasts at most 100 ms, so a stop request is seen even if no notify
	                // arrives.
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
	        if (chunk != null)
	        {
	            // Input above 48000 Hz is resampled to outputRate before it is written.
	            if (conversionFactor != 1.0f)
	            {
	                chunk = resample(chunk);
	            }
	            int offset = 0;
	            while ((offset < chunk.length) && !stopRequested)
	            {
	                int written = player.write(chunk, offset, chunk.length-offset);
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
	                
	                // The track is only started after a write accepts 0 bytes, so data is already
	                // queued in it when play begins; started keeps play to one call.
	                if (!started && (written == 0) && (player.getState() == AudioTrack.STATE_INITIALIZED))
	                {
	                    player.play();
	                    started = true;
	                }
	            }
	        }
	    }
	    player.stop();
	    player.release();
	}
	
	/**
	 * Resamples 16-bit frames by conversionFactor, one channel at a time, into 16-bit frames at
	 * outputRate.
	 */
	private byte[] resample(byte[] chunk)
	{
	    // Treats the block as interleaved little-endian 16-bit frames; trailing bytes that don't
	    // make a whole frame are dropped by the integer division.
	    final int frames = chunk.length / 2 / channels;
	    final float[][] resampled = new float[channels][];
	    for (int c = 0; c < channels; c++)
	    {
	        final float[] samples = new float[frames];
	        for (int v = 0; v < frames; v++)
	        {
	            // The low byte is masked and the high byte keeps its sign: bytes 0x34, 0x12 give
	            // 4660, and 0xFF, 0xFF give -1.
	            samples[v] = (short) ((chunk[(v * channels + c) * 2] & 0xFF) | (chunk[(v * channels + c) * 2 + 1] << 8));
	        }
	        resampled[c] = converter.resample(c, samples, frames);
	    }
	    // The channels' converters may carry different state, so only the frames that every channel
	    // returned are written.
	    int resampledFrames = resampled[0].length;
	    for (int c = 1; c < channels; c++)
	    {
	        resampledFrames = Math.min(resampledFrames, resampled[c].length);
	    }
	    final byte[] result = new byte[resampledFrames * channels * 2];
	    for (int v = 0; v < resampledFrames; v++)
	    {
	        for (int c = 0; c < channels; c++)
	        {
	            // Values are clamped to the 16-bit range before rounding, so overshoot from
	            // resampling saturates instead of wrapping.
	            final int sample = Math.round(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, resampled[c][v])));
	            // Each sample is written back little-endian at the same interleaved position; in
	            // stereo, frame 1 of channel 1 lands at bytes 6 and 7.
	            result[(v * channels + c) * 2] = (byte) sample;
	            result[(v * channels + c) * 2 + 1] = (byte) (sample >> 8);
	        }
	    }
	    return result;
	}

	public void requestStop()
	{
        stopRequested = true;
        // notify wakes run from its wait, so the flag is checked at once rather than after the
        // timeout.
        synchronized(chunks)
        {
            chunks.notify();
        }
	}
}
