/*
 * Immutable snapshot of one search: timing, voice-activity settings, the request and response JSON
 * strings, latency lists and any error. The Builder's volatile fields let different threads record
 * stages as they happen; build() then copies them all into final fields at once. Times are
 * whatever clock the caller passes, e.g. TextSearch uses SystemClock.elapsedRealtime() in
 * milliseconds. The duration getters derive their values from the stored times, with -1 marking a
 * time that was never recorded.
 */
package com.landarix.android.sdk;

import com.landarix.android.sdk.util.Beta;
import com.landarix.core.HoundMapper;
import com.landarix.core.model.sdk.HoundRequestInfo;

import java.util.List;

/**
 * This object provides information about the voice search. It is not necessary to use this, but could be useful when
 * attempting to provide user feedback.
 */
@Beta
public class VoiceSearchInfo {
    public static enum VadSource {
        MANUAL, LOCAL, SERVER, TIMEOUT
    }

    /**
     * TextSearch sets only NETWORK, PROTOCOL and AUTHENTICATION.
     */
    public static enum ErrorType {
        NETWORK, PROTOCOL, TIMEOUT, AUDIO, AUTHENTICATION, UNKNOWN
    }

    public static class Builder {
        /**
         * -1 means not recorded; the duration getters test recordingEndTime against this.
         */
        private volatile long startTime = -1;

        private volatile long recordingEndTime = -1; // Time voice recording was stopped

        private volatile long endTime = -1; // Time the transaction completed

        private volatile long parseDuration = -1;

        private volatile boolean vadEnabled;

        private volatile VadSource vadSource;

        private volatile String audioFilePath;

        /**
         * Both withRequestInfo overloads store a JSON string, never the object itself.
         */
        private volatile String requestInfo;

        private volatile String contentBody;

        /**
         * The list references are stored as given, so the caller and the built info share the same
         * list objects.
         */
        private volatile List<Long> partialTranscriptFullLatencyAmounts;

        private volatile List<Long> partialTranscriptNetworkLatencyAmounts;

        private volatile ErrorType errorType;

        private volatile Exception errorException;

        public Builder withStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder withRecordingEndTime(long recordingEndTime) {
            this.recordingEndTime = recordingEndTime;
            return this;
        }

        public Builder withEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setVadEnabled(boolean vadEnabled) {
            this.vadEnabled = vadEnabled;
            return this;
        }

        public Builder setVadSource(VadSource vadSource) {
            this.vadSource = vadSource;
            return this;
        }

        public Builder withRequestInfo(String requestInfo) {
            this.requestInfo = requestInfo;
            return this;
        }

        /**
         * Serialized at call time, so later changes to the HoundRequestInfo object do not show in
         * the info.
         */
        public Builder withRequestInfo(HoundRequestInfo requestInfo) {
            this.requestInfo = HoundMapper.get().writeValueAsString(requestInfo);
            return this;
        }

        public Builder withContentBody(String contentBody) {
            this.contentBody = contentBody;
            return this;
        }

        /**
         * Only one error is kept; a later call replaces both the type and the exception.
         */
        public Builder withError(ErrorType errorType, Exception ex) {
            this.errorType = errorType;
            this.errorException = ex;
            return this;
        }

        public Builder withParseDuration(long parseDuration) {
            this.parseDuration = parseDuration;
            return this;
        }

        public Builder setPartialTranscriptFullLatencyAmounts(List<Long> val) {
            partialTranscriptFullLatencyAmounts = val;
            return this;
        }

        public Builder setPartialTranscriptNetworkLatencyAmounts(List<Long> val) {
            partialTranscriptNetworkLatencyAmounts = val;
            return this;
        }

        /**
         * Copies the current values; the builder stays usable, and a later build() reflects any
         * changes made since.
         */
        public VoiceSearchInfo build() {
            return new VoiceSearchInfo(this);
        }
    }

    private final long startTime;

    private final long recordingEndTime; // Time voice recording was stopped

    private final long endTime; // Time the transaction completed

    private final long parseDuration;

    private final boolean vadEnabled;

    private final VadSource vadSource;

    private final String requestInfo;

    private final String contentBody;

    private final List<Long> partialTranscriptFullLatencyAmounts;

    private final List<Long> partialTranscriptNetworkLatencyAmounts;

    private final ErrorType errorType;

    private final Exception errorException;

    private VoiceSearchInfo(Builder builder) {
        startTime = builder.startTime;
        recordingEndTime = builder.recordingEndTime;
        endTime = builder.endTime;
        parseDuration = builder.parseDuration;
        vadEnabled = builder.vadEnabled;
        vadSource = builder.vadSource;
        requestInfo = builder.requestInfo;
        contentBody = builder.contentBody;
        partialTranscriptFullLatencyAmounts = builder.partialTranscriptFullLatencyAmounts;
        partialTranscriptNetworkLatencyAmounts = builder.partialTranscriptNetworkLatencyAmounts;
        errorType = builder.errorType;
        errorException = builder.errorException;
    }

    /**
     * Has no -1 guard: start 1000 and end 1250 give 250, but if endTime was never set, start 1000
     * gives -1001.
     */
    public long getTotalDuration() {
        return endTime - startTime;
    }

    /**
     * E.g. start 1000 and recording end 1600 give 600; it returns -1 when no recording end was
     * set, as in text searches, which never set one.
     */
    public long getRecordingDuration() {
        return recordingEndTime >= 0 ? recordingEndTime - startTime : -1;
    }

    /**
     * E.g. recording end 1600 and end 2100 give 500; it also returns -1 when no recording end was
     * set.
     */
    public long getReceivingDuration() {
        return recordingEndTime >= 0 ? endTime - recordingEndTime : -1;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getRecordingEndTime() {
        return recordingEndTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getParseDuration() {
        return parseDuration;
    }

    public boolean isVadEnabled() {
        return vadEnabled;
    }

    public VadSource getVadSource() {
        return vadSource;
    }

    public String getRequestInfo() {
        return requestInfo;
    }

    public String getContentBody() {
        return contentBody;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public Exception getErrorException() {
        return errorException;
    }

    public List<Long> getPartialTranscriptFullLatencyAmounts() {
        return partialTranscriptFullLatencyAmounts;
    }

    public List<Long> getPartialTranscriptNetworkLatencyAmounts() {
        return partialTranscriptNetworkLatencyAmounts;
    }
}
