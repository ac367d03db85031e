package com.landarix.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

import java.util.List;

/**
 * The server's answer to a text or voice search.
 */
@SanityCheck
public class HoundResponse {
    @MustExist
    @JsonProperty("Status")
    private String status;

    @MustExist
    @JsonProperty("Format")
    private String format;

    @JsonProperty("AllResults")
    private List<CommandResult> results;

    @JsonProperty("Disambiguation")
    private Disambiguation disambiguation;

    public List<CommandResult> getResults() {
        return results;
    }

    public Disambiguation getDisambiguation() {
        return disambiguation;
    }

    /**
     * The transcriptions the server considered, best first.
     */
    @SanityCheck
    public static class Disambiguation {
        @JsonProperty("ChoiceData")
        private List<ChoiceData> choiceData;

        public List<ChoiceData> getChoiceData() {
            return choiceData;
        }
    }
}
