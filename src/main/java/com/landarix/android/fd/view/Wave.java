package com.landarix.android.fd.view;

import java.util.ArrayList;

/**
 * One ring that SearchPulseView draws moving out from its circle. Waves are pooled: create() reuses
 * a released one, so drawing makes no garbage. Used on the UI thread only.
 */
class Wave {

    private static final int POOL_SIZE_MAX = 20;
    private static final ArrayList<Wave> pool = new ArrayList<Wave>();

    /**
     * Px per second.
     */
    private double velocity;
    /**
     * Px from the centre.
     */
    private double distance;
    /**
     * Ms left to live.
     */
    private long lifespan;

    private Wave() {
    }

    /**
     * The volume is the one the wave is started at; its velocity already follows it.
     */
    static Wave create(double velocity, double volume, double distance, long lifespan) {
        Wave wave = pool.isEmpty() ? new Wave() : pool.remove(pool.size() - 1);
        wave.velocity = velocity;
        wave.distance = distance;
        wave.lifespan = lifespan;
        return wave;
    }

    /**
     * Gives the wave back for reuse; it must not be used afterwards.
     */
    static void release(Wave wave) {
        if (pool.size() < POOL_SIZE_MAX) {
            pool.add(wave);
        }
    }

    double getVelocity() {
        return velocity;
    }

    double getDistance() {
        return distance;
    }

    void setDistance(double distance) {
        this.distance = distance;
    }

    long getLifespan() {
        return lifespan;
    }

    void setLifespan(long lifespan) {
        this.lifespan = lifespan;
    }
}
