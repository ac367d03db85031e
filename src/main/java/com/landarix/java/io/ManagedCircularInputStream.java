/*
 * Feeds provider output through a memory circular buffer. The listener writes each received byte
 * or range into the buffer's output stream on the provider's thread, and the read methods take
 * data from the buffer's input stream. Each read checks for close and for a reported error both
 * before and after the delegated read, so if either arrives during the read it is reported instead
 * of the returned data. The end of the provider's run closes the buffer's output stream.
 */
package com.landarix.java.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A smart input stream based on the memory buffered circular input stream. Data
 * are written immediately to the circular buffer, so that no file access and
 * buffering occur. Reading will be blocked when there are not enough data in
 * the circular buffer.
 *
 */
public class ManagedCircularInputStream extends InputStream
{

    private final ThreadSafeMemoryBackedCircularBuffer circularBuffer;
    private final OutputStream outputStream;
    private final InputStream inputStream;
    /**
     * Volatile because onErrorDetected sets it on the provider thread while readers check it.
     */
    private volatile IOException lastException;
    private volatile boolean closed = false;
    private ManagedStreamProvider.ByteListener byteListener = new ManagedStreamProvider.ByteListener()
    {
        @Override
        public void receive(int oneByte)
        {
            if (closed)
            {
                return;
            }
            try
            {
                outputStream.write(oneByte);
            } catch (IOException ex)
            {
                // receive cannot throw checked exceptions, so a write failure surfaces as an
                // unchecked exception in the provider's thread.
                throw new RuntimeException("This should never happen", ex);
            }
        }

        @Override
        public void receive(byte[] buffer, int offset, int length)
        {
            if (closed)
            {
                return;
            }
            try
            {
                outputStream.write(buffer, offset, length);
            } catch (IOException ex)
            {
                throw new RuntimeException("This should never happen", ex);
            }
        }

        @Override
        public void onErrorDetected(IOException ex)
        {
            // The error is only recorded here, and the reader's next check throws it.
            lastException = ex;
        }

        @Override
        public void onClose()
        {
            try
            {
                // Closing the buffer's output marks the end of the provider's data in the buffer.
                outputStream.close();
            } catch (IOException ex)
            {
                throw new RuntimeException("This should never happen", ex);
            }
        }

        @Override
        public boolean removeOnClose()
        {
            return true;
        }
    };
    private ManagedStreamProvider provider;

    public ManagedCircularInputStream(ManagedStreamProvider provider, int bufferSize)
    {
        try
        {
            circularBuffer = new ThreadSafeMemoryBackedCircularBuffer(bufferSize);
            circularBuffer.create();
            outputStream = circularBuffer.getOutputStream();
            // Both streams come from the same buffer, so whatever the listener writes to
            // outputStream is what read() gets from inputStream.
            inputStream = circularBuffer.getInputStream();
            this.provider = provider;
            // Registration comes last, so the listener can only be called once both streams are
            // assigned.
            provider.addByteListener(byteListener);
        } catch (CircularBuffer.CircularBufferException ex)
        {
            // The creation failure is rethrown unchecked because the constructor declares no
            // checked exception.
            throw new RuntimeException("This should never happen", ex);
        }
    }

    public void clear()
    {
        circularBuffer.clear();
    }

    @Override
    public int read() throws IOException
    {

        if (closed)
        {
            throw new IOException("Stream closed");
        }
        if (lastException != null)
        {
            throw lastException;
        }
        final int singleByte = inputStream.read();
        // Checked again after the delegated read, so a close or error that came in during the read
        // takes priority over its result.
        if (closed)
        {
            throw new IOException("Stream closed");
        }
        if (lastException != null)
        {
            throw lastException;
        }
        return singleByte;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {

        if (closed)
        {
            throw new IOException("Stream closed");
        }
        if (lastException != null)
        {
            throw lastException;
        }
        final int bytesRead = inputStream.read(b, off, len);
        if (closed)
        {
            throw new IOException("Stream closed");
        }
        if (lastException != null)
        {
            throw lastException;
        }
        return bytesRead;
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        closed = true;
        provider.removeByteListener(byteListener);
        // The listener is removed before the buffer's output stream is closed, so no provider
        // write reaches a closed stream.
        outputStream.close();
    }
}
