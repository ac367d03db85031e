package com.landarix.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

/**
 * The transcript of the audio heard so far, sent while a voice search runs. The one marked done
 * is the last before the response.
 */
@SanityCheck
public class PartialTranscript {
    @MustExist
    @JsonProperty("PartialTranscript")
    private String partialTranscript;

    /**
     * How much audio, in milliseconds, the transcript covers.
     */
    @JsonProperty("DurationMS")
    private long durationMs;

    @JsonProperty("Done")
    private boolean done;

    public String getPartialTranscript() {
        return partialTranscript;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public boolean isDone() {
        return done;
    }
}
