package de.dalvarix.usbaudio.request;

import de.dalvarix.usbaudio.transfer.generic.GenericSampleRateSetter;

/**
 * Instances of this class contain information about the streaming endpoints 
 * of an audio interface.
 */
public class StreamingControlRequest
{
	/** 
	 * Line separator character sequence. 
	 */
	public final static String NEWLINE = "\n";

	/**
	 * Default setting value.
	 */
	public final static short DEFAULT_SETTING = 1;
	
	/** 
	 * Whether the control request represents a record control. Otherwise, playback 
	 * is assumed. 
	 */
	private final boolean recording;
	
	/* 
	 * Values to address the USB audio interface. 
	 */
	
	/** Global interface number. */
	private final short interfaceNumber;
	
	/** Alternate setting identification number. */
	private final short alternateSetting;
	
	/* 
	 * Values about audio data. 
	 */
	
	/** 
	 * Number of bits available. This size reflects the size of the native value type, 
	 * that is 8, 16, or 24 bits.
	 */
	private final short bitSize;
	
	/** 
	 * Number of bits actually used. Can be smaller than the bit size.
	 */
	private final short usedBitSize;
	
	/** Number of independent channels. */
	private final short numberChannels;
	
	/** Int-Array of sample rates (in Hz). */
	private final int[] supportedSampleRates;
	
	/*
	 * Values about packets. 
	 */
	
	/** Endpoint address. Indicates direction, as well. */
	private final short endpoint;
	
	/** Bytes per packet. */
	private final int maxPacketSize;
	
	/** Whether is possible to send a packet with less than the maximum number of bytes. */ 
	private final boolean shortPacketsSupported; 

	/** Whether it is necessary to configure the sampling frequency. */
	private final boolean configureSamplingFrequency;
	
	/** 
	 * A <code>GenericSampleRateSetter</code> instance, for generic sample rates. 
	 */
	private final GenericSampleRateSetter sampleRateSetter;
	
	/**
	 * The sample rate array is stored by reference, not copied, so later changes by the caller
	 * show up in this request.
	 */
	public StreamingControlRequest(boolean recording, 
									short interfaceNumber, 
									short alternateSetting,
									short bitSize, 
									short usedBitSize, 
									short numberChannels, 
									int[] supportedSampleRates, 
									short endpoint, 
									int maxPacketSize, 
									boolean shortPacketsSupported, 
									boolean configureSamplingFrequency, 
									GenericSampleRateSetter sampleRateSetter)
	{
		super();

		this.recording = recording;
		this.interfaceNumber = interfaceNumber;
		this.alternateSetting = alternateSetting;
		this.bitSize = bitSize;
		this.usedBitSize = usedBitSize;
		this.numberChannels = numberChannels;
		this.supportedSampleRates = supportedSampleRates;
		this.endpoint = endpoint;
		this.maxPacketSize = maxPacketSize;
		this.shortPacketsSupported = shortPacketsSupported;
		this.configureSamplingFrequency = configureSamplingFrequency;
		this.sampleRateSetter = sampleRateSetter;
	}
	
	public boolean isRecord()
	{
		return recording;
	}
		
	public short getInterface()
	{
		return interfaceNumber;
	}
	
	public short getAlternateSetting()
	{
		return alternateSetting;
	}
	
	public short getBitSize()
	{
		return bitSize;
	}
	
	public short getUsedBitSize()
	{
		return usedBitSize;
	}
	
	public short getNumberChannels()
	{
		return numberChannels;
	}
	
	public int[] getSupportedSampleRates()
	{
		// Returns the stored array itself; changing its elements changes this request.
		return supportedSampleRates;
	}
	
	/**
	 * The endpoint is held as a short and printed in decimal, so address 0x81 appears as 129.
	 */
	public short getEndpoint()
	{
		return endpoint;
	}
	
	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	
	public boolean getShortPacketsSupported()
	{
		return shortPacketsSupported;
	}
	
	public boolean getConfigureSamplingFrequency()
	{
		return configureSamplingFrequency;
	}
	
	/**
	 * Private, so the setter cannot be read from outside this class.
	 */
	private GenericSampleRateSetter getSampleRateSetter()
	{
		return sampleRateSetter;
	}
	
	/**
	 * The text is built in one buffer and printed with a single call so the lines come out
	 * together. It shows usedBitSize, not bitSize. supportedSampleRates must not be null here, and
	 * an empty array prints no rate lines.
	 */
	public final void printSummary()
	{
		StringBuffer buf = new StringBuffer();
		
		// NEWLINE is always "\n", whatever the platform line separator is.
		buf.append("Streaming control request:"+NEWLINE);
		buf.append("--------------------------"+NEWLINE);
		buf.append(((recording) ? "Record" : "Playback")+" Int="+interfaceNumber+" Alt="+alternateSetting+NEWLINE);
		buf.append("Bits="+usedBitSize+" Channels="+numberChannels+NEWLINE);
		for (int i=0; i<supportedSampleRates.length; i++)
		{
			buf.append("Sample rate="+supportedSampleRates[i]+NEWLINE);
		}
		buf.append("EP="+endpoint+" MaxPackets="+maxPacketSize+" ShortPackets="+shortPacketsSupported+" SetSamplingFreq="+configureSamplingFrequency+NEWLINE);
		System.out.print(buf.toString());
	}
	
	/**
	 * This method prints Java source code of a constructor call that recreates
	 * this request.
	 */	
	private void printConstructorTemplate()
	{
		System.out.println("// constructor template");
		System.out.println("new StreamingControlRequest(");
		System.out.println(recording+", (short) "+interfaceNumber+", (short) "+alternateSetting+",");
		System.out.println("(short) "+bitSize+", (short) "+usedBitSize+", (short) "+numberChannels+",");
		// loop through array of sample rates
		System.out.println("new int[]{");
		for (int i=0; i<supportedSampleRates.length; i++)
		{
			System.out.print(supportedSampleRates[i]);
			// A separator goes only between elements, so {44100, 48000} prints as "44100, 48000".
			if ((i+1) != supportedSampleRates.length)
			{
				System.out.print(", ");
			}
		}
		System.out.println("},");
		// Numbers print in decimal, with (short) casts where the constructor expects shorts.
		System.out.println("(short) "+endpoint+", "+maxPacketSize+", "+shortPacketsSupported+", "+configureSamplingFrequency+");");
		System.out.println();		
	}
	
}
