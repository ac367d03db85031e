/*
 * Each instance owns its own 16 kHz recorder from AudioRecordFactory.create, not the shared one
 * from getInstance. The recorder is created under the object lock by getAudioRecord, while read
 * calls it outside the lock, so close() can release it during a read.
 */
package com.landarix.android.sdk.audio;

import android.media.AudioRecord;

import com.landarix.android.sdk.util.Exposed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The microphone as a stream of 16 kHz, mono, 16-bit PCM bytes. Recording starts at the first
 * read and ends on close().
 */
@Exposed
public class SimpleAudioByteStreamSource extends InputStream {

    private static final int SAMPLE_RATE = 16000;

    private volatile AudioRecord audioRecord;
    private volatile boolean closed;

    private synchronized AudioRecord getAudioRecord() throws IOException {
        // Checking closed stops a read after close() from opening a new recorder; getAudioRecord
        // then returns null, which read turns into -1.
        if (audioRecord == null && !closed) {
            AudioRecord record;
            try {
                record = AudioRecordFactory.create(SAMPLE_RATE);
            } catch (AudioRecordFactory.AudioRecordException ex) {
                throw new IOException(ex);
            }

            try {
                record.startRecording();
            } catch (IllegalStateException ex) {
                // The recorder has not been stored yet, so close() could never release it.
                record.release();
                throw new IOException(ex);
            }
            audioRecord = record;
        }
        return audioRecord;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int count;
        // read() must block until a byte or the end arrives, so zero-byte reads are retried.
        do {
            count = read(b, 0, 1);
        } while (count == 0);
        // Masking maps a signed byte such as -1 to 255, so data is never mistaken for the end
        // marker -1.
        return count < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        AudioRecord record = getAudioRecord();
        if (record == null) {
            return -1;
        }
        int count = record.read(buffer, byteOffset, byteCount);
        if (count < 0) {
            // A read that fails because close() released the recorder ends the stream.
            if (closed) {
                return -1;
            }
            throw new IOException("Bad AudioRecord read! Code " + count);
        }
        return count;
    }

    @Override
    public synchronized void close() throws IOException {
        closed = true;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
