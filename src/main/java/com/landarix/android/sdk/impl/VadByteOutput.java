/*
 * Feeds audio buffers to a voice activity detector and calls an EndOfVoiceListener the first time
 * the detector reports end of voice.
 */
package com.landarix.android.sdk.impl;

import android.util.Log;

import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.bytesplitter.ByteOutput;
import com.landarix.android.sdk.util.ByteBufferPool;
import com.miderio.android.libvad.VadStream;

import java.nio.ByteBuffer;

public class VadByteOutput implements ByteOutput {

    private static final String LOG_TAG = "HOUNDIFY_DEBUG";
    /**
     * Read once when the class loads, so later debug changes do not affect logging here.
     */
    private static boolean LOG_DEBUG = VoiceSearch.isDebug();

    public interface EndOfVoiceListener {
        void onVoiceEnd();
    }

    private final int sampleRate;
    private final int minFrameLenEndAudio;
    private EndOfVoiceListener listener;

    private VadStream vad;
    /**
     * Never reset, so the listener fires at most once per instance; later buffers are not checked.
     */
    private boolean endOfVoiceDetected;

    public VadByteOutput(int sampleRate, int minFrameLenEndAudio, EndOfVoiceListener listener) {
        this.sampleRate = sampleRate;
        this.minFrameLenEndAudio = minFrameLenEndAudio;
        this.listener = listener;
    }

    @Override
    public void onStart() {
        if (LOG_DEBUG) Log.i(LOG_TAG, "VadByteOutput.onStart()");
        vad = new VadStream(sampleRate, minFrameLenEndAudio);
    }

    @Override
    public void onBytes(ByteBuffer byteBuffer) {
        if (!endOfVoiceDetected && vad != null) {
            // Passes the backing array and its limit, so the audio is taken from the start of the
            // array.
            int noiseState = vad.checkVoiceStatus(byteBuffer.array(), byteBuffer.limit());
            // a status of 2 marks the end of voice
            if (noiseState == VadStream.STATUS_END_OF_VOICE) {
                if (LOG_DEBUG) Log.i(LOG_TAG, "VadByteOutput.onVoiceEnd()");
                endOfVoiceDetected = true;
                listener.onVoiceEnd();
            }
        }
        // Every buffer is released, whether or not it was checked.
        ByteBufferPool.getInstance().releaseBuffer(byteBuffer);
    }

    @Override
    public void onStop() {
        if (LOG_DEBUG) Log.i(LOG_TAG, "VadByteOutput.onStop()");
        // Clearing vad also stops onBytes from using it after the stop.
        vad.release();
        vad = null;
    }
}
