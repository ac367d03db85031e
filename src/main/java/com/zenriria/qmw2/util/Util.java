/*
 * Maps a speech rate to a faster one through fixed bands: from 1.0 up, each 0.05-wide band has a
 * larger factor, rising from 1.2 to 3 at 1.45 and above, and rates below 1.0 come back unchanged.
 */
package com.zenriria.qmw2.util;

public class Util {

    /**
     * Adjusting Speech rate as desired by converting actual TTS speech rate.
     */
    public static float getSpeechRate(float speechRate) {
        // For example, 1.0 gives 1.2, 1.32 gives 2.64 and 2.0 gives 6.0.
        if (1.45f <= speechRate) {
            speechRate = speechRate * 3f;
        } else if (1.4f <= speechRate && speechRate < 1.45f) {
            speechRate = speechRate * 2.5f;
        } else if (1.35f <= speechRate && speechRate < 1.4f) {
            speechRate = speechRate * 2.25f;
        } else if (1.3f <= speechRate && speechRate < 1.35f) {
            speechRate = speechRate * 2f;
        } else if (1.25f <= speechRate && speechRate < 1.3f) {
            speechRate = speechRate * 1.75f;
        } else if (1.2f <= speechRate && speechRate < 1.25f) {
            speechRate = speechRate * 1.625f;
        } else if (1.15f <= speechRate && speechRate < 1.2f) {
            speechRate = speechRate * 1.50f;
        } else if (1.1f <= speechRate && speechRate < 1.15f) {
            speechRate = speechRate * 1.35f;
        } else if (1.05f <= speechRate && speechRate < 1.1f) {
            speechRate = speechRate * 1.275f;
        } else if (1f <= speechRate && speechRate < 1.05f) {
            speechRate = speechRate * 1.2f;
        }
        return speechRate;
    }
}
