package com.landarix.android.sdk.audio;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.InputStream;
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
}
