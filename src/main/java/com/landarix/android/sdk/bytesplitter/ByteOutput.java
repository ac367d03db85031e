package com.landarix.android.sdk.bytesplitter;

import java.nio.ByteBuffer;

/**
 * Output interface for {@link ByteSplitter}.
 */
public interface ByteOutput {

    /**
     * Empty marker buffer signalling the end of the data stream.
     */
    public static final ByteBuffer STOP = ByteBuffer.allocate(0);

    /**
     * Called when a {@link com.landarix.android.sdk.bytesplitter.ByteSplitter} starts running.
     *
     * This is invoked by the same thread as {@link #onStop()} and {@link #onBytes(ByteBuffer)}.
     */
    void onStart();

    /**
     * Called when bytes are dispatched to all splitter outputs.
     *
     * <p>This is invoked from a background thread.
     *
     * <p><em>Warning:</em> it is the receivers responsibility to release the
     * {@code byteBuffer} via
     * {@link com.landarix.android.sdk.util.ByteBufferPool#releaseBuffer(java.nio.ByteBuffer)}!
     *
     * @param byteBuffer data received from {@link ByteSplitter}; <em>must</em> be released via
     * {@link com.landarix.android.sdk.util.ByteBufferPool#releaseBuffer(java.nio.ByteBuffer)}
     */
    void onBytes(ByteBuffer byteBuffer);

    /**
     * Called when stopping a {@link ByteSplitter}.
     *
     * This is invoked by the same thread as {@link #onStart()} and {@link #onBytes(ByteBuffer)}.
     *
     * @see ByteSplitter#stopAll()
     * @see ByteSplitter#stopReading()
     */
    void onStop();
}
