package de.dalvarix.usbaudio.wav;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * This class is the worker thread for the WAV file recording: it writes the queued blocks of data into
 * the file in another thread.
 */
final class WriterThread extends Thread
{
    private volatile boolean stopRequested = false;
    private final RandomAccessFile file;
    private final ArrayList queue;

    public WriterThread(RandomAccessFile file, ArrayList queue)
    {
        this.file = file;
        this.queue = queue;
    }

    @Override
    public final void run()
    {
        // until stopped and the queue is written out, poll for blocks of data and write them into the file
        while (!stopRequested || queue.size() > 0)
        {
            byte[] buff = null;
            // wait at most 100 ms at a time so that a stop request is noticed
            synchronized (queue)
            {
                while (queue.size() == 0 && !stopRequested)
                    try
                    {
                        queue.wait(100);
                    } catch (InterruptedException e)
                    {}

                if (queue.size() > 0)
                    buff = (byte[]) queue.remove(0);
            }

            if (buff != null && buff.length > 0)
            {
                try
                {
                    file.write(buff);
                } catch (IOException e)
                {
                    stopRequested = true;
                }
            }
        }
    }

    public final void requestStop()
    {
        stopRequested = true;
    }

    public final boolean isStopRequested()
    {
        return stopRequested;
    }

}
