package com.landarix.android.sdk.util;

import com.landarix.core.model.sdk.PartialTranscript;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures how long after sending a piece of audio its partial transcript arrives. The sender
 * reports every block of bytes it sends; a transcript covering N ms of audio is taken to need the
 * stream up to byte {@code headerBytes + N * bytesPerMs}, and its latency is the time from sending
 * that byte until now.
 */
public class PartialTranscriptionLatencyMonitor {

    /**
     * Wideband Speex at quality 10 makes 106 bytes per 20 ms frame, plus the 2-byte length
     * prefix that SpeexEncoderRunner puts before each frame.
     */
    private static final float SPEEX_BYTES_PER_MS = (106 + 2) / 20.0F;

    /**
     * The Speex stream header sent ahead of the first frame.
     */
    private static final int SPEEX_HEADER_BYTES = 80;

    private final float bytesPerMs;
    private final int headerBytes;

    /**
     * For each block sent: the stream's byte count after it and the time it was sent, in
     * nanoseconds of {@link System#nanoTime()}.
     */
    private final List<long[]> sent = new ArrayList<>();
    private long totalBytes;

    /**
     * @param bytesPerMs  stream bytes per millisecond of audio
     * @param headerBytes stream bytes sent ahead of the first byte of audio
     */
    public PartialTranscriptionLatencyMonitor(float bytesPerMs, int headerBytes) {
        this.bytesPerMs = bytesPerMs;
        this.headerBytes = headerBytes;
    }

    /**
     * For a stream made of the Speex header and the frames of SpeexEncoderRunner.
     */
    public static PartialTranscriptionLatencyMonitor getForSpeexAudio() {
        return new PartialTranscriptionLatencyMonitor(SPEEX_BYTES_PER_MS, SPEEX_HEADER_BYTES);
    }

    /**
     * Call right after each block of the stream has been sent.
     */
    public synchronized void audioDataSent(int bytes) {
        totalBytes += bytes;
        sent.add(new long[]{totalBytes, System.nanoTime()});
    }

    /**
     * @return milliseconds since the audio that the transcript covers was sent, or -1 if no audio
     * has been sent. Audio beyond what was sent counts as sent with the last block.
     */
    public synchronized long getLatency(PartialTranscript partialTranscript) {
        if (sent.isEmpty()) {
            return -1;
        }
        double neededBytes = headerBytes + partialTranscript.getDurationMs() * (double) bytesPerMs;
        long sentAt = sent.get(sent.size() - 1)[1];
        for (long[] block : sent) {
            if (block[0] >= neededBytes) {
                sentAt = block[1];
                break;
            }
        }
        return (System.nanoTime() - sentAt) / 1000000L;
    }
}
