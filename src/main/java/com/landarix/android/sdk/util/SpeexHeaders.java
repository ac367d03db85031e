package com.landarix.android.sdk.util;

import com.miderio.android.libspeex.Speex;

import org.xiph.speex.AudioFileWriter;

/**
 * Builds the 80-byte Speex stream header that goes ahead of the encoded frames.
 */
public class SpeexHeaders {

    /**
     * The header of a mono, constant-bitrate stream with one frame per packet.
     */
    public static byte[] getHeader(Speex.Mode mode) {
        return AudioFileWriter.buildSpeexHeader(mode.getSampleRate(), mode.getId(), 1, false, 1);
    }
}
