/*
 * Sits between an upstream producer and a downstream consumer, taking samples in as an
 * AudioConsumer and driving the next stage as an AudioProducer. Float samples go to a
 * FloatPipeThread worker that exists only between startConsuming and stopConsuming. Each producing
 * call forwards its step to the downstream consumer and then sets the worker's pause flag, so
 * startConsuming must run before any of them or worker is still null.
 */
package de.dalvarix.usbaudio.transfer.generic;

import android.os.Handler;

import de.dalvarix.usbaudio.library.FilterInterface;
import de.dalvarix.usbaudio.transfer.AudioConsumer;
import de.dalvarix.usbaudio.transfer.AudioProducer;
import de.dalvarix.usbaudio.transfer.AudioProperties;
import de.dalvarix.usbaudio.transfer.generic.impl.FloatPipeThread;

import java.io.IOException;

public final class FilteredAudioStream implements AudioConsumer, AudioProducer
{
    final private FilterInterface filter;
    final private Handler handler;
    final private int blockSize;

    private FloatPipeThread worker;

    private AudioProperties audioProperties;

    private AudioConsumer consumer;

    private FilteredAudioStream(final Handler handler, final int blockSize) {
        this.handler = handler;
        this.blockSize = blockSize;
        filter = new FilterInterface();
    }

    @Override
    public final void setAudioProperties(final AudioProperties audioProperties)
    {
        // Stored first because startConsuming and startProducing read this field later; a null
        // argument fails here on getNumberChannels.
        this.audioProperties = audioProperties;
        //initialize the native filter
        filter.init(audioProperties.getNumberChannels());
    }

    @Override
    public final void setConsumer(final AudioConsumer consumer)
    {
        this.consumer = consumer;
    }

    @Override
    public final void startProducing() throws IOException
    {
        // Downstream receives the same properties this stage got before it starts. setPaused(true)
        // sets the worker's paused flag to false, and setPaused(false) in the pause and stop calls
        // sets it to true.
        consumer.setAudioProperties(audioProperties);
        consumer.startConsuming();
        worker.setPaused(true);

    }

    @Override
    public final void pauseProducing()
    {
        consumer.pauseConsuming();
        worker.setPaused(false);
    }

    @Override
    public final void resumeProducing()
    {
        consumer.resumeConsuming();
        worker.setPaused(true);
    }

    @Override
    public final void stopProducing()
    {
        consumer.stopConsuming();
        worker.setPaused(false);
    }

    @Override
    public final void consume(final byte[] readBuffer, final int offset, final int length) throws IOException
    {
        worker.checkState();


    }

    @Override
    public final void consume(final float[] floatData, final int offset, final int length) throws IOException
    {
        // Only this overload hands samples to the worker, which packs them into its pipe.
        worker.writeFloats(floatData, offset, length);
    }

    @Override
    public final void startConsuming() throws IOException
    {
        // Each start builds a fresh worker from the stored properties and blockSize; daemon status
        // keeps it from holding the process open.
        worker = new FloatPipeThread(audioProperties, blockSize, handler);
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public final void pauseConsuming()
    {
        worker.clearState();
    }

    @Override
    public final void resumeConsuming()
    {
        worker.clearState();
    }


    @Override
    public final void stopConsuming()
    {
        // join blocks until the worker's run returns. An interruption is only printed and the
        // reference is still cleared, so a new startConsuming is required before further use.
        worker.clearState();
        worker.requestStop();
        try
        {
            worker.join();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        worker = null;
    }

}
