package com.landarix.android.libphs;

/**
 * Wraps the native phrase spotter. Loading the class loads the native library and throws
 * UnsatisfiedLinkError if it is missing.
 */
public class PhraseSpotterStream {
    static {
        System.loadLibrary("phrase_spotter_sh");
    }

    public static boolean isSupported() {
        return native_isSupported();
    }

    private long native_context;
    private volatile boolean released;

    public PhraseSpotterStream() {
        // set up native machinery
        native_init();
    }

    /**
     * The released flag makes repeat calls, including the one from finalize, skip the native
     * release.
     */
    public void release() {
        if (!released) {
            native_release();
            released = true;
        }
    }

    /**
     * Frees native resources if the owner never called release().
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    /**
     * Returns the native status; PhraseSpotterReader treats any nonzero value as an error.
     */
    public int processAudio(byte[] buffer, int len) {
        return native_processAudio(buffer, len);
    }

    public boolean isPhraseSpotted() {
        return native_isPhraseSpotted();
    }

    public boolean isVoiceDetected() {
        return native_isVoiceDetected();
    }

    public void restart() {
        native_restart();
    }

    /**
     * Tells the stream whether to save processed audio for later retrieval.
     *
     * @param enable {@code true} when audio should be saved.
     */
    public void enableSavedAudio(boolean enable) {
        native_enableSaveAudio(enable);
    }

    /**
     * Retrieves the saved audio.
     * You must call enableSavedAudio(true) to enable this.
     *
     * @return saved audio buffer.
     */
    public byte[] getSavedAudio() {
        return native_savedAudio();
    }

    private native static boolean native_isSupported();

    private native void native_init();

    private native void native_release();

    private native int native_processAudio(byte[] buffer, int len);

    private native boolean native_isPhraseSpotted();

    private native boolean native_isVoiceDetected();

    private native void native_restart();

    private native void native_enableSaveAudio(boolean enable);

    private native byte[] native_savedAudio();

    public native void native_setConfidenceScoreThreshold(float confidenceScoreThreshold);
}
