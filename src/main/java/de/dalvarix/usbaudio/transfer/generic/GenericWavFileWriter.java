/*
 * Records incoming audio to a WAV file by forwarding byte or float samples to a
 * WavRecordingThread. The constructor only stores the file path, the length limit, the
 * storage-check flag, the buffer duration and three handlers. startConsuming creates the thread
 * with these values and the audio properties. setAudioProperties must therefore precede
 * startConsuming, and the consume calls are only valid between start and stop.
 */
package de.dalvarix.usbaudio.transfer.generic;

import android.os.Handler;

import de.dalvarix.usbaudio.transfer.AudioConsumer;
import de.dalvarix.usbaudio.transfer.AudioProperties;
import de.dalvarix.usbaudio.transfer.generic.impl.WavRecordingThread;

import java.io.IOException;

public class GenericWavFileWriter implements AudioConsumer
{
    private final String filePath;
    private final long maxLength;
    private final boolean checkStorage;
    private AudioProperties audioProperties;
    private final int bufferMs;
    private final Handler levelHandler;
    private final Handler progressHandler;
    private final Handler statusHandler;

    private WavRecordingThread writerThread;

    /**
     * The public constructor of the writer. All internal references and objects are created here.
     *
     * @param filePath
     * @param maxLength
     * @param checkStorage
     * @param bufferMs
     * @param levelHandler
     * @param progressHandler
     * @param statusHandler
     */
    public GenericWavFileWriter(final String filePath, final long maxLength, final boolean checkStorage, final int bufferMs, final Handler levelHandler, final Handler progressHandler, final Handler statusHandler)
    {
        this.filePath = filePath;
        this.maxLength = maxLength;
        this.checkStorage = checkStorage;
        this.bufferMs = bufferMs;
        this.levelHandler = levelHandler;
        this.progressHandler = progressHandler;
        this.statusHandler = statusHandler;

        // Both start out null: the properties come from setAudioProperties, and the thread is
        // created in startConsuming.
        this.audioProperties = null;
        writerThread = null;
    }

    @Override
    public void setAudioProperties(final AudioProperties audioProperties)
    {
        this.audioProperties = audioProperties;
    }

    @Override
    public void consume(final byte[] samples, final int offset, final int length) throws IOException
    {
        writerThread.writeData(samples, offset, length);
    }

    @Override
    public void consume(final float[] samples, final int offset, final int length) throws IOException
    {
        writerThread.writeFloatData(samples, offset, length);
    }

    @Override
    public void startConsuming() throws IOException
    {
        // Passes the properties as they are at this moment, so a null from a missing
        // setAudioProperties call reaches the thread's constructor.
        writerThread = new WavRecordingThread(filePath, maxLength, checkStorage, audioProperties, bufferMs, levelHandler, progressHandler, statusHandler);
        writerThread.setDaemon(true);
        writerThread.start();

    }

    @Override
    public void resumeConsuming()
    {
        writerThread.noOp();
    }

    @Override
    public void pauseConsuming()
    {
        writerThread.noOp();
    }

    @Override
    public void stopConsuming()
    {
        // requestStop then join blocks the caller until the recording thread ends. An interruption
        // is printed, and the reference is cleared so that later consume calls need a new start.
        writerThread.noOp();
        writerThread.requestStop();
        try
        {
            writerThread.join();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        writerThread = null;
    }
}
