package de.dalvarix.usbaudio.transfer.generic;

import de.dalvarix.usbaudio.library.AbstractNativeInterface;

/**
 * The abstract base class for specific implementations for using the right alternate interface.
 *
 */
public abstract class GenericAltInterfaceSetter
{
    /**
     * Implementations return false when the device rejects the switch, so callers can abort before
     * streaming.
     */
    public abstract boolean setAltSetting(final AbstractNativeInterface nativeInterface);

    public abstract boolean resetAltSetting(final AbstractNativeInterface nativeInterface);

}
