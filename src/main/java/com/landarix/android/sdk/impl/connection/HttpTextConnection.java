/*
 * Sends one text query as an HTTP POST on a background thread and reports either the parsed result
 * or an error to a listener. start() clears the abort flag and launches a SendRequestThread. That
 * thread builds the request-info JSON from the shared config, adds language and auth headers, runs
 * the call synchronously on this connection's OkHttpClient and maps the status code to onResponse
 * or onConnectionError. stop() sets the volatile aborted flag, cancels the call by its tag (the
 * query string) and interrupts the thread. The worker checks the flag before sending and again
 * after parsing, and threadLock guards the thread field between start and stop.
 */
package com.landarix.android.sdk.impl.connection;

import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.android.sdk.TextSearch;
import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.VoiceSearchInfo;
import com.landarix.android.sdk.impl.RequestInfoExtras;
import com.landarix.android.sdk.util.HoundAuthHelper;
import com.landarix.core.HoundMapper;
import com.landarix.core.ParseException;
import com.landarix.core.model.sdk.HoundResponse;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This is an implementation of the TextConnection interface designed to execute
 * text search HTTP requests using okhttp
 *
 *
 */
public class HttpTextConnection implements TextConnection {

    private static final String LOG_TAG = "HOUNDIFY_DEBUG";
    /**
     * Static but reassigned by every constructor, so the debug setting read by the most recently
     * constructed connection applies to all instances.
     */
    private static boolean showDebugLogs = VoiceSearch.isDebug();

    private static final String HEADER_NAME_LENGTH = "Hound-Request-Info-Length";
    private static final String HEADER_NAME_DEBUG = "Hound-Request-Info";

    private TextConnection.Listener listener;
    /**
     * Volatile so that a stop() on another thread is seen by the worker. It defaults to false, so
     * a connection that was never started reports isRunning() as true.
     */
    private volatile boolean aborted;
    private int responseTimeout;

    /**
     * One client per connection; the worker sets its connect timeout on each run, and stop()
     * cancels calls through it by tag.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();

    private SendRequestThread sendRequestThread;
    private final Object threadLock = new Object();

    final VoiceConnectionConfig config;

    public HttpTextConnection(VoiceConnectionConfig config) {
        showDebugLogs = VoiceSearch.isDebug();
        this.config = config;
    }

    @Override
    public void setListener(TextConnection.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {

        if (showDebugLogs) Log.d(LOG_TAG, "HttpVoiceConnection: Start");

        synchronized (threadLock) {
            // Cleared on each start so that a stopped connection can be started again; a stop()
            // right after this start() still counts.
            aborted = false;
            sendRequestThread = new SendRequestThread();
            sendRequestThread.start();
        }
    }

    @Override
    public boolean isRunning() {
        // This reads only the abort flag; nothing sets it when the worker finishes, so a completed
        // search still reports running until stop().
        return !aborted;
    }

    private static final boolean LOG_DEBUG = false; // will not log even in debug

    @Override
    public void stop() {

        if (showDebugLogs ) Log.d(LOG_TAG, "HttpVoiceConnection: Stop");

        // The flag is set before cancel and interrupt so that the worker's abort checks catch a
        // stop even when no call is in flight yet for cancel() to match.
        aborted = true;
        try{
            // A NetworkOnMainThreadException from cancelling on the UI thread is swallowed; the
            // abort flag set above still stops the worker at its next check.
            okHttpClient.cancel(config.getQuery());
        } catch (NetworkOnMainThreadException ex) {
            // ignored
        }

        synchronized (threadLock) {
            if (sendRequestThread != null) {
                // Clearing the field after the interrupt lets a later start() create a fresh
                // thread without touching this one.
                sendRequestThread.interrupt();
                sendRequestThread = null;
            }
        }
    }

    private class SendRequestThread extends Thread {

        public SendRequestThread() {
            super("SendRequestThread");
        }

        @Override
        public void run() {

            // Timing and request info collect here, but the info object is built only on the 403,
            // parse-error and IO-error paths; success reports the response alone.
            VoiceSearchInfo.Builder voiceSearchInfoBuilder = new VoiceSearchInfo.Builder();

            voiceSearchInfoBuilder.withStartTime(SystemClock.elapsedRealtime());
            voiceSearchInfoBuilder.withRequestInfo(config.getRequestInfo());

            try {

                // The receiving timeout from the config is applied as the connect timeout, in
                // milliseconds.
                okHttpClient.setConnectTimeout(config.getReceivingTimeout(), TimeUnit.MILLISECONDS);

                Uri baseUri = Uri.parse(config.getEndpoint().toString());
                // The Uri builder encodes the query text as the "query" URL parameter, so spaces
                // and symbols in the query survive.
                Uri modifiedUri = baseUri.buildUpon().
                        appendQueryParameter("query", config.query).build();

                // Whole seconds since the epoch; the same value goes into the request info and the
                // auth headers so both carry one timestamp.
                long unixTimeStampSeconds = System.currentTimeMillis() / 1000;
                // add timestamp to requestInfo
                config.getRequestInfo().setTimeStamp(unixTimeStampSeconds);

                ObjectNode requestInfoNode = HoundMapper.get().writeValueAsNode(config.getRequestInfo());

                requestInfoNode.put("ClientID", config.getClientId());
                if (config.getInputLanguageIetfTag()!= null){
                    requestInfoNode.put("InputLanguageIETFTag",config.getInputLanguageIetfTag());
                }
                RequestInfoExtras.append(requestInfoNode);

                String jsonString = requestInfoNode.toString();

                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"), jsonString);

                String userAgent = System.getProperty("http.agent");
                // The length header counts UTF-8 bytes, not characters: a 10-character JSON string
                // holding one "é" gives 11.
                Request.Builder requestBuilder = new Request.Builder()
                        .url(modifiedUri.toString())
                        .post(body)
                        .addHeader("User-Agent", userAgent)
                        .addHeader(HEADER_NAME_LENGTH,
                                Integer.toString(jsonString.getBytes("UTF-8").length));


                if (config.getInputLanguageIetfTag()!= null){
                    requestBuilder.addHeader("Hound-Input-Language-IETF-Tag",config.getInputLanguageIetfTag());
                }

                // Auth headers are added only when both client ID and key are set; otherwise the
                // request goes out without them.
                if ((config.getClientId() != null) && (config.getClientKey() != null)) {
                    Map<String, String> headers = new HoundAuthHelper()
                            .setClientId(config.getClientId())
                            .setClientKey(config.getClientKey())
                            .setRequestId(config.getRequestId())
                            .setUserId(config.getUserId())
                            .setSearchTimestamp(unixTimeStampSeconds)
                            .generateHeaders();

                    for (String headerName : headers.keySet()) {
                        requestBuilder.addHeader(headerName, headers.get(headerName));
                    }

                }

                // In debug mode the full request JSON is also sent as a header, next to its length
                // header.
                if (VoiceSearch.isDebug()) {
                    requestBuilder.addHeader(HEADER_NAME_DEBUG , jsonString);
                }

                // check if aborted before executing
                if (aborted) {
                    if (listener != null) {
                        listener.onConnectionError("Text search aborted", new Exception("Text search aborted"));
                    }
                    return;
                }

                // The tag equals the query string, which is what stop() passes to cancel(),
                // linking the two calls.
                requestBuilder.tag(config.getQuery());
                Request request = requestBuilder.build();
                // This blocks the worker. A cancel from stop() makes the call fail with an
                // IOException, which lands in the network-error branch below.
                Response response = okHttpClient.newCall(request).execute();
                int code = response.code();

                // Any 2xx code counts as success and its body is parsed as JSON.
                if (code >= 200 && code < 300) {

                    // The tree is read once and reused for both the raw string given to the
                    // listener and the typed HoundResponse.
                    JsonNode jsonNode = HoundMapper.get().getObjectMapper().readTree(response.body().charStream());
                    voiceSearchInfoBuilder.withContentBody(jsonNode.toString());
                    HoundResponse houndResponse = HoundMapper.get().read(jsonNode, HoundResponse.class);
                    voiceSearchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());

                    // check if aborted after executing
                    if (aborted) {
                        if (listener != null) {
                            listener.onConnectionError("Text search aborted", new Exception("Text search aborted"));
                        }
                    } else if (listener != null) {
                        listener.onResponse(houndResponse,jsonNode.toString());
                    }

                } else if (code == 403) {
                    // 403 is the only code mapped to an authentication error; the body is closed
                    // because it is never read.
                    response.body().close();
                    voiceSearchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
                    voiceSearchInfoBuilder.withError(VoiceSearchInfo.ErrorType.AUTHENTICATION, new AuthenticationException());
                    if (listener != null) {
                        listener.onConnectionError("Authentication error",
                                new TextSearch.TextSearchException(voiceSearchInfoBuilder.build(), "Authentication error"));
                    }
                } else {
                    // Any other code, such as 401 or 500, is reported as a plain IOException
                    // without a VoiceSearchInfo.
                    response.body().close();
                    if (listener != null) {
                        listener.onConnectionError("Unknown status code: " + code,
                                new IOException("Unknown status code:" + code));
                    }
                }
            }
            catch(ParseException e) {
                // A ParseException from mapping the tree to HoundResponse is tagged as a PROTOCOL
                // error.
                voiceSearchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
                voiceSearchInfoBuilder.withError(VoiceSearchInfo.ErrorType.PROTOCOL, e);
                if (listener != null) {
                    listener.onConnectionError("Error parsing text search JSON",
                            new TextSearch.TextSearchException(voiceSearchInfoBuilder.build(), "Error parsing text search JSON", e));
                }
            } catch (IOException ioe) {
                // Jackson parse failures are IOExceptions, so malformed JSON from readTree is
                // reported here as a network error, as are cancellations and connection failures.
                voiceSearchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
                voiceSearchInfoBuilder.withError(VoiceSearchInfo.ErrorType.NETWORK, ioe);
                if (listener != null) {
                    listener.onConnectionError("Network error with text search",
                            new TextSearch.TextSearchException(voiceSearchInfoBuilder.build(), "Network error with text search", ioe));
                }
            }
        }
    }
}
