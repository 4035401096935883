package de.dalvarix.usbaudio.library;

/**
 * Every native method binds by JNI naming to a function in the usbaudio109 library. Renaming a
 * method, this class or its package breaks that binding, and the call then throws
 * UnsatisfiedLinkError. The argument order is also fixed on the native side. syncControlTransfer
 * takes buffer before length, and scheduleControlTransfer takes length before buffer. Changing
 * either order needs a matching native change. Timeouts given to the wait methods are in
 * milliseconds, as the helpers in AbstractNativeInterface compute them.
 */
public class NativeInterface extends AbstractNativeInterface {

	/**
	 * Each construction calls loadLibrary again. Later loads of the same name in one class loader
	 * are ignored, so several instances share one native library.
	 */
	public NativeInterface()
	{
		// Throws UnsatisfiedLinkError when the library cannot be found on the library path, so no
		// instance exists without its native side.
		System.loadLibrary("usbaudio109");
	}

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#init(int)
	 */
	@Override
	public native int init(final int options);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#createDeviceList()
	 */
	@Override
	public native int createDeviceList();

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#setDeviceByPosition(int)
	 */
	@Override
	public native int setDeviceByPosition(int position);

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getDeviceBusNumber()
	 */
	@Override
	public native int getDeviceBusNumber();

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getDeviceAddress()
	 */
	@Override
	public native int getDeviceAddress();
	
	/* (non-Javadoc)
   * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getDeviceSpeed()
   */
	@Override
  public native int getDeviceSpeed();

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getDeviceNumConfigurations()
	 */
	@Override
	public native int getDeviceNumConfigurations();
	
	/**
	 * Not declared in AbstractNativeInterface, so it is reachable only through a NativeInterface
	 * reference.
	 */
	public native int allocatePrivateDevice();

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#setDeviceByVidPid(int, int)
	 */
	@Override
	public native int setDeviceByVidPid(final int vid, final int pid);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getVID()
	 */
	@Override
	public native int getVID();
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getPID()
	 */
	@Override
	public native int getPID();

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#open()
	 */
	@Override
	public native int open();
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#openExisting(int)
	 */
	@Override
	public native int openExisting(final int fileDescriptor);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#reset()
	 */
	@Override
	public native int reset();

	/* (non-Javadoc)
   * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#setConfiguration(int)
   */
	@Override
  public native int setConfiguration(final int configurationValue);

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getConfiguration()
	 */
	@Override
	public native int getConfiguration();
  
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getDescriptorFlexible(int, int, int)
	 */
	@Override
	public native byte[] getDescriptorFlexible(final int type, final int index, final int requestedSize);
  
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getStringDescriptorFlexible(int, int, int)
	 */
	@Override
  public native byte[] getStringDescriptorFlexible(final int index, final int languageId, final int requestedSize);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getCachedDeviceDescriptor()
	 */
	@Override
	public native byte[] getCachedDeviceDescriptor();
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getCachedConfigurationDescriptor(int, int)
	 */
	@Override
	public native byte[] getCachedConfigurationDescriptor(int configIndex, int totalLength);

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#claimInterface(int)
	 */
	@Override
	public native int claimInterface(final int index);
	
  /* (non-Javadoc)
   * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#detachKernelDriver(int)
   */
	@Override
  public native int detachKernelDriver(final int index);

	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#syncControlTransfer(short, short, int, int, byte[], int, int)
	 */
  @Override
	public native int syncControlTransfer(final short requestType, final short requestCode, final int value, final int index, 
			final byte[] buffer, final int length, final int timeout);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#allocateControlTransferBuffer(int)
	 */
	@Override
  public native int allocateControlTransferBuffer(final int length);

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#scheduleControlTransfer(short, short, int, int, int, byte[], int)
	 */
	@Override
  public native int scheduleControlTransfer(final short requestType, final short requestCode, final int value, final int index, 
			final int length, final byte[] buffer, final int timeout);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#waitControlTransferComplete(int)
	 */
	@Override
	public native int waitControlTransferComplete(final int timeout);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#cancelControlTransfer()
	 */
	@Override
	public native int cancelControlTransfer();
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getControlTransferStatus()
	 */
	@Override
	public native int getControlTransferStatus();
	

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#finalizeControlTransfer(byte[])
	 */
	@Override
	public native void finalizeControlTransfer(final byte[] data);

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#freeControlTransferBuffer()
	 */
	@Override
	public native int freeControlTransferBuffer();
	
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#clearHalt(short)
	 */
	@Override
  public native int clearHalt(final short endpointAddress);
	
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#setAlternateInterface(int, int)
	 */
	@Override
  public native int setAlternateInterface(final int iface, final int alternateSetting);

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#allocateIsoTransfer(int, int, int)
	 */
	@Override
	public native int allocateIsoTransfer(final int number, final int transferSize, final int numberPackets);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#populateIsoTransfer(int, byte[], int[], int, int)
	 */
	@Override
	public native int populateIsoTransfer(final int number, final byte[] buffer, final int[] len, 
			final int endpoint, final int timeout);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#submitIsoTransfer(int)
	 */
	@Override
	public native int submitIsoTransfer(int number);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#waitIsoTransferComplete(int, int)
	 */
	@Override
  public native int waitIsoTransferComplete(int number, int timeout);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getIsoTransferStatus(int)
	 */
	@Override
  public native int getIsoTransferStatus(int number);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#cancelIsoTransfer(int)
	 */
	@Override
  public native int cancelIsoTransfer(int number);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#flushIsoTransfer(int, byte[])
	 */
	@Override
  public native void flushIsoTransfer(int number, final byte[] target);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getIsoBufferStatus(int, int)
	 */
	@Override
	public native int getIsoBufferStatus(final int number, final int packetNumber);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#getIsoBufferLength(int, int)
	 */
	@Override
  public native int getIsoBufferLength(final int number, final int packetNumber);
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#freeIsoTransfer(int)
	 */
	@Override
	public native void freeIsoTransfer(final int number);

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#releaseInterface(int)
	 */
	@Override
	public native int releaseInterface(final int iface);

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#close()
	 */
	@Override
	public native void close();
	
	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#closeExisting(int)
	 */
	@Override
	public native void closeExisting(int fileDescriptor);

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#destroyDeviceList()
	 */
	@Override
	public native void destroyDeviceList();
	
	/**
	 * Like allocatePrivateDevice, this exists only on NativeInterface and cannot be called through
	 * the abstract type.
	 */
	public native void freePrivateDevice();

	/* (non-Javadoc)
	 * @see de.dalvarix.usbaudio.library.AbstractNativeInterface#exit()
	 */
	@Override
	public native void exit();

}
