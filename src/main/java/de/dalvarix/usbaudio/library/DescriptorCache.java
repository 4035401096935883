package de.dalvarix.usbaudio.library;

import de.dalvarix.usbaudio.descriptor.common.ConfigurationDescriptor;
import de.dalvarix.usbaudio.descriptor.common.DeviceDescriptor;
import de.dalvarix.usbaudio.descriptor.common.DeviceQualifierDescriptor;
import de.dalvarix.usbaudio.descriptor.common.StringDescriptor;

import java.util.ArrayList;

/**
 * Implementation of the cached descriptors.
 */
public final class DescriptorCache extends AbstractNativeInterface
{
	/**
	 * Each list holds raw descriptor byte arrays in the order they were added, and that order is
	 * the index getDescriptor uses. Duplicates are kept and nothing is ever removed.
	 */
	private final ArrayList stringDescriptors = new ArrayList();
	private final ArrayList configurationDescriptors = new ArrayList();
	private final ArrayList deviceDescriptors = new ArrayList();
	private final ArrayList qualifierDescriptors = new ArrayList();
	private final ArrayList otherSpeedDescriptors = new ArrayList();
	
	/**
	 * Adds a new device descriptor to the list of supported descriptor.
	 * @param descriptor New device descriptor.
	 */
	public void addDeviceDescriptor(byte[] descriptor)
	{
		// The add methods are public, so a caller fills the lists before handing the cache to a parser.
		deviceDescriptors.add(descriptor);
	}
	
	/**
	 * Adds a new configuration descriptor to the list of supported descriptors.
	 * @param descriptor New configuration descriptor.
	 */
	public void addConfigurationDescriptor(byte[] descriptor)
	{
		configurationDescriptors.add(descriptor);
	}
	
	/**
	 * Adds a new string descriptor to the list of supported descriptors.
	 * @param descriptor New string descriptor.
	 */
	public void addStringDescriptor(byte[] descriptor)
	{
		stringDescriptors.add(descriptor);
	}
	
	/**
	 * Adds a new qualifier descriptor to the list of supported descriptor.
	 * @param descriptor New qualifier descriptor.
	 */
	public void addQualifierDescriptor(byte[] descriptor)
	{
		qualifierDescriptors.add(descriptor);
	}
	
	/**
	 * Adds a new other speed descriptor to the list of supported descriptors.
	 * @param descriptor New other speed descriptor.
	 */
	public void addOtherSpeedDescriptor(byte[] descriptor)
	{
		otherSpeedDescriptors.add(descriptor);
	}

	@Override
	public final int init(int autodetachKernel)
	{
		// This returns 0 without touching any device, like the other device and transfer methods
		// below. Only the descriptor getters read cached state.
		return 0;
	}

	@Override
	public final int createDeviceList()
	{
		return 0;
	}

	@Override
	public final int setDeviceByPosition(int position)
	{
		return 0;
	}

	@Override
	public final int getDeviceBusNumber()
	{
		return 0;
	}

	@Override
	public final int getDeviceAddress()
	{
		return 0;
	}

	@Override
	public final int getDeviceNumConfigurations()
	{
		// The count comes from the cached configuration descriptors, so it is 0 until one is
		// added.
		return configurationDescriptors.size();
	}

	@Override
	public final int getDeviceSpeed()
	{
		return 0;
	}

	@Override
	public final int setDeviceByVidPid(int vid, int pid)
	{
		return 0;
	}

	@Override
	public final int getVID()
	{
		return 0;
	}

	@Override
	public final int getPID()
	{
		return 0;
	}

	@Override
	public final int openExisting(int fileDescriptor)
	{
		return 0;
	}

	@Override
	public final int open()
	{
		return 0;
	}

	@Override
	public final int reset()
	{
		return 0;
	}

	@Override
	public final int setConfiguration(int configurationValue)
	{
		return 0;
	}

	@Override
	public final int getConfiguration()
	{
		return 0;
	}
	
	/**
	 * The type numbers are the USB descriptor types: 1 device, 2 configuration, 3 string, 6 device
	 * qualifier, 7 other speed configuration. Only a string index past the end and an empty
	 * qualifier list yield null. Any other out-of-range index, including a negative string index,
	 * makes ArrayList throw IndexOutOfBoundsException.
	 */
	private byte[] getDescriptor(int type, int index)
	{		
		switch (type)
		{
		case DeviceDescriptor.TYPE_DEVICE:
			return (byte[])deviceDescriptors.get(index);
		case ConfigurationDescriptor.TYPE_CONFIGURATION:
			return (byte[])configurationDescriptors.get(index);
		case StringDescriptor.TYPE_STRING:
			if (stringDescriptors.size() <= index)
			{
				// return null instead of throwing for a missing index
				return null;
			}
			return (byte[])stringDescriptors.get(index);
		case DeviceQualifierDescriptor.TYPE_DEVICE_QUALIFIER:
			// return null if no qualifier descriptor is cached
			if (qualifierDescriptors.size() == 0)
			{
				return null;
			}
			else
			{
				return (byte[])qualifierDescriptors.get(index);
			}
		case ConfigurationDescriptor.TYPE_OTHER_SPEED_CONFIGURATION:
			return (byte[])otherSpeedDescriptors.get(index);
		default:
			// Unknown types are logged to stderr and give an empty array. Callers must therefore
			// tell null (types 3 and 6) apart from a zero-length result.
			System.err.println("No descriptor type="+type+" supported!");
			// return empty array instead of null
			return new byte[0];
		}
	}

	@Override
	public final byte[] getDescriptorFlexible(int type, int index, int expectedLength)
	{
		// expectedLength is ignored; the cached array is returned at whatever length it was
		// stored.
		return getDescriptor(type, index);
	}
	
	private byte[] getStringDescriptor(int index)
	{
		if (stringDescriptors.size() <= index)
		{
			// return null instead of throwing for a missing index
			return null;
		}
		return (byte[])stringDescriptors.get(index);
	}

	@Override
	public final byte[] getStringDescriptorFlexible(int index, int languageId, int maxLength)
	{
		// languageId and maxLength are ignored, so every language sees the same cached string.
		return getStringDescriptor(index);
	}

	@Override
	public final byte[] getCachedDeviceDescriptor()
	{
		// Index 0 is the first device descriptor added; with none cached this throws.
		return getDescriptor(DeviceDescriptor.TYPE_DEVICE, 0);
	}

	@Override
	public final byte[] getCachedConfigurationDescriptor(int configurationIndex, int expectedLength)
	{
		return getDescriptor(ConfigurationDescriptor.TYPE_CONFIGURATION, configurationIndex);
	}

	@Override
	public final int claimInterface(int interfaceIndex)
	{
		return 0;
	}

	@Override
	public final int detachKernelDriver(int interfaceIndex)
	{
		return 0;
	}

	@Override
	public final int syncControlTransfer(short requestType, short request, int value, int index, byte[] buffer, int length, int timeout)
	{
		return 0;
	}

	@Override
	public final int allocateControlTransferBuffer(int bufferLength)
	{
		return 0;
	}

	@Override
	public final int scheduleControlTransfer(short requestType, short request, int value, int index, int length, byte[] buffer, int timeout)
	{
		return 0;
	}
	
	@Override
	public final int waitControlTransferComplete(int timeout)
	{
		return 0;
	}

	@Override
	public final int cancelControlTransfer()
	{
		return 0;
	}

	@Override
	public final int getControlTransferStatus()
	{
		return 0;
	}

	@Override
	public final void finalizeControlTransfer(byte[] buffer)
	{
	}

	@Override
	public final int freeControlTransferBuffer()
	{
		return 0;
	}

	@Override
	public final int clearHalt(short endpoint)
	{
		return 0;
	}

	@Override
	public final int setAlternateInterface(int interfaceIndex, int alternateIndex)
	{
		return 0;
	}

	@Override
	public final int allocateIsoTransfer(int transfer, int transferSize, int numberPackets)
	{
		return 0;
	}

	@Override
	public final int populateIsoTransfer(int transfer, byte[] buffer, int[] lengthBytes, int endpoint, int timeout)
	{
		return 0;
	}

	@Override
	public final int submitIsoTransfer(int transfer)
	{
		return 0;
	}
	
	@Override
	public final int waitIsoTransferComplete(int transfer, int timeout)
	{
		return 0;
	}

	@Override
	public final int getIsoTransferStatus(int transfer)
	{
		return 0;
	}

	@Override
	public final int cancelIsoTransfer(int transfer)
	{
		return 0;
	}

	@Override
	public final void flushIsoTransfer(int transfer, byte[] buffer)
	{
	}

	@Override
	public final int getIsoBufferStatus(int transfer, int packet)
	{
		return 0;
	}

	@Override
	public final int getIsoBufferLength(int transfer, int packet)
	{
		return 0;
	}

	@Override
	public final void freeIsoTransfer(int transfer)
	{
	}

	@Override
	public final int releaseInterface(int interfaceIndex)
	{
		return 0;
	}

	@Override
	public final void closeExisting(int fileDescriptor)
	{
	}

	@Override
	public final void close()
	{
	}

	@Override
	public final void destroyDeviceList()
	{
	}

	@Override
	public final void exit()
	{
	}

}
