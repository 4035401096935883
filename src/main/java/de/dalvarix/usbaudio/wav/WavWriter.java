package de.dalvarix.usbaudio.wav;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * This class is used for RIFF style PCM wave files. No compressions are used.
 * <p>
 * This class can return the file size needed by the current byte sequence. The
 * data can be written directly or by a separate writer thread.
 * </p>
 */
public final class WavWriter
{
    private final String path;
    private final int channels;
    private final int sampleRate;
    private final int bitsPerSample;

    private final boolean threaded;

    private final ArrayList queue;
    private WriterThread writerThread = null;

    private RandomAccessFile file;
    private int bytesWritten;

    public WavWriter(String path, int channels, int sampleRate, int bitsPerSample, boolean threaded)
    {
        this.path = path;

        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;

        this.threaded = threaded;

        queue = new ArrayList();
    }

    public final void open() throws IOException
    {
        bytesWritten = 0;
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);

        file.write(new byte[] {'R', 'I', 'F', 'F'});
        file.write(new byte[4]);
        file.write(new byte[] {'W', 'A', 'V', 'E'});

        file.write(new byte[] {'f', 'm', 't', ' '});
        // subchunk bytes, always 16
        byte[] subchunk1Size = new byte[4];
        subchunk1Size[0] = 16;
        file.write(subchunk1Size);
        // audio format, PCM = 1
        byte[] audioFormat = new byte[2];
        audioFormat[0] = 0x01;
        file.write(audioFormat);
        byte[] numChannels = new byte[2];
        numChannels[0] = (byte) (channels & 0xff);
        file.write(numChannels);
        file.write(littleEndian(sampleRate, 4));
        int byteRate = sampleRate * channels * (bitsPerSample / 8);
        file.write(littleEndian(byteRate, 4));
        int blockAlign = channels * (bitsPerSample / 8);
        file.write(littleEndian(blockAlign, 2));
        file.write(littleEndian(bitsPerSample, 2));

        file.write(new byte[] {'d', 'a', 't', 'a'});
        file.write(new byte[4]);

        if (threaded)
        {
            // now make a NEW thread and start it
            writerThread = new WriterThread(file, queue);

            writerThread.setDaemon(true);
            writerThread.start();
        }
    }

    public final void write(byte[] data) throws IOException
    {
        if (threaded)
        {
            byte[] tmp = new byte[data.length];
            System.arraycopy(data, 0, tmp, 0, tmp.length);

            synchronized (queue)
            {
                queue.add(tmp);
                queue.notify();
            }

            if (writerThread.isStopRequested())
                throw new IOException("WAV file writing terminated unexpectedly!");
        } else
        {
            file.write(data);
        }

        bytesWritten += data.length;
    }

    public final void write(byte[] data, int offset, int length) throws IOException
    {
        if (threaded)
        {
            byte[] tmp = new byte[length];
            System.arraycopy(data, offset, tmp, 0, length);

            synchronized (queue)
            {
                queue.add(tmp);
                queue.notify();
            }

            if (writerThread.isStopRequested())
                throw new IOException("WAV file writing terminated unexpectedly!");
        } else
        {
            file.write(data, offset, length);
        }

        bytesWritten += length;
    }

    /**
     * Returns the size in bytes of the file written.
     * 
     * @return the number of data bytes written plus 44 header bytes
     */
    public final int getFileSize()
    {
        // add the 44 header bytes to the data size to get the total file size
        return bytesWritten + 44;
    }

    /**
     * Returns the lowest bytes of the value, least significant first, as the RIFF header wants them.
     */
    private static byte[] littleEndian(int value, int bytes)
    {
        byte[] result = new byte[bytes];
        for (int i = 0; i < bytes; i++)
            result[i] = (byte) ((value >> (8 * i)) & 0xff);
        return result;
    }

    private int getFrameCount()
    {
        return bytesWritten / channels / (bitsPerSample / 8);
    }

    public final void close() throws IOException
    {
        if (threaded)
        {
            /**
             * before we can do something to the file with the tread running, we have to stop it!
             */
            if (writerThread != null)
            {
                writerThread.requestStop();
                try
                {
                    writerThread.join();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            writerThread = null;
        }

        if (file != null)
        {
            file.seek(4);
            int wholeSize = 36 + bytesWritten;

            file.write(littleEndian(wholeSize, 4));

            file.seek(40);
            file.write(littleEndian(bytesWritten, 4));

            file.close();
        }
    }

}
