/*
 * Runs one voice search end to end. Builder checks the settings, and build() hands them to the
 * private constructor, which takes the connection config, fills in a saved conversation state and
 * starts the search info. start() posts a StartSearchEvent to the main looper, which opens the
 * connection and a ByteSplitter that feeds the audio to a Speex encoder writing into the
 * connection's queue, to a VAD and optionally to a file. Listeners on background threads only post
 * events. On the main thread those events move state from STATE_INIT to STATE_STARTED, then
 * STATE_SEARCHING, then a final state. The isFinished flag, the null listener after cleanUp and
 * the state checks together let the listener get at most one final callback.
 */
package com.landarix.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.android.sdk.bytesplitter.ByteSplitter;
import com.landarix.android.sdk.impl.FileByteOutput;
import com.landarix.android.sdk.impl.SpeexEncoderRunner;
import com.landarix.android.sdk.impl.VadByteOutput;
import com.landarix.android.sdk.impl.connection.AuthenticationException;
import com.landarix.android.sdk.impl.connection.VoiceConnection;
import com.landarix.android.sdk.impl.connection.VoiceConnectionConfig;
import com.landarix.android.sdk.impl.connection.VoiceConnectionFactory;
import com.landarix.android.sdk.util.Beta;
import com.landarix.android.sdk.util.Exposed;
import com.landarix.android.sdk.util.MonitoredPartialTranscript;
import com.landarix.core.ParseException;
import com.landarix.core.model.sdk.HoundRequestInfo;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.PartialTranscript;
import com.landarix.core.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * A voice search with Hound. The audio source (16 kHz mono 16-bit PCM) is read until
 * {@link #stopRecording()} or until the voice ends, encoded as Speex and streamed to the server.
 * Every listener call runs on the main thread.
 */
@Exposed
public class VoiceSearch {

    /**
     * Tag for the Log.d calls, which are made only while setDebug(true) is in effect.
     */
    public static final String LOG_TAG = "HOUNDIFY_DEBUG";

    /**
     * Used when the builder's endpoint is never set. It already includes the "/audio" path.
     */
    private static final URI DEFAULT_ENDPOINT = URI.create("https://api.houndify.com/v1/audio");

    /**
     * Given only to VadByteOutput. It must match the rate of the audio source described in
     * setAudioSource.
     */
    private static final int SAMPLE_RATE = 16000;

    /**
     * Quiet 10 ms frames after voice that end the recording: one second.
     */
    private static final int VAD_MIN_FRAME_LEN_END_AUDIO = 100;

    /**
     * The builder for constructing {@link VoiceSearch} objects.
     */
    @Exposed
    public static class Builder {

        private static final List<String> SUPPORTED_SCHEMES = Arrays.asList(
                "http", "https", "ws", "wss");

        /**
         * The fields are public, and build() passes the whole builder to
         * VoiceConnectionConfig.fromVoiceSearchBuilder. searchingMaxDuration, outputFile,
         * waitForExtraData, versionExtension and the two language fields have no setter here, so
         * they are set through the field itself.
         */
        public URI endpoint = DEFAULT_ENDPOINT;
        public HoundRequestInfo requestInfo;
        public InputStream audioSource;
        public int searchingMaxDuration = 10000;
        /**
         * When non-null, a FileByteOutput is added to the splitter. If that output reports an
         * exception, the file is deleted and the search goes on.
         */
        public File outputFile;
        public String clientId;
        public String clientKey;
        public VoiceSearchListener listener;
        public boolean waitForExtraData = false;
        public String versionExtension = "";
        public String inputLangEnglishName;
        public String inputLangIetfTag;

        /**
         * The endpoint to the Hound server. Only HTTP, HTTPS, WS and WSS URIs are supported.
         * Defaults to "https://api.houndify.com/v1/audio".
         *
         * @throws IllegalArgumentException if the given URI scheme is not supported
         */
        @Beta
        public Builder setEndpoint(URI endpoint) {
            // The URI is stored before the scheme check. After an IllegalArgumentException, the
            // builder still holds the rejected endpoint.
            this.endpoint = endpoint;
            if (!SUPPORTED_SCHEMES.contains(endpoint.getScheme())) {
                throw new IllegalArgumentException(
                        "Hound only supports the following schemes: "
                                + TextUtils.join(",", SUPPORTED_SCHEMES));
            }

            return this;
        }

        /**
         * Appends "/audio" to the given base endpoint.
         */
        @Beta
        public Builder setEndpoint(String endpoint) {
            try {
                return setEndpoint(new URI(endpoint + "/audio"));
            } catch (URISyntaxException e) {
                // Syntax errors surface as the same exception type as an unsupported scheme, with
                // the URISyntaxException as the cause.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * The {@link HoundRequestInfo} to include with the search. A user ID and a request ID
         * must be set in it.
         */
        @Exposed
        public Builder setRequestInfo(HoundRequestInfo requestInfo) {
            this.requestInfo = requestInfo;

            return this;
        }

        /**
         * The audio to send: 16 kHz, mono, 16-bit little-endian PCM. It is closed when the
         * recording ends.
         */
        @Exposed
        public Builder setAudioSource(InputStream audioSource) {
            this.audioSource = audioSource;

            return this;
        }

        /**
         * The client ID from signing up with Hound
         */
        @Exposed
        public Builder setClientId(String clientId) {
            this.clientId = clientId;

            return this;
        }

        /**
         * The client key from signing up with Hound. This is used to authenticate searches.
         */
        @Exposed
        public Builder setClientKey(String clientKey) {
            this.clientKey = clientKey;

            return this;
        }

        /**
         * Registers a listener for the search's events
         */
        @Exposed
        public Builder setListener(VoiceSearchListener listener) {
            this.listener = listener;

            return this;
        }

        @Exposed
        public VoiceSearch build() {
            // The checks run in this order, and only the first failing one is reported. endpoint
            // is null only when the field was assigned directly or setEndpoint(null) was called,
            // which stores null and then throws on getScheme().
            if (endpoint == null) {
                throw new IllegalArgumentException("Endpoint must not be null");
            } else if (requestInfo == null) {
                throw new IllegalArgumentException(
                        "You must set a request info");
            } else if (requestInfo.getUserId() == null) {
                throw new IllegalArgumentException(
                        "You must set a 'UserId in the request info");
            } else if (requestInfo.getRequestId() == null) {
                throw new IllegalArgumentException(
                        "You must set a 'RequestId' in the request info");
            } else if (audioSource == null) {
                throw new IllegalArgumentException("You must set an audio source");
            } else if (clientId == null) {
                throw new IllegalArgumentException("You must set a clientId");
            } else if (clientKey == null) {
                throw new IllegalArgumentException("You must set a clientKey");
            } else if (listener == null) {
                throw new IllegalArgumentException("You must set a listener");
            }

            // The constructor may change the HoundRequestInfo held by this builder, by setting its
            // conversation state.
            return new VoiceSearch(this);
        }
    }

    /**
     * Static, so every VoiceSearch in the process shares it. It is written from the connection's
     * background thread in onResponse and read by each new search's constructor.
     */
    private static JsonNode savedConversationState;
    private static boolean debug = false;
    private static boolean sendRequestInfoInHttpHeader = false;

    private final VoiceConnectionConfig connectionConfig;
    private final InputStream audioSource;
    private final File outputFile;

    private ByteSplitter byteSplitter;
    private VoiceConnection voiceConnection;

    private VoiceSearchListener listener;
    private final Handler searchEventHandler;
    private final VoiceSearchInfo.Builder searchInfoBuilder;

    /**
     * Set on background threads and by abort(), and read by postSearchEvent on any thread. Once it
     * is true, nothing more is posted, but events already queued still run.
     */
    private volatile boolean isFinished;

    /**
     * Volatile so that getState() called off the main thread sees the changes made by the
     * main-thread events.
     */
    private volatile VoiceSearchState state = VoiceSearchState.STATE_INIT;

    private VoiceSearch(Builder builder) {
        // Listener calls always run on the main thread.
        this.searchEventHandler = new Handler(Looper.getMainLooper());
        connectionConfig = VoiceConnectionConfig.fromVoiceSearchBuilder(builder);
        audioSource = builder.audioSource;
        outputFile = builder.outputFile;
        listener = builder.listener;

        // Only a request info with no conversation state of its own gets the saved one. The
        // caller's object is changed in place.
        if (builder.requestInfo.getConversationState() == null) {
            builder.requestInfo.setConversationState(getSavedConversationState());
        }

        // VAD is reported as enabled because StartSearchEvent always adds a VadByteOutput.
        searchInfoBuilder = new VoiceSearchInfo.Builder()
                .withRequestInfo(builder.requestInfo)
                .setVadEnabled(true);
    }

    /**
     * Posting, not running directly, keeps every state change and listener call on the main
     * thread, in the order the events were posted.
     */
    private void postSearchEvent(Runnable runnable) {
        if (!isFinished) {
            searchEventHandler.post(runnable);
        }
    }

    /**
     * Starts recording and the search.
     */
    @Exposed
    public void start() {
        if (debug) Log.d(LOG_TAG, "start() called ");
        // Nothing happens until the main looper runs the event. A second start() posts another
        // event, which does nothing because the state is no longer STATE_INIT.
        postSearchEvent(new StartSearchEvent());
    }

    /**
     * Ends the recording; the search goes on with the audio sent so far.
     */
    @Exposed
    public void stopRecording() {
        if (debug) Log.d(LOG_TAG, "stopRecording() called ");
        // If the VAD or the server has already stopped the recording, this event finds
        // STATE_SEARCHING and does nothing. Only the first stop's source is recorded.
        postSearchEvent(new StopRecordingEvent(VoiceSearchInfo.VadSource.MANUAL));
    }

    /**
     * Attempts to abort the search in progress.
     */
    @Exposed
    public void abort() {
        // If onResponse and abort race, both events can be queued. Whichever runs first calls
        // cleanUp, and the other finds listener null, so only one final callback reaches the
        // listener.
        if (debug) Log.d(LOG_TAG, "abort() called " + Utils.getStackTrace());
        // Posted before isFinished is set; setting it first would drop the abort itself.
        postSearchEvent(new AbortSearchEvent());
        // From here on, results, errors and transcripts from the connection are no longer posted.
        isFinished = true;
    }

    /**
     * Gets the current state
     *
     * @return The current search state
     */
    @Exposed
    public VoiceSearchState getState() {
        return state;
    }

    /**
     * Returns the saved conversation state, shared with {@link AsyncTextSearch}.
     */
    @Exposed
    public static JsonNode getSavedConversationState() {
        return savedConversationState;
    }

    /**
     * Sets the saved conversation state, shared with {@link AsyncTextSearch}.
     */
    @Exposed
    public static void setSavedConversationState(JsonNode savedConversationState) {
        VoiceSearch.savedConversationState = savedConversationState;
    }

    @Exposed
    public static boolean isDebug() {
        return debug;
    }

    @Exposed
    public static void setDebug(boolean debug) {
        VoiceSearch.debug = debug;
    }

    /**
     * Whether HTTP voice searches send the request info in a header instead of the first body
     * chunk.
     */
    @Beta
    public static boolean isSendRequestInfoInHttpHeader() {
        return sendRequestInfoInHttpHeader;
    }

    @Beta
    public static void setSendRequestInfoInHttpHeader(boolean sendRequestInfoInHttpHeader) {
        VoiceSearch.sendRequestInfoInHttpHeader = sendRequestInfoInHttpHeader;
    }

    /**
     * Used by the final events, which may run when start never ran. Example: abort() without
     * start() leaves byteSplitter and voiceConnection null, hence the checks.
     */
    private void completeStop() {
        if (byteSplitter != null) {
            byteSplitter.stopAll();
        }

        if (voiceConnection != null && voiceConnection.isRunning()) {
            voiceConnection.stop();
        }
    }

    /**
     * Every event first checks listener for null. Clearing it makes the first final event the last
     * callback this search delivers.
     */
    private void cleanUp() {
        listener = null;
    }

    /**
     * elapsedRealtime is monotonic, so the start, recording-end and end times stay comparable even
     * if the wall clock changes.
     */
    private long getTimestamp() {
        return SystemClock.elapsedRealtime();
    }

    private void setState(VoiceSearchState newState) {
        this.state = newState;
        if (debug) Log.d(LOG_TAG, "State is: " + newState.toString());
    }

//-----------------------------------
// State Transitions (Internal, main thread)
//-----------------------------------

    private class StartSearchEvent implements Runnable {
        @Override
        public void run() {
            // Guards against a second start() and against a start that runs after the search has
            // already ended.
            if (listener == null || state != VoiceSearchState.STATE_INIT) {
                return;
            }
            setState(VoiceSearchState.STATE_STARTED);

            voiceConnection = VoiceConnectionFactory.createConnectionForConfig(connectionConfig);
            // The listener is attached before voiceConnection.start(), so callbacks from the start
            // of the connection have somewhere to go.
            voiceConnection.setListener(voiceConnectionListener);

            // Outputs: the encoder writing into the connection's audio input queue, the VAD
            // reporting the end of voice, and, when an outputFile is set, the file.
            ByteSplitter.Builder splitterBuilder = new ByteSplitter.Builder(audioSource)
                    .output(new SpeexEncoderRunner(voiceConnection.getAudioDataInputQueue()))
                    .output(new VadByteOutput(SAMPLE_RATE, VAD_MIN_FRAME_LEN_END_AUDIO, endOfVoiceListener))
                    .errorListener(byteSplitterErrorListener);
            if (outputFile != null) {
                splitterBuilder.output(new FileByteOutput(outputFile, fileOutputErrorListener));
            }
            byteSplitter = splitterBuilder.build();

            voiceConnection.start();
            byteSplitter.start();
            // The start time is taken after both the connection and the splitter have been
            // started.
            searchInfoBuilder.withStartTime(getTimestamp());
        }
    }

    private class StopRecordingEvent implements Runnable {
        private final VoiceSearchInfo.VadSource vadSource;

        private StopRecordingEvent(VoiceSearchInfo.VadSource vadSource) {
            this.vadSource = vadSource;
        }

        @Override
        public void run() {
            // A manual stop, a local VAD stop and a server stop can all be queued; only the first
            // one that finds STATE_STARTED acts. A stop queued after a final event finds listener
            // null.
            if (listener == null || state != VoiceSearchState.STATE_STARTED) {
                return;
            }
            // The splitter reads no more; its outputs finish the queued audio, and the encoder's
            // STOP ends the audio on the connection.
            byteSplitter.stopReading();
            setState(VoiceSearchState.STATE_SEARCHING);
            searchInfoBuilder.withRecordingEndTime(getTimestamp());
            searchInfoBuilder.setVadSource(vadSource);
            // This is the only place that reports the end of recording. It never happens for a
            // response or error that arrives while still in STATE_STARTED.
            listener.onRecordingStopped();
        }
    }

    private class PartialTranscriptEvent implements Runnable {
        private final PartialTranscript partialTranscript;

        private PartialTranscriptEvent(PartialTranscript partialTranscript) {
            this.partialTranscript = partialTranscript;
        }

        @Override
        public void run() {
            // There is no state check here, so transcripts still reach the listener during
            // STATE_SEARCHING, until a final event clears the listener.
            if (listener == null) {
                return;
            }
            listener.onTranscriptionUpdate(partialTranscript);
        }
    }

    private class SearchResponseEvent implements Runnable {
        private final HoundResponse response;
        private final String rawResponse;

        private SearchResponseEvent(HoundResponse response, String rawResponse) {
            this.response = response;
            this.rawResponse = rawResponse;
        }

        @Override
        public void run() {
            // A response is accepted in STATE_STARTED as well, so the listener may get onResponse
            // without ever getting onRecordingStopped.
            if (listener == null) {
                return;
            }
            setState(VoiceSearchState.STATE_FINISHED);
            completeStop();

            // The raw JSON from the server is kept in the search info next to the parsed response.
            searchInfoBuilder.withContentBody(rawResponse);
            searchInfoBuilder.withEndTime(getTimestamp());
            listener.onResponse(response, searchInfoBuilder.build());
            cleanUp();
        }
    }

    private class SearchErrorEvent implements Runnable {
        private final Exception ex;
        private final VoiceSearchInfo.ErrorType errorType;

        private SearchErrorEvent(Exception ex, VoiceSearchInfo.ErrorType errorType) {
            this.ex = ex;
            this.errorType = errorType;
        }

        @Override
        public void run() {
            if (listener == null) {
                return;
            }
            // Each error source has its own ErrorType: AUDIO from the splitter, TIMEOUT,
            // AUTHENTICATION, PROTOCOL or NETWORK from the connection.
            setState(VoiceSearchState.STATE_ERROR);
            completeStop();

            searchInfoBuilder.withError(errorType, ex);
            searchInfoBuilder.withEndTime(getTimestamp());
            listener.onError(ex, searchInfoBuilder.build());
            cleanUp();
        }
    }

    private class AbortSearchEvent implements Runnable {
        @Override
        public void run() {
            if (listener == null) {
                return;
            }
            // No response or error is kept in the info for an abort, only the end time.
            setState(VoiceSearchState.STATE_ABORTED);
            completeStop();

            searchInfoBuilder.withEndTime(getTimestamp());
            listener.onAbort(searchInfoBuilder.build());
            cleanUp();
        }
    }

//-----------------------------------
// Connection and audio listeners (background threads)
//-----------------------------------

    private final VoiceConnection.Listener voiceConnectionListener = new VoiceConnection.Listener() {
        @Override
        public void onPartialTranscript(MonitoredPartialTranscript partialTranscript) {
            // The transcript is posted before any stop event, so the listener sees the final
            // transcript before onRecordingStopped.
            postSearchEvent(new PartialTranscriptEvent(partialTranscript.getPartialTranscript()));
            // The last partial transcript means the server has heard the end of the query.
            if (partialTranscript.getPartialTranscript().isDone()) {
                postSearchEvent(new StopRecordingEvent(VoiceSearchInfo.VadSource.SERVER));
            }
        }

        @Override
        public void onResponse(HoundResponse response, String rawJson) {
            if (debug) Log.d(LOG_TAG, "onResponse() called " + Utils.getStackTrace());
            // Update the conversation state
            if (!response.getResults().isEmpty()) {
                // This runs on the background thread before the event is posted, so it happens
                // even when abort() has already set isFinished.
                setSavedConversationState(response.getResults().get(0).getConversationState());
            }
            postSearchEvent(new SearchResponseEvent(response, rawJson));
            // Set after posting, so the response itself gets through while later connection
            // callbacks are dropped.
            isFinished = true;
        }

        @Override
        public void onConnectionError(String message, Exception ex) {
            if (debug) Log.d(LOG_TAG, "onConnectionError() called: " + message);
            VoiceSearchInfo.ErrorType errorType;
            // Example: an AuthenticationException maps to AUTHENTICATION, a ParseException to
            // PROTOCOL, and anything else, including a null ex, to NETWORK.
            if (ex instanceof AuthenticationException) {
                errorType = VoiceSearchInfo.ErrorType.AUTHENTICATION;
            } else if (ex instanceof ParseException) {
                errorType = VoiceSearchInfo.ErrorType.PROTOCOL;
            } else {
                errorType = VoiceSearchInfo.ErrorType.NETWORK;
            }
            postSearchEvent(new SearchErrorEvent(ex, errorType));
            isFinished = true;
        }

        @Override
        public void onConnectionTimeout() {
            if (debug) Log.d(LOG_TAG, "onConnectionTimeout() called");
            // The timeout has no exception of its own, so a new TimeoutException is made and
            // passed to onError.
            postSearchEvent(new SearchErrorEvent(new TimeoutException(), VoiceSearchInfo.ErrorType.TIMEOUT));
            isFinished = true;
        }
    };

    private final VadByteOutput.EndOfVoiceListener endOfVoiceListener = new VadByteOutput.EndOfVoiceListener() {
        @Override
        public void onVoiceEnd() {
            // This may fire after a manual or server stop; the state check in StopRecordingEvent
            // then ignores it.
            postSearchEvent(new StopRecordingEvent(VoiceSearchInfo.VadSource.LOCAL));
        }
    };

    private final ByteSplitter.ErrorListener byteSplitterErrorListener = new ByteSplitter.ErrorListener() {
        @Override
        public void onInputError(Exception exception) {
            // Any exception reported by the splitter ends the search as an AUDIO error.
            postSearchEvent(new SearchErrorEvent(exception, VoiceSearchInfo.ErrorType.AUDIO));
            isFinished = true;
        }
    };

    private final FileByteOutput.ErrorListener fileOutputErrorListener = new FileByteOutput.ErrorListener() {
        @Override
        public void onException(Exception e) {
            // Only the recording file is dropped. No search event is posted, so the search
            // continues.
            outputFile.delete();
        }
    };
}
