package com.miderio.android.libspeex;

/**
 * Speex codec constants.
 */
public class Speex {

    /**
     * The Speex band modes, each with the sample rate it encodes.
     */
    public enum Mode {
        NARROWBAND(0, 8000),
        WIDEBAND(1, 16000),
        ULTRA_WIDEBAND(2, 32000);

        private final int id;
        private final int sampleRate;

        Mode(int id, int sampleRate) {
            this.id = id;
            this.sampleRate = sampleRate;
        }

        /**
         * The mode number that Speex headers and encoders use: 0, 1 or 2.
         */
        public int getId() {
            return id;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        /**
         * For example, 16000 gives WIDEBAND.
         *
         * @throws IllegalArgumentException if no mode encodes that rate
         */
        public static Mode getForRate(int sampleRate) {
            for (Mode mode : values()) {
                if (mode.sampleRate == sampleRate) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("No Speex mode for sample rate " + sampleRate);
        }
    }
}
