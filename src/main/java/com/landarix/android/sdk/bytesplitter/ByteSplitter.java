package com.landarix.android.sdk.bytesplitter;

import com.landarix.android.sdk.util.ByteBufferPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link ByteSplitter} reads from an
 * {@link java.io.InputStream} and dispatches the incoming bytes to multiple {@link
 * ByteOutput}s for consumption (in separate threads).
 *
 * <p>Note, it is up to each output to process the incoming buffers in a timely manner.</p>
 *
 */
public class ByteSplitter {
    /**
     * Error listener is notified when various error conditions occur within {@link ByteSplitter}.
     */
    public static interface ErrorListener {
        /**
         * Received an {@link Exception} while reading from the {@link java.io.InputStream}.
         *
         * @param exception exception raised during input
         */
        void onInputError(Exception exception);
    }

    /**
     * Builder pattern for {@link ByteSplitter}.
     *
     * <p>Add one output at a time; each {@code byteOutput} added will receive a dispatched fan out
     * of data.
     */
    public static class Builder {
        private ErrorListener errorListener;
        private final InputStream input;
        /**
         * This is a set, so adding the same output twice registers it once. The order of dispatch
         * across outputs is not defined.
         */
        private final Set<ByteOutput> byteOutputs = new HashSet<ByteOutput>();

        /**
         * Constructor.
         *
         * @param input this {@code input} will be used as the source for all incoming data; each
         * {@code byteOutput} will receive a duplicate of the data received from this input
         */
        public Builder(InputStream input) {
            this.input = input;
        }

        /**
         * Add one {@link ByteOutput} at a time; each {@code byteOutput} added will receive a
         * dispatched fan out of data.
         *
         * @param byteOutput output to receive data from {@link ByteSplitter}
         * @return this builder object
         */
        public Builder output(ByteOutput byteOutput) {
            this.byteOutputs.add(byteOutput);
            return this;
        }

        /**
         * Optional; allows caller to be notified when an error occurs reading the input stream.
         *
         * @param errorListener error callback for this {@link com.landarix.android.sdk.bytesplitter.ByteSplitter}
         * @return this builder object
         */
        public Builder errorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        /**
         * Builds the splitter.
         *
         * @return newly created {@link ByteSplitter} object
         */
        public ByteSplitter build() {
            return new ByteSplitter(this);
        }
    }

    private final InputStream input;
    private final ErrorListener errorListener;
    private final Set<ByteOutputThread> outputs = new HashSet<ByteOutputThread>();
    /**
     * One read buffer is reused for every read. distributeBytes copies it for each output before
     * the next read overwrites it.
     */
    private byte[] readBuffer = new byte[1024];
    /**
     * Volatile so that stopReading()/stopAll() on another thread are seen by the pump loop.
     */
    private volatile boolean running = false;

    private ByteSplitter(Builder builder) {
        this.errorListener = builder.errorListener;
        this.input = builder.input;
        for (ByteOutput byteOutput: builder.byteOutputs) {
            outputs.add(new ByteOutputThread(byteOutput));
        }
    }

    /**
     * Starts all of the {@link ByteOutput}s and begins pumping data from the
     * {@link java.io.InputStream} to all of the {@code byteOutputs}.
     *
     * @see com.landarix.android.sdk.bytesplitter.ByteOutput
     */
    public void start() {
        // Set before the pump thread starts, otherwise pump() would exit at once.
        running = true;
        for (ByteOutputThread output: outputs) {
            output.start();
        }

        new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                try {
                    pump();
                } catch (IOException e) {
                    if (errorListener != null) {
                        errorListener.onInputError(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Check to determine if the {@link ByteSplitter} is reading from the {@link
     * java.io.InputStream}.
     *
     * @return {@code true} if {@code ByteSplitter} is running
     * @see ByteOutput
     */
    public boolean isReading() {
        return running;
    }

    /**
     * Stops the {@link ByteSplitter} from reading bytes from the {@link java.io.InputStream}.
     *
     * <p>The {@link ByteOutput} thread will continue to run until it is terminated.
     *
     * @see com.landarix.android.sdk.bytesplitter.ByteOutput
     */
    public void stopReading() {
        running = false;
    }

    /**
     * Stops the {@code ByteSplitter} and {@link ByteOutput} threads.
     *
     * @see com.landarix.android.sdk.bytesplitter.ByteOutput
     */
    public void stopAll() {
        running = false;
        stopOutputs();
    }

    /**
     * A zero-byte read is ignored and the loop reads again. A negative count ends the loop, as
     * does running turning false after the current blocking read returns.
     */
    private void pump() throws IOException {
        try {
            while (running) {
                int bytesRead = this.input.read(readBuffer);
                if (bytesRead < 0) {
                    break;
                } else if (bytesRead > 0) {
                    distributeBytes(readBuffer, bytesRead);
                }
            }
        } finally {
            // Also after a failed read, so the outputs still end.
            this.input.close();
            for (ByteOutputThread output: outputs) {
                // STOP is queued after all data, so each output sees it last and can call onStop().
                output.getInputQueue().offer(ByteOutputThread.STOP);
            }
        }
    }

    private void distributeBytes(byte[] bytes, int count) {
        for (ByteOutputThread output: outputs) {
            // Each output gets its own pooled copy, which that output must release (see
            // ByteOutput.onBytes). For example, 1024 bytes and 3 outputs means 3 pooled buffers.
            ByteBuffer bufferCopy = ByteBufferPool.getInstance().getBuffer(count);
            // Limit is set to the written position and then rewound, so the reader sees exactly
            // count bytes from index 0.
            bufferCopy.put(bytes, 0, count);
            ((Buffer) bufferCopy).limit(bufferCopy.position());
            ((Buffer) bufferCopy).rewind();
            output.getInputQueue().offer(bufferCopy);
        }
    }

    private void stopOutputs() {
        for (ByteOutputThread output: outputs) {
            // Only interrupts. STOP is not queued here.
            output.interrupt();
        }
    }
}
