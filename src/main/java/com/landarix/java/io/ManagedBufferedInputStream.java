/*
 * Connects a ManagedStreamProvider to a pull-style InputStream with a queue that has no size
 * limit. The constructor registers a listener, and the provider thread calls it for each write.
 * The listener wraps each write as an element and queues it on a blocking deque: a single byte, a
 * pooled copy of a byte range, an error, or the shared end marker. The read methods first serve a
 * partly consumed element from the split queue, then block on the deque. A buffer goes back to the
 * pool once it is drained, the end marker becomes -1, and an error element becomes an exception
 * that every later read throws again.
 */
package com.landarix.java.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * ManagedBufferedInputStream creates an input stream that reads data from the
 * ManagedStreamProvider.
 * <p>
 * The design of this stream implies an unlimited buffering. A producer's pace
 * is fully decoupled from the consumer's pace.
 *
 */
public class ManagedBufferedInputStream extends InputStream
{

    /**
     * Shared end marker, recognised by identity and never by its content.
     */
    private static final OfferedElement POISON_PILL = new OfferedElement();
    /**
     * Filled by the provider thread and drained by readers; take() blocks while it is empty.
     */
    private final LinkedBlockingDeque<OfferedElement> bufferedData = new LinkedBlockingDeque<OfferedElement>();
    /**
     * Holds the element whose buffer a read left partly unread. Each read takes at most one
     * element from here and puts back at most that one, so this queue never holds more than one
     * element.
     */
    private final Queue<OfferedElement> bufferedSplitData = new LinkedList<OfferedElement>();
    /**
     * Once set, every later read throws this same exception before touching either queue.
     */
    private IOException lastException;
    /**
     * Buffers of at least 1024 bytes; createBulkBytes takes one, and a read releases it once all
     * its bytes are consumed.
     */
    private ByteBufferPool bufferPool = new ByteBufferPool(1024);
    /**
     * Volatile because close() sets it while the listener reads it on the provider's thread.
     */
    private volatile boolean closed = false;
    private boolean endOfStreamReached = false;
    
    private ManagedStreamProvider.ByteListener byteListener = new ManagedStreamProvider.ByteListener()
    {
        @Override
        public void receive(int oneByte)
        {
            // After close, incoming data is dropped so nothing more piles up in the queue.
            if (closed)
            {
                return;
            }

            // The byte comes in as an int, and the cast keeps only its low 8 bits.
            bufferedData.offer(createSingleByte((byte) oneByte));
        }

        @Override
        public void receive(byte[] buffer, int offset, int length)
        {
            // An empty write adds no element, since a read of one would return a byte never
            // written.
            if (closed || length == 0)
            {
                return;
            }

            // The bytes are copied here because the listener contract lets the caller reuse its
            // array after this call returns.
            bufferedData.offer(createBulkBytes(buffer, offset, length));
        }

        @Override
        public void onErrorDetected(IOException ex)
        {
            // The error is queued behind data already received, so the reader gets that data
            // before the exception.
            bufferedData.offer(createException(ex));
        }

        @Override
        public void onClose()
        {
            // The provider calls onClose when its run ends.
            bufferedData.offer(POISON_PILL);
        }

        @Override
        public boolean removeOnClose()
        {
            // Lets the provider drop this listener when its run ends, so a finished stream does
            // not keep receiving data.
            return true;
        }
    };
    
    private final ManagedStreamProvider managedStreamProvider;

    public ManagedBufferedInputStream(ManagedStreamProvider managedStreamProvider)
    {
        this.managedStreamProvider = managedStreamProvider;
        // Registering the first listener may block until an earlier provider run has finished, and
        // then starts a new run.
        managedStreamProvider.addByteListener(byteListener);
    }

    @Override
    public int read() throws IOException
    {

        if (closed)
        {
            throw new IOException("Closed stream");
        }
        if (lastException != null)
        {
            throw lastException;
        }

        try
        {
            OfferedElement element;
            int singleByte;

            // if there are already data to read in the splits, use that. 
            element = bufferedSplitData.poll();

            // if not, try to read from the underlying stream.
            if (element == null)
            {
                // Blocks until the provider queues data, an error or the end marker. An interrupt
                // is turned into an IOException. Once the end marker has been taken nothing more
                // is queued, so later reads get the end again without waiting.
                element = endOfStreamReached ? POISON_PILL : bufferedData.take();
            }
            // An error element is stored in lastException, so this read and all later ones fail
            // with it.
            if (lastException != null || element.getException() != null)
            {
                lastException = element.getException();
                throw lastException;
            }
            else if (!endOfStreamReached && element != POISON_PILL)
            {
                if (element.getBuffer() == null)
                {
                    // was only a single byte
                    singleByte = element.getSingleByte() & 0xFF;
                }
                else
                {
                    // split off the buffer in sub element
                    final ByteBufferPool.ByteBufferElement byteBuffer = element.getBuffer();
                    // Masking with 0xFF maps the byte to 0..255 and keeps -1 for end of stream;
                    // for example, byte 0xFE is returned as 254.
                    singleByte = byteBuffer.getRawBuffer()[byteBuffer.getOffset()] & 0xFF;
                    element.getBuffer().setOffset(byteBuffer.getOffset() + 1);
                    element.getBuffer().setLength(byteBuffer.getLength() - 1);

                    // For example, a 3-byte buffer has 2 bytes left after one read, so it is
                    // queued for the next read. At 0 bytes left it goes back to the pool.
                    if (byteBuffer.getLength() > 0)
                    {
                        bufferedSplitData.offer(element);
                    }
                    else
                    {
                        bufferPool.release(byteBuffer);
                    }
                }
            }
            else
            {
                // From now on reads return -1 without blocking, because nothing is queued after
                // the end marker.
                endOfStreamReached = true;
                singleByte = -1;
            }
            return singleByte;
        }
        catch (InterruptedException ex)
        {
            throw new IOException("Interrupted read stream", ex);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {

        if (closed)
        {
            throw new IOException("Closed stream");
        }
        if (lastException != null)
        {
            throw lastException;
        }

        try
        {
            OfferedElement element;
            int lengthToCopy;

            // if there are already data to read in the splits, use that. 
            element = bufferedSplitData.poll();

            // if not, try to read from the underlying stream.
            if (element == null)
            {
                element = endOfStreamReached ? POISON_PILL : bufferedData.take();
            }
            if (lastException != null || element.getException() != null)
            {
                lastException = element.getException();
                throw lastException;
            }
            else if (!endOfStreamReached && element != POISON_PILL)
            {
                if (element.getBuffer() == null)
                {
                    // A single-byte element fills only one slot, whatever length was asked for.
                    lengthToCopy = 1;
                    buffer[offset] = (byte) element.getSingleByte();
                }
                else if (length < element.getBuffer().getLength())
                {
                    // The request is smaller than what is left. For example, with 10 bytes left
                    // and length 4, four bytes are copied, the offset moves by 4, and the element
                    // is queued again with 6 bytes.
                    final ByteBufferPool.ByteBufferElement byteBuffer = element.getBuffer();
                    lengthToCopy = length;
                    System.arraycopy(byteBuffer.getRawBuffer(), byteBuffer.getOffset(), buffer, offset, lengthToCopy);
                    
                    byteBuffer.setOffset(byteBuffer.getOffset() + length);
                    byteBuffer.setLength(byteBuffer.getLength() - length);
                    bufferedSplitData.offer(element);
                }
                else
                {
                    final ByteBufferPool.ByteBufferElement byteBuffer = element.getBuffer();
                    // All remaining bytes are copied, which may be fewer than length, and the
                    // drained buffer returns to the pool.
                    lengthToCopy = byteBuffer.getLength();
                    System.arraycopy(byteBuffer.getRawBuffer(), byteBuffer.getOffset(), buffer, offset, lengthToCopy);
                    
                    bufferPool.release(byteBuffer);
                }
            }
            else
            {
                endOfStreamReached = true;
                lengthToCopy = -1;
            }
            return lengthToCopy;
        }
        catch (InterruptedException ex)
        {
            throw new IOException("Interrupted read stream", ex);
        }
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        closed = true;
        // If this was the last listener, removing it asks the provider to stop.
        managedStreamProvider.removeByteListener(byteListener);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        try
        {
            // Closes the stream when the object is collected without close() having been called;
            // any failure is ignored.
            if (!closed)
            {
                close();
            }
        }
        catch (Exception e)
        {
        }
    }

    public OfferedElement createSingleByte(byte singleByte)
    {
        OfferedElement element = new OfferedElement();
        element.buffer = null;
        element.singleByte = singleByte;
        element.exception = null;

        return element;
    }

    public OfferedElement createBulkBytes(byte[] buffer, int offset, int length)
    {
        OfferedElement element = new OfferedElement();
        // The pool may return a larger buffer, so the offset and length below mark the part in
        // use.
        element.buffer = bufferPool.get(length);
        System.arraycopy(buffer, offset, element.buffer.getRawBuffer(), 0, length);
        element.buffer.setOffset(0);
        element.buffer.setLength(length);
        element.singleByte = 0;
        element.exception = null;

        return element;
    }

    public OfferedElement createException(IOException ex)
    {
        OfferedElement element = new OfferedElement();
        element.buffer = null;
        element.singleByte = 0;
        element.exception = ex;

        return element;
    }



    /**
     * Exactly one of these is used: a buffer for bulk data, an exception for an error, or neither
     * for a single byte. The end marker is recognised only by identity.
     */
    private static class OfferedElement
    {
        
        private ByteBufferPool.ByteBufferElement buffer = null;
        private int singleByte = 0;
        private IOException exception = null;

        public OfferedElement()
        {
        }

        public ByteBufferPool.ByteBufferElement getBuffer()
        {
            return buffer;
        }

        public void setBuffer(ByteBufferPool.ByteBufferElement buffer)
        {
            this.buffer = buffer;
        }

        public void setSingleByte(int singleByte)
        {
            this.singleByte = singleByte;
        }

        public int getSingleByte()
        {
            return singleByte;
        }

        public IOException getException()
        {
            return exception;
        }

        public void setException(IOException exception)
        {
            this.exception = exception;
        }
    }
}
