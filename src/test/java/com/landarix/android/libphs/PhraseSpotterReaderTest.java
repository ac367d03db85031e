/*
 * Checks PhraseSpotterReader against generated audio. MadeAudio produces 16 kHz 16-bit PCM whose
 * loudness depends on its byte position. Each test's listener records its callbacks and counts
 * down a latch that the test thread waits on, then calls stop(). One test places the spot inside
 * the loud second; the other feeds short byte arrays and checks that the error is reported, the
 * stream is closed and the reader stops running.
 */
package com.landarix.android.libphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The reader tells its listener once a sustained loud stretch follows quiet audio. */
@RunWith(RobolectricTestRunner.class)
public class PhraseSpotterReaderTest {

    /** Endless 16 kHz mono 16-bit PCM: a quiet hum, one second loud from loudStart, then hum. */
    private static class MadeAudio extends InputStream {
        /**
         * 2 × 32000 bytes is 2 s at 32000 bytes per second, so the loud stretch covers bytes 64000
         * to 95999.
         */
        final long loudStart = 2 * 32000;
        /**
         * Volatile because the reader's thread advances it while the listener reads it for
         * spottedAt.
         */
        volatile long position;

        private short sample(long index) {
            // Loudness comes from the current byte position and the phase from the sample index;
            // the amplitude is 8000 when loud and 300 for the hum.
            boolean loud = position >= loudStart && position < loudStart + 32000;
            return (short) ((loud ? 8000 : 300) * Math.sin(2 * Math.PI * 440 * index / 16000.0));
        }

        @Override
        public int read() {
            // Only the array read is supported, so the reader has to read in blocks.
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(byte[] b, int off, int len) {
            // The length is rounded down to an even count so that no read splits a sample, e.g.
            // 321 becomes 320.
            int count = len & ~1;
            for (int i = 0; i < count; i += 2) {
                short s = sample(position / 2);
                // Little-endian: low byte first, then high byte.
                b[off + i] = (byte) s;
                b[off + i + 1] = (byte) (s >> 8);
                position += 2;
            }
            return count;
        }
    }

    @Test
    public void spotsTheLoudStretchNotTheQuietOne() throws Exception {
        MadeAudio audio = new MadeAudio();
        // Synchronized because the listener may be called on the reader's thread.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch told = new CountDownLatch(1);
        // An array, so that the anonymous listener can write to it.
        long[] spottedAt = new long[1];
        PhraseSpotterReader reader = new PhraseSpotterReader(audio);
        reader.setListener(new PhraseSpotterReader.Listener() {
            @Override
            public void onPhraseSpotted() {
                spottedAt[0] = audio.position;
                calls.add("spotted");
                told.countDown();
            }

            @Override
            public void onError(Exception ex) {
                calls.add("error " + ex);
                told.countDown();
            }
        });

        reader.start();
        assertTrue(told.await(10, TimeUnit.SECONDS));
        reader.stop();

        // Exactly one callback: one spot and no error.
        assertEquals(Collections.singletonList("spotted"), calls);
        // At least 40 of the last 50 10 ms frames (320 bytes each) must be loud.
        assertTrue(spottedAt[0] >= audio.loudStart + 40 * 320);
        assertTrue(spottedAt[0] < audio.loudStart + 32000);
    }

    /**
     * Audio that ends before a phrase, and audio that ends on half a sample, which the engine
     * refuses: the listener hears of it, the stream is closed and the reader stops.
     */
    @Test
    public void endOfAudioAndEngineFailureAreReportedAndEndTheReader() throws Exception {
        // 4096 zero bytes, an even count, simply run out, giving an EOFException.
        assertTrue(errorAfter(new byte[4096]) instanceof EOFException);
        // 4097 bytes end on half a sample; the error message must mention "phrase spotter".
        assertTrue(errorAfter(new byte[4097]).getMessage().contains("phrase spotter"));
    }

    private static Exception errorAfter(byte[] audio) throws Exception {
        boolean[] closed = new boolean[1];
        Exception[] error = new Exception[1];
        CountDownLatch told = new CountDownLatch(1);
        // close() is overridden to record that the reader closed the stream.
        PhraseSpotterReader reader = new PhraseSpotterReader(new ByteArrayInputStream(audio) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        reader.setListener(new PhraseSpotterReader.Listener() {
            @Override
            public void onPhraseSpotted() {
                told.countDown();
            }

            @Override
            public void onError(Exception ex) {
                error[0] = ex;
                told.countDown();
            }
        });

        reader.start();
        assertTrue(told.await(10, TimeUnit.SECONDS));
        reader.stop();
        // After the error and stop(), the reader must no longer be running and its stream must be
        // closed.
        assertFalse(reader.isRunning());
        assertTrue(closed[0]);
        return error[0];
    }
}
