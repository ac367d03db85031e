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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 14: two readers get the same microphone bytes, the second after a skip. */
@RunWith(RobolectricTestRunner.class)
public class ManagedAudioProviderTest {

    private static byte micByte(long position) {
        return (byte) ((position * 2654435761L) >>> 13);
    }

    @Test
    public void twoReadersShareTheMicrophoneSecondSkips() throws Exception {
        // The microphone speaks once both readers are open, at 16 kHz 16-bit mono pace.
        CountDownLatch bothOpen = new CountDownLatch(1);
        ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
            private long position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    bothOpen.await(10, TimeUnit.SECONDS);
                    Thread.sleep(size / 32);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = micByte(position++);
                }
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> microphone);

        ManagedAudioProvider provider = new ManagedAudioProvider();
        InputStream first = provider.getAudioByteStreamSource(0);
        InputStream second = provider.getAudioByteStreamSource(3000);
        bothOpen.countDown();

        byte[] firstBytes = new byte[6000];
        byte[] secondBytes = new byte[6000];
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
                os.write(new byte[]{9}, 0, 0);
            }
        });
        InputStream in = provider.getBufferedInputStream();
        assertEquals(5, in.read());
        assertEquals(1, in.read(new byte[4], 0, 4));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[4], 0, 4));
        in.close();
        provider.destroy();
    }
}
