/*
 * Tests a microphone byte source that several readers share, and the stream provider underneath
 * it. The first test replaces the Robolectric microphone with a source whose bytes depend only on
 * their position. It opens two readers on one ManagedAudioProvider and checks that both see the
 * same sequence, the second starting 3000 bytes in. The other tests drive ManagedStreamProvider
 * directly through ByteProvider subclasses: the end of a short buffered stream, a stop or destroy
 * asked for before a run starts, a run ending in an unchecked exception, and listeners that remove
 * themselves during a callback. Latches order the threads, and timeouts turn a hang into a
 * failure.
 */
package com.landarix.android.sdk.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.landarix.java.io.ManagedStreamProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** Two readers get the same microphone bytes, the second after a skip. */
@RunWith(RobolectricTestRunner.class)
public class ManagedAudioProviderTest {

    /**
     * Gives each absolute stream position a fixed byte, so a reader's data can be checked from its
     * offset alone. The multiply and unsigned shift by 13 make neighbouring positions differ:
     * position 0 gives 0, and position 1 gives 2654435761 >>> 13 = 324027, whose low byte 187
     * becomes -69. An off-by-one skip therefore shows up.
     */
    private static byte micByte(long position) {
        return (byte) ((position * 2654435761L) >>> 13);
    }

    @Test
    public void twoReadersShareTheMicrophoneSecondSkips() throws Exception {
        // The microphone speaks once both readers are open, at 16 kHz 16-bit mono pace.
        CountDownLatch bothOpen = new CountDownLatch(1);
        // position counts every byte handed out over the source's life, across all read calls.
        // Each recorder the provider opens therefore continues the same sequence.
        ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
            private long position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // Holding each read until both readers exist means the second reader's skip of
                    // 3000 is measured against a stream that has not moved yet. The 10 s bound
                    // returns even if countDown never comes.
                    bothOpen.await(10, TimeUnit.SECONDS);
                    // Paces reads like real audio: 16000 samples a second × 2 bytes is 32 bytes
                    // per ms, so a 3200-byte request sleeps 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException ex) {
                    // Keeps the interrupt flag and still fills the buffer, so an interrupted read
                    // returns data rather than failing.
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = micByte(position++);
                }
                // The whole request is always reported as read; this source never makes a short
                // read.
                return size;
            }
        };
        // Every AudioRecord the provider creates reads from this one source object.
        ShadowAudioRecord.setSourceProvider(record -> microphone);

        ManagedAudioProvider provider = new ManagedAudioProvider();
        // The argument is the number of bytes this reader skips before its first byte, as the
        // expected arrays show: 0 here and 3000 for the second reader.
        InputStream first = provider.getAudioByteStreamSource(0);
        InputStream second = provider.getAudioByteStreamSource(3000);
        bothOpen.countDown();

        byte[] firstBytes = new byte[6000];
        byte[] secondBytes = new byte[6000];
        // readFully blocks until all 6000 bytes arrive, and throws EOFException if the stream ends
        // first. Reading the second reader's 6000 bytes needs at least 9000 bytes from the
        // microphone.
        new DataInputStream(first).readFully(firstBytes);
        new DataInputStream(second).readFully(secondBytes);
        first.close();
        second.close();
        provider.destroy();

        byte[] expectedFirst = new byte[6000];
        byte[] expectedSecond = new byte[6000];
        for (int i = 0; i < 6000; i++) {
            expectedFirst[i] = micByte(i);
            expectedSecond[i] = micByte(3000 + i);
        }
        assertArrayEquals(expectedFirst, firstBytes);
        assertArrayEquals(expectedSecond, secondBytes);
    }

    @Test(timeout = 10000)
    public void aBufferedStreamEndsOnceAndStaysEnded() throws Exception {
        // The empty write adds no byte, and reads after the end keep returning -1.
        ManagedStreamProvider provider = new ManagedStreamProvider(new ManagedStreamProvider.ByteProvider() {
            @Override
            public void doInBackground(OutputStream os) throws IOException {
                os.write(new byte[]{5, 6}, 0, 2);
                // A zero-length write, so only 5 and 6 are ever readable.
                os.write(new byte[]{9}, 0, 0);
            }
        });
        InputStream in = provider.getBufferedInputStream();
        assertEquals(5, in.read());
        // Only the 6 is left after the single-byte read, so a request for 4 returns a count of 1.
        assertEquals(1, in.read(new byte[4], 0, 4));
        // Once doInBackground has returned and its bytes are read, every later read, single or
        // bulk, returns -1.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[4], 0, 4));
        in.close();
        provider.destroy();
    }

    /**
     * Opens a buffered stream on a thread of its own: the provider's wait for its last run to end
     * ignores interrupts, so only here can a test's time limit end that wait.
     */
    private static InputStream open(ManagedStreamProvider provider) throws Exception {
        // get blocks the calling thread until getBufferedInputStream returns. Any exception it
        // throws comes back wrapped in an ExecutionException.
        FutureTask<InputStream> opening = new FutureTask<>(provider::getBufferedInputStream);
        new Thread(opening).start();
        return opening.get();
    }

    /** Its thread waits in onCreate until let go, so the runs asked for meanwhile queue behind it. */
    private static ManagedStreamProvider heldProvider(CountDownLatch letGo, CountDownLatch destroyed) {
        // The latch passed as destroyed can be shared by several providers; onDestroy counts it
        // down once per provider.
        return new ManagedStreamProvider(new ManagedStreamProvider.ByteProvider() {
            @Override
            public void onCreate() {
                try {
                    letGo.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onDestroy() {
                destroyed.countDown();
            }

            @Override
            public void doInBackground(OutputStream os) throws IOException {
                // Writes one byte about every millisecond (parkNanos of 1_000_000) until the
                // provider marks the run stopped. A run whose stop came before this loop writes
                // nothing.
                while (!isStopped()) {
                    os.write(1);
                    LockSupport.parkNanos(1_000_000);
                }
            }
        });
    }

    @Test(timeout = 10000)
    public void aStopAskedForBeforeTheRunStartsEndsIt() throws Exception {
        // The count of 2 expects one onDestroy from each of the two providers below.
        CountDownLatch destroyed = new CountDownLatch(2);

        // The only reader closes before its run starts; the next reader gets a run of its own.
        CountDownLatch letGo = new CountDownLatch(1);
        ManagedStreamProvider closedEarly = heldProvider(letGo, destroyed);
        // Closing the only reader asks for a stop while the run is still held in onCreate.
        closedEarly.getBufferedInputStream().close();
        letGo.countDown();
        // The reader must yield a 1. Only a run started after the stopped one can write that 1,
        // because the stopped run's loop never writes.
        InputStream next = open(closedEarly);
        assertEquals(1, next.read());
        next.close();
        closedEarly.destroy();

        // Destroyed before its run starts: the reader gets the end and onDestroy runs.
        CountDownLatch letGoToo = new CountDownLatch(1);
        ManagedStreamProvider destroyedEarly = heldProvider(letGoToo, destroyed);
        InputStream reader = destroyedEarly.getBufferedInputStream();
        // destroy comes while the run is still held in onCreate, before its doInBackground starts.
        destroyedEarly.destroy();
        letGoToo.countDown();
        // The reader sees the end at once, without any byte from the destroyed run.
        assertEquals(-1, reader.read());
        // Returns only after both providers have called onDestroy; otherwise the 10 s timeout
        // fails the test.
        destroyed.await();
    }

    @Test(timeout = 10000)
    public void aRunEndingInAnUncheckedExceptionEndsItsReaderAndLetsTheNextRunStart() throws Exception {
        ManagedStreamProvider provider = new ManagedStreamProvider(new ManagedStreamProvider.ByteProvider() {
            // runs belongs to the one ByteProvider object, so it counts doInBackground calls
            // across runs: the first run throws and the second writes 7.
            private int runs;

            @Override
            public void doInBackground(OutputStream os) throws IOException {
                if (runs++ == 0) {
                    throw new IllegalStateException("recorder gone");
                }
                os.write(new byte[]{7}, 0, 1);
            }
        });
        InputStream first = provider.getBufferedInputStream();
        // The IllegalStateException ends the first reader's stream with -1 instead of reaching the
        // test thread.
        assertEquals(-1, first.read());
        first.close();
        // Opened through open because getBufferedInputStream waits for the failed run to end.
        InputStream second = open(provider);
        assertEquals(7, second.read());
        second.close();
        provider.destroy();
    }

    /** Writes down each callback, and removes itself from the provider in the one named leaveIn. */
    private static ManagedStreamProvider.ByteListener listener(ManagedStreamProvider provider, String leaveIn,
            List<String> heard) {
        // Records every callback name, then removes itself when that name equals leaveIn. The
        // stayers pass "", which matches none of the four names, so they never leave.
        return new ManagedStreamProvider.ByteListener() {
            private void on(String callback) {
                heard.add(callback);
                if (callback.equals(leaveIn)) {
                    provider.removeByteListener(this);
                }
            }

            @Override
            public void receive(int oneByte) {
                on("byte");
            }

            @Override
            public void receive(byte[] buffer, int offset, int length) {
                on("bytes");
            }

            @Override
            public void onErrorDetected(IOException ex) {
                on("error");
            }

            @Override
            public void onClose() {
                on("close");
            }

            // Every listener returns true, including the stayers, for whom "close" is still
            // expected as the last entry.
            @Override
            public boolean removeOnClose() {
                return true;
            }
        };
    }

    @Test(timeout = 10000)
    public void aListenerLeavingInACallbackCutsOffNoOther() throws Exception {
        // allAdded keeps the run from writing until all eight listeners are registered, so none
        // misses the first byte. onStop counts down ended.
        CountDownLatch allAdded = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        ManagedStreamProvider provider = new ManagedStreamProvider(new ManagedStreamProvider.ByteProvider() {
            @Override
            public void doInBackground(OutputStream os) throws IOException {
                try {
                    allAdded.await();
                } catch (InterruptedException ex) {
                    throw new IOException(ex);
                }
                // The bulk write, the single byte and the IOException raise, in order, the bytes,
                // byte, error and close callbacks the assertions expect.
                os.write(new byte[]{1}, 0, 1);
                os.write(2);
                throw new IOException("microphone gone");
            }

            @Override
            public void onStop() {
                ended.countDown();
            }
        });
        // Behind each listener that leaves in one of the four callbacks stands one that stays.
        List<List<String>> stayers = new ArrayList<>();
        // Each leaver is followed by a stayer. If removing the listener being called skipped the
        // next one, that stayer's list would lack the callback.
        for (String leaveIn : new String[]{"bytes", "byte", "error", "close"}) {
            provider.addByteListener(listener(provider, leaveIn, new ArrayList<>()));
            List<String> heard = new ArrayList<>();
            stayers.add(heard);
            provider.addByteListener(listener(provider, "", heard));
        }
        allAdded.countDown();
        // The lists are checked only after onStop has run.
        ended.await();
        for (List<String> heard : stayers) {
            assertEquals(Arrays.asList("bytes", "byte", "error", "close"), heard);
        }
        provider.destroy();
    }
}
