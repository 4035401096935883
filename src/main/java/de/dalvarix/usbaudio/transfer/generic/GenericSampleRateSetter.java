package de.dalvarix.usbaudio.transfer.generic;

import de.dalvarix.usbaudio.library.AbstractNativeInterface;

/**
 * The abstract base class for specific implementations for switching the sample rate
 * of the audio streams.
 *
 */
public abstract class GenericSampleRateSetter
{
    /**
     * The USB audio implementation returns the rate the device reports, or -1 when setting it
     * failed.
     */
    public abstract int applySampleRate(final AbstractNativeInterface nativeInterface, final int sampleRate);
}
