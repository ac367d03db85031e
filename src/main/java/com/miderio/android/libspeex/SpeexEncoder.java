package com.miderio.android.libspeex;

/**
 * Encodes mono 16-bit little-endian PCM into Speex frames, one frame per call.
 */
public class SpeexEncoder {

    private org.xiph.speex.SpeexEncoder encoder;

    /**
     * @param quality 0 to 10
     */
    public SpeexEncoder(Speex.Mode mode, int quality) {
        encoder = new org.xiph.speex.SpeexEncoder();
        encoder.init(mode.getId(), quality, mode.getSampleRate(), 1);
    }

    /**
     * Samples per frame, e.g. 320 for WIDEBAND.
     */
    public int getFrameSize() {
        return encoder.getFrameSize();
    }

    /**
     * Encodes one frame of {@link #getFrameSize()} samples (twice as many bytes) from the start of
     * {@code pcm} into the start of {@code output}.
     *
     * @return the number of encoded bytes written to {@code output}
     */
    public int encodeFrame(byte[] pcm, byte[] output) {
        encoder.processData(pcm, 0, encoder.getFrameSize() * 2);
        return encoder.getProcessedData(output, 0);
    }

    /**
     * Drops the encoder; it must not be used afterwards.
     */
    public void release() {
        encoder = null;
    }
}
