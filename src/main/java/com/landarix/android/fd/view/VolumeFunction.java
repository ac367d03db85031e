package com.landarix.android.fd.view;

/**
 * Smooths the microphone volume for SearchPulseView. give() sets the latest volume; each tick()
 * (one per frame) moves the smoothed value towards it, fast when it rises and slowly when it falls,
 * so the pulse jumps with the voice and then settles.
 */
class VolumeFunction {

    /**
     * Parts of the gap to the latest volume closed per tick when rising and when falling.
     */
    private static final double RISE_FACTOR = 0.5;
    private static final double FALL_FACTOR = 0.1;
    /**
     * A tick that raises the smoothed volume by less than this does not count as expanding, so a
     * steady volume ends the rise.
     */
    private static final double EXPANDING_THRESHOLD = 0.5;

    private int target;
    private double smoothed;
    private boolean expanding;

    void give(int volume) {
        target = volume;
    }

    void tick() {
        double previous = smoothed;
        double gap = target - smoothed;
        smoothed += gap * (gap > 0 ? RISE_FACTOR : FALL_FACTOR);
        expanding = smoothed - previous >= EXPANDING_THRESHOLD;
    }

    double getSmoothed() {
        return smoothed;
    }

    /**
     * Whether the last tick raised the smoothed volume.
     */
    boolean isExpanding() {
        return expanding;
    }

    void reset() {
        target = 0;
        smoothed = 0;
        expanding = false;
    }
}
