/*
 * Sends a text query to a server over a WebSocket and reports the parsed response, a connection
 * error or a timeout to a TextConnection.Listener. The constructor builds the gzipped request-info
 * JSON and the endpoint URI, and start() launches a ConnectThread that arms a 30-second timeout on
 * a handler thread and enqueues an OkHttp WebSocket call. When the socket opens, a single-thread
 * executor runs a two-step text handshake whose server replies arrive through a blocking queue fed
 * by onMessage, then sends the request info as one binary frame. Binary replies are gunzipped and
 * read as partial transcripts until one reports done, then as the response and, optionally, its
 * extra data. The volatile running flag gates every listener call, and threadLock guards the
 * thread fields that start() and stop() replace.
 */
package com.landarix.android.sdk.impl.connection;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.impl.RequestInfoExtras;
import com.landarix.android.sdk.util.PartialTranscriptionLatencyMonitor;
import com.landarix.core.HoundMapper;
import com.landarix.core.ParseException;
import com.landarix.core.model.sdk.CommandResult;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.PartialTranscript;
import com.landarix.java.utils.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance can be started again after stop(); each start builds a new ConnectThread with fresh
 * per-request state.
 */
public class WebsocketTextConnection2 implements TextConnection {

    /**
     * Read once at class load; when true, the constructor also hands the finished request-info
     * string to VoiceConnectionConfig.setRequestInfoString.
     */
    private static boolean showDebugLogs = VoiceSearch.isDebug();
    private static final boolean DEBUG = false;

    /**
     * Sent as the "version" value of the first handshake message with versionExtension appended,
     * so an empty extension gives "1.0".
     */
    private static final String VERSION = "1.0";
    private static final String LOG_TAG = "websocket";

    /**
     * Used by fixUriScheme to turn a ws or wss endpoint into http or https; the OkHttp request in
     * ConnectThread.run is built from the rewritten URI.
     */
    private static final Map<String, String> fixedUriSchemeMap = new HashMap<String, String>();

    static {
        fixedUriSchemeMap.put("ws", "http");
        fixedUriSchemeMap.put("wss", "https");
    }

    private final String query;
    private final Uri uri;
    /**
     * JSON text built once in the constructor; it is gzipped and sent as a single binary frame
     * after the handshake succeeds.
     */
    private final String requestInfo;

    private final String accessId;
    private final String accessKey;

    private final String languageIETFTag;


    private final int timeout;

    private TextConnection.Listener listener;

    private ConnectThread connectThread;

    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Seconds; used as the OkHttp connect timeout and, times 1000, as the millisecond delay before
     * callTimeoutListener runs.
     */
    private static final long ABSOLUTE_TIMEOUT = 30;

    /**
     * When true, onDataAvailable holds the primary response until one more binary frame arrives
     * and attaches that frame as extra data.
     */
    private boolean waitForExtraData = false;

    private String versionExtension = "";

    /**
     * Volatile because start and stop write it on caller threads while OkHttp callbacks, the
     * writer executor and the timeout handler read it.
     */
    private volatile boolean running = false;

    /**
     * Guards the swapping of handlerThread, handler and connectThread in start() and stop().
     */
    private final Object threadLock = new Object();

    /**
     * Copies the config's request info into a JSON node and forces the partial-transcript and
     * byte-count-prefix flags, the client id and, only when present, the input language tag before
     * RequestInfoExtras runs.
     */
    public WebsocketTextConnection2(VoiceConnectionConfig config) {
        ObjectNode requestInfoJson = HoundMapper.get().writeValueAsNode(config.getRequestInfo());
        requestInfoJson.put("PartialTranscriptsDesired", true);
        requestInfoJson.put("ObjectByteCountPrefix", true);

        requestInfoJson.put("ClientID", config.getClientId());
        if (config.getInputLanguageIetfTag() != null) {
            requestInfoJson.put("InputLanguageIETFTag", config.getInputLanguageIetfTag());
        }
        RequestInfoExtras.append(requestInfoJson);
        if (showDebugLogs) {
            VoiceConnectionConfig.setRequestInfoString(requestInfoJson.toString());
        }

        // query must be assigned before fixUriScheme runs on the next line, since that method
        // reads it to add the "query" parameter.
        this.query = config.query;
        this.uri = fixUriScheme(config.getEndpoint());
        this.requestInfo = requestInfoJson.toString();
        this.accessId = config.getClientId();
        this.accessKey = config.getClientKey();
        this.languageIETFTag = config.getInputLanguageIetfTag();
        this.timeout = config.getReceivingTimeout();
        this.waitForExtraData = config.isWaitForExtraData();
        this.versionExtension = config.getVersionExtension();


        // One timeout thread per connection object. It is started here and quit in stop(); a
        // start() after a stop() starts a new one.
        this.handlerThread = new HandlerThread("Websocket Timeout");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }


    private Uri fixUriScheme(Uri uri) {
        return fixedUriSchemeMap.containsKey(uri.getScheme())
                ? uri.buildUpon().scheme(fixedUriSchemeMap.get(uri.getScheme())).appendQueryParameter("query", query).build()
                : uri;
    }

    @Override
    public void setListener(TextConnection.Listener listener) {
        // Set this before start(): the timeout and error paths skip a null listener, but
        // onDataAvailable calls onResponse on it directly.
        this.listener = listener;
    }

    @Override
    public void start() {
        synchronized (this.threadLock) {
            Log.d(LOG_TAG, "start()");
            // Set before the ConnectThread exists so that frames and the timeout it produces are
            // acted on rather than dropped.
            running = true;
            // The thread from the constructor is already running on the first start; only after
            // stop() has replaced it is it NEW, and then it is started and a handler is bound to
            // its looper.
            if (handlerThread.getState() == Thread.State.NEW) {
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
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
        Log.d(LOG_TAG, "stop()");
        // Cleared before taking the lock so callbacks already running on other threads see it at
        // once and stop calling the listener.
        running = false;

        synchronized (this.threadLock) {
            // getLooper() returns null once the thread is no longer alive; quitting the looper
            // discards the pending absolute-timeout runnable.
            if (handlerThread.getLooper() != null) {
                handlerThread.getLooper().quit();
            }
            // A quit looper cannot run again, so a later start() starts this new timeout thread.
            handlerThread = new HandlerThread("Websocket Timeout");
            if (connectThread != null) {
                // Interrupting wakes a handshake blocked in awaitStringMessage only if it runs on
                // this thread; the socket callbacks keep running on OkHttp's threads but find
                // running false.
                connectThread.interrupt();
                connectThread = null;
            }
        }
    }

    /**
     * Holds everything for one connection attempt: the queue of server text frames, the socket
     * callbacks and the executor that writes the handshake.
     */
    private class ConnectThread extends Thread
    {
        private static final String SERVER_OK = "ok";

        /**
         * Set once a response has been delivered, so an onFailure that follows the closing of the
         * socket is not reported as an error.
         */
        private boolean ignoreSocketError = false;
        /**
         * Server text frames are queued here by onStringAvailable and taken in order by
         * authenticate, one per handshake step.
         */
        private final LinkedBlockingDeque<String> stringMessageQueue = new LinkedBlockingDeque<String>();
        private final WebsocketCallbackListener websocketListener = new WebsocketCallbackListener();

        private final PartialTranscriptionLatencyMonitor latencyMonitor = PartialTranscriptionLatencyMonitor.getForSpeexAudio();

        /**
         * authenticate blocks until text frames arrive through onMessage, so it runs on this
         * executor rather than inside the onOpen callback.
         */
        private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

        /**
         * The timeout is posted before the socket is opened, so connect time counts toward the 30
         * seconds; callTimeoutListener then acts only if the connection is still running.
         */
        public void run() {

            // absolute timeout
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callTimeoutListener();
                }
            }, ABSOLUTE_TIMEOUT * 1000);

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(ABSOLUTE_TIMEOUT, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(uri.toString())
                    .build();

            // enqueue returns at once; all further work happens in websocketListener on OkHttp's
            // threads, so run ends right after.
            WebSocketCall.create(client, request).enqueue(websocketListener);

            // shutdown still runs the call already enqueued but accepts no new tasks, letting the
            // dispatcher's threads end when the call's work is done.
            client.dispatcher().executorService().shutdown();
        }

        /**
         * Two text round trips: send the version message, read a challenge and check its status,
         * then send the access id, language tag and signed nonce and check the reply; any status
         * other than "ok" throws IOException, so sendRequestInfo never runs after a failed step.
         */
        private void authenticate(WebSocket webSocket)
                throws IOException, InterruptedException {

            Log.d(LOG_TAG, "authenticate generateHandshakeStartMessage()");
            webSocket.sendMessage(RequestBody.create(WebSocket.TEXT, generateHandshakeStartMessage()));
            ServerHandshakeMessage challenge = parseServerMessage(awaitStringMessage());
            confirmStatusOk(challenge);

            Log.d(LOG_TAG, "authenticate generateClientResponse()");
            webSocket.sendMessage(RequestBody.create(WebSocket.TEXT, generateClientResponse(challenge.getNonce())));
            ServerHandshakeMessage challengeResponse = parseServerMessage(awaitStringMessage());
            confirmStatusOk(challengeResponse);
        }

        /**
         * Exact comparison with "ok": a null status or any other value fails, and the server's
         * message field is carried into the exception text.
         */
        private void confirmStatusOk(ServerHandshakeMessage serverHandshakeMessage)
                throws IOException {

            if (!SERVER_OK.equals(serverHandshakeMessage.getStatus())) {
                Log.d(LOG_TAG, "confirmStatusOK failed " + serverHandshakeMessage.getMessage());
                throw new IOException("Server returned error ::: " + serverHandshakeMessage.getMessage());
            }
        }


        /**
         * The only binary frame the client sends; handshake messages travel as text frames.
         */
        private void sendRequestInfo(WebSocket webSocket) throws IOException {
            webSocket.sendMessage(RequestBody.create(WebSocket.BINARY, compressString(requestInfo)));
        }

        /**
         * Blocks until a frame is queued or the thread is interrupted; onOpen's task answers an
         * interrupt by closing the socket.
         */
        private String awaitStringMessage() throws InterruptedException {
            return stringMessageQueue.take();
        }

        private HoundResponse parseHoundResponse(String string) throws ParseException {
            return HoundMapper.get().read(string, HoundResponse.class);
        }

        private class WebsocketCallbackListener implements WebSocketListener {


            private boolean recievedPrimaryResponse = false;
            private boolean partialTranscriptionsDone = false;
            private WebSocket webSocket = null;
            private HoundResponse houndResponse = null;
            private String houndResponseString = null;

            public void setWebSocket(WebSocket webSocket) {
                this.webSocket = webSocket;
            }


            /**
             * webSocket is nulled in finally, so close is attempted at most once even when it
             * throws, and later calls do nothing.
             */
            private void closeConnection() {

                if (webSocket != null) {
                    try {
                        webSocket.close(0, "");
                    } catch (IOException ioExp) {
                        Log.e(LOG_TAG, "webSock.close() failed with exception: " + ioExp.toString());
                    } finally {
                        webSocket = null;
                    }
                }
            }


            /**
             * Returns true only when a response has been delivered, which tells onMessage to close
             * the socket. It returns false when the frame was a partial transcript or a primary
             * response held back for extra data, when the connection is no longer running, and
             * when decoding or parsing failed.
             */
            public boolean onDataAvailable(byte[] data) {
                boolean handled = true;
                try {

                    // Every binary frame is treated as gzipped JSON; a frame that is not gzip
                    // throws IOException, which closes the socket and reports "Bad compressed
                    // data".
                    String stringData = unzipBytesToString(data);


                    // After stop() frames are still unzipped but otherwise ignored, and false is
                    // returned so onMessage does not close the socket.
                    if (running) {
                        // Binary frames are partial transcripts until one reports isDone(). The
                        // next frame is the primary response; with waitForExtraData, the one
                        // after it is its extra data. Without it, the response is delivered at
                        // once.
                        if (partialTranscriptionsDone && !recievedPrimaryResponse) {
                            // Trace: frames P1, P2, P3 (done), R, X; P1 to P3 go to the else
                            // branch and P3 sets partialTranscriptionsDone, R lands here; without
                            // waitForExtraData R is delivered, with it X fills in R's extra data
                            // and is delivered.
                            recievedPrimaryResponse = true;
                            houndResponse = parseHoundResponse(stringData);
                            houndResponseString = stringData;

                            if (!waitForExtraData) {
                                listener.onResponse(houndResponse, stringData);
                                // Set before returning true, because onMessage then closes the
                                // socket and any failure that follows must be ignored.
                                ignoreSocketError = true;
                                return handled;
                            }
                        } else if (waitForExtraData && recievedPrimaryResponse) {
                            if (houndResponse != null) {
                                // Only the first result receives the extra frame's text.
                                CommandResult commandResult = houndResponse.getResults().get(0);
                                if (commandResult != null) {
                                    commandResult.setExtraData(stringData);
                                }
                                // Delivers the primary response's original string, not the
                                // extra-data frame.
                                listener.onResponse(houndResponse, houndResponseString);
                            }
                            ignoreSocketError = true;
                            return handled;
                        } else {
                            PartialTranscript partialTranscript = HoundMapper.get().read(stringData, PartialTranscript.class);
                            partialTranscriptionsDone = partialTranscript.isDone();
                        }
                    }
                } catch (IOException ex) {
                    // The socket is closed before callErrorListener, which stops the connection
                    // and reports only while running.
                    Log.d(LOG_TAG, "onDataAvailable() ioexception: " + ex);
                    closeConnection();
                    callErrorListener("Bad compressed data", ex);
                } catch (ParseException ex) {
                    Log.d(LOG_TAG, "onDataAvailable() ParseException: " + ex);
                    closeConnection();
                    callErrorListener("Error parsing JSON", ex);
                }
                return false;
            }

            /**
             * The deque is unbounded, so offer always succeeds; text frames arriving after the
             * handshake stay queued and are never taken.
             */
            public void onStringAvailable(String text) {
                stringMessageQueue.offer(text);

            }

            @Override
            public void onOpen(final WebSocket webSocket, Response response) {

                // Stored so closeConnection can close the socket from onMessage, onClose or a
                // failed handshake.
                this.webSocket = webSocket;
                writeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Order matters: the handshake must pass before the request info goes
                            // out, and a failed step throws past sendRequestInfo.
                            authenticate(webSocket);
                            sendRequestInfo(webSocket);

                        } catch (InterruptedException e) {
                            if (webSocket != null) {
                                closeConnection();
                            }
                        } catch (Exception e) {
                            // Covers the IOException from a non-ok handshake status, a malformed
                            // server reply and send failures.
                            System.err.println("Unable to send messages: " + e.getMessage());
                            callErrorListener("Unable to send messages", e);
                        }
                    }
                });
                // The executor's thread ends once this task has run.
                writeExecutor.shutdown();
            }

            @Override
            public void onFailure(IOException e, Response response) {
                // Failures before a response are reported; after one has been delivered they are
                // dropped.
                if (!ignoreSocketError) {
                    Log.e(LOG_TAG, "onFailure", e);
                    callErrorListener("WebSocket Error", e);
                }

            }

            @Override
            public void onMessage(ResponseBody message) throws IOException {
                // Compared by reference with WebSocket.TEXT; text frames feed the handshake queue
                // and every other frame is handled as gzipped binary.
                if (message.contentType() == WebSocket.TEXT) {
                    onStringAvailable(message.string());
                    message.close();
                } else {
                    // true means a response was delivered, so both the body and the socket are
                    // closed; otherwise only the body.
                    if (onDataAvailable(message.source().readByteArray())) {
                        message.close();
                        closeConnection();
                    } else {
                        message.close();
                    }
                }


            }

            @Override
            public void onPong(Buffer payload) {

            }

            @Override
            public void onClose(int code, String reason) {
                // A close from the server only closes this side; no listener call is made here.
                Log.e(LOG_TAG, "onClose() received");
                closeConnection();
            }
        }
    }


    private String generateHandshakeStartMessage() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", VERSION + this.versionExtension);
            return jsonObject.toString();
        } catch (JSONException ex) {
            throw new RuntimeException("This should never happen", ex);
        }
    }

    private String generateClientResponse(String nonce) throws IOException {

        ClientHandshakeResponse response = new ClientHandshakeResponse();
        response.setAccessId(accessId);
        response.setLanguageIETFTag(languageIETFTag);
        response.setSignature(signMessage(accessKey, nonce));
        return HoundMapper.get().getObjectMapper().writeValueAsString(response);
    }

    private String generateEndOfAudioMessage() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("endOfAudio", true);
            return jsonObject.toString();
        } catch (JSONException ex) {
            throw new RuntimeException("This should never happen", ex);
        }
    }

    /**
     * Reply to each handshake step; status and message are checked every time, but only the first
     * reply's nonce is read, for signing.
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

    /**
     * The second handshake message, serialized with snake_case field names such as access_id.
     */
    public static class ClientHandshakeResponse {
        @JsonProperty("access_id")
        private String accessId;
        @JsonProperty("signature")
        private String signature;
        @JsonProperty("language_ietf_tag")
        private String languageIETFTag;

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
     * Malformed JSON makes readValue throw IOException, which onOpen's task reports through
     * callErrorListener.
     */
    private ServerHandshakeMessage parseServerMessage(String msg) throws IOException {
        return HoundMapper.get().getObjectMapper()
                .readValue(msg, ServerHandshakeMessage.class);
    }

    /**
     * stop() runs before the listener is told, so running is false and any later timeout or error
     * finds it so and stays silent; only the first of them is reported.
     */
    private void callTimeoutListener() {
        if (listener != null && running) {
            stop();
            listener.onConnectionTimeout();
        }
    }

    /**
     * Same rule as callTimeoutListener: stop first, then report, and nothing once running is
     * false.
     */
    private void callErrorListener(String message, Exception ex) {
        if (listener != null && running) {
            stop();
            listener.onConnectionError(message, ex);
        }
    }

    /**
     * Gunzips the whole frame in memory before converting it, so a truncated gzip stream throws
     * IOException.
     */
    private static String unzipBytesToString(byte[] bytes) throws IOException {
        return Strings.convertStreamToString(new GZIPInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * Closing the GZIPOutputStream writes the gzip trailer; reading bos before close would give an
     * incomplete stream. getBytes uses the platform default charset.
     */
    private static byte[] compressString(String data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(data.getBytes());
            gos.close();
            return bos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException("There was an error while gzipping", ex);
        }
    }

    /**
     * The key is decoded as URL-safe Base64 and the result encoded the same way with padding and
     * no line breaks, so a 32-byte HMAC becomes 44 characters; message.getBytes uses the platform
     * default charset.
     */
    private static String signMessage(String accessKey, String message) {
        try {

            byte[] key = Base64.decode(accessKey, Base64.URL_SAFE);
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key, "HmacSHA256");
            sha256_HMAC.init(secret_key);


            return Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }
}
