/*
 * Carries the request info of a search, written to JSON by HoundMapper under the property names of
 * the JsonProperty annotations. Every field has a boxed or reference type, so a value never set
 * stays null and HoundMapper, which skips nulls, leaves that property out of the JSON. The
 * primitive setters box their argument, so a time or position of 0 is still written once set.
 */
package com.landarix.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The request info sent with every search. Fields left null are not written.
 */
public class HoundRequestInfo {
    @JsonProperty("UserID")
    private String userId;

    @JsonProperty("RequestID")
    private String requestId;

    /**
     * Seconds since the epoch.
     */
    @JsonProperty("TimeStamp")
    private Long timeStamp;

    @JsonProperty("TimeZone")
    private String timeZone;

    /**
     * Held as a raw JsonNode, the same type CommandResult gives its ConversationState, so that
     * tree can be set here without conversion.
     */
    @JsonProperty("ConversationState")
    private JsonNode conversationState;

    @JsonProperty("Latitude")
    private Double latitude;

    @JsonProperty("Longitude")
    private Double longitude;

    /**
     * Metres.
     */
    @JsonProperty("PositionHorizontalAccuracy")
    private Double positionHorizontalAccuracy;

    @JsonProperty("Street")
    private String street;

    @JsonProperty("City")
    private String city;

    @JsonProperty("State")
    private String state;

    @JsonProperty("Country")
    private String country;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Takes a primitive, so once called the TimeStamp can't be set back to null and left out
     * through this class.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public JsonNode getConversationState() {
        return conversationState;
    }

    /**
     * Passing null clears the state, and ConversationState is then left out of the JSON.
     */
    public void setConversationState(JsonNode conversationState) {
        this.conversationState = conversationState;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPositionHorizontalAccuracy(double positionHorizontalAccuracy) {
        this.positionHorizontalAccuracy = positionHorizontalAccuracy;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
