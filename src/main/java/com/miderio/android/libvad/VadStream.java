package com.miderio.android.libvad;

/**
 * Energy voice-activity detector over a stream of mono 16-bit little-endian PCM. The audio is cut
 * into 10 ms frames (160 samples at 16 kHz); a frame is loud when its RMS level is at least
 * {@link #VOICE_RMS} (about -36 dBFS). Voice starts after {@link #MIN_VOICE_FRAMES} loud frames in
 * a row and ends once it is followed by {@code minFrameLenEndAudio} quiet frames in a row.
 */
public class VadStream {

    /** No voice heard yet. */
    private static final int STATUS_NO_VOICE = 0;
    /** Voice has started and has not ended yet. */
    private static final int STATUS_VOICE = 1;
    /** Voice has started and ended; every later call returns this too. */
    public static final int STATUS_END_OF_VOICE = 2;

    private static final int VOICE_RMS = 500;
    private static final int MIN_VOICE_FRAMES = 3;

    private final int minFrameLenEndAudio;
    private final long voiceEnergy;
    private byte[] frame;
    private int frameFill;

    private int status = STATUS_NO_VOICE;
    private int loudFrames;
    private int quietFrames;

    /**
     * @param sampleRate          samples per second of the audio
     * @param minFrameLenEndAudio how many quiet 10 ms frames after voice end it
     */
    public VadStream(int sampleRate, int minFrameLenEndAudio) {
        this.minFrameLenEndAudio = minFrameLenEndAudio;
        int samplesPerFrame = sampleRate / 100;
        frame = new byte[samplesPerFrame * 2];
        // Summed squares of a frame whose RMS is exactly VOICE_RMS.
        voiceEnergy = (long) VOICE_RMS * VOICE_RMS * samplesPerFrame;
    }

    /**
     * Feeds the first {@code length} bytes of {@code pcm}. Bytes short of a whole frame are kept
     * for the next call.
     *
     * @return 0 while no voice has been heard, 1 while voice goes on, 2 once it has ended
     */
    public int checkVoiceStatus(byte[] pcm, int length) {
        int off = 0;
        while (off < length && status != STATUS_END_OF_VOICE) {
            int n = Math.min(length - off, frame.length - frameFill);
            System.arraycopy(pcm, off, frame, frameFill, n);
            frameFill += n;
            off += n;
            if (frameFill == frame.length) {
                frameFill = 0;
                onFrame(isLoud());
            }
        }
        return status;
    }

    /**
     * Drops the frame buffer; the detector must not be used afterwards.
     */
    public void release() {
        frame = null;
    }

    private boolean isLoud() {
        long energy = 0;
        for (int i = 0; i < frame.length; i += 2) {
            int sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
            energy += (long) sample * sample;
        }
        return energy >= voiceEnergy;
    }

    private void onFrame(boolean loud) {
        if (status == STATUS_NO_VOICE) {
            loudFrames = loud ? loudFrames + 1 : 0;
            if (loudFrames >= MIN_VOICE_FRAMES) {
                status = STATUS_VOICE;
                quietFrames = 0;
            }
        } else if (status == STATUS_VOICE) {
            quietFrames = loud ? 0 : quietFrames + 1;
            if (quietFrames >= minFrameLenEndAudio) {
                status = STATUS_END_OF_VOICE;
            }
        }
    }
}
