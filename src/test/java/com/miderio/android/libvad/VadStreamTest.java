package com.miderio.android.libvad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The end of voice: 2 only once voice is followed by minFrameLenEndAudio quiet frames in a row. */
public class VadStreamTest {

    /** 10 ms at 16 kHz: 160 samples, 320 bytes. */
    private static final int FRAME_BYTES = 320;

    @Test
    public void endOfVoiceOnlyAfterEnoughQuietFramesFollowingVoice() {
        VadStream vad = new VadStream(16000, 5);
        assertEquals(0, feed(vad, 0, 50));
        assertEquals(1, feed(vad, 2000, 3));
        assertEquals(1, feed(vad, 0, 4));
        // A loud frame starts the count again.
        assertEquals(1, feed(vad, 2000, 1));
        assertEquals(1, feed(vad, 0, 4));
        assertEquals(2, feed(vad, 0, 1));
        assertEquals(2, feed(vad, 2000, 10));
    }

    /**
     * Feeds frames of a square wave of this amplitude, in pieces that do not end on frame bounds.
     *
     * @return the status after the last piece
     */
    private static int feed(VadStream vad, int amplitude, int frames) {
        byte[] pcm = new byte[frames * FRAME_BYTES];
        for (int i = 0; i < pcm.length; i += 2) {
            short value = (short) ((i / 2) % 20 < 10 ? amplitude : -amplitude);
            pcm[i] = (byte) value;
            pcm[i + 1] = (byte) (value >> 8);
        }
        int status = -1;
        for (int off = 0; off < pcm.length; off += 100) {
            byte[] piece = new byte[Math.min(100, pcm.length - off)];
            System.arraycopy(pcm, off, piece, 0, piece.length);
            status = vad.checkVoiceStatus(piece, piece.length);
        }
        return status;
    }
}
