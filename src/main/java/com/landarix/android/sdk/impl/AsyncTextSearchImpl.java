/*
 * Runs one text search over a TextConnection and reports its outcome to a TextSearchListener on
 * the main thread. Every lifecycle step is a Runnable posted to a main-looper Handler. start posts
 * the event that opens the connection. Connection and input callbacks arrive on other threads;
 * they post response or error events and then set isFinished so later events are dropped. Each
 * terminal event sets the state, stops the connection, stamps the end time, calls the listener and
 * clears it. Conversation state carries between searches: a missing one is filled from the saved
 * state, and each non-empty response saves the first result's.
 */
package com.landarix.android.sdk.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.landarix.android.sdk.AsyncTextSearch;
import com.landarix.android.sdk.TextSearchListener;
import com.landarix.android.sdk.VoiceSearchInfo;
import com.landarix.android.sdk.VoiceSearchState;
import com.landarix.android.sdk.bytesplitter.ByteSplitter;
import com.landarix.android.sdk.impl.connection.AuthenticationException;
import com.landarix.android.sdk.impl.connection.TextConnection;
import com.landarix.android.sdk.impl.connection.TextConnectionFactory;
import com.landarix.android.sdk.impl.connection.VoiceConnectionConfig;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.util.Utils;

import java.io.File;
import java.util.concurrent.TimeoutException;

public class AsyncTextSearchImpl extends AsyncTextSearch {

    public static final String LOG_TAG = "HOUNDIFY_DEBUG";

    private final VoiceConnectionConfig connectionConfig;
    private final File outputFile;

    private ByteSplitter byteSplitter;

    private TextSearchListener listener;
    private final Handler searchEventHandler;
    private VoiceSearchInfo.Builder searchInfoBuilder;

    private TextConnection textConnection;


    private long startTime;
    /**
     * Set by callback threads. Once true, postSearchEvent drops new events. A terminal event
     * posted by another thread just before it was set finds the listener gone and does nothing,
     * so only the first terminal event is delivered.
     */
    private volatile boolean isFinished;

    /**
     * Volatile because getState may be called from any thread while events update it on the main
     * thread.
     */
    private volatile VoiceSearchState state = VoiceSearchState.STATE_INIT;
    private volatile long lastPartialDuration = 0L;

    public AsyncTextSearchImpl(AsyncTextSearch.Builder builder) {
        // Binding the handler to the main looper makes every posted event, and so every listener
        // callback, run on the main thread.
        this.searchEventHandler = new Handler(Looper.getMainLooper());
        setState(VoiceSearchState.STATE_INIT);
        connectionConfig = VoiceConnectionConfig.fromTextSearchBuilder(builder);
        outputFile = builder.outputFile;
        listener = builder.listener;

        // Only a request without its own conversation state takes the saved one, so a
        // caller-supplied state is kept.
        if (builder.requestInfo.getConversationState() == null) {
            builder.requestInfo.setConversationState(getSavedConversationState());
        }

        searchInfoBuilder = new VoiceSearchInfo.Builder()
                                    .withRequestInfo(builder.requestInfo);
        debug = builder.debug;
    }

    /**
     * Once isFinished is set, events are not posted at all; a delay of zero queues the event
     * behind ones already posted.
     */
    private void postSearchEvent(Runnable runnable, long delay) {
       if(!isFinished) {
           searchEventHandler.postDelayed(runnable, delay);
       }
    }

    private void postSearchEvent(Runnable runnable) {
        postSearchEvent(runnable, 0);
    }

    private void removeSearchEvent(Runnable runnable) {
        searchEventHandler.removeCallbacks(runnable);
    }

    @Override
    public void start() {
        if(debug) Log.d(LOG_TAG,"start() called ");
        // The connection is not opened here but in StartSearchEvent, on the main thread.
        postSearchEvent(new StartSearchEvent());
    }

    @Override
    public void abort() {
        if(debug) Log.d(LOG_TAG,"abort() called " + Utils.getStackTrace());
        removeSearchEvent(null);
        // The abort event is posted before isFinished is set; in the other order postSearchEvent
        // would drop it.
        postSearchEvent(new AbortSearchEvent());
        isFinished = true;
    }

    private void startConnection() {
        // Called only from StartSearchEvent, so the connection is created and started on the main
        // thread.
        textConnection = TextConnectionFactory.createConnectionForConfig(connectionConfig);
        textConnection.setListener(textConnectionListener);
        textConnection.start();
    }

    private void completeStop() {
        // byteSplitter may be null, and the connection is stopped only while it is still running,
        // so this can follow a connection that already ended on its own.
        if (this.byteSplitter != null) {
            this.byteSplitter.stopAll();
        }

        if(textConnection != null && textConnection.isRunning()){
            textConnection.stop();
        }
    }

    private void cleanUp() {
        removeSearchEvent(null);
        // Clearing the listener makes every terminal event that runs afterwards return at once.
        listener = null;
    }

    @Override
    public VoiceSearchState getState() {
        return this.state;
    }

    private long getTimestamp() {
        // Milliseconds since boot, including deep sleep; start and end times use the same clock,
        // so their difference is the search duration.
        return SystemClock.elapsedRealtime();
    }

    private void setState(VoiceSearchState newState) {
        this.state = newState;
        if (debug)Log.d(LOG_TAG,"State is: "+ newState.toString());
    }

    /**
     * Builds a multi-line summary of the search settings for debug logging; the client key is
     * reported only as set or not set, never its value.
     */
    public String getConfigAsString() {
        StringBuilder str = new StringBuilder();

        str.append("endPoint = ");
        if (connectionConfig.getEndpoint() != null) {
            str.append(connectionConfig.getEndpoint().toString());
        } else {
            str.append("not set");
        }
        str.append("\n");

        str.append("searchingMaxDuration = ");
        str.append(connectionConfig.getReceivingTimeout());
        str.append(" ms\n");

        str.append("outputFile = ");
        if (outputFile != null) {
            str.append(outputFile);
        } else {
            str.append("not set");
        }

        str.append("\n");

        str.append("clientId = ");
        if (connectionConfig.getClientId() != null) {
            str.append(connectionConfig.getClientId());
        } else {
            str.append(" error - not set");
        }
        str.append("\n");

        str.append("clientKey = ");
        if (connectionConfig.getClientKey() != null) {
            str.append("set");
        } else {
            str.append(" error - not set");
        }
        str.append("\n");

        str.append("listener = ");
        if (listener != null) {
            str.append(listener.getClass().getName());
        } else {
            str.append(" error - not set");
        }
        str.append("\n");

        str.append("debug = ");
        str.append(debug);
        str.append(" \n");

        return str.toString();
    }

//-----------------------------------
// State Transitions (Internal)
//-----------------------------------

    private class SearchResponseEvent implements Runnable {
        private final HoundResponse response;
        private final String rawResponse;

        private SearchResponseEvent(HoundResponse response, String rawResponse) {
            this.response = response;
            this.rawResponse = rawResponse;
        }

        @Override
        public void run() {
            // A null listener means another terminal event already ran, so this response is
            // ignored.
            if (listener == null) {
                return;
            }

            setState(VoiceSearchState.STATE_FINISHED);
            // Stopping comes before the listener call, so the connection is down by the time the
            // caller sees the response.
            completeStop();

            // The raw body and end time complete the info object that holds the request info and
            // the start time.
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

            // Error events follow the same sequence as responses but report through onError, with
            // no content body.
            setState(VoiceSearchState.STATE_ERROR);
            completeStop();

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
            // Aborting follows the same sequence, reported through onAbort.
            setState(VoiceSearchState.STATE_ABORTED);
            completeStop();
            searchInfoBuilder.withEndTime(getTimestamp());
            listener.onAbort(searchInfoBuilder.build());
            cleanUp();
        }
    }

    private class StartSearchEvent implements Runnable {

        @Override
        public void run() {
            if (debug)Log.d(LOG_TAG, "Starting VoiceSearch with config: \n" + getConfigAsString());

            setState(VoiceSearchState.STATE_STARTED);

            startConnection();
            // The start time is taken once the connection's start call has returned.
            startTime = getTimestamp();
            searchInfoBuilder.withStartTime(startTime);
        }
    }

//-----------------------------------
// Response Listener
//-----------------------------------

    private final TextConnection.Listener textConnectionListener = new TextConnection.Listener() {
        @Override
        public void onResponse(HoundResponse response, String rawResponse) {
            if(debug) Log.d(LOG_TAG, "onResponse() called " + Utils.getStackTrace());
            //Update the conversation state
            if(!response.getResults().isEmpty()) {
                // Only the first result's conversation state is saved; an empty result list leaves
                // the saved state unchanged.
                setSavedConversationState(response.getResults().get(0).getConversationState());
            }
            // Posting before setting isFinished lets this event through while blocking anything
            // the other callbacks send later.
            postSearchEvent(new SearchResponseEvent(response, rawResponse));
            isFinished = true;
        }

        @Override
        public void onConnectionError(String message, Exception ex) {
            if(debug) Log.d(LOG_TAG, "onConnectionError() called " + Utils.getStackTrace());
            // An AuthenticationException is reported as an authentication error, and any other
            // exception as a network error.
            postSearchEvent(new SearchErrorEvent(ex, ex instanceof AuthenticationException ? VoiceSearchInfo.ErrorType.AUTHENTICATION : VoiceSearchInfo.ErrorType.NETWORK));
            isFinished = true;
        }

        @Override
        public void onConnectionTimeout() {
            if(debug) Log.d(LOG_TAG, "onConnectionTimeout() called " + Utils.getStackTrace());
            // A timeout is reported with a new TimeoutException as the error.
            postSearchEvent(new SearchErrorEvent(new TimeoutException(), VoiceSearchInfo.ErrorType.TIMEOUT));
            isFinished = true;
        }
    };

    private final ByteSplitter.ErrorListener byteSplitterErrorListener = new ByteSplitter.ErrorListener() {
        @Override
        public void onInputError(Exception exception) {
            // Failures reading the input stream are reported as audio errors.
            postSearchEvent(new SearchErrorEvent(exception, VoiceSearchInfo.ErrorType.AUDIO));
            isFinished = true;
        }
    };

    private final FileByteOutput.ErrorListener fileOutputErrorListener = new FileByteOutput.ErrorListener() {
        @Override
        public void onException(Exception e) {
            // A failed write to the output file removes that file.
            outputFile.delete();
        }
    };
}
