/*
 * Immutable settings for one isochronous stream, set once in the constructor and read through
 * getters. UsbAudioExample builds one per direction: endpoint, max packet size and both bit sizes
 * come from the parsed stream, while 8 packets per transfer and 4 transfers in flight are the
 * caller's choice.
 */
package de.dalvarix.usbaudio.transfer;

/**
 * How one isochronous stream is driven: its endpoint, the packets of each transfer, the transfers
 * in flight and the sample size on the wire.
 */
public class StreamingProperties
{
	private final short endpointAddress;
	private final int maxPacketSize;
	/** Packets per transfer. */
	private final int numberIsoPackets;
	/** Transfers in flight. */
	private final int pipelineSize;
	/** First native transfer slot used. */
	private final int firstTransferIndex;
	/** Bits a sample takes on the wire. */
	private final int transferBitSize;
	/** Bits of them in use. */
	private final int usedBitSize;
	/**
	 * UsbAudioExample passes the inverse of the stream's short-packet support, so this is true
	 * only when the endpoint doesn't accept short packets.
	 */
	private final boolean maxPacketSizeOnly;

	public StreamingProperties(short endpointAddress, int maxPacketSize, int numberIsoPackets, int pipelineSize,
			int firstTransferIndex, int transferBitSize, int usedBitSize, boolean maxPacketSizeOnly)
	{
		this.endpointAddress = endpointAddress;
		this.maxPacketSize = maxPacketSize;
		this.numberIsoPackets = numberIsoPackets;
		this.pipelineSize = pipelineSize;
		// UsbAudioExample gives the recording 0 and the playback 10, each with a pipeline of 4.
		this.firstTransferIndex = firstTransferIndex;
		this.transferBitSize = transferBitSize;
		this.usedBitSize = usedBitSize;
		this.maxPacketSizeOnly = maxPacketSizeOnly;
	}

	public short getEndpointAddress()
	{
		return endpointAddress;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public int getNumberIsoPackets()
	{
		return numberIsoPackets;
	}

	public int getPipelineSize()
	{
		return pipelineSize;
	}

	public int getFirstTransferIndex()
	{
		return firstTransferIndex;
	}

	public int getTransferBitSize()
	{
		return transferBitSize;
	}

	public int getUsedBitSize()
	{
		return usedBitSize;
	}

	public boolean isMaxPacketSizeOnly()
	{
		return maxPacketSizeOnly;
	}
}
