package de.dalvarix.usbaudio.transfer.generic.impl;

/**
 * Byte ring buffer that always leaves one slot empty, so writePos == readPos means empty and never
 * full.
 */
public class ByteDataRingBuffer
{
    private final byte[] buffer;
    private int writePos;
    private int readPos;

    /**
     * size must be at least 2 to hold any data; with size 1, free() is always 0.
     */
    public ByteDataRingBuffer(final int size)
    {
        this.buffer = new byte[size];
        writePos = 0;
        readPos = 0;
    }

    public int write(final byte[] data, final int startOffset, final int length)
    {
        // Writes at most free() bytes. The rest of data is dropped, and the return value tells the
        // caller how much was taken.
        int actualLength = free();
        if (actualLength == 0)
        {
            return 0;
        }
        int bytesWritten = 0;
        int remainingBytes = length;
        // Clamp the request to the space that is free.
        if (remainingBytes >= actualLength)
        {
            remainingBytes = actualLength;
        }

        int offset = startOffset;
        while (remainingBytes > 0)
        {
            //we support keeping track of our most recent write operation length in regards to the ring buffer; there are two cases below: not circular, where actualLength == remainingBytes
            //and where the wrapping of the buffer needs to occur, withour wrapping actual length==buffer.length - writePos
            actualLength = remainingBytes;
            // Splits a copy that crosses the array end. With size 4096, writePos 4090 and 10
            // bytes, 6 bytes go in now, writePos wraps to 0, and the next pass copies 4.
            if (writePos + actualLength >= buffer.length)
            {
                actualLength = buffer.length - writePos;
            }
            System.arraycopy(data, offset, buffer, writePos, actualLength);
            offset += actualLength;
            writePos += actualLength;
            remainingBytes -= actualLength;
            bytesWritten += actualLength;
            // Wrap here so that writePos always stays below buffer.length.
            if (writePos == buffer.length)
            {
                writePos = 0;
            }
        }
        // May be less than length, and is 0 when the buffer is full.
        return bytesWritten;
    }

    /**
     * Writes what fits and wakes a thread waiting on this buffer. If not all of it fits and the
     * buffer is full, waits up to timeoutMs for a reader to free space.
     *
     * @return the number of bytes written
     */
    public int writeOrWait(final byte[] data, final int startOffset, final int length, final long timeoutMs)
    {
        final int written = write(data, startOffset, length);
        synchronized (this)
        {
            notifyAll();
            if (written < length && free() == 0)
            {
                try
                {
                    wait(timeoutMs);
                } catch (final InterruptedException e)
                {
                    // cannot be
                }
            }
        }
        return written;
    }

    public int read(final byte[] out, final int startOffset, final int length)
    {
        // Reads at most available() bytes and returns 0 when the buffer is empty.
        int actualLength = available();
        if (actualLength == 0)
        {
            return 0;
        }
        int bytesRead = 0;
        int remainingBytes = length;
        if (remainingBytes >= actualLength)
        {
            remainingBytes = actualLength;
        }

        int offset = startOffset;
        while (remainingBytes > 0)
        {
            //we support keeping track of our most recent read operation length in regards to the ring buffer; there are two cases below: not circular, where actualLength == remainingBytes
            //and where the wrapping of the buffer needs to occur, withour wrapping actual length==buffer.length - readPos
            actualLength = remainingBytes;
            // Same split as in write. The first part runs to the array end and the remainder
            // starts at index 0.
            if (readPos + actualLength >= buffer.length)
            {
                actualLength = buffer.length - readPos;
            }
            System.arraycopy(buffer, readPos, out, offset, actualLength);
            offset += actualLength;
            readPos += actualLength;
            remainingBytes -= actualLength;
            bytesRead += actualLength;
            if (readPos == buffer.length)
            {
                readPos = 0;
            }
        }

        return bytesRead;
    }

    /**
     * Get the number of valid bytes ready for reading in the buffer.
     *
     * @return the number of bytes
     */
    public int available()
    {
        // Wrapped case: with size 4096, readPos 4000 and writePos 100, there are 100 + 96 = 196
        // bytes.
        int available = 0;
        if (writePos == readPos)
        {
            available = 0;
        } else
        {
            if (writePos > readPos)
            {
                available = writePos - readPos;
            } else
            {
                available = writePos + (buffer.length - readPos);
            }
        }
        return available;
    }

    /**
     * Get the number of free bytes. Since the buffer is full if readPos - 1 == writePos,
     * free space is always one byte less than the returned valued to prevent reading when empty
     * and writing when full...
     *
     * @return
     */
    public int free()
    {
        // available() + free() always equals size - 1. For the example above, 196 + 3899 = 4095.
        if (writePos == readPos)
        {
            return buffer.length - 1;
        } else if (writePos > readPos)
        { //we can only write up to the readPos
            return buffer.length - (writePos - readPos) - 1;
        } else
        {
            return readPos - writePos - 1;
        }
    }

    //self test of the ring buffer, not called anywhere
    private static void selfTest()
    {
        final ByteDataRingBuffer bdrb = new ByteDataRingBuffer(4096);

        int times = 10000;
        //use a sequence in which each byte has the value at his position in the stream so it can be verified easily
        int writeSequence = 0;
        int readSequence = 0;
        byte[] writeData;
        byte[] readData = new byte[80];
        int i;

        while (times-- > 0)
        {
            writeData = makeSequence(writeSequence, (int) (Math.random() * 100) + 1);
            dumpBytes("Write " + writeData.length, writeData, 0, writeData.length);
            // Advance only by the bytes actually accepted, because a full buffer drops the rest of
            // the run.
            writeSequence = (writeSequence + bdrb.write(writeData, 0, writeData.length)) & 0x0000FFFF;

            i = bdrb.read(readData, 0, (int) (Math.random() * 80) + 1);
            dumpBytes("Read " + i, readData, 0, i);
            if (!verifySequence(readData, readSequence, 0, i))
            {
                throw new Error("Test failed!");
            }
            readSequence = (readSequence + i) & 0x0000FFFF;
        }

        //now, continue the sequence while writing from and reading into varying offsets
        times = 10000;
        final byte[] writeArray = new byte[1000];

        while (times-- > 0)
        {
            writeData = makeSequence(writeSequence, (int) (Math.random() * 100) + 1);
            dumpBytes("Write " + writeData.length, writeData, 0, writeData.length);
            //copy into the array for the writing test
            final int w_offset = ((int) (Math.random() * 900.0)) + 1;
            System.arraycopy(writeData,0,writeArray,w_offset,writeData.length);

            writeSequence = (writeSequence + bdrb.write(writeArray, w_offset, writeData.length)) & 0x0000FFFF;

            //size of the data to read
            final int r_segmentSize = (int) (Math.random() * 80) + 1;
            //offset at which to start reading
            int r_offset = (int) ((readData.length - r_segmentSize - 1) - (Math.random() * 10));
            // A long segment can make the offset negative. For example, with 80 bytes, 80 - 80 - 1
            // is already -1, so it is clamped to 0.
            r_offset = r_offset < 0 ? 0 : r_offset;
            //actual operation
            i = bdrb.read(readData, r_offset, r_segmentSize);
            dumpBytes("Read " + i, readData, r_offset, i);
            if (!verifySequence(readData, readSequence, r_offset, i))
            {
                throw new Error("Test failed!");
            }
            // Only the low byte of the counter matters, and 0x10000 is a multiple of 256, so
            // masking keeps the byte sequence unbroken.
            readSequence = (readSequence + i) & 0x0000FFFF; //don't let this overflow
        }
    }

    private static byte[] makeSequence(final int offset, final int length)
    {
        byte last = (byte) (offset & 0x000000FF);
        final byte[] out = new byte[length];
        for (int i = 0; i < length; i++)
        {
            out[i] = last++;
        }
        return out;
    }

    private static boolean verifySequence(final byte[] data, final int offset, final int startIdx, final int length)
    {
        byte last = (byte) (offset & 0x000000FF);
        for (int i = startIdx; i < startIdx + length; i++)
        {
            if (data[i] != last++)
            {
                return false;
            }
        }
        return true;
    }

    private static void dumpBytes(final String info, final byte[] data, final int offset, final int length)
    {
        System.out.println(info);
        for (int i = offset; i < offset + length; i++)
        {
            System.out.print(Integer.toHexString(data[i] & 0x000000FF) + " ");
            // Breaks the line every 20 array indices, counted from index 0 and not from offset.
            if ((i + 1) % 20 == 0)
            {
                System.out.println();
            }
        }
        System.out.println();
    }

}
