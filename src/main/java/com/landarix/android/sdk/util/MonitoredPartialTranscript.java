package com.landarix.android.sdk.util;

import com.landarix.core.model.sdk.PartialTranscript;

/**
 * A partial transcript together with its latency as measured by
 * {@link PartialTranscriptionLatencyMonitor}.
 */
public class MonitoredPartialTranscript {

    private final PartialTranscript partialTranscript;
    private final long latency;

    public MonitoredPartialTranscript(PartialTranscript partialTranscript, long latency) {
        this.partialTranscript = partialTranscript;
        this.latency = latency;
    }

    public PartialTranscript getPartialTranscript() {
        return partialTranscript;
    }

    /**
     * Milliseconds from sending the audio to receiving this transcript, or -1 if unknown.
     */
    public long getLatency() {
        return latency;
    }
}
