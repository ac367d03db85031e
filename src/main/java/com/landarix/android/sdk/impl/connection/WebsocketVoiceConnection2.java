/*
 * Streams queued audio to a voice-search server over a websocket and reports partial transcripts
 * and a final response to a listener. start() launches a ConnectThread that arms a 30-second
 * session timeout on a handler thread and enqueues an OkHttp websocket call. Once the socket
 * opens, a single-thread executor runs the handshake (version message, then an HMAC-signed nonce),
 * sends the gzipped request info, streams audio buffers until a STOP sentinel, and ends with an
 * end-of-audio message. Incoming text frames feed a queue that the handshake reads from. Binary
 * frames are gunzipped and read as partial transcripts until one reports done, then as the primary
 * response, optionally followed by one extra-data message. Errors and timeouts call stop() and
 * then notify the listener, but only while running is still true.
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
import com.landarix.android.sdk.bytesplitter.ByteOutput;
import com.landarix.android.sdk.impl.RequestInfoExtras;
import com.landarix.android.sdk.util.ByteBufferPool;
import com.landarix.android.sdk.util.MonitoredPartialTranscript;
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
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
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

import org.json.JSONException;
import org.json.JSONObject;

public class WebsocketVoiceConnection2 implements VoiceConnection {

    /**
     * Joined with versionExtension to form the "version" field of the opening handshake message.
     */
    private static final String VERSION = "1.0";
    /**
     * In seconds; used directly as the OkHttp connect timeout and, multiplied by 1000, as the
     * whole-session timeout posted on the handler.
     */
    private static final long ABSOLUTE_TIMEOUT = 30;

    private final String LOG_TAG = "websocket";

    /**
     * Read once at class load; when true the constructor also stores the request info string in
     * VoiceConnectionConfig.
     */
    private static boolean showDebugLogs = VoiceSearch.isDebug();

    private static final boolean DEBUG = false;

    /**
     * Maps websocket schemes to HTTP schemes before the URI is handed to an OkHttp Request
     * builder.
     */
    private static final Map<String, String> fixedUriSchemeMap = new HashMap<String, String>();

    static {
        fixedUriSchemeMap.put("ws", "http");
        fixedUriSchemeMap.put("wss", "https");
    }


    private static Uri fixUriScheme(Uri uri) {
        return fixedUriSchemeMap.containsKey(uri.getScheme()) ? uri.buildUpon().scheme(fixedUriSchemeMap.get(uri.getScheme())).build() : uri;
    }

    /**
     * Posts the session timeout on handlerThread's looper; replaced whenever start() starts a
     * fresh handlerThread.
     */
    private Handler handler;

    private HandlerThread handlerThread;

    private final String requestInfo;
    private final int timeout;
    private final String accessId;
    private final String accessKey;
    private final String languageIETFTag;
    private final Uri uri;

    /**
     * When true, the primary response is held until one more binary message arrives and is
     * attached as extra data.
     */
    private boolean waitForExtraData = false;
    private String versionExtension = "";

    /**
     * Filled by the audio producer and drained by sendAudioData(); the ByteOutput.STOP instance
     * ends the stream.
     */
    private BlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<ByteBuffer>();
    private Listener listener;
    /**
     * Volatile because the send loop, the websocket callbacks and the timeout handler all read it
     * on different threads.
     */
    private volatile boolean running = false;
    private ConnectThread connectThread;

    /**
     * Guards handlerThread, handler and connectThread, which start() and stop() replace.
     */
    private final Object threadLock = new Object();

    public WebsocketVoiceConnection2(VoiceConnectionConfig config) {
        ObjectNode requestInfo = HoundMapper.get().writeValueAsNode(config.getRequestInfo());

        requestInfo.put("PartialTranscriptsDesired", true);
        requestInfo.put("ObjectByteCountPrefix", true);

        requestInfo.put("ClientID", config.getClientId());
        if (config.getInputLanguageIetfTag() != null) {
            requestInfo.put("InputLanguageIETFTag", config.getInputLanguageIetfTag());
        }

        // Extras are added after the fixed fields; the finished node is serialized once into
        // requestInfo below.
        RequestInfoExtras.append(requestInfo);

        if (showDebugLogs) {
            VoiceConnectionConfig.setRequestInfoString(requestInfo.toString());
        }
        uri = fixUriScheme(config.getEndpoint());
        this.requestInfo = requestInfo.toString();
        accessId = config.getClientId();
        accessKey = config.getClientKey();
        languageIETFTag = config.getInputLanguageIetfTag();
        this.timeout = config.getReceivingTimeout();
        waitForExtraData = config.isWaitForExtraData();
        versionExtension = config.getVersionExtension();

        // Started here, so the first start() skips its NEW branch. Only the replacement thread
        // created by stop() is started later by start().
        handlerThread = new HandlerThread("Websocket Timeout");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

    }

    @Override
    public BlockingQueue<ByteBuffer> getAudioDataInputQueue() {
        return inputQueue;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        synchronized (threadLock) {
            Log.d(LOG_TAG, "start()");
            running = true;
            if (handlerThread.getState() == Thread.State.NEW) {
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
            // A new ConnectThread per start(). Its run() returns as soon as the call is enqueued,
            // so the session continues on OkHttp and executor threads.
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
        // Cleared before taking the lock so the send loop and callbacks see it early. The listener
        // helpers also check it, so errors after this point notify nobody.
        running = false;
        synchronized (threadLock) {
            // Quitting the looper drops the pending session timeout. After one stop(), the
            // replacement thread is not alive, so getLooper() returns null and a second stop()
            // skips this.
            if (handlerThread.getLooper() != null) {
                handlerThread.getLooper().quit();
            }
            // A quit looper cannot run again, so a later start() starts this new timeout thread.
            handlerThread = new HandlerThread("Websocket Timeout");
            if (connectThread != null) {
                // The interrupt reaches ConnectThread itself. The send loop runs on the writer
                // executor and checks running again only after its next take() returns.
                connectThread.interrupt();
                connectThread = null;
            }
        }
    }

    /* ------- Begin Generating JSON string ------------------------ */

    private String generateHandshakeStartMessage() {
        // With an empty versionExtension this yields {"version":"1.0"}.
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("version", VERSION + versionExtension);

            return jsonObject.toString();
        } catch (JSONException ex) {
            // Should not happen
            throw new RuntimeException("This should never happen", ex);
        }
    }

    /**
     * Jackson-bound shape of both server handshake replies. The first reply carries the nonce to
     * sign, and each reply must have status "ok".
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
     * Second client handshake message, serialized with the JSON names access_id, language_ietf_tag
     * and signature.
     */
    public static class ClientHandshakeResponse {
        @JsonProperty("access_id")
        private String accessId;

        @JsonProperty("language_ietf_tag")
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
     * The signature is the HMAC-SHA256 of the server nonce, keyed with the decoded client key.
     */
    private String generateClientResponse(String nonce) throws IOException {
        ClientHandshakeResponse response = new ClientHandshakeResponse();
        response.setAccessId(accessId);
        response.setLanguageIETFTag(languageIETFTag);
        response.setSignature(signMessage(accessKey, nonce));

        return HoundMapper.get().getObjectMapper().writeValueAsString(response);
    }

    /**
     * Sent as a text frame after the last audio frame; yields {"endOfAudio":true}.
     */
    private String generateEndOfAudioMessage() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("endOfAudio", true);

            return jsonObject.toString();
        } catch (JSONException ex) {
            // Should not happen
            throw new RuntimeException("This should never happen", ex);
        }
    }

    /* ------- End Generating JSON string --------------------------- */

    private ServerHandshakeMessage parseServerMessage(String msg) throws IOException {
        return HoundMapper.get().getObjectMapper().readValue(msg, ServerHandshakeMessage.class);
    }

    /**
     * Runs on the handler thread. stop() comes first so running is false and any later error
     * callback is ignored.
     */
    private void callTimeoutListener() {
        if (listener != null && running) {
            stop();
            listener.onConnectionTimeout();
        }
    }

    /**
     * Calls stop() before notifying, so at most the first caller that still sees running reaches
     * the listener.
     */
    private void callErrorListener(String message, Exception ex) {
        if (listener != null && running) {
            stop();
            listener.onConnectionError(message, ex);
        }
    }

    private class ConnectThread extends Thread {
        private static final String SERVER_OK = "ok";

        /**
         * Set once the final response has been delivered, so the socket failure that can follow
         * the close is not reported as an error.
         */
        private boolean ignoreSocketError = false;
        /**
         * Text frames from the socket callback; the handshake blocks on it for each server reply.
         */
        private final LinkedBlockingDeque<String> stringMessageQueue = new LinkedBlockingDeque<String>();

        private final WebsocketCallbackListener websocketListener = new WebsocketCallbackListener();
        /**
         * Counts audio bytes sent and turns each partial transcript into a latency value.
         */
        private final PartialTranscriptionLatencyMonitor latencyMonitor = PartialTranscriptionLatencyMonitor.getForSpeexAudio();


        // All outgoing messages are sent from this single-thread executor.
        private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();


        /**
         * Outgoing messages are sent by writeExecutor, not by this thread, so run() only arms the
         * timeout and starts the connection.
         */
        @Override
        public void run() {
            // Posted before connecting. It fires 30000 ms later unless stop() has quit the looper.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callTimeoutListener();
                }
            }, ABSOLUTE_TIMEOUT * 1000);

            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(ABSOLUTE_TIMEOUT, TimeUnit.SECONDS).build();
            Request request = new Request.Builder().url(uri.toString()).build();
            WebSocketCall.create(client, request).enqueue(websocketListener);
            // shutdown() lets already-submitted work, including this enqueued call, finish and
            // then lets the dispatcher threads end.
            client.dispatcher().executorService().shutdown();
        }


        /**
         * Strict order: start message, wait for the challenge, send the signed nonce, wait for
         * confirmation. Each wait blocks the writer thread until a text frame arrives.
         */
        private void authenticate(WebSocket webSocket) throws IOException, InterruptedException {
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
         * A missing status also fails, because "ok".equals(null) is false.
         */
        private void confirmStatusOk(ServerHandshakeMessage serverHandshakeMessage) throws IOException {
            if (!SERVER_OK.equals(serverHandshakeMessage.getStatus())) {
                Log.d(LOG_TAG, "confirmStatusOK failed " + serverHandshakeMessage.getMessage());
                throw new IOException("Server returned error ::: " + serverHandshakeMessage.getMessage());
            }
        }

        private void sendRequestInfo(WebSocket webSocket) throws IOException {
            // Sent gzipped as a binary frame, after authentication and before any audio.
            webSocket.sendMessage(RequestBody.create(WebSocket.BINARY, compressString(requestInfo)));

        }


        private void sendAudioData(WebSocket webSocket) throws InterruptedException, IOException {
            Log.d(LOG_TAG, "Entering sendAudioData()");

            ByteBuffer buff;
            while (!isInterrupted() && running) {
                // Blocks until the producer supplies a buffer or the STOP sentinel.
                buff = inputQueue.take();
                if (buff == ByteOutput.STOP) {
                    Log.d(LOG_TAG, "sendAudioData() got ByteOutput.STOP");
                    break;
                }
                // Only the position is reset. The frame is the backing array from index 0 up to
                // limit, so the data must start at the array's beginning.
                buff.rewind();

                webSocket.sendMessage(RequestBody.create(WebSocket.BINARY, buff.array(), 0, buff.limit()));
                latencyMonitor.audioDataSent(buff.limit());
                // Returned to the pool only after sendMessage has taken the bytes. The STOP
                // sentinel breaks out before this and is never released.
                ByteBufferPool.getInstance().releaseBuffer(buff);
            }

            Log.d(LOG_TAG, "Sending end of data");
            // Also sent when the loop ends because running was cleared or the thread was
            // interrupted.
            webSocket.sendMessage(RequestBody.create(WebSocket.TEXT, generateEndOfAudioMessage()));
        }

        private String awaitStringMessage() throws InterruptedException {
            return stringMessageQueue.take();
        }

        private HoundResponse parseHoundResponse(String string) throws ParseException {
            return HoundMapper.get().read(string, HoundResponse.class);
        }

        private class WebsocketCallbackListener implements WebSocketListener {
            /**
             * Set when the binary message after the final partial transcript arrives; later binary
             * messages are treated as extra data.
             */
            private boolean recievedPrimaryResponse = false;
            private WebSocket webSocket = null;

            private boolean partialTranscriptionsDone = false;

            private HoundResponse houndResponse = null;
            private String houndResponseString = null;





            /**
             * Not called in this class; onOpen sets webSocket directly.
             */
            public void setWebSocket(WebSocket webSocket) {
                this.webSocket = webSocket;
            }

            /**
             * Clears the field in finally, so repeated calls after a close or a failed close do
             * nothing.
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
             * Returns true only when the final response has gone to the listener, which tells
             * onMessage to close the socket. Anything else returns false and keeps reading.
             */
            public boolean onDataAvailable(byte[] data) {
                try {
                    String stringData = unzipBytesToString(data);

                    if (running) {
                        // Sequence example with waitForExtraData false: partials A, B(done), then
                        // R. R is parsed, delivered at once, and the call returns true.
                        if (partialTranscriptionsDone && !recievedPrimaryResponse) {
                            recievedPrimaryResponse = true;
                            houndResponse = parseHoundResponse(stringData);
                            houndResponseString = stringData;

                            if (!waitForExtraData) {
                                listener.onResponse(houndResponse, stringData);
                                ignoreSocketError = true;

                                return true;
                            }
                        } else if (waitForExtraData && recievedPrimaryResponse) {
                            // Attach the extra data to the primary response
                            if (houndResponse != null) {
                                // The extra data goes into the first command result. The listener
                                // still receives the original primary response string.
                                CommandResult commandResult = houndResponse.getResults().get(0);
                                if (commandResult != null) {
                                    commandResult.setExtraData(stringData);
                                }
                                listener.onResponse(houndResponse, houndResponseString);
                            }

                            ignoreSocketError = true;
                            return true;
                        } else {
                            // otherwise a partial transcription
                            PartialTranscript pt = HoundMapper.get().read(stringData, PartialTranscript.class);
                            // Latency is derived from the bytes sent so far as recorded by
                            // audioDataSent.
                            long ptLatency = latencyMonitor.getLatency(pt);
                            listener.onPartialTranscript(new MonitoredPartialTranscript(pt, ptLatency));

                            // Updated after the listener call, so the message following a done
                            // transcript is treated as the primary response.
                            partialTranscriptionsDone = pt.isDone();
                        }
                    }
                } catch (IOException ex) {
                    Log.d(LOG_TAG, "onDataAvailable() ioexception: " + ex);
                    // The socket is closed before the error callback so no further frames are
                    // processed for this session.
                    closeConnection();
                    callErrorListener("Bad compressed data", ex);
                } catch (ParseException ex) {
                    Log.d(LOG_TAG, "onDataAvailable() ParseException: " + ex);
                    closeConnection();
                    callErrorListener("Error parsing JSON", ex);
                }
                return false;
            }

            public void onStringAvailable(String message) {
                // The deque is unbounded, so offer() never blocks the socket callback thread.
                stringMessageQueue.offer(message);
            }

            @Override
            public void onOpen(final WebSocket webSocket, Response response) {

                // Stored so closeConnection() can close the socket later from any callback.
                this.webSocket = webSocket;

                /* Schedule work to stream audio once we're connected */
                writeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            authenticate(webSocket);
                            sendRequestInfo(webSocket);
                            sendAudioData(webSocket);
                        } catch (InterruptedException inrExp) {
                            // An interrupted send closes the socket without notifying the error
                            // listener.
                            if (webSocket != null) {
                                closeConnection();
                            }
                        } catch (Exception e) {
                            System.err.println("Unable to send messages: " + e.getMessage());
                            // Any other send failure, including a non-ok handshake status, stops
                            // the connection and reports through the listener.
                            callErrorListener("Unable to send messages", e);
                        }
                    }
                });
                // The executor's thread ends once this task has run.
                writeExecutor.shutdown();

            }

            @Override
            public void onFailure(IOException e, Response response) {
                // After the final response, ignoreSocketError suppresses the failure reported for
                // the closing socket.
                if (!ignoreSocketError) {
                    Log.e(LOG_TAG, "onFailure", e);
                    callErrorListener("WebSocket Error", e);
                }
            }

            @Override
            public void onMessage(ResponseBody message) throws IOException {
                // Text frames go to the handshake queue; every other content type is read as
                // gzipped binary.
                if (message.contentType() == WebSocket.TEXT) {
                    onStringAvailable(message.string());

                    message.close();
                } else if (onDataAvailable(message.source().readByteArray())) {
                    message.close();
                    closeConnection();
                } else {
                    message.close();
                }
            }

            @Override
            public void onPong(okio.Buffer payload) {
            }

            @Override
            public void onClose(int code, String reason) {
                Log.e(LOG_TAG, "onClose() received");
                // A server-initiated close only drops the socket; the listener is not told.
                closeConnection();
            }

        }
    }

    /* Begin utility methods */

    private static String unzipBytesToString(byte[] bytes) throws IOException {
        // Inverse of compressString(): gunzips a whole binary frame into one string.
        return Strings.convertStreamToString(new GZIPInputStream(new ByteArrayInputStream(bytes)));
    }


    private static byte[] compressString(String data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            gos.write(data.getBytes());
            gos.close();
            return bos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException("There was an error while gzipping", ex);
        }
    }

    private static String signMessage(String accessKey, String message) {
        try {
            // The client key is expected in URL-safe Base64. The signature is encoded URL-safe
            // without line breaks so it fits in a single JSON string.
            byte[] key = Base64.decode(accessKey, Base64.URL_SAFE);
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key, "HmacSHA256");
            sha256_HMAC.init(secret_key);

            return Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked, so the error surfaces from
            // generateClientResponse() to the send task's generic catch.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

}
