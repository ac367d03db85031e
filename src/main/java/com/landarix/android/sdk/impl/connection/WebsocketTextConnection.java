/*
 * Opens an authenticated websocket to a configured endpoint, sends a gzip-compressed request
 * description and passes gzip-compressed server frames to a Listener as partial transcripts, one
 * full response and optional extra data. start() launches a ConnectThread that connects, runs a
 * two-step HMAC challenge handshake over text messages queued by the callback, then sends the
 * request info; after that, binary frames are handled on the websocket callback thread. A separate
 * handler thread fires a fixed 30-second timeout. Timeouts and errors go through helpers that call
 * stop() before notifying the listener, and the shared running flag gates both those helpers and
 * frame handling.
 */
package com.landarix.android.sdk.impl.connection;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.android.sdk.impl.RequestInfoExtras;
import com.landarix.android.sdk.util.PartialTranscriptionLatencyMonitor;
import com.landarix.core.HoundMapper;
import com.landarix.core.ParseException;
import com.landarix.core.model.sdk.CommandResult;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.PartialTranscript;
import com.landarix.java.utils.Strings;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.WebSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsocketTextConnection implements TextConnection {
    private final static String VERSION = "1.0";
    static final private boolean DEBUG = true;

    /**
     * fixUriScheme rewrites ws/wss to http/https for the AsyncHttpPost built in ConnectThread.run;
     * any other scheme has no entry and is left unchanged.
     */
    private final static Map<String, String> fixedUriSchemeMap = new HashMap<>();

    static {
        fixedUriSchemeMap.put("ws", "http");
        fixedUriSchemeMap.put("wss", "https");
    }

    private final String requestInfo;
    private final String accessId;
    private final String accessKey;
    private final String languageIETFTag;
    private final int timeout;
    private final String query;
    private final Uri uri;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Counts from the start of each ConnectThread and covers connect, handshake and all frames;
     * `timeout` below only bounds the wait for the socket to open.
     */
    private final static long ABSOLUTE_TIMEOUT = 30 * 1000; //30 seconds
    /**
     * When true, the listener is not called on the full response but on the frame after it, with
     * that frame attached as extra data.
     */
    private boolean waitForExtraData = false;
    private String versionExtension = "";
    private Listener listener;

    private BlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile because it is written by start/stop and read on the websocket callback, connect and
     * timeout threads.
     */
    private volatile boolean running = false;
    /**
     * Guards the replacement of handlerThread, handler and connectThread, so start and stop cannot
     * interleave their swaps.
     */
    private final Object threadLock = new Object();
    private ConnectThread connectThread;

    private Uri fixUriScheme(Uri uri) {
        return fixedUriSchemeMap.containsKey(uri.getScheme()) ?
                uri.buildUpon().scheme(fixedUriSchemeMap.get(uri.getScheme()))
                        .appendQueryParameter("query", query)
                        .build() :
                uri;
    }

    public WebsocketTextConnection(VoiceConnectionConfig config) {
        // Converted to a mutable JSON node so that the flags below can be added to the caller's
        // request info.
        ObjectNode requestInfoJson = HoundMapper.get().writeValueAsNode(config.getRequestInfo());

        // Always set the Partial Transcripts flag here.
        requestInfoJson.put("PartialTranscriptsDesired", true);
        requestInfoJson.put("ObjectByteCountPrefix", true);
		requestInfoJson.put("ClientID", config.getClientId());
		// The tag is only added when non-null; the same value, possibly null, is also sent in the
		// handshake response.
		if(config.getInputLanguageIetfTag()!=null)
			requestInfoJson.put("InputLanguageIETFTag",config.getInputLanguageIetfTag());
		
		RequestInfoExtras.append(requestInfoJson);

		// The finished JSON is stored statically on VoiceConnectionConfig, and the same text is
		// kept in requestInfo for sending.
		VoiceConnectionConfig.setRequestInfoString(requestInfoJson.toString());

        this.query = config.query;
        this.uri = fixUriScheme(config.getEndpoint());
        this.requestInfo = requestInfoJson.toString();
        this.accessId = config.getClientId();
        this.accessKey = config.getClientKey();
        this.languageIETFTag = config.getInputLanguageIetfTag();
        this.timeout = config.getReceivingTimeout();
        this.waitForExtraData = config.isWaitForExtraData();
        this.versionExtension = config.getVersionExtension();
        // Started here so handler is usable at once; start() only restarts it when stop() has
        // swapped in a fresh, unstarted thread.
        this.handlerThread = new HandlerThread("Websocket Timeout");
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());

    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        synchronized (threadLock) {
            running = true;
            // False on the first start, because the constructor already started the thread; true
            // after any stop().
            if (handlerThread.getState() == Thread.State.NEW) {
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
            // A Thread object can only be started once, so each start builds a new ConnectThread
            // with its own message queue and frame state.
            connectThread = new ConnectThread();
            connectThread.start();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void stop() {
        // Cleared before taking the lock so frame callbacks and the timeout and error helpers see
        // it immediately.
        running = false;

        synchronized (threadLock) {
            if (handlerThread.getLooper() != null) {
                handlerThread.getLooper().quit();
            }
            // A quit looper cannot run again, so a later start() starts this new timeout thread.
            handlerThread = new HandlerThread("Websocket Timeout");
            if (connectThread != null) {
                // Interrupting unblocks the future get or the queue take in the handshake, which
                // lands in run's InterruptedException branch: the socket is ended without calling
                // the listener.
                connectThread.interrupt();
                connectThread = null;
            }
        }
    }

    /**
     * Runs one connection attempt: arms the absolute timeout, opens the socket, authenticates and
     * sends the request info, then exits while the callback handles the rest.
     */
    private class ConnectThread extends Thread {
        private static final String SERVER_OK = "ok";
        /**
         * Hands text frames from the websocket callback thread to the blocking handshake; each
         * awaitStringMessage consumes exactly one server message in arrival order.
         */
        private final LinkedBlockingDeque<String> stringMessageQueue = new LinkedBlockingDeque<>();

        private final WebsocketCallbackListener websocketListener = new WebsocketCallbackListener();
        private final PartialTranscriptionLatencyMonitor latencyMonitor = PartialTranscriptionLatencyMonitor.getForSpeexAudio();

        /**
         * Text frames only feed the handshake queue; binary frames drive a small state machine
         * over the two flags below.
         */
        private class WebsocketCallbackListener implements DataCallback, WebSocket.StringCallback {
            private boolean partialTranscriptionsDone = false;
            private boolean recievedPrimaryResponse = false;
            private WebSocket webSocket = null;
            private HoundResponse houndResponse = null;
            private String houndResponseString = null;

            public void setWebSocket(WebSocket webSocket) {
                this.webSocket = webSocket;
            }

            /**
             * Nulling the field makes repeated calls end the socket only once.
             */
            private void closeConnection() {
                if (webSocket != null) {
                    webSocket.end();
                    webSocket = null;
                }
            }

            @Override
            public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
                try {
                    String stringData = unzipBytesToString(byteBufferList.getAllByteArray());

                    // While not running, frames are still decompressed but otherwise dropped.
                    if (running) {
                        // Frames are partial transcripts until one reports isDone(). The frame
                        // after it is the full response, if no primary response is stored yet.
                        if (partialTranscriptionsDone && !recievedPrimaryResponse) {
                            // This must be a full response
                            if (DEBUG) {
                                Log.d("SDK_DEBUG", "onDataAvailable: " + stringData);
                            }
                            recievedPrimaryResponse = true;
                            houndResponse = parseHoundResponse(stringData);
                            houndResponseString = stringData;

                            if (!waitForExtraData) {
                                // We only call the listener here if we are not listening for extra data
                                listener.onResponse(houndResponse, stringData);
                                closeConnection();
                            }
                        } else if (waitForExtraData && recievedPrimaryResponse) {
                            // This is for command results extra data
                            if (houndResponse != null) {
                                if (DEBUG) {
                                    Log.d("SDK_DEBUG", "onExtraDataAvailable: " + stringData);
                                }
                                // Only the first command result receives the extra data, as the
                                // raw decompressed text.
                                final CommandResult commandResult = houndResponse.getResults().get(0);
                                if (commandResult != null) {
                                    commandResult.setExtraData(stringData);
                                }
                                // The string passed is the stored primary response text, not the
                                // extra-data frame.
                                listener.onResponse(houndResponse, houndResponseString);
                            }
                            closeConnection();

                        } else {
                            // A partial transcription
                            if (DEBUG) {
                                Log.d("SDK_DEBUG", "onDataAvailable: " + stringData);
                            }
                            // Every frame before the done flag must parse as a PartialTranscript;
                            // failure goes to the ParseException branch and ends the connection.
                            PartialTranscript partialTranscript = HoundMapper.get().read(stringData, PartialTranscript.class);
                            latencyMonitor.getLatency(partialTranscript);
                            partialTranscriptionsDone = partialTranscript.isDone();
                        }
                    }
                } catch (final IOException e) {
                    // The socket is ended first; callErrorListener then does nothing if the
                    // connection was already stopped.
                    if (webSocket != null) {
                        webSocket.end();
                        webSocket = null;
                    }
                    callErrorListener("Bad compressed data", e);
                } catch (final ParseException e) {
                    if (webSocket != null) {
                        webSocket.end();
                        webSocket = null;
                    }
                    callErrorListener("Error parsing JSON", e);
                }
            }

            @Override
            public void onStringAvailable(String message) {
                // The deque is unbounded, so offer never blocks the callback thread.
                stringMessageQueue.offer(message);
            }
        }

        @Override
        public void run() {
            // Posted before connecting so the deadline covers connect and handshake too; stop()
            // quits the looper, which drops this pending runnable.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callTimeoutListener();
                }
            }, ABSOLUTE_TIMEOUT);

            AsyncHttpPost httpPost = new AsyncHttpPost(uri);
            WebSocket webSocket = null;
            try {
                // Waits at most `timeout` milliseconds for the socket; a TimeoutException goes to
                // the timeout listener instead of the error listener.
                webSocket = AsyncHttpClient.getDefaultInstance()
                        .websocket(httpPost, "hound", null)
                        .get(timeout, TimeUnit.MILLISECONDS);

                // Callbacks are attached before anything is sent, so the server's first handshake
                // reply reaches the queue.
                webSocket.setStringCallback(websocketListener);
                webSocket.setDataCallback(websocketListener);
                websocketListener.setWebSocket(webSocket);
                authenticate(webSocket);
                // Sent only after both handshake replies report ok; run then returns and all later
                // traffic goes through the callbacks.
                sendRequestInfo(webSocket);

            } catch (TimeoutException e) {
                Log.e("Websocket", "Timeout", e);
                callTimeoutListener();
                if (webSocket != null) {
                    webSocket.end();
                }
            } catch (InterruptedException e) {
                if (webSocket != null) {
                    webSocket.end();
                }
            } catch (Exception e) {
                Log.e("Websocket", "Error", e);
                callErrorListener("WebSocket Error", e);
                if (webSocket != null) {
                    webSocket.end();
                }
            }
        }

        /**
         * Sequence: send version, read a challenge carrying a nonce, send the signed response,
         * read the final status. The takes have no timeout of their own; only the absolute timer
         * or stop() ends a stalled wait.
         */
        private void authenticate(WebSocket webSocket) throws IOException, InterruptedException {
            webSocket.send(generateHandshakeStartMessage());
            ServerHandshakeMessage challenge = parseServerMessage(awaitStringMessage());
            confirmStatusOk(challenge);
            webSocket.send(generateClientResponse(challenge.getNonce()));
            ServerHandshakeMessage challengeResponse = parseServerMessage(awaitStringMessage());
            confirmStatusOk(challengeResponse);
        }

        /**
         * The status must equal "ok" exactly; a missing (null) status also throws, and the
         * IOException reaches run's generic error branch.
         */
        private void confirmStatusOk(ServerHandshakeMessage serverHandshakeMessage) throws IOException {
            if (!SERVER_OK.equals(serverHandshakeMessage.getStatus())) {
                throw new IOException("Server returned error ::: " + serverHandshakeMessage.getMessage());
            }
        }

        private void sendRequestInfo(WebSocket webSocket) {
            webSocket.send(compressString(requestInfo));
        }

        private String awaitStringMessage() throws InterruptedException {
            return stringMessageQueue.take();
        }

        private HoundResponse parseHoundResponse(String string) throws ParseException {
            return HoundMapper.get().read(string, HoundResponse.class);
        }
    }

    /**
     * stop() runs first so running becomes false, making any later timeout or error call a no-op;
     * the listener therefore gets at most one of these two notifications per run.
     */
    private void callTimeoutListener() {
        if (listener != null && running) {
            stop();
            listener.onConnectionTimeout();
        }
    }

    private void callErrorListener(final String message, final Exception e) {
        if (listener != null && running) {
            stop();
            listener.onConnectionError(message, e);
        }
    }

    /**
     * The version is VERSION followed by versionExtension; with an empty extension this yields
     * {"version":"1.0"}.
     */
    private String generateHandshakeStartMessage() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", VERSION + versionExtension);
            return jsonObject.toString();
        } catch (JSONException ex) {
            // This should never happen
            throw new RuntimeException("This should never happen", ex);
        }
    }

    /**
     * Each binary frame must be one complete gzip stream; truncated or plain data raises
     * IOException and is reported as bad compressed data.
     */
    private static String unzipBytesToString(byte[] bytes) throws IOException {
        return Strings.convertStreamToString(new GZIPInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * Closing the gzip stream before toByteArray writes the trailer; without it the output is
     * incomplete. getBytes uses the platform default charset.
     */
    private static byte[] compressString(String data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(data.getBytes());
            gos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("There was an error while gzipping", e);
        }
    }

    /**
     * The signature is an HMAC of the server nonce keyed by the client key; it is serialized with
     * the Jackson mapper under the JSON names declared on ClientHandshakeResponse.
     */
    private String generateClientResponse(String nonce) throws IOException {
        ClientHandshakeResponse response = new ClientHandshakeResponse();
        response.setAccessId(accessId);
        response.setLanguageIETFTag(languageIETFTag);
        response.setSignature(signMessage(accessKey, nonce));
        return HoundMapper.get().getObjectMapper().writeValueAsString(response);
    }

    private ServerHandshakeMessage parseServerMessage(String msg) throws IOException {
        return HoundMapper.get().getObjectMapper().readValue(msg, ServerHandshakeMessage.class);
    }

    /**
     * The key is decoded as URL-safe Base64, and the 32-byte HMAC-SHA256 digest is encoded as
     * URL-safe Base64 without line breaks but with padding, giving 44 characters.
     */
    private static String signMessage(String accessKey, String message) {
        try {
            byte[] key = Base64.decode(accessKey, Base64.URL_SAFE);
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key, "HmacSHA256");
            sha256_HMAC.init(secret_key);
            return Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.NO_WRAP | Base64.URL_SAFE);

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * JSON body of the client's second handshake message, with the keys access_id, languageIETFTag
     * and signature.
     */
    public static class ClientHandshakeResponse {
        @JsonProperty("access_id")
        private String accessId;

        @JsonProperty("languageIETFTag")
        private String languageIETFTag;

        @JsonProperty("signature")
        private String signature;

        public String getAccessId() {
            return accessId;
        }

        public void setAccessId(String accessId) {
            this.accessId = accessId;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public String getLanguageIETFTag() {
            return languageIETFTag;
        }

        public void setLanguageIETFTag(String languageIETFTag) {
            this.languageIETFTag = languageIETFTag;
        }
    }

    /**
     * Parsed from both server handshake replies; status is checked on each, message is used only
     * in the error text, and nonce is read only from the first.
     */
    public static class ServerHandshakeMessage {
        @JsonProperty("status")
        private String status;

        @JsonProperty("message")
        private String message;

        @JsonProperty("nonce")
        private String nonce;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getNonce() {
            return nonce;
        }

        public void setNonce(String nonce) {
            this.nonce = nonce;
        }
    }
}
