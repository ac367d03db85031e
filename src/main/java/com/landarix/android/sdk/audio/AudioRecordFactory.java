package com.landarix.android.sdk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Holds the one shared mono 16-bit microphone recorder, at the best sample rate the device
 * offers, and makes the recorders of the package.
 */
public class AudioRecordFactory {

    public static class AudioRecordException extends Exception {
        public AudioRecordException(String message) {
            super(message);
        }

        public AudioRecordException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * In order of preference; 16 kHz is what the speech encoder and the VAD expect.
     */
    private static final int[] SAMPLE_RATES = {16000, 44100, 22050, 11025, 8000};
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private static AudioRecord audioRecord;

    private AudioRecordFactory() {
    }

    /**
     * The first rate of SAMPLE_RATES that the device can record, or -1 if none.
     */
    public static int getBestAvailableSampleRate() {
        for (int sampleRate : SAMPLE_RATES) {
            if (AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT) > 0) {
                return sampleRate;
            }
        }
        return -1;
    }

    /**
     * Returns the shared recorder, creating it if there is none. It stays the same until release().
     */
    public static synchronized AudioRecord getInstance() throws AudioRecordException {
        if (audioRecord == null) {
            int sampleRate = getBestAvailableSampleRate();
            if (sampleRate < 0) {
                throw new AudioRecordException("No supported sample rate");
            }
            audioRecord = create(sampleRate);
        }
        return audioRecord;
    }

    /**
     * A new recorder at the given rate with at least one second of buffer, not shared and not yet
     * recording.
     */
    static AudioRecord create(int sampleRate) throws AudioRecordException {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
        if (minBufferSize <= 0) {
            throw new AudioRecordException(sampleRate + " Hz mono 16-bit recording is not supported");
        }

        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                    CHANNEL_CONFIG, AUDIO_FORMAT, Math.max(minBufferSize, sampleRate * 2));
        } catch (IllegalArgumentException ex) {
            throw new AudioRecordException(ex);
        }

        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new AudioRecordException("AudioRecord could not be initialized");
        }
        return record;
    }

    public static synchronized void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
