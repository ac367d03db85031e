package com.landarix.java.io;

import java.util.ArrayList;

/**
 * A pool of byte buffers of different size. The methods are synchronized, so
 * that this pool can be used in a multi threading environment.
 */
class ByteBufferPool
{

    /**
     * MAX_SIZE and totalSize are not read by any method here, so the pool has no size cap.
     */
    private static final int MAX_SIZE = 1024 * 1000;
    private int totalSize = 0;
    private final ArrayList<ByteBufferElement> pool = new ArrayList<ByteBufferElement>();
    private final int minBufferSize;

    public ByteBufferPool(int minBufferSize)
    {
        this.minBufferSize = minBufferSize;
    }
    
    /**
     * Take a buffer of at least the given size from the pool, or create a new
     * one if none fits.
     *
     * @param minSize the minimum capacity of the buffer
     * @return an empty buffer element
     */
    public synchronized ByteBufferElement get(int minSize)
    {
        ByteBufferElement element = null;

        // First fit, not best fit. With pooled capacities 4096 then 1024, a request for 100 bytes
        // takes the 4096-byte buffer.
        for (int i=0; i<pool.size(); i++)
        {
            final ByteBufferElement item = pool.get(i);
            if (minSize <= item.getRawBuffer().length) {
                element = item;
                pool.remove(i);
                break;
            }
        }

        if (element == null) {
            // New buffers are never smaller than minBufferSize. With 1024, a 10-byte request gets
            // a 1024-byte array that can later serve any request up to 1024.
            element = new ByteBufferElement(Math.max(minBufferSize, minSize));
        }

        // Callers always get an empty window starting at 0, whatever offset or length the element
        // had before.
        element.setLength(0);
        element.setOffset(0);
        
        return element;
        
    }
    
    /**
     * Give a buffer back to the pool.
     *
     * @param element the buffer to reuse
     */
    public synchronized void release(ByteBufferElement element)
    {
        element.setLength(0);
        element.setOffset(0);
        // Nothing checks for duplicates, so an element released twice can be handed to two callers
        // at once.
        pool.add(element);
    }
    
    /**
     * A fixed byte array plus an offset/length window into it. Neither setter checks the window
     * against the array size.
     */
    public static class ByteBufferElement
    {
        private final byte[] buffer;
        private int offset;
        private int length;

        public ByteBufferElement(int length)
        {
            this(new byte[length], 0, 0);
        }

        public ByteBufferElement(byte[] buffer, int offset, int length)
        {
            this.buffer = buffer;
            this.offset = offset;
            this.length = length;
        }

        public byte[] getRawBuffer()
        {
            return buffer;
        }

        public int getOffset()
        {
            return offset;
        }

        public void setOffset(int offset)
        {
            this.offset = offset;
        }

        public int getLength()
        {
            return length;
        }

        public int getRawLength()
        {
            return buffer.length;
        }

        public void setLength(int length)
        {
            this.length = length;
        }
        
        
    }
    
}
