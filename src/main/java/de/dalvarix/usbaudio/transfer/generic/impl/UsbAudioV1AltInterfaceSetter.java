/*
 * Switches one fixed interface between a configured alternate setting and setting 0 through the
 * native interface. Both calls treat a return value of 0 as success. Any other value is logged
 * with the interface and setting numbers and reported as false.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import de.dalvarix.usbaudio.library.AbstractNativeInterface;
import de.dalvarix.usbaudio.transfer.generic.GenericAltInterfaceSetter;
import de.dalvarix.usbaudio.util.RingBufferLogger;

/**
 * The concrete alternate-interface setter for USB audio streams.
 *
 */
public class UsbAudioV1AltInterfaceSetter extends GenericAltInterfaceSetter
{
    private final int interfaceNumber;
    private final int altSetting;


    private final RingBufferLogger logger;

    public UsbAudioV1AltInterfaceSetter(final int interfaceNumber, final int altSetting)
    {
        this.interfaceNumber = interfaceNumber;
        this.altSetting = altSetting;
        logger = RingBufferLogger.getInstance();
    }

    @Override
    public final boolean setAltSetting(final AbstractNativeInterface nativeInterface)
    {
        // The interface and setting numbers are fixed at construction, so one instance always
        // selects the same pair.
        final int returnVal = nativeInterface.setAlternateInterface(interfaceNumber, altSetting);
        if (returnVal != 0)
        {
            logger.error("Error " + returnVal + " when setting altinterface " + altSetting + " of interface " + interfaceNumber);
            return false;
        }
        return true;
    }

    @Override
    public final boolean resetAltSetting(final AbstractNativeInterface nativeInterface)
    {
        // Alternate setting 0 is the zero-bandwidth setting of a USB audio streaming interface, so
        // this releases the stream's bandwidth.
        final int returnVal = nativeInterface.setAlternateInterface(interfaceNumber, 0);
        if (returnVal != 0)
        {

            logger.error("Error " + returnVal + " when setting altinterface 0 of interface " + interfaceNumber);
            return false;
        }
        return true;
    }

}
