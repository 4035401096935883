package de.dalvarix.usbaudio.library;

import de.dalvarix.usbaudio.request.AbstractControlRequest;
import de.dalvarix.usbaudio.request.FeatureUnitControlRequest;

/**
 * Base for the USB back end. The wait helpers here turn native timeouts into a
 * cancel-and-wait-again sequence.
 */
public abstract class AbstractNativeInterface {
	/**
	 * Within this class, only setDeviceOpenStatus changes this flag.
	 */
	private boolean deviceOpen;

	/**
	 * Initialize the USB stack
	 * @param options 
	 */
	public abstract int init(final int options);
	
	public abstract int createDeviceList();

	public abstract int setDeviceByPosition(int position);

	public abstract int getDeviceBusNumber();

	public abstract int getDeviceAddress();

	public abstract int getDeviceSpeed();
	
	public abstract int getDeviceNumConfigurations();
	
	public abstract int setDeviceByVidPid(int vid, int pid);
	
	public abstract int getVID();
	
	public abstract int getPID();
	
	public abstract int open();

	public abstract int openExisting(int fileDescriptor);
	
	public abstract int reset();

	public abstract int setConfiguration(int configurationValue);

	public abstract int getConfiguration();
	
	/**
	 * Read the descriptor of type (type) and index (index) from
	 * the device. The requested size starts at startLength and grows
	 * by step, up to maxLength, as long as the device returns empty data.
	 * @param type
	 * @param index
	 * @param startLength the first requested size
	 * @param maxLength the largest requested size
	 * @param step the increment of the requested size
	 * @return null on error or when maxLength is reached, or a byte array with the descriptor data
	 */
	public final byte[] readDescriptor(int type, int index, int startLength, int maxLength, int step)
	{
	  byte[] buffer = null;
	  boolean ok = false;
	  int configLength = startLength;
	  
	  // With startLength 18, maxLength 64 and step 32, the sizes tried are 18, 50 and 64, and an
	  // empty result at 64 gives up. step must be positive, or the size never grows and the loop
	  // repeats while the device keeps answering empty.
	  while (!ok)
    {
      buffer = getDescriptorFlexible(type, index, configLength);
      // A null result ends the loop at once, and no larger size is tried.
      if (buffer == null) ok = true; // not really ok, but it is the last try
      if (buffer != null)
      {
        if (buffer.length > 0)
        {
          ok = true; // we read it fine
        }
        else
        {
          // try again with a larger length, up to maxLength
          final int remaining = maxLength - configLength;
          // If startLength already reaches maxLength, the first empty answer gives up.
          if (remaining <= 0)
          {
            System.out.println("Giving up descriptor read at max specified size!");
            buffer = null;
            ok = true;
            continue;
          }
          
          // Math.min makes the last try land exactly on maxLength instead of passing it.
          configLength = configLength + Math.min(remaining, step);
          System.out.println("Re-try descriptor read with new size: " + configLength);
        }
      }
    }
	  
	  return buffer;
	  
	}
	
	/**
	 * Get the descriptor of type (type) and index (index) from
	 * the device.
	 * @param type
	 * @param index
	 * @param requestedSize the size of data that will be requested
	 * @return null on error, or a byte array with the descriptor data
	 */
	public abstract byte[] getDescriptorFlexible(int type, int index, int requestedSize);

	/**
	 * Read the string descriptor of index (index) in language (languageId) from
	 * the device. The requested size starts at startLength and grows
	 * by step, up to maxLength, as long as the device returns empty data.
	 * @param index
	 * @param languageId
	 * @param startLength the first requested size
	 * @param maxLength the largest requested size
	 * @param step the increment of the requested size
	 * @return null on error or when maxLength is reached, or a byte array with the descriptor data
	 */
  public final byte[] readStringDescriptor(int index, int languageId, int startLength, int maxLength, int step)
  {
    byte[] buffer = null;
    boolean ok = false;
    int configLength = startLength;
    
    while (!ok)
    {
      // Same growth and give-up rules as readDescriptor.
      buffer = getStringDescriptorFlexible(index, languageId, configLength);
      if (buffer == null) ok = true; // not really ok, but it is the last try
      if (buffer != null)
      {
        if (buffer.length > 0)
        {
          ok = true; // we read it fine
        }
        else
        {
          // try again with a larger length, up to maxLength
          final int remaining = maxLength - configLength;
          if (remaining <= 0)
          {
            System.out.println("Giving up descriptor read at max specified size!");
            buffer = null;
            ok = true;
            continue;
          }
          
          configLength = configLength + Math.min(remaining, step);
          System.out.println("Re-try string descriptor read with new size: " + configLength);
        }
      }
    }
    
    return buffer;
  }
	
  /**
   * Get the string descriptor of index (index) in language (languageId) from
   * the device.
   * @param index
   * @param languageId
   * @param requestedSize
   * @return null on error, or a byte array with the descriptor data
   */
  public abstract byte[] getStringDescriptorFlexible(final int index, final int languageId, final int requestedSize);
  
  /**
   * Returns the cached device descriptor of the device.
   * @return
   */
	public abstract byte[] getCachedDeviceDescriptor();
	
	public abstract byte[] getCachedConfigurationDescriptor(int configIndex, int totalLength);

	public abstract int claimInterface(int index);
	
	public abstract int detachKernelDriver(int index);
	
  public int handleFeatureUnitRequest(FeatureUnitControlRequest request, byte[] data, final boolean synchronous)
  {
    // The first 8 bytes stay zero for the setup packet, and the payload follows them.
    final byte[] buffer = new byte[8 + data.length];
    // the data goes after the first 8 bytes (setup packet)
    System.arraycopy(data, 0, buffer, 8, data.length);
    int res = 0;
    
    if (!synchronous)
    {
      res = allocateControlTransferBuffer(buffer.length);
      if (res < 0)
      {
        System.out.println("Generic feature unit request malloc error, code=" +res);
        return res;
      }
      
      // SET_UNIT is a host-to-device class request to an interface. wValue packs the selector high
      // and the channel low, e.g. selector 1 and channel 2 give 0x0102. wIndex packs the unit ID
      // and interface number the same way.
      res = scheduleControlTransfer(
          AbstractControlRequest.REQUEST_TYPE_SET_UNIT,
          AbstractControlRequest.REQUEST_CODE_V1_SET_CUR,
          ((request.getSelector() << 8) & 0xff00) | ((request.getChannel()) & 0xff),
          ((request.getUnitID() << 8) & 0xff00) | ((request.getInterfaceNr()) & 0xff),
          data.length,
          buffer,
          1000);
      if (res < 0)
      {
        System.out.println("Generic feature unit request control request problem (schedule), code=" +res);
      }
      else
      {
        // The completion wait uses its own 100 ms limit, separate from the 1000 passed when
        // scheduling.
        res = tryWaitControlTransferComplete(this, 100);
        if (0 != res)
        {
          System.out.println("Generic feature unit request control transfer status not good=" +res);
        }
      }
      
      // Reached after any schedule or wait result. An allocation failure returns before this
      // point.
      freeControlTransferBuffer();
    }
    else
    {
    
      // No allocate/free pair on this path. The payload goes from offset 0, without the 8 setup
      // bytes, as for every other synchronous transfer.
      res = syncControlTransfer(AbstractControlRequest.REQUEST_TYPE_SET_UNIT,
          AbstractControlRequest.REQUEST_CODE_V1_SET_CUR,
          ((request.getSelector() << 8) & 0xff00) | ((request.getChannel()) & 0xff),
          ((request.getUnitID() << 8) & 0xff00) | ((request.getInterfaceNr()) & 0xff),
          data,
          data.length,
          1000);
    }
    
    return res;
  }

  public abstract int syncControlTransfer(short requestType, short request, int value, int index, final byte[] buffer, int length, int timeout);

  public abstract int allocateControlTransferBuffer(final int length);

	public abstract int scheduleControlTransfer(short requestType, short requestCode, int value, int index, int length, byte[] buffer, int timeout);
	
  /**
   * Wait for a control transfer completion. If the transfer did not
   * complete within the timeout, it is cancelled and waited for once more.
   * 
   * @param interf
   * @param timeoutMillis
   * @return 0 for OK, otherwise an error or status code
   */
  public int tryWaitControlTransferComplete(final AbstractNativeInterface interf, final int timeoutMillis)
  {
    final long t0 = System.currentTimeMillis();
    int time = timeoutMillis;
    int code = 0;
    
    // 7: the wait timed out and the transfer is still pending
    do {
      // Locking interf orders these waits against other code that locks the same object.
      synchronized(interf)
      {
        code = interf.waitControlTransferComplete(time);
      }
      final long dt = System.currentTimeMillis() - t0;
      // The remaining time shrinks by elapsed time, e.g. timeoutMillis 100 and a wait that returns
      // 7 after 60 ms leave 40 ms for the next wait.
      time = timeoutMillis - (int) dt;
      // A negative wait result is replaced by the transfer status, so the loop continues only
      // while that status is 7.
      if (code < 0)
      {
        code = interf.getControlTransferStatus();
      }
    }
    while (7 == code && time > 0);
    
    if (code == 7)
    {
      interf.cancelControlTransfer();
      System.out.println("Cancel Control transfer because it did not complete!");
      
      final long t1 = System.currentTimeMillis();
      // After cancelling, a fresh full timeout is measured from t1, so the whole call can take
      // about twice timeoutMillis.
      time = timeoutMillis;
      
      do {
        synchronized(interf)
        {
          code = interf.waitControlTransferComplete(time);
        }
        final long dt = System.currentTimeMillis() - t1;
        time = timeoutMillis - (int) dt;
        if (code < 0)
        {
          code = interf.getControlTransferStatus();
        }
      }
      while (7 == code && time > 0);
    
    }
    
    
    // Status 5 is reported as -4. Every other code passes through unchanged.
    if (code == 5) code = -4;
    
    return code;

  }
  
	/**
	 * 
	 * @param timeout
	 * @return &lt; 0 on other errors, or 0 (which means we waited for the completion) or 7 (which means
	 * timeout expired) on success.
	 * @see #getControlTransferStatus()
	 */
	public abstract int waitControlTransferComplete(int timeout);
	
	public abstract int cancelControlTransfer();
	
	/**
	 * @return the status of the current control transfer, 7 while it has not completed
	 */
	public abstract int getControlTransferStatus();
	
	public abstract void finalizeControlTransfer(byte[] buffer);
	
	public abstract int freeControlTransferBuffer();
	
	public abstract int clearHalt(short endpointAddress);
	
	public abstract int setAlternateInterface(int iface, int alternateSetting);

	public abstract int allocateIsoTransfer(final int number, final int transferSize, final int numberPackets);
	
	public abstract int populateIsoTransfer(int number, byte[] buffer, final int[] len, final int endpoint, final int timeout);
	
	public abstract int submitIsoTransfer(int number);
	
	/**
	 * Prefer {@link AbstractNativeInterface#waitForIsoTransfer(AbstractNativeInterface, int)},
	 * which also handles timeout and cancellation.
	 * @param number
	 * @param timeout
	 * @return
	 */
	public abstract int waitIsoTransferComplete(int number, int timeout);
	
  /**
   * Wait up to 100 ms for the completion of an iso transfer. If it did not
   * complete, it is cancelled and waited for once more.
   * 
   * @param interf
   * @param number
   * @return 0 for OK, otherwise an error or status code
   */
  public static int waitForIsoTransfer(final AbstractNativeInterface interf, final int number)
  {
    // The limit is fixed. The cancel path below can add up to another 100 ms.
    final int timeoutMillis = 100;
    final long t0 = System.currentTimeMillis();
    int time = timeoutMillis;
    int code = 0;
    
    do {
      synchronized(interf)
      {
        code = interf.waitIsoTransferComplete(number, time);
      }
      final long dt = System.currentTimeMillis() - t0;
      time = timeoutMillis - (int) dt;
      if (code < 0)
      {
        code = interf.getIsoTransferStatus(number);
      }
    }
    while (7 == code && time > 0);
    
    if (code == 7)
    {
      interf.cancelIsoTransfer(number);
      System.out.println("Cancel ISO transfer " +number+ " because it did not complete!");
      
      final long t1 = System.currentTimeMillis();
      time = timeoutMillis;
      
      do {
        synchronized(interf)
        {
          code = interf.waitIsoTransferComplete(number, time);
        }
        final long dt = System.currentTimeMillis() - t1;
        time = timeoutMillis - (int) dt;
        if (code < 0)
        {
          code = interf.getIsoTransferStatus(number);
        }
      }
      while (7 == code && time > 0);
    
    }
    
    
    // Same mapping of 5 to -4 as in tryWaitControlTransferComplete.
    if (code == 5) code = -4;
    
    return code;
    
  }
	
	public abstract int getIsoTransferStatus(int number);
	
	public abstract int cancelIsoTransfer(int number);
	
	public abstract void flushIsoTransfer(int number, byte[] target);
	
	/**
	 * 
	 * @param number
	 * @param packetNumber
	 * @see #getIsoBufferLength(int, int)
	 */
	public abstract int getIsoBufferStatus(int number, int packetNumber);
		
	/**
	 * 
	 * @param number
	 * @param packetNumber
	 * @return The buffer length of the packet
	 * @see #getIsoBufferStatus(int, int)
	 */
	public abstract int getIsoBufferLength(final int number, final int packetNumber);
	
	public abstract void freeIsoTransfer(int number);

	public abstract int releaseInterface(int iface);

	public abstract void close();

	public abstract void closeExisting(int fileDescriptor);

	public abstract void destroyDeviceList();

	public abstract void exit();
	
	/**
	 * 
	 * @param isOpen true for open, false for not open
	 */
	public void setDeviceOpenStatus(boolean isOpen)
  {
	  deviceOpen = isOpen;
  }
	
	/**
	 * 
	 * @return true for open, false for not open
	 */
	public boolean getDeviceOpenStatus()
	{
	  return deviceOpen;
	}
	
}
