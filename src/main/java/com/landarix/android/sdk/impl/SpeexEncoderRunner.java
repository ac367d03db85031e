/*
 * Encodes raw 16-bit audio from a ByteSplitter into length-prefixed Speex frames on an output
 * queue. onStart queues a header and sets up the encoder. onBytes buffers input and encodes each
 * full frame. onStop queues the STOP marker.
 */
package com.landarix.android.sdk.impl;

import com.landarix.android.sdk.bytesplitter.ByteOutput;
import com.landarix.android.sdk.util.ByteBufferPool;
import com.landarix.android.sdk.util.SpeexHeaders;
import com.miderio.android.libspeex.Speex;
import com.miderio.android.libspeex.SpeexEncoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class SpeexEncoderRunner implements ByteOutput {

    private static final Speex.Mode SPEEX_MODE = Speex.Mode.getForRate(16000);
    private static final int SPEEX_QUALITY = 10;

    private final ByteBuffer speexBuffer;
    private final BlockingQueue<ByteBuffer> outputQueue;

    private SpeexEncoder encoder;
    private int frameSizeBytes;
    private byte[] speexFrameInput;
    private byte[] speexFrameOutput;

    public SpeexEncoderRunner(BlockingQueue<ByteBuffer> outputQueue) {
        // Holds leftover bytes between calls; each incoming buffer must fit in the space left of
        // its 8192 bytes, or put throws.
        this.speexBuffer = ByteBuffer.allocate(8192);
        this.outputQueue = outputQueue;
    }

    @Override
    public void onStart() {
        outputQueue.offer(ByteBuffer.wrap(SpeexHeaders.getHeader(SPEEX_MODE)));

        encoder = new SpeexEncoder(SPEEX_MODE, SPEEX_QUALITY);
        // Two bytes per sample, so the frame size in samples doubles into bytes.
        frameSizeBytes = encoder.getFrameSize() * 2;
        speexFrameInput = new byte[frameSizeBytes];
        speexFrameOutput = new byte[frameSizeBytes];
    }

    @Override
    public void onBytes(ByteBuffer buffer) {
        speexBuffer.put(buffer);

        // Released only after put has copied its bytes into speexBuffer.
        ByteBufferPool.getInstance().releaseBuffer(buffer);

        // Each pass flips the buffer to read one frame, then compact moves the rest to the front;
        // with 640-byte frames and 1000 bytes buffered, one frame is encoded and 360 bytes remain.
        while(speexBuffer.position() >= frameSizeBytes) {
            ((Buffer) speexBuffer).limit(speexBuffer.position());
            ((Buffer) speexBuffer).rewind();
            speexBuffer.get(speexFrameInput, 0, speexFrameInput.length);
            short speexOutputSize = (short)encoder.encodeFrame(speexFrameInput, speexFrameOutput);

            ByteBuffer outputBuffer = ByteBufferPool.getInstance().getBuffer(speexOutputSize + 2);
            // Each frame goes out as a two-byte big-endian length followed by that many encoded
            // bytes.
            outputBuffer.putShort(speexOutputSize);
            outputBuffer.put(speexFrameOutput, 0, speexOutputSize);
            ((Buffer) outputBuffer).limit(outputBuffer.position());
            ((Buffer) outputBuffer).rewind();

            outputQueue.offer(outputBuffer);

            speexBuffer.compact();
        }
    }

    @Override
    public void onStop() {
        outputQueue.offer(ByteOutput.STOP);
        encoder.release();
    }
}
