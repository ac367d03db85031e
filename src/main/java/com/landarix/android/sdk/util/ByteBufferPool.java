package com.landarix.android.sdk.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide pool of heap byte buffers, used to pass audio between threads without allocating
 * a new buffer for every block. Buffers are kept by capacity; each one is backed by an array and
 * its data starts at index 0 of that array.
 */
public class ByteBufferPool {

    private static final ByteBufferPool instance = new ByteBufferPool();

    private final Map<Integer, ArrayDeque<ByteBuffer>> freeBuffers = new HashMap<>();

    public static ByteBufferPool getInstance() {
        return instance;
    }

    /**
     * Returns a cleared buffer with room for exactly {@code size} bytes: position 0, limit and
     * capacity {@code size}.
     */
    public synchronized ByteBuffer getBuffer(int size) {
        ArrayDeque<ByteBuffer> buffers = freeBuffers.get(size);
        ByteBuffer buffer = buffers == null ? null : buffers.poll();
        if (buffer == null) {
            return ByteBuffer.allocate(size);
        }
        ((Buffer) buffer).clear();
        return buffer;
    }

    /**
     * Hands a buffer back for reuse; the caller must not touch it afterwards. Only buffers from
     * {@link #getBuffer(int)} or {@link ByteBuffer#wrap(byte[])} belong here, so that every pooled
     * buffer stays array-backed from index 0.
     */
    public synchronized void releaseBuffer(ByteBuffer buffer) {
        ArrayDeque<ByteBuffer> buffers = freeBuffers.get(buffer.capacity());
        if (buffers == null) {
            buffers = new ArrayDeque<>();
            freeBuffers.put(buffer.capacity(), buffers);
        }
        buffers.offer(buffer);
    }
}
