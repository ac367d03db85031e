package com.landarix.java.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A circular buffer is used as a double buffering of data when asynchronous
 * producers / consumers need to share data.
 *
 */

public interface CircularBuffer
{

    /**
     * Create the buffer. The buffer can be created in memory or in a file.
     *
     * @throws CircularBufferException in case of any error
     */
    void create() throws CircularBufferException;

    /**
     * Get the size of the buffer. Since this buffer is a fixed size buffer, so
     * "size" is the maximum size. Although the buffer has a constant size once
     * created, the size of the buffer may be larger than the number of elements
     * in the buffer.
     *
     * @return the size in byte
     */
    long getMaxSize();

    /**
     * Get the number of elements currently stored in the buffer. Once the total
     * elements has been written above the maxSize, the buffer size is stable,
     * and equal to maxSize.
     *
     * @return the size in byte
     */
    long getSize();

    /**
     * Get the total of elements that have been stored in the buffer, since the
     * call of create.
     *
     * @return the total in byte
     */
    long getTotal();

    /**
     * Open an output stream on this circular buffer. This can be used as the
     * output for a producer. The stream is opened in append mode to add data to
     * the circular buffer.
     *
     * @return The output stream on the buffer
     */
    OutputStream getOutputStream();

    /**
     * Open an input stream on this circular buffer. This can be used as the
     * input for a consumer. The stream is opened in read mode to read data from
     * the circular buffer.
     *
     * @return The input stream on the buffer
     */
    InputStream getInputStream();

    /**
     * Release all resources associated to this circular buffer.
     */
    void release();

    /**
     * A circular buffer exception
     *
     */
    public static class CircularBufferException extends Exception
    {

        /**
         * Exception is Serializable. A fixed id keeps the serialized form stable when the class
         * changes.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Message and cause are both left null.
         */
        public CircularBufferException()
        {
        }

        /**
         * Throwable sets the message to cause.toString() when only a cause is given, as with the
         * wrapped IOException in create().
         */
        public CircularBufferException(Throwable cause)
        {
            super(cause);
        }

        public CircularBufferException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public CircularBufferException(String message)
        {
            super(message);
        }
    }
}
