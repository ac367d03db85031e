/*
 * Records microphone audio on a background task and exposes it as readable streams.
 * AudioByteProvider is installed as the source for the inherited stream machinery. It pulls bytes
 * from an AudioRecord obtained through AudioRecordFactory and writes them to an output stream
 * until it is stopped. Callers read that data through a circular input stream of BUFFER_SIZE
 * bytes, optionally wrapped in SkippedInputStream to drop a leading number of bytes. The recorder
 * is stopped and released when the loop ends, and released again in onStop.
 */
package com.landarix.android.sdk.audio;

import android.media.AudioRecord;

import com.landarix.android.sdk.util.Beta;
import com.landarix.java.io.ManagedStreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Beta
public class ManagedAudioProvider extends ManagedStreamProvider {

    private static final String LOG_TAG = ManagedAudioProvider.class.getSimpleName();
    private static final boolean LOG_DEBUG = false;

    /**
     * Capacity in bytes of each circular reader stream: 10 * 16000 = 160000.
     */
    public static final int BUFFER_SIZE = 10 * 16000;

    private AudioByteProvider audioByteProvider;



    public ManagedAudioProvider() {
        super("ManagedAudioProvider");
        audioByteProvider = new AudioByteProvider();
        // Registers the recorder task as the byte source for the streams this class hands out.
        setProvider(audioByteProvider);
    }

    public int getSampleRate() {
        return audioByteProvider.getSampleRate();
    }


    public InputStream getAudioByteStreamSource(int skipLength) {
        if (skipLength > 0) {
            // Only a positive skipLength wraps the stream; zero or a negative value returns the
            // circular stream as is.
            return new SkippedInputStream(getCircularInputStream(BUFFER_SIZE), skipLength);
        } else {
            return getCircularInputStream(BUFFER_SIZE);
        }

    }

    public static class SkippedInputStream extends InputStream {

        private final InputStream inputStream;
        private final int bytesToSkip;
        private boolean bytesSkipped;

        public SkippedInputStream(InputStream inputStream, int bytesToSkip) {
            this.inputStream = inputStream;
            this.bytesToSkip = bytesToSkip;
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads are refused, so readers must use the array form;
            // InputStream.read(byte[]) routes to the method below.
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            if (bytesToSkip > 0 && !bytesSkipped) {
                byte[] skipBuffer = new byte[1024];
                int bytesSkippedCount = 0;
                // The flag is set before skipping, so the skip is attempted once even if it stops
                // early at end of stream.
                bytesSkipped = true;
                while (bytesSkippedCount < bytesToSkip) {
                    // Reads in chunks of at most 1024 bytes without passing the target; for 2500
                    // bytes to skip with full reads, this takes 1024, 1024, then 452.
                    int skipRead = inputStream.read(skipBuffer, 0, Math.min(skipBuffer.length, bytesToSkip - bytesSkippedCount));
                    if(skipRead < 0){
                        return -1;
                    }
                    bytesSkippedCount += skipRead;
                }
            }
            return inputStream.read(buffer, byteOffset, byteCount);
        }

        @Override
        public void close() throws IOException {
            inputStream.close();
        }
    }

    private class AudioByteProvider extends ByteProvider {

        public AudioByteProvider() {
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        public int getSampleRate(){
            return AudioRecordFactory.getBestAvailableSampleRate();
        }

        @Override
        public void doInBackground(OutputStream outputStream) throws IOException {
            AudioRecord audioRecord = null;
            try {
                audioRecord = AudioRecordFactory.getInstance();
            } catch (AudioRecordFactory.AudioRecordException ex) {
                throw new IOException(ex);
            }


            try {
                audioRecord.startRecording();
            } catch (IllegalStateException ex) {
                throw new IOException(ex);
            }

            try {
                byte[] buffer = new byte[1024];
                while (!isStopped()) {
                    int bufferReadResult = audioRecord.read(buffer, 0, buffer.length);
                    // A negative count is an AudioRecord error code; it ends the loop with an
                    // IOException instead of being written.
                    if (bufferReadResult < 0) {
                        throw new IOException("Bad AudioRecord read!  Code " + bufferReadResult);
                    }

                    outputStream.write(buffer, 0, bufferReadResult);
                }
            } finally {
                // Runs on a normal stop and on any failure in the loop, stopping the recorder
                // while ignoring an IllegalStateException and then releasing it.
                try {
                    audioRecord.stop();
                } catch (IllegalStateException ex) {
                }
                AudioRecordFactory.release();
            }

        }

        @Override
        public void onStop() {
            super.onStop();
            AudioRecordFactory.release();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }
}
