/*
 * The worker loop reads 1024-byte chunks, passes each to the native stream, and stops at the first
 * detection, error or interrupt. releaseResources, the listener calls and
 * setConfidenceScoreThreshold share the reader's lock, and the stream field becomes null once
 * released. Because of that, and because a Thread can be started only once, each reader runs one
 * spotting session.
 */
package com.landarix.android.libphs;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads audio on its own thread and feeds it to a PhraseSpotterStream. The listener is told once,
 * either on detection or on an IOException: a failed read, the end of the audio (EOFException) or
 * a nonzero status from the native code.
 */
public class PhraseSpotterReader {
    private static final String LOG_TAG = PhraseSpotterReader.class.getSimpleName();
    private static final boolean LOG_DEBUG = false;

    public interface Listener {
        public void onPhraseSpotted();

        public void onError(Exception ex);
    }

    private final InputStream audioIs;
    /**
     * Whether the worker closes the input stream on exit; the one-argument constructor passes
     * true.
     */
    private final boolean cleanup;
    /**
     * Last threshold supplied; still reported by the getter after the stream is released.
     */
    private float confidenceScoreThreshold = 0.0f;

    private Listener listener;
    private PhraseSpotterStream phraseSpotterStream;
    /**
     * Written by the worker thread and read by callers of isRunning on other threads.
     */
    private volatile boolean isRunning;
    private final Thread thread;
    private final Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Set on the worker, so isRunning can still be false just after start returns.
            isRunning = true;
            Log.i(LOG_TAG, "Phrase Spotting Active");
            byte[] buf = new byte[1024];
            // An interrupt is noticed only between reads; this check clears the flag.
            while (!Thread.interrupted()) {
                try {
                    int len = audioIs.read(buf, 0, buf.length);
                    // A negative count from read means end of stream; throwing sends it through
                    // the catch so the listener gets onError.
                    if (len < 0) {
                        throw new EOFException("Audio ended before the phrase was spotted");
                    }
                    int result = phraseSpotterStream.processAudio(buf, len);
                    if (result != 0) {
                        throw new IOException("Error passing data to the phrase spotter :: " + result);
                    }
                    if (phraseSpotterStream.isPhraseSpotted()) {
                        Log.i(LOG_TAG, "Phrase Detected");
                        // The stream is released before the listener runs, and break skips any
                        // further reads.
                        releaseResources();
                        callListenerPhraseSpotted();
                        break;
                    }
                } catch (IOException ex) {
                    releaseResources();
                    callListenerError(ex);
                    break;
                }
            }
            if (cleanup) {
                try {
                    audioIs.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
            // Covers the interrupt exit, where neither branch above released the stream; a second
            // call does nothing because the field is already null.
            releaseResources();
            isRunning = false;
            Log.i(LOG_TAG, "Phrase Spotting Inactive");
        }
    };

    public PhraseSpotterReader(InputStream audioIs) {
        this(audioIs, true);
    }

    public PhraseSpotterReader(InputStream audioIs, boolean cleanup) {
        this.audioIs = audioIs;
        this.cleanup = cleanup;
        // Created once; a second start would fail in Thread.start.
        this.thread = new Thread(runnable, "PhraseSpotterReader");
        this.phraseSpotterStream = new PhraseSpotterStream();
        if (confidenceScoreThreshold != 0.0f) {
            phraseSpotterStream.native_setConfidenceScoreThreshold(confidenceScoreThreshold);
        }
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // Null after a finished session, so a used reader cannot be started again.
        if (phraseSpotterStream == null) {
            throw new IllegalStateException("Reader already release!");
        }
        phraseSpotterStream.restart();
        thread.start();
    }

    /**
     * Applied at once while the native stream exists; otherwise it is only stored. Synchronized
     * like releaseResources, so the stream cannot be released between the check and the call.
     */
    public synchronized void setConfidenceScoreThreshold(float confidenceScoreThreshold) {
        this.confidenceScoreThreshold = confidenceScoreThreshold;
        if (phraseSpotterStream != null) {
            phraseSpotterStream.native_setConfidenceScoreThreshold(confidenceScoreThreshold);
        }
    }

    public float getConfidenceScoreThreshold() {
        return confidenceScoreThreshold;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Blocks until the worker ends, so calling it from a listener callback, which runs on the
     * worker, would never return.
     */
    public void stop() {
        thread.interrupt();
        // keep waiting for the thread to finish even if interrupted
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Returns without waiting, so isRunning may stay true briefly.
     */
    public void stopAsync() {
        thread.interrupt();
    }

    private synchronized void releaseResources() {
        if (phraseSpotterStream != null) {
            phraseSpotterStream.release();
            phraseSpotterStream = null;
        }
    }

    /**
     * The callback runs on the worker while holding the reader's lock, so setListener and
     * setConfidenceScoreThreshold on other threads wait until it returns.
     */
    private synchronized void callListenerPhraseSpotted() {
        if (listener != null) {
            listener.onPhraseSpotted();
        }
    }

    private synchronized void callListenerError(Exception ex) {
        if (listener != null) {
            listener.onError(ex);
        }
    }
}
