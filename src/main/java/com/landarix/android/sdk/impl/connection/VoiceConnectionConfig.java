/*
 * Holds what one search connection needs: endpoint, credentials, identifiers, timeout, request
 * info and language. Two factory methods build it from a voice or a text search builder, and
 * connection classes read it when they are constructed.
 */
package com.landarix.android.sdk.impl.connection;

import android.net.Uri;

import com.landarix.android.sdk.AsyncTextSearch;
import com.landarix.android.sdk.VoiceSearch;
import com.landarix.core.model.sdk.HoundRequestInfo;

public class VoiceConnectionConfig {

    private Uri endpoint;

    /**
     * Static and public, so it is shared by every config; HttpVoiceConnection stores the last
     * serialized request info here in debug mode, and each such connection overwrites it.
     */
    public static String requestInfoString;

    private String userId;
    private String clientId;
    private String clientKey;
    private String requestId;
    private String inputLanguageName;
    private String inputLanguageIetfTag;

    /**
     * Filled from the builder's searchingMaxDuration; HttpVoiceConnection uses it in milliseconds
     * as its socket read timeout and handshake timeout.
     */
    private int receivingTimeout;
    private boolean waitForExtraData = false;
    private HoundRequestInfo requestInfo;
    /**
     * Defaults to an empty string rather than null.
     */
    private String versionExtension = "";
    public String query;

    public Uri getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Uri endpoint) {
        this.endpoint = endpoint;
    }

    public HoundRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(HoundRequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    public static String getRequestInfoString() {
        return requestInfoString;
    }

    public static void setRequestInfoString(String requestInfoString) {
        VoiceConnectionConfig.requestInfoString = requestInfoString;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getReceivingTimeout() {
        return receivingTimeout;
    }

    public void setReceivingTimeout(int receivingTimeout) {
        this.receivingTimeout = receivingTimeout;
    }

    public boolean isWaitForExtraData() {
        return waitForExtraData;
    }

    public void setWaitForExtraData(boolean waitForExtraData) {
        this.waitForExtraData = waitForExtraData;
    }

    public String getVersionExtension() {
        return versionExtension;
    }

    public void setVersionExtension(String versionExtension) {
        this.versionExtension = versionExtension;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getInputLanguageName() {
        return inputLanguageName;
    }

    public void setInputLanguageName(String inputLanguageName) {
        this.inputLanguageName = inputLanguageName;
    }

    public String getInputLanguageIetfTag() {
        return inputLanguageIetfTag;
    }

    public void setInputLanguageIetfTag(String inputLanguageIetfTag) {
        this.inputLanguageIetfTag = inputLanguageIetfTag;
    }

    /**
     * Copies the voice builder's fields. User and request IDs come from its request info, which is
     * stored by reference, so later writes through the config, such as the timestamp
     * HttpVoiceConnection sets, also change the builder's object.
     */
    public static VoiceConnectionConfig fromVoiceSearchBuilder(VoiceSearch.Builder builder) {
        VoiceConnectionConfig config = new VoiceConnectionConfig();

        config.setUserId(builder.requestInfo.getUserId());
        config.setRequestId(builder.requestInfo.getRequestId());

        config.setClientId(builder.clientId);
        config.setClientKey(builder.clientKey);

        // The endpoint is converted to text and parsed again, so builder.endpoint only needs a
        // toString that yields a valid URI.
        config.setEndpoint(Uri.parse(builder.endpoint.toString()));

        config.setRequestInfo(builder.requestInfo);

        config.setReceivingTimeout(builder.searchingMaxDuration);
        config.setWaitForExtraData(builder.waitForExtraData);
        config.setVersionExtension(builder.versionExtension);
        config.setInputLanguageIetfTag(builder.inputLangIetfTag);
        config.setInputLanguageName(builder.inputLangEnglishName);

        return config;
    }

    /**
     * Works like fromVoiceSearchBuilder, but also copies the query and leaves both input-language
     * fields null.
     */
    public static VoiceConnectionConfig fromTextSearchBuilder(AsyncTextSearch.Builder builder) {
        VoiceConnectionConfig config = new VoiceConnectionConfig();
        HoundRequestInfo requestInfo = builder.requestInfo;

        config.setUserId(requestInfo.getUserId());
        config.setRequestId(requestInfo.getRequestId());

        config.setClientId(builder.clientId);
        config.setClientKey(builder.clientKey);

        config.setEndpoint(Uri.parse(builder.endpoint.toString()));

        config.setRequestInfo(requestInfo);

        config.setReceivingTimeout(builder.searchingMaxDuration);
        config.setWaitForExtraData(builder.waitForExtraData);
        config.setVersionExtension(builder.versionExtension);
        config.setQuery(builder.query);

        return config;
    }


}
