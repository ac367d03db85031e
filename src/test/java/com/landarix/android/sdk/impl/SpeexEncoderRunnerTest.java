/*
 * Encodes one second of 16 kHz, 16-bit mono PCM with SpeexEncoderRunner, handed over in 1000-byte
 * pieces, and checks the ByteBuffers it queues. The first buffer is an 80-byte header whose fields
 * are read at fixed offsets, each later buffer holds one length-prefixed frame, and
 * ByteOutput.STOP comes last. The frames are decoded with the library's SpeexDecoder. The output
 * is correlated with a 440 Hz sine and cosine to check that the tone survives.
 */
package com.landarix.android.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.landarix.android.sdk.bytesplitter.ByteOutput;

import org.junit.Test;
import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** The Speex audio a connection sends: the header, then frames each after its 2-byte length. */
public class SpeexEncoderRunnerTest {

    @Test
    public void headerThenLengthPrefixedFramesThatDecodeToTheInput() throws Exception {
        // One second of a 440 Hz tone, handed over in pieces that do not end on frame bounds.
        byte[] pcm = new byte[32000];
        // Writes each sample low byte first with amplitude 8000; 16000 samples fill 32000 bytes.
        for (int i = 0; i < pcm.length / 2; i++) {
            short value = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        LinkedBlockingQueue<ByteBuffer> queue = new LinkedBlockingQueue<>();
        SpeexEncoderRunner runner = new SpeexEncoderRunner(queue);
        runner.onStart();
        // 1000 is not a multiple of a 640-byte frame (320 samples × 2 bytes), so most pieces end
        // inside a frame.
        for (int off = 0; off < pcm.length; off += 1000) {
            byte[] piece = new byte[Math.min(1000, pcm.length - off)];
            System.arraycopy(pcm, off, piece, 0, piece.length);
            runner.onBytes(ByteBuffer.wrap(piece));
        }
        runner.onStop();

        // Joined as the connections send each buffer: its array from index 0 up to its limit.
        List<ByteBuffer> buffers = new ArrayList<>(queue);
        // STOP is queued last, on onStop. It is taken out before joining so it is not read as
        // data.
        assertSame(ByteOutput.STOP, buffers.remove(buffers.size() - 1));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (ByteBuffer buffer : buffers) {
            // Each buffer contributes the bytes from index 0 of its backing array up to its limit,
            // regardless of its position.
            sent.write(buffer.array(), 0, buffer.limit());
        }
        ByteBuffer stream = ByteBuffer.wrap(sent.toByteArray());

        assertEquals(80, buffers.get(0).limit());
        // The header fields are little-endian ints at absolute offsets; slice leaves stream's own
        // order and position as they were.
        ByteBuffer header = stream.slice().order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("Speex   ", new String(sent.toByteArray(), 0, 8, "US-ASCII"));
        assertEquals(16000, header.getInt(36));
        assertEquals(1, header.getInt(40));
        assertEquals(320, header.getInt(56));
        assertEquals(1, header.getInt(64));
        // The frames start right after the 80-byte header.
        stream.position(80);

        SpeexDecoder decoder = new SpeexDecoder();
        // Set to match the header's 16000 Hz and single channel, with enhancement off.
        decoder.init(1, 16000, 1, false);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        int frames = 0;
        while (stream.hasRemaining()) {
            // stream was never reordered, so getShort reads the 2-byte length prefix big-endian.
            byte[] frame = new byte[stream.getShort()];
            stream.get(frame);
            decoder.processData(frame, 0, frame.length);
            byte[] out = new byte[decoder.getProcessedDataByteSize()];
            decoder.getProcessedData(out, 0);
            decoded.write(out);
            frames++;
        }
        // 32000 bytes / 640 bytes per frame = 50 frames, and each frame arrived in its own buffer
        // after the header.
        assertEquals(50, frames);
        assertEquals(buffers.size() - 1, frames);

        // The decoded second holds the tone: its 440 Hz component, past the codec's start, is
        // about as strong as the input's.
        ByteBuffer samples = ByteBuffer.wrap(decoded.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        double sin = 0;
        double cos = 0;
        // Samples 3200 to 15999 are used: the first 0.2 s is skipped as codec start-up, and 12800
        // samples cover the remaining 0.8 s.
        int n = 12800;
        for (int i = 3200; i < 3200 + n; i++) {
            double x = samples.getShort(2 * i);
            sin += x * Math.sin(i * 2 * Math.PI * 440 / 16000);
            cos += x * Math.cos(i * 2 * Math.PI * 440 / 16000);
        }
        // Twice the correlation magnitude over n estimates the amplitude of the 440 Hz component;
        // the input's is 8000.
        double amplitude = 2 * Math.hypot(sin, cos) / n;
        assertTrue("440 Hz amplitude " + amplitude, amplitude > 5000 && amplitude < 11000);
    }
}
