/*
 * Plays audio to a USB device by handing samples to an IsoPlaybackThread. The constructor keeps
 * the driver-specific pieces: native interface, streaming properties, rate setter, alt-interface
 * setter, buffer size and handler. startConsuming passes them to a new thread. setAudioProperties
 * must come first, because the thread is built from whatever audioProperties holds at that moment.
 * Between startConsuming and stopConsuming, the consume overloads write byte or float data
 * straight into that thread.
 */
package de.dalvarix.usbaudio.transfer.generic;

import android.os.Handler;

import de.dalvarix.usbaudio.library.AbstractNativeInterface;
import de.dalvarix.usbaudio.transfer.AudioConsumer;
import de.dalvarix.usbaudio.transfer.AudioProperties;
import de.dalvarix.usbaudio.transfer.StreamingProperties;
import de.dalvarix.usbaudio.transfer.generic.impl.IsoPlaybackThread;

import java.io.IOException;

public class GenericUsbAudioConsumer implements AudioConsumer
{

    private final AbstractNativeInterface nativeInterface;
    private final StreamingProperties streamingProperties;
    private final GenericSampleRateSetter sampleRateSetter;
    private final GenericAltInterfaceSetter altInterfaceSetter;
    private final int bufferSize;
    private AudioProperties audioProperties;

    /**
     * Null before startConsuming and after stopConsuming; calling consume or pause at those times
     * fails with a NullPointerException.
     */
    private IsoPlaybackThread consumerThread;

    private final Handler handler;

    /**
     * The public constructor of the consumer. The parameters configure the operation for a specific driver.
     *
     * @param nativeInterface
     * @param streamingProperties
     * @param sampleRateSetter
     * @param altInterfaceSetter
     * @param bufferSize
     * @param handler
     */
    public GenericUsbAudioConsumer(final AbstractNativeInterface nativeInterface, final StreamingProperties streamingProperties, final GenericSampleRateSetter sampleRateSetter, final GenericAltInterfaceSetter altInterfaceSetter, final int bufferSize, final Handler handler)
    {
        this.nativeInterface = nativeInterface;
        this.streamingProperties = streamingProperties;
        this.sampleRateSetter = sampleRateSetter;
        this.altInterfaceSetter = altInterfaceSetter;
        this.bufferSize = bufferSize;
        this.handler = handler;
    }

    @Override
    public void setAudioProperties(final AudioProperties audioProperties)
    {
        this.audioProperties = audioProperties;
    }

    @Override
    public void consume(final byte[] readBuffer, final int offset, final int length) throws IOException
    {
        consumerThread.writeData(readBuffer, offset, length);
    }

    @Override
    public void consume(final float[] readBuffer, final int offset, final int length) throws IOException
    {
        consumerThread.writeFloatData(readBuffer, offset, length);
    }


    @Override
    public void startConsuming() throws IOException
    {
        // A new thread per start, so a stop followed by a start picks up any changed audio
        // properties; daemon status keeps it from holding the process open.
        consumerThread = new IsoPlaybackThread(nativeInterface, audioProperties, streamingProperties, sampleRateSetter, altInterfaceSetter, bufferSize, handler);
        consumerThread.setDaemon(true);
        consumerThread.start();

    }

    @Override
    public void pauseConsuming()
    {
        // Pausing and resuming only call noOp on the thread; no stream state is changed here.
        consumerThread.noOp();
    }

    @Override
    public void resumeConsuming()
    {
        consumerThread.noOp();
    }


    @Override
    public void stopConsuming()
    {
        consumerThread.noOp();
        // Stop is requested first and then joined, so this call blocks until the playback thread
        // has finished. An interruption is printed and the reference is cleared anyway.
        consumerThread.requestStop();
        try
        {
            consumerThread.join();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        consumerThread = null;
    }
}
