package com.landarix.android.sdk.bytesplitter;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs one {@link ByteOutput} on its own thread. {@link ByteSplitter} queues the buffers; this
 * thread hands them to the output in order until {@link #STOP} arrives or it is interrupted.
 */
class ByteOutputThread extends Thread {

    /**
     * The same marker as {@link ByteOutput#STOP}; matched by identity.
     */
    static final ByteBuffer STOP = ByteOutput.STOP;

    private final ByteOutput byteOutput;
    private final BlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<ByteBuffer>();

    ByteOutputThread(ByteOutput byteOutput) {
        super("ByteOutputThread-" + byteOutput.getClass().getSimpleName());
        this.byteOutput = byteOutput;
    }

    BlockingQueue<ByteBuffer> getInputQueue() {
        return inputQueue;
    }

    /**
     * onStart, onBytes and onStop all run on this thread. onStop runs both after STOP and after an
     * interrupt (ByteSplitter.stopAll).
     */
    @Override
    public void run() {
        byteOutput.onStart();
        try {
            while (true) {
                ByteBuffer buffer = inputQueue.take();
                if (buffer == STOP) {
                    break;
                }
                byteOutput.onBytes(buffer);
            }
        } catch (InterruptedException ignored) {
        } finally {
            byteOutput.onStop();
        }
    }
}
