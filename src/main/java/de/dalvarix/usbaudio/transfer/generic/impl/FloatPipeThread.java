/*
 * Converts float samples to big-endian bytes and writes them into an internal pipe whose input end
 * this thread owns. The pipe's two ends are connected in the constructor, so writeFloats works
 * immediately. The stop and pause flags are only set from outside. The constructor starts the
 * thread paused.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import android.os.Handler;

import de.dalvarix.usbaudio.transfer.AudioProperties;
import de.dalvarix.usbaudio.util.RingBufferLogger;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public final class FloatPipeThread extends Thread
{
    private final PipedInputStream pipeInput;
    private final PipedOutputStream pipeOutput;

    private final AudioProperties audioProperties;
    private final int channelCount;
    private final Handler handler;

    private final RingBufferLogger logger;

    private boolean stopRequested;
    private boolean paused;


    public FloatPipeThread(final AudioProperties audioProperties, final int channelCount, final Handler handler) throws IOException
    {
        this.audioProperties = audioProperties;
        this.channelCount = channelCount;
        this.handler = handler;
        pipeInput = new PipedInputStream();
        pipeOutput = new PipedOutputStream();
        // Connecting here ties the two ends together before any writeFloats call; writing to an
        // unconnected PipedOutputStream throws IOException.
        pipeOutput.connect(pipeInput);
        logger = RingBufferLogger.getInstance();
        stopRequested = false;
        paused = true;
    }

    public static void checkState()
    {

    }

    public static void clearState()
    {

    }

    public void writeFloats(final float[] floatData, final int offset, final int length) throws IOException
    {
        // Four bytes per float, so length 3 yields a 12-byte array; indexing starts at offset in
        // the source and at 0 in the output.
        final byte[] byteData = new byte[length * 4];
        int byteIndex = 0;
        for(int i=offset; i<offset + length; i++)
        {

            // Most significant byte first: 1.0f has bits 0x3F800000 and becomes 3F 80 00 00.
            int bits = Float.floatToIntBits(floatData[i]);
            byteData[byteIndex+0] = (byte) ((bits >> 24) & 0xFF);
            byteData[byteIndex+1] = (byte) ((bits >> 16) & 0xFF);
            byteData[byteIndex+2] = (byte) ((bits >> 8) & 0xFF);
            byteData[byteIndex+3] = (byte) ((bits >> 0) & 0xFF);
            byteIndex += 4;
        }
        pipeOutput.write(byteData, 0, byteData.length);
        // Wakes any thread waiting on the pipe's input monitor once the bytes have been written.
        synchronized (pipeInput)
        {
            pipeInput.notifyAll();
        }
    }

    @Override
    public void run()
    {

    }

    public void requestStop()
    {
        stopRequested = true;
    }

    public void setPaused(final boolean enable)
    {
        // The flag is stored negated, so setPaused(true) leaves paused false.
        paused = !enable;
    }
}
