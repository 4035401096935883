/*
 * Captures audio from a USB device with an IsoCaptureThread and feeds it to the consumer set
 * through setConsumer. startProducing first configures and starts the consumer, then creates the
 * capture thread with a reference to that consumer. Stopping runs in the reverse order.
 * setConsumer and setAudioProperties must both be called before startProducing.
 */
package de.dalvarix.usbaudio.transfer.generic;

import android.os.Handler;

import de.dalvarix.usbaudio.library.AbstractNativeInterface;
import de.dalvarix.usbaudio.transfer.AudioConsumer;
import de.dalvarix.usbaudio.transfer.AudioProducer;
import de.dalvarix.usbaudio.transfer.AudioProperties;
import de.dalvarix.usbaudio.transfer.StreamingProperties;
import de.dalvarix.usbaudio.transfer.generic.impl.IsoCaptureThread;

import java.io.IOException;

public class GenericUsbAudioProducer implements AudioProducer
{
    private final AbstractNativeInterface nativeInterface;
    private final StreamingProperties streamingProperties;
    private final GenericSampleRateSetter sampleRateSetter;
    private final GenericAltInterfaceSetter altInterfaceSetter;
    private AudioConsumer consumer;
    private final Handler handler;

    private AudioProperties audioProperties;

    private IsoCaptureThread producerThread;

    /**
     * The public constructor of the producers. The parameters configure the operation for a specific driver.
     *
     * @param nativeInterface
     * @param streamingProperties
     * @param sampleRateSetter
     * @param altInterfaceSetter
     * @param handler
     */
    public GenericUsbAudioProducer(final AbstractNativeInterface nativeInterface, final StreamingProperties streamingProperties, final GenericSampleRateSetter sampleRateSetter, final GenericAltInterfaceSetter altInterfaceSetter, final Handler handler)
    {
        this.nativeInterface = nativeInterface;
        this.streamingProperties = streamingProperties;
        this.sampleRateSetter = sampleRateSetter;
        this.altInterfaceSetter = altInterfaceSetter;
        this.handler = handler;
    }

    @Override
    public void setConsumer(final AudioConsumer consumer)
    {
        this.consumer = consumer;
    }

    @Override
    public void setAudioProperties(final AudioProperties audioProperties)
    {
        this.audioProperties = audioProperties;
    }

    @Override
    public void startProducing() throws IOException
    {
        // The consumer is configured and started before the capture thread exists, so it is ready
        // when the first captured data arrives.
        consumer.setAudioProperties(audioProperties);

        consumer.startConsuming();

        // Each start creates a new daemon capture thread that delivers straight to the consumer;
        // the producer itself never touches sample data.
        producerThread = new IsoCaptureThread(nativeInterface, audioProperties, streamingProperties, sampleRateSetter, altInterfaceSetter, consumer, handler);
        producerThread.setDaemon(true);
        producerThread.start();
    }

    @Override
    public void pauseProducing()
    {
        consumer.pauseConsuming();

        producerThread.noOp();

    }

    @Override
    public void resumeProducing()
    {
        consumer.resumeConsuming();

        producerThread.noOp();
    }

    @Override
    public void stopProducing()
    {
        // The capture thread is stopped and joined before the consumer is stopped, so nothing is
        // delivered to a consumer that has already shut down. An interrupted join is printed and
        // shutdown carries on.
        producerThread.noOp();

        producerThread.requestStop();
        try
        {
            producerThread.join();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        producerThread = null;

        consumer.stopConsuming();
    }


}
