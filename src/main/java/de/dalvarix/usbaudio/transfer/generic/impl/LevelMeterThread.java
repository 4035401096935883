package de.dalvarix.usbaudio.transfer.generic.impl;

import android.os.Handler;
import android.os.Message;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Consumer thread that takes byte blocks from the shared queue and posts a per-channel level text
 * to the handler, with the channel index as the message's what.
 */
final class LevelMeterThread extends Thread
{
	private final ArrayList queue;
	private final Handler handler;
	
	/*
	 * transient state
	 */
	private float[] sumSquares = new float[] {0,0,0,0,0};
	/**
	 * Per-channel accumulators, indexed by channel number, so channels must stay below 5. They
	 * carry over between blocks until a report resets them.
	 */
	private int[] sampleCounts = new int[5];
	private boolean[] clipped = new boolean[5];
	/**
	 * The bytes of a frame that the last block ended in, e.g. one byte at 24 bits, since 1024-byte
	 * blocks needn't hold whole frames.
	 */
	private byte[] rest = new byte[0];
	
	/*
	 * config
	 */
	private final int channels;
	private final int bitsPerSample;
	private final int sampleRate;
	
	
	private volatile boolean stopped;
	
	
	public LevelMeterThread(ArrayList queue, Handler handler, int channels, int bitsPerSample,int sampleRate)
	{
		this.stopped = false;
		this.queue = queue;
		this.handler = handler;
		
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
		this.sampleRate = sampleRate;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run()
	{
		byte[] block = null;
		
		while (!stopped)
		{
			
			synchronized (queue)
			{

				// The 100 ms timeout makes the loop recheck stopped even if nobody calls notify.
				while (queue.size() == 0
						&&
						!stopped)
				{
					try {queue.wait(100);} catch (InterruptedException ie) {}
				}						
				
				if (queue.size() > 0)
				{
					block = (byte[]) queue.remove(0);
				}
				else block = null;
			}

			if (block != null && block.length > 0)
			{
				final byte[] joined = new byte[rest.length + block.length];
				System.arraycopy(rest, 0, joined, 0, rest.length);
				System.arraycopy(block, 0, joined, rest.length, block.length);
				final int length = joined.length - joined.length % (channels * ((bitsPerSample + 7) / 8));
				rest = Arrays.copyOfRange(joined, length, joined.length);
				this.measureLevels(joined, length, channels, bitsPerSample, sampleRate);
			}
		}
	}
	
	/**
	 * shutdown this Thread
	 */
	public final void requestStop()
	{
		// The run loop ends when it next checks this flag, and any blocks still queued are left
		// unprocessed.
		stopped = true;
	}
	
	private static final DecimalFormat dbFormat = new DecimalFormat("00.00");
	
	private void measureLevels(byte[] source, 
											int length,
											int channelCount, 
											int sampleSize,
											int sampleRate)
	{
		// level meter
		float referenceLevel = 0f;
		// bytes left out at the end of the block
		int readMargin = 0;
		
		int sourcePos = 0;
		
		int sampleValue = 0;

		switch (sampleSize)
		{
			case 8:
				// Full-scale reference in dB, e.g. 16 bits gives 20*log10(32768), about 90.31.
				referenceLevel = (float) (20f * Math.log10(Math.pow(2,8-1)));
				readMargin = 0;
				break;
			case 16:
				referenceLevel = (float) (20f * Math.log10(Math.pow(2,16-1)));
				// The frame loop stops (bytes per sample - 1) * channels before the end. For
				// example, 16-bit stereo with 8 bytes gives a limit of 6, so frames start at 0 and
				// 4.
				readMargin = 1 * channelCount;
				break;
			case 24:
				referenceLevel = (float) (20f * Math.log10(Math.pow(2,24-1)));
				readMargin = 2 * channelCount;
				break;
			case 32:
				referenceLevel = (float) (20f * Math.log10(Math.pow(2,32-1)));
				readMargin = 3 * channelCount;
				break;
		}
		
		int availableToRead = sourcePos + length - readMargin;
		
		while (sourcePos < availableToRead)
		{
			for (int i = 0; i < channelCount; i++)
			{
				switch (sampleSize)
				{
					case 8:
						// TODO does usb transmit signed or unsigned?
						if ((sampleValue = source[sourcePos]) == -128
								||
							sampleValue == 127)
						{
							clipped[i] = true;
						}
						sourcePos++;
						break;
					case 16:
						// TODO does usb transmit signed or unsigned?
						if ((sampleValue = (source[sourcePos] & 0x000000FF) | (source[sourcePos+1] << 8)) == -32768
								||
							sampleValue == 32767)
						{
							clipped[i] = true;
						}
						sourcePos += 2;
						break;
					case 24:
						// TODO does usb transmit signed or unsigned?
						if ((sampleValue = (source[sourcePos] & 0x000000FF) | (source[sourcePos+1] << 8 & 0x0000FF00) | (source[sourcePos+2] << 16)) == -8388608
								||
							sampleValue == 8388607)
						{
							clipped[i] = true;
						}
						sourcePos += 3;
						break;
					case 32:
						// TODO does usb transmit signed or unsigned?
						if ((sampleValue = (source[sourcePos] & 0x000000FF) | (source[sourcePos+1] << 8 & 0x0000FF00) | (source[sourcePos+2] << 16 & 0x00FF0000) | (source[sourcePos+3] << 24 & 0xFF000000)) == -2147483648
								||
							sampleValue == 2147483647)
						{
							clipped[i] = true;
						}
						sourcePos += 4;
						break;
				}

				sumSquares[i] += ((float) sampleValue * sampleValue);
				sampleCounts[i]++;
				// A report is posted once sampleRate/2 samples, half a second, have built up for this
				// channel.
				if (sampleRate/2 <= sampleCounts[i])
				{
					double rms = 0;
					String text = null;
					// An RMS of zero means every sample was 0, so "muted" is shown in place of a
					// dB value.
					if ((rms = Math.sqrt(sumSquares[i] / sampleCounts[i])) > 0d)
					{
						// 0 dB corresponds to an RMS equal to 2^(bits-1); quieter signals give
						// negative values.
						float db = (float)(20d * Math.log10(rms)) - referenceLevel;
						text = dbFormat.format(db) + "dB " + ((!clipped[i]) ? "OK" : "CLIP");
					}
					else
					{
						text = "muted  , " + ((!clipped[i]) ? "OK" : "CLIP");
					}
					
					Message msg = handler.obtainMessage();
					msg.what = i;
					msg.obj = text;
					handler.sendMessage(msg);
					
					sumSquares[i] = 0;
					sampleCounts[i] = 0;
					clipped[i] = false;
					
				}
			}
		}
	}
}
