package com.landarix.android.fd;

import java.io.IOException;
import java.io.InputStream;

/**
 * Drops the first bytes of a stream, such as the start sound that the microphone picks up, before
 * the first read returns data.
 */
class SkippedInputStream extends InputStream {

    private final InputStream inputStream;
    private int bytesToSkip;

    SkippedInputStream(InputStream inputStream, int bytesToSkip) {
        this.inputStream = inputStream;
        this.bytesToSkip = bytesToSkip;
    }

    @Override
    public int read() throws IOException {
        if (!skipLeadingBytes()) {
            return -1;
        }
        return inputStream.read();
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (!skipLeadingBytes()) {
            return -1;
        }
        return inputStream.read(buffer, byteOffset, byteCount);
    }

    /**
     * Reads and drops the bytes still to skip. Returns false if the stream ends first.
     */
    private boolean skipLeadingBytes() throws IOException {
        if (bytesToSkip > 0) {
            byte[] skipBuffer = new byte[Math.min(bytesToSkip, 1024)];
            while (bytesToSkip > 0) {
                int count = inputStream.read(skipBuffer, 0, Math.min(skipBuffer.length, bytesToSkip));
                if (count < 0) {
                    bytesToSkip = 0;
                    return false;
                }
                bytesToSkip -= count;
            }
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
