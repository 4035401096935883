/*
 * Computes a per-channel signal level and a clip flag from the raw interleaved PCM packets that
 * IsoStreamTask queues, working on its own thread. It takes packets one at a time from the shared
 * list and decodes signed little-endian samples of 8, 16, 24 or 32 bits. It accumulates squared
 * samples per channel across packets. About every half second of audio it sends a text reading
 * ("xx.xxdB OK/CLIP" or "muted") to the handler, tagged with the channel index in what.
 */
package de.dalvarix.usbaudio.transfer.isochronous;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

final class LevelMeterThread extends Thread {
	
	private final ArrayList buffers;
	private final Handler handler;
	private final int channels;
	private final int bitSize;
	/**
	 * Holds the sample rate; a report is made after half this many samples per channel, e.g. every
	 * 24000 samples at 48000 Hz.
	 */
	private final int reportPeriod;

	/**
	 * Per-channel accumulators that persist across packets, so one reading can span many of them;
	 * they have room for five channels.
	 */
	private float[] levelSums={0f, 0f, 0f, 0f, 0f};
	private int[] sampleCounts=new int[5];
	private boolean[] clipFlags=new boolean[5];
	
	/**
	 * Volatile so that a stop set from the streaming thread is seen by this loop.
	 */
	private volatile boolean stopRequested=false;
	
	public LevelMeterThread (ArrayList buffers, Handler handler, int channels, int bitSize, int sampleRate) {
		this.buffers=buffers;
		this.handler=handler;
		this.channels=channels;
		this.bitSize=bitSize;
		this.reportPeriod=sampleRate;
	}
	
	@Override
	public final void run(){
		
		while(this.stopRequested==false) {
			byte[] data=null;
			synchronized(buffers) {
				while(buffers.size()==0 && stopRequested==false){
					try {
						// The 100 ms timeout lets the loop recheck the stop flag even when no
						// notify arrives.
						buffers.wait(100);
					} catch (InterruptedException exception) {}
				}
				if(buffers.size()>0) {
					// The oldest packet is taken first; decoding happens outside the lock so the
					// producer is not held up.
					data=(byte[]) buffers.remove(0);
				}
			}
			int offset=0;
			if(data!=null && data.length>0) {
				processBlock(data, offset, data.length, channels, bitSize, reportPeriod);
			}
		}
		
	}
	
	public final void requestStop() {
		this.stopRequested=true;
	}

	private void processBlock(byte[] data, int offset, int length, int channels, int bitSize, int reportPeriod) {
		int index=0;
		int increment=0;
		float referenceLevel=0f;
		// For a multi-byte size, increment is (bytes per sample − 1) × channels and is used in the
		// loop bound below.
		switch(bitSize) {
		case 8:
			increment=0;
			// This value is subtracted from 20*log10(rms), so full scale input reads near 0 dB,
			// e.g. 16 bit subtracts 20*log10(32768), about 90.31.
			referenceLevel=(float) (20*Math.log10(128.0));
			break;
		case 16:
			increment=1*channels;
			referenceLevel=(float) (20*Math.log10(32768.0));
			break;
		case 24:
			increment=2*channels;
			referenceLevel=(float) (20*Math.log10(8388608.0));
			break;
		case 32:
			increment=3*channels;
			referenceLevel=(float) (20*Math.log10(2147483648.0));
			break;
		default:
			break;
		}
		int sample=0;
			
		// The loop continues only while the current index is more than increment bytes before the
		// end of the data.
		while(index<length+offset-increment) {
			for(int ch=0; ch<channels; ch++) {
				switch(bitSize) {
				case 8:
					sample = data[index];
					if(sample==-128 || sample==127){
						clipFlags[ch]=true;
					}
					index+=1;
					break;
				case 16:
					// Low byte masked, high byte sign-extended by the shift; bytes 0xFF, 0x7F give
					// 32767, which sets the clip flag.
					sample  = (data[index+0] & 0x00FF);
					sample |= (data[index+1] << 8);
					if(sample==-32768 || sample==32767){
						clipFlags[ch]=true;
					}
					index+=2;
					break;
					
				case 24:
					sample  = (data[index+0] & 0x000000FF);
					sample |= (data[index+1] << 8 & 0x0000FF00);
					// The unmasked top byte carries the sign, so values span −8388608 to 8388607.
					sample |= (data[index+2] << 16);
					if(sample==-8388608 || sample==8388607){
						clipFlags[ch]=true;
					}
					index+=3;
					break;
					
				case 32:
					sample  = (data[index+0] & 0x000000FF);
					sample |= (data[index+1] << 8 & 0x0000FF00);
					sample |= (data[index+2] << 16 & 0x00FF0000);
					sample |= ((int)data[index+3] << 24 & 0xFF000000L);
					if(sample==-2147483648 || sample==2147483647){
						clipFlags[ch]=true;
					}
					index+=4;
					break;

				}
				
				// The squared samples are summed in float for the RMS.
				levelSums[ch]+=(float)sample*sample;
				sampleCounts[ch]++;
				if(reportPeriod/2<=sampleCounts[ch]) {
					double rms=Math.sqrt(levelSums[ch]/sampleCounts[ch]);
					String reportText=null;
					if(rms>0d) {
						// For example, a 16-bit RMS of 3277 gives 70.31 − 90.31 = −20.00, shown as
						// "-20.00dB".
						float reportDb=(float) (20*Math.log10(rms))-referenceLevel;
						reportText=IsoStreamTask.dbFormat.format(reportDb)+"dB "+(clipFlags[ch]==false?"OK":"CLIP");
					}
					else {
						// silence
						reportText="muted  , "+(clipFlags[ch]==false?"OK":"CLIP");
					}
					Message msg=handler.obtainMessage();
					msg.what=ch;
					msg.obj=reportText;
					handler.sendMessage(msg);
					
					// All three values reset after each report, so a CLIP mark covers only the
					// interval just reported.
					levelSums[ch]=0f;
					sampleCounts[ch]=0;
					clipFlags[ch]=false;
				}
			}
		}
		
	}
}
