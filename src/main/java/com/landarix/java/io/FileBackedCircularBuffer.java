package com.landarix.java.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A circular buffer backed by a file of fixed size. Since this file has a
 * fixed size, some writing and readings will cause the wrapping of this buffer.
 * <p>
 * This implementation is limited to file that can be addressed with long
 * integers.
 *
 */
public class FileBackedCircularBuffer implements CircularBuffer
{

    private final long maxSize;
    private final File bufferFile;
    private long size;
    /**
     * size is capped at maxSize, while total keeps counting every byte ever written.
     */
    private long total;
    private RandomAccessFile raf;
    private CircularBufferInputStream is;
    private CircularBufferOutputStream os;
    /**
     * Set only by closing the output stream, and getInputStream() refuses to open a reader until
     * then.
     */
    private boolean writeComplete;

    /**
     * Construct a file backed circular buffer using the file and the given max
     * size in bytes.
     *
     * @param file the file used as the backup for the buffer
     * @param max_size the max size of the buffer in bytes
     */
    public FileBackedCircularBuffer(File file, long max_size)
    {
        this.bufferFile = file;
        this.maxSize = max_size;
    }

    @Override
    public void create() throws CircularBufferException
    {
        try
        {
            raf = new RandomAccessFile(bufferFile, "rw");
            // Pre-sizing to maxSize means every position exists before wrapping. A longer existing
            // file is truncated to maxSize.
            raf.setLength(maxSize);
        }
        catch (IOException e)
        {
            // raf is still null if the RandomAccessFile constructor threw, so only a setLength
            // failure needs a close.
            if (raf != null)
            {
                try
                {
                    raf.close();
                }
                catch (IOException ioex)
                {
                    // ignored
                }
            }
            throw new CircularBufferException(e);
        }

        // Created only after the file is ready, so getOutputStream() keeps throwing if create()
        // failed.
        os = new CircularBufferOutputStream();
    }

    @Override
    public void release()
    {
        if (raf != null)
        {
            try
            {
                raf.close();
            }
            catch (IOException e)
            {
                // ignored
            }
            raf = null;
        }

        // The backing file is deleted whether or not close succeeded. Afterwards getOutputStream()
        // throws because os is null.
        bufferFile.delete();
        os = null;
        is = null;
    }

    /**
     * @throws IllegalStateException if create() has not been called
     */
    @Override
    public OutputStream getOutputStream()
    {
        if (os == null)
        {
            throw new IllegalStateException("Call create() before getOutputStream()");
        }
        return os;
    }

    /**
     * @throws IllegalStateException if the output stream has not been closed
     */
    @Override
    public InputStream getInputStream()
    {
        if (!writeComplete)
        {
            throw new IllegalStateException("Call close the OutputStream before getInputStream()");
        }

        // One shared reader: later calls return the same instance and its current position.
        if (is == null)
        {
            is = new CircularBufferInputStream();
        }
        return is;
    }

    public File getBufferFile()
    {
        return bufferFile;
    }

    @Override
    public long getMaxSize()
    {
        return maxSize;
    }

    @Override
    public long getSize()
    {
        return size;
    }

    @Override
    public long getTotal()
    {
        return total;
    }
    private class CircularBufferInputStream extends InputStream
    {

        private long bytesRead;
        private boolean init;

        public CircularBufferInputStream()
        {
        }

        @Override
        public int read() throws IOException
        {
            final int singleByte;
            // At most size bytes are returned, never more than maxSize. After wrapping, only the
            // last maxSize bytes written are readable.
            if (bytesRead >= size)
            {
                singleByte = -1;
            }
            else
            {
                initIfNecessary();

                final long pos = raf.getFilePointer();
                wrapIfNecessary(pos);

                bytesRead += 1;
                singleByte = raf.read();
            }
            return singleByte;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException
        {
            final int read;
            if (bytesRead >= size)
            {
                read = -1;
            }
            else
            {
                initIfNecessary();
                long pos = raf.getFilePointer();
                pos = wrapIfNecessary(pos);
                final long remaining = size - bytesRead;
                long max_read = Math.min(length, remaining);
                // A single read never crosses the end of the file; the next call wraps to 0. With
                // maxSize 10, pos 8 and length 5, this read returns 2 bytes.
                max_read = Math.min(max_read, maxSize - pos);
                read = raf.read(buffer, offset, (int) max_read);
                bytesRead += read;
            }
            return read;
        }

        private void initIfNecessary() throws IOException
        {
            // When total exceeds maxSize, the reader keeps the writer's file pointer, which is
            // where the oldest byte sits. With maxSize 10 and 15 bytes written, the pointer is at
            // 5 and reading yields positions 5..9 then 0..4.
            if (!init)
            {
                // the buffer has not wrapped yet, so the oldest data is at the start
                if (total <= maxSize)
                {
                    raf.seek(0L);
                }
                init = true;
            }
        }

        private long wrapIfNecessary(long pos) throws IOException
        {
            if (pos >= maxSize)
            {
                raf.seek(0L);
                pos = 0;
            }
            return pos;
        }
    }

    private class CircularBufferOutputStream extends OutputStream
    {

        @Override
        public void write(int oneByte) throws IOException
        {
            if (raf.getFilePointer() >= maxSize)
            {
                raf.seek(0L);
            }
            raf.write(oneByte);
            if (size < maxSize)
            {
                size++;
            }
            total++;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException
        {
            // Of a write longer than the file only its last maxSize bytes are kept, so the file
            // never grows past maxSize.
            final int to_write = (int) Math.min(count, maxSize);
            offset += count - to_write;
            // A bulk write is split at the end of the file. With maxSize 10, pointer 7 and count
            // 5, bytes go to 7..9 and then 0..1.
            long bytes_left = getBytesLeftUntilWrap();
            if (bytes_left == 0)
            {
                raf.seek(0L);
                bytes_left = getBytesLeftUntilWrap();
            }
            if (to_write > bytes_left)
            {
                final int first_length = (int) bytes_left;
                raf.write(buffer, offset, first_length);
                raf.seek(0L);
                raf.write(buffer, offset + first_length, to_write - first_length);
            }
            else
            {
                raf.write(buffer, offset, to_write);
            }
            // size saturates at maxSize, and total keeps the full count.
            size += to_write;
            if (size > maxSize)
            {
                size = maxSize;
            }
            total += count;
        }

        @Override
        public void close() throws IOException
        {
            // Does not close the file. It only marks writing as finished so a reader may be opened
            // on the same file pointer.
            writeComplete = true;
        }
    }

    private long getBytesLeftUntilWrap() throws IOException
    {
        final long pos = raf.getFilePointer();
        return maxSize - pos;
    }
}
