/*
 * ByteOutputThread calls onStart, then onBytes for each queued buffer, then onStop, all on one
 * thread. onStart opens the file, onBytes writes the buffer's remaining bytes and onStop closes
 * the file. After an error, outputStream is null, and that alone makes later writes and the close
 * in onStop skip.
 */
package com.landarix.android.sdk.impl;

import com.landarix.android.sdk.bytesplitter.ByteOutput;
import com.landarix.android.sdk.util.ByteBufferPool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes the raw audio bytes it receives to a file. After the first error nothing more is
 * written and the error listener is told once.
 */
public class FileByteOutput implements ByteOutput {

    public interface ErrorListener {
        void onException(Exception e);
    }

    private final File file;
    private final ErrorListener errorListener;

    private OutputStream outputStream;

    public FileByteOutput(File file, ErrorListener errorListener) {
        this.file = file;
        this.errorListener = errorListener;
    }

    @Override
    public void onStart() {
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            onError(e);
        }
    }

    @Override
    public void onBytes(ByteBuffer byteBuffer) {
        try {
            if (outputStream != null) {
                // Writes from position to limit. A buffer with arrayOffset 0, position 4 and limit
                // 10 writes array indices 4 to 9, which is 6 bytes. The buffer must be
                // array-backed.
                outputStream.write(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(),
                        byteBuffer.remaining());
            }
        } catch (IOException e) {
            onError(e);
        } finally {
            // The buffer goes back to the shared pool even after a failed or skipped write, so no
            // caller may use it after onBytes.
            ByteBufferPool.getInstance().releaseBuffer(byteBuffer);
        }
    }

    @Override
    public void onStop() {
        if (outputStream != null) {
            try {
                outputStream.close();
                // The field is cleared only after a successful close. If close throws, onError
                // tries again and clears it.
                outputStream = null;
            } catch (IOException e) {
                onError(e);
            }
        }
    }

    /**
     * A failure while closing here is ignored, so the listener only hears of the first error.
     */
    private void onError(Exception e) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            outputStream = null;
        }
        // The listener may be null, in which case errors pass silently.
        if (errorListener != null) {
            errorListener.onException(e);
        }
    }
}
