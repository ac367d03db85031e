/*
 * Holds one disambiguation choice as read by HoundMapper: just the transcribed text, found under
 * the JSON name Transcription.
 */
package com.landarix.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

/**
 * One choice of a response's Disambiguation.
 */
@SanityCheck
public class ChoiceData {
    @MustExist
    @JsonProperty("Transcription")
    private String transcription;

    public String getTranscription() {
        return transcription;
    }
}
