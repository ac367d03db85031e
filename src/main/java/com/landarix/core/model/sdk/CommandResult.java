package com.landarix.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.java.sanity.SanityCheck;

/**
 * One result of a response's AllResults.
 */
@SanityCheck
public class CommandResult {
    @JsonProperty("SpokenResponse")
    private String spokenResponse;

    @JsonProperty("ConversationState")
    private JsonNode conversationState;

    /**
     * The extra data frame that a WebSocket connection receives after the response, as raw JSON.
     */
    @JsonIgnore
    private String extraData;

    public String getSpokenResponse() {
        return spokenResponse;
    }

    public JsonNode getConversationState() {
        return conversationState;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
