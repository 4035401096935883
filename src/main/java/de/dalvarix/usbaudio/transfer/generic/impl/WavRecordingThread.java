package de.dalvarix.usbaudio.transfer.generic.impl;

import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.storage.RecordingFiles;
import de.dalvarix.usbaudio.transfer.AudioProperties;
import de.dalvarix.usbaudio.util.RingBufferLogger;
import de.dalvarix.usbaudio.wav.WavWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Drains a ring buffer in 1024-byte blocks into numbered WAV files and feeds copies to a level
 * meter thread. A file is closed once it exceeds maxBytes. With checkStorage, recording rolls over
 * to a new file while enough space remains; otherwise it ends.
 */
public final class WavRecordingThread
        extends Thread {

    private final Handler progressHandler;

    private final Handler statusHandler;

    private final Handler levelHandler;

    private final AudioProperties audioProperties;

    private final RecordingFiles storage;

    private final ByteDataRingBuffer buffer;

    private final RingBufferLogger logger;

    private final long maxBytes;

    private volatile boolean stopRequested;

    private final boolean checkStorage;

    private static final int BLOCK_SIZE = 1024;

    private static final long PROGRESS_STEP = 100000;

    private static final DecimalFormat MEGABYTE_FORMAT = new DecimalFormat("####0.0");

    private final int chunkSize;

    public WavRecordingThread(final String path, final long maxBytes, final boolean checkStorage,
            final AudioProperties audioProperties, final int bufferMs, final Handler levelHandler,
            final Handler progressHandler, final Handler statusHandler) throws IOException {
        // Construction fails early if the directory can't be created or there is less free space
        // than one full file of maxBytes.
        storage = new RecordingFiles(path, "recording", "wav");
        if (storage.ensureDirectory() == false) {
            throw new IOException("External storage not available for writing?");
        }
        if (storage.availableBytes() < maxBytes) {
            throw new IOException("External storage full?");
        }
        this.audioProperties = audioProperties;
        this.progressHandler = progressHandler;
        this.levelHandler = levelHandler;
        this.statusHandler = statusHandler;
        this.maxBytes = maxBytes;
        this.checkStorage = checkStorage;
        logger = RingBufferLogger.getInstance();
        // depending on bit size: number of bytes requested many samples / sec.
        int sampleByteSize = 0;
        // Partial bytes round up to a whole byte: 20-bit samples take 3 bytes.
        if (audioProperties.getBitSize() % 8 != 0) {
            sampleByteSize = (audioProperties.getBitSize() / 8) + 1;
        }
        else {
            sampleByteSize = audioProperties.getBitSize() / 8;
        }
        // Bytes for bufferMs of audio, e.g. 3 * 48000 * 2 * 100 / 1000 = 28800.
        chunkSize = (sampleByteSize * audioProperties.getSampleRateHz() * audioProperties.getNumberChannels() * bufferMs)
                / 1000;
        // The ring buffer holds four chunks.
        buffer = new ByteDataRingBuffer(chunkSize * 4);
        stopRequested = false;
    }

    /**
     * this method can be (and has to be) used to transfer data to the producer chain. to reduce
     * 2nd thread complexity, this method does not return immediately but only after all requested
     * data is written to the buffer.
     *
     * @param b
     *            source array of the data to be written.
     * @param start
     *            start position in b (e.g. 0)
     * @param length
     *            max. number of bytes (e.g. b.length).
     * @throws IOException
     */
    public void writeData(final byte[] b, final int start, final int length) throws IOException {
        // While the buffer is full, it waits for readData to free space.
        int written = 0;
        while (written < length && !stopRequested) {
            written += buffer.writeOrWait(b, start + written, length - written, 100);
        }
    }

    /**
     * this method can be (and has to be) used to transfer data to the producer chain.
     * to reduce 2nd thread complexity, this method does not return immediately but only after all
     * requested data is written to the buffer.
     *
     * @param b
     *            source array of the data to be written.
     * @param offset
     *            index of the first float in b
     * @param length
     *            number of floats to write (e.g. b.length).
     * @throws IOException
     */
    public void writeFloatData(final float[] b, final int offset, final int length) throws IOException {
        // Float input is only converted to whole-byte sample widths.
        if(audioProperties.getBitSize() % 8 != 0) {
            throw new IOException("Consumer cannot handle float input! Conversion to used bit size "
                    + audioProperties.getBitSize() + " bits not supported!");
        }
        // convert
        final byte[] dest = new byte[length * (audioProperties.getBitSize() / 8)];
        int dPos = 0;
        for(int i = offset; i < offset + length; i++) {
            // Each float is truncated to a long and written little-endian in bitSize/8 bytes.
            final long l = (long) b[i];
            for(int u = 0; u < audioProperties.getBitSize() / 8; u++) {
                dest[dPos] = (byte) ((l >> (u * 8)) & 0xFF);
                dPos++;
            }
        }
        writeData(dest, 0, dest.length);
    }

    /**
     * waits until a full block of data is available in the ring buffer.
     *
     * @return false if the processing should continue, true if processing should stop entirely
     * @throws IOException
     */
    private boolean waitForData() throws IOException {
        // Returns once one BLOCK_SIZE block is available or a stop is requested. The 100 ms
        // timeout bounds how late a stop is noticed.
        int av = 0;
        while (av < BLOCK_SIZE) {
            if (stopRequested) {
                break;
            }
            av = buffer.available();
            if (av < BLOCK_SIZE) {
                synchronized (buffer) {
                    try {
                        buffer.wait(100);
                    }
                    catch (final InterruptedException e) {
                        // cannot be
                    }
                }
            }
        }
        return stopRequested;
    }

    /**
     * takes one block of data from the ring buffer.
     * 
     * @throws IOException
     */
    private void readData(final byte[] b) throws IOException {
        int copied = 0;
        int rd = 0;
        // A negative read count becomes an IOException, which ends run().
        while (copied < BLOCK_SIZE) {
            rd = buffer.read(b, copied, BLOCK_SIZE - copied);
            // wakes a writer waiting for free space
            synchronized (buffer) {
                buffer.notifyAll();
            }
            if (rd >= 0) {
                copied += rd;
            }
            else {
                throw new IOException("Chain to data producer broken!");
            }
        }
    }

    @Override
    public void run() {
        String currentFileName = null;
        WavWriter writer = null;
        // Reused for every block. The level meter gets its own copy because it reads the list on
        // its own thread.
        final byte[] dataBuffer = new byte[BLOCK_SIZE];
        long currentFileSize = 0;
        long lastProgressBytes = 0;
        float byteCounter = 0;
        final ArrayList<byte[]> data = new ArrayList<byte[]>();
        final LevelMeterThread levelMeterThread = new LevelMeterThread(data, levelHandler,
                audioProperties.getNumberChannels(), audioProperties.getBitSize(),
                audioProperties.getSampleRateHz());
        try {
            levelMeterThread.setDaemon(true);
            levelMeterThread.start();
            long lastMillis = System.currentTimeMillis();
            while (!stopRequested) {
                // Files are opened lazily, so after a rollover the next file is created at the
                // start of the next iteration.
                if (writer == null) {
                    currentFileName = storage.nextFileName();
                    writer = new WavWriter(currentFileName,
                            audioProperties.getNumberChannels(), audioProperties.getSampleRateHz(),
                            audioProperties.getBitSize(), false);
                    currentFileSize = 0;
                    lastProgressBytes = currentFileSize;
                    // open the file
                    writer.open();
                }
                // On cancel nothing is written, but the size, progress and rate checks still run
                // once more.
                final boolean cancel = waitForData();
                if (!cancel) {
                    readData(dataBuffer);
                    writer.write(dataBuffer);
                    byteCounter += BLOCK_SIZE;
                    final byte[] localBuffer = new byte[BLOCK_SIZE];
                    System.arraycopy(dataBuffer, 0, localBuffer, 0, BLOCK_SIZE);
                    synchronized (data) {
                        data.add(localBuffer);
                        data.notify();
                    }
                }
                currentFileSize = writer.getFileSize();
                // Checked after each block, so a file can end up to one block past maxBytes.
                if (currentFileSize > maxBytes) {
                    writer.close();
                    writer = null;
                    if (checkStorage) {
                        if (storage.availableBytes() < maxBytes) {
                            sendStatus("External storage (almost) full!");
                            stopRequested = true;
                        }
                    }
                    else {
                        sendStatus("Recording finished!");
                        stopRequested = true;
                    }
                }
                // Reports every 100000 bytes of file growth, e.g. 1500000 bytes shows as
                // "1.5MByte".
                if (currentFileSize - lastProgressBytes >= PROGRESS_STEP) {
                    final Message m = progressHandler.obtainMessage();
                    m.obj = currentFileName + " "
                            + MEGABYTE_FORMAT.format(currentFileSize / 1000000f) + "MByte";
                    progressHandler.sendMessage(m);
                    lastProgressBytes = currentFileSize;
                }
                // rate display
                final long nowMillis = System.currentTimeMillis();
                // The counter covers whatever time passed since the last log, which is just over
                // one second. For example, 172 blocks log 172.0 kByte/sec.
                if (nowMillis - lastMillis > 1000) {
                    // data rate in kByte / sec.
                    logger.info("Current data rate=" + (byteCounter / 1024f) + "kByte/sec.");
                    byteCounter = 0;
                    lastMillis = nowMillis;
                }
            }
            // close the current file
            if (writer != null) {
                writer.close();
            }
            // The meter is stopped and joined only after the current file is closed.
            levelMeterThread.requestStop();
            try {
                // wait for thread to die
                levelMeterThread.join();
            }
            catch (final InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        catch (final IOException e) {
            // Storage or ring buffer failures end the thread and are reported on the status
            // handler, after the open file is closed and the meter stopped.
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (final IOException closeError) {
                    // the file was closed or never opened
                }
            }
            levelMeterThread.requestStop();
            sendStatus("Consumer data chain broken due to " + e.getMessage());
            return;
        }
    }

    /**
     * allows to shut down the thread normally.
     */
    public void requestStop() {
        // A stop is seen within about 100 ms while waiting for data. The open file is then closed
        // in run().
        stopRequested = true;
    }

    /**
     * does nothing.
     */
    public static void noOp() {
        // noop
    }

    /**
     * Status text is delivered as Message.obj on the status handler's thread.
     */
    private void sendStatus(final String s) {
        final Message m = statusHandler.obtainMessage();
        m.obj = s;
        statusHandler.sendMessage(m);
    }
}
