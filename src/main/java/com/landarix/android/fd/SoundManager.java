/*
 * Lazily builds one process-wide SoundPool holding the start and stop recording cues. It uses the
 * application context so no activity is retained, and both play methods do nothing while disabled.
 */
package com.landarix.android.fd;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.landarix.android.voicesdk.R;

class SoundManager {

    private static SoundManager instance = null;

    private final SoundPool soundPool;
    private final int soundOnRecordStart;
    private final int soundOnRecordStop;
    private boolean enabled = true;

    private SoundManager(Context context) {
        // Allows at most two streams at once, so the start and stop cues can overlap.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundOnRecordStart = soundPool.load(context, R.raw.houndify_start, 1);
        soundOnRecordStop = soundPool.load(context, R.raw.houndify_stop, 1);
    }

    public synchronized static SoundManager getInstance(Context context) {
        if (instance == null)
            instance = new SoundManager(context.getApplicationContext());
        return instance;
    }

    public void playStop() {
        if (enabled) soundPool.play(soundOnRecordStop, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    public void playStart() {
        if (enabled) soundPool.play(soundOnRecordStart, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * Expects a stream ID returned by SoundPool.play, not the sound IDs held in the fields.
     */
    public void stop(int streamID) {
        soundPool.stop(streamID);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
