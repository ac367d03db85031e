/*
 * Streams audio to a recognition endpoint as one HTTP/1.1 POST with chunked transfer encoding,
 * written by hand over a plain or TLS socket. The constructor builds the auth headers and the JSON
 * request info once. start() launches SendRequestThread, which opens the socket, starts
 * ReceiveResponseThread, writes the request head and then drains the audio queue into chunks.
 * ReceiveResponseThread parses the HTTP response and forwards each partial transcript to the
 * listener until one is done, then decodes the final response. Both threads share the socket, the
 * latency monitor and the volatile stopped and hasResults flags, which silence error reports after
 * stop() or after a result.
 */
package com.landarix.android.sdk.impl.connection;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.bytesplitter.ByteOutput;
import com.landarix.android.sdk.impl.RequestInfoExtras;
import com.landarix.android.sdk.util.ByteBufferPool;
import com.landarix.android.sdk.util.HoundAuthHelper;
import com.landarix.android.sdk.util.MonitoredPartialTranscript;
import com.landarix.android.sdk.util.PartialResponseParser;
import com.landarix.android.sdk.util.PartialTranscriptionLatencyMonitor;
import com.landarix.core.HoundMapper;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.PartialTranscript;
import com.landarix.core.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.impl.io.ChunkedInputStreamHC4;
import org.apache.http.impl.io.DefaultHttpResponseParser;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionInputBufferImpl;

public class HttpVoiceConnection implements VoiceConnection {

    private static final String LOG_TAG = "HOUNDIFY_DEBUG";

    /**
     * Static and re-read in every constructor, so all instances see the value that was current
     * when the newest connection was built.
     */
    private static boolean showDebugLogs = VoiceSearch.isDebug();

    /**
     * When true, the whole request info travels in a header. When false, only its byte length
     * does, and the JSON is sent as the first body chunk.
     */
    private static boolean sendRequestInfoInHttpHeader = VoiceSearch.isSendRequestInfoInHttpHeader();

    /**
     * Line terminator for the request line, the headers, and each chunk's size line and data line.
     */
    public static final byte[] CRLF = new byte[]{0x0d, 0x0a};

    /**
     * Shared by every TLS socket this class opens; it stays null until setSSLSessionCache is
     * called.
     */
    private static SSLSessionCache sslSessionCache;

    /**
     * Audio is held until at least this many bytes are pending before a chunk is written, so small
     * queued buffers are merged instead of each becoming its own chunk.
     */
    private static final int MIN_HTTP_CHUNK_SIZE = 216;

    private final Uri uri;

    private final Map<String, String> httpHeaders = new HashMap<>();

    private final byte[] requestInfoBytes;

    /**
     * Guards sendRequestThread and receiveResponseThread, which start(), stop() and
     * SendRequestThread all assign.
     */
    private final Object threadLock = new Object();
    private SendRequestThread sendRequestThread;
    private ReceiveResponseThread receiveResponseThread;

    /**
     * Filled by callers through getAudioDataInputQueue and drained only by SendRequestThread;
     * ByteOutput.STOP, compared by identity, marks the end of the audio.
     */
    private final LinkedBlockingDeque<ByteBuffer> bufferQueue =
            new LinkedBlockingDeque<>();

    /**
     * Set only by stop(); once true, no timeout, error or final response is reported to the
     * listener.
     */
    private volatile boolean stopped;
    /**
     * Set by ReceiveResponseThread after the final response is delivered, so the socket close that
     * follows is not reported as a send error.
     */
    private volatile boolean hasResults;

    /**
     * In milliseconds; used as the socket read timeout and as the TLS factory's handshake timeout.
     */
    private int responseTimeout;
    /**
     * SendRequestThread feeds it each chunk's audio byte count, and ReceiveResponseThread queries
     * it for every partial transcript, so it is used from both threads.
     */
    private final PartialTranscriptionLatencyMonitor ptLatencyMonitor;

    private Listener listener;
    private Socket socket;

    public HttpVoiceConnection(VoiceConnectionConfig config) {

        showDebugLogs = VoiceSearch.isDebug();
        sendRequestInfoInHttpHeader = VoiceSearch.isSendRequestInfoInHttpHeader();

        // One timestamp in seconds goes into both the request info and the auth headers so the two
        // carry the same value; it is written into the caller's own request info object.
        long searchTimestampSeconds = System.currentTimeMillis() / 1000;
        config.getRequestInfo().setTimeStamp(searchTimestampSeconds);

        Map<String, String> authHeaders = new HoundAuthHelper()
                .setClientId(config.getClientId())
                .setClientKey(config.getClientKey())
                .setRequestId(config.getRequestId())
                .setUserId(config.getUserId())
                .setSearchTimestamp(searchTimestampSeconds)
                .generateHeaders();
        httpHeaders.putAll(authHeaders);

        uri = config.getEndpoint();
        responseTimeout = config.getReceivingTimeout();

        // These keys are set after the caller's request info is serialized, so they replace any
        // values it held; RequestInfoExtras then appends further entries.
        ObjectNode requestInfoNode = HoundMapper.get().writeValueAsNode(config.getRequestInfo());
        requestInfoNode.put("PartialTranscriptsDesired", true);
        requestInfoNode.put("ObjectByteCountPrefix", true);
        requestInfoNode.put("ClientID", config.getClientId());

        if (config.getInputLanguageIetfTag() != null) {
            requestInfoNode.put("InputLanguageIETFTag", config.getInputLanguageIetfTag());
        }

        RequestInfoExtras.append(requestInfoNode);

        // Only in debug mode, the final request info JSON is kept in a static field of
        // VoiceConnectionConfig.
        if (showDebugLogs) {
            VoiceConnectionConfig.setRequestInfoString(requestInfoNode.toString());
        }

        // The User-Agent comes from the platform's http.agent system property.
        httpHeaders.put("User-Agent", System.getProperty("http.agent"));

        if (config.getInputLanguageIetfTag() != null) {
            httpHeaders.put("Hound-Input-Language-IETF-Tag", config.getInputLanguageIetfTag());
        }

        String requestInfoString = requestInfoNode.toString();
        if (showDebugLogs) {
            Log.d(LOG_TAG, "HttpVoiceConnection: Sending RequestInfo: " + requestInfoString);
        }
        // The length header counts UTF-8 bytes, not characters: one two-byte character plus 99
        // ASCII characters gives 101.
        requestInfoBytes = requestInfoString.getBytes(Charset.forName("UTF-8"));
        int requestInfoLength = requestInfoBytes.length;

        if (sendRequestInfoInHttpHeader) {
            httpHeaders.put("Hound-Request-Info", new String(requestInfoBytes));
        } else {
            httpHeaders.put("Hound-Request-Info-Length", Integer.toString(requestInfoBytes.length));
        }
        // The receiver unzips the final response when Hound-Response-Content-Encoding contains
        // gzip.
        httpHeaders.put("Hound-Response-Accept-Encoding", "gzip");

        ptLatencyMonitor = new PartialTranscriptionLatencyMonitor(5.0F,
                requestInfoLength + 80);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        if (showDebugLogs) { Log.d(LOG_TAG, "HttpVoiceConnection: Start"); }
        // Only the sender is created here; the sender creates the receiver once the socket exists.
        synchronized (threadLock) {
            sendRequestThread = new SendRequestThread();
            sendRequestThread.start();
        }
    }

    @Override
    public BlockingQueue<ByteBuffer> getAudioDataInputQueue() {
        return bufferQueue;
    }

    @Override
    public boolean isRunning() {
        return !stopped;
    }

    @Override
    public void stop() {
        if (showDebugLogs) { Log.d(LOG_TAG, "HttpVoiceConnection: Stop"); }
        // stopped is set before the interrupts so that failures the threads hit afterwards are no
        // longer reported.
        stopped = true;
        synchronized (threadLock) {
            if (sendRequestThread != null) {
                // Interrupting the sender ends its wait on the audio queue; it still flushes
                // pending audio and writes the final chunk.
                sendRequestThread.interrupt();
                sendRequestThread = null;
            }
            if (receiveResponseThread != null) {
                receiveResponseThread.interrupt();
                receiveResponseThread = null;
            }
        }
    }

    /**
     * Opens a socket to host and port. For https, the handshake runs under the factory's timeout
     * and the certificate is then checked against host; plain sockets do not use the timeout.
     */
    private static Socket createSocket(String scheme, String host, int port, int timeout)
            throws Exception {

        boolean secure = "https".equalsIgnoreCase(scheme);

        if (secure) {
            SSLSocket sslSocket = (SSLSocket) SSLCertificateSocketFactory
                    .getDefault(timeout, sslSessionCache)
                    .createSocket(host, port);
            // getSession completes the handshake, so the peer certificate is available for the
            // hostname check below.
            SSLSession session = sslSocket.getSession();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
                // The socket is closed before throwing, so a failed verification leaves no open
                // connection behind.
                try { sslSocket.close(); } catch (IOException ignored) { }
                throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
            }
            return sslSocket;
        } else {
            return new Socket(host, port);
        }
    }

    public static void setSSLSessionCache(SSLSessionCache sslSessionCache) {
        HttpVoiceConnection.sslSessionCache = sslSessionCache;
    }

    private static int getPort(Uri uri) {
        return uri.getPort() == -1 ?
                "https".equalsIgnoreCase(uri.getScheme()) ?
                        443
                        :
                        80
                : uri.getPort();
    }

    /**
     * Handles the upload. It opens the socket, starts the receiver, and writes the request head,
     * the optional request-info chunk, the audio chunks and the terminating chunk, in that order.
     */
    private class SendRequestThread extends Thread {

        public SendRequestThread() {
            super("SendRequestThread");
        }

        @Override
        public void run() {
            try {
                socket = createSocket(uri.getScheme(), uri.getHost(), getPort(uri),
                        responseTimeout);
                // This read timeout makes a receiver that is blocked longer than responseTimeout
                // get SocketTimeoutException.
                socket.setSoTimeout(responseTimeout);

                // The receiver starts before anything is written, so it is already reading when
                // the server answers while audio is still streaming.
                synchronized (threadLock) {
                    receiveResponseThread = new ReceiveResponseThread();
                    receiveResponseThread.start();
                }

                OutputStream out = socket.getOutputStream();

                // The request head is the request line plus headers, ending with a blank line;
                // everything after it is the chunked body.
                out.write(createHttpRequest(httpHeaders, uri));

                if (!sendRequestInfoInHttpHeader) {
                    // The request info goes first in the body when it is not in a header, matching
                    // the length header set in the constructor.
                    out.write(createHttpChunk(requestInfoBytes));
                }

                // Collects audio between writes; its backing array is written directly, from 0 up
                // to position.
                final ByteBuffer chunkBuffer = ByteBuffer.allocate(8192);

                try {
                    // Thread.interrupted clears the flag, so after stop() the loop ends either
                    // here or through InterruptedException from take(), and the flush below still
                    // runs.
                    while (!Thread.interrupted()) {
                        ByteBuffer buffer = bufferQueue.take();
                        if (buffer == ByteOutput.STOP) {
                            break;
                        }

                        chunkBuffer.put(buffer);

                        // A buffer is returned to the pool only after put has copied its bytes
                        // out.
                        ByteBufferPool.getInstance().releaseBuffer(buffer);

                        if (chunkBuffer.position() >= MIN_HTTP_CHUNK_SIZE) {
                            out.write(createHttpChunk(chunkBuffer.array(), 0,
                                    chunkBuffer.position()));
                            ptLatencyMonitor.audioDataSent(chunkBuffer.position());
                            ((Buffer) chunkBuffer).clear();
                        }
                    }
                }
                catch (InterruptedException ignored) {
                }

                // Flushes audio that was still under the threshold when the loop ended.
                if (chunkBuffer.position() > 0) {
                    out.write(createHttpChunk(chunkBuffer.array(), 0, chunkBuffer.position()));
                    ptLatencyMonitor.audioDataSent(chunkBuffer.position());
                    ((Buffer) chunkBuffer).clear();
                }

                // The zero-length chunk ends the chunked body.
                out.write(createLastHttpChunk());
            }

            catch (SocketTimeoutException ste) {
                // Errors after stop(), or after the receiver has delivered a result, are dropped,
                // because the receiver's socket close can make these writes fail.
                if (!stopped && !hasResults) {
                    Log.e(LOG_TAG, "Timeout getting response", ste);
                    if (listener != null) {
                        listener.onConnectionTimeout();
                    }
                }
            }

            catch (final Exception e) {
                if (!stopped && !hasResults && listener != null) {
                    listener.onConnectionError("Error sending request", e);
                }
            }

        }
    }

    /**
     * Reads the response on the shared socket while the sender may still be writing, and closes
     * the socket in every outcome.
     */
    private class ReceiveResponseThread extends Thread {

        public ReceiveResponseThread() {
            super("ReceiveResponseThread");
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                HttpTransportMetricsImpl metrics = new HttpTransportMetricsImpl();

                // HttpCore's parser reads the status line and headers through a 2048-byte session
                // buffer.
                SessionInputBufferImpl sessionInputBuffer =
                        new SessionInputBufferImpl(metrics, 2048);
                sessionInputBuffer.bind(in);

                DefaultHttpResponseParser responseParser = new DefaultHttpResponseParser(sessionInputBuffer);
                HttpResponse response = responseParser.parse();

                int statusCode = response.getStatusLine().getStatusCode();
                // A 403 becomes AuthenticationException, and any other status outside 200 to 299 a
                // generic exception; both are reported through the catch blocks below.
                if (statusCode == 403) {
                    throw new AuthenticationException();
                }

                if (!(statusCode >= 200 && statusCode < 300)) {
                    throw new Exception("Unexpected HTTP status code " + statusCode);
                }

                Header transferEncodingHeader = response.getFirstHeader("Transfer-Encoding");

                // Chunked bodies are decoded through the session buffer, which may already hold
                // body bytes read past the headers.
                if (transferEncodingHeader != null
                        && transferEncodingHeader.getValue().contains("chunked")) {
                    in = new ChunkedInputStreamHC4(sessionInputBuffer);
                }


                PartialResponseParser prp = new PartialResponseParser(in);

                // read partial transcripts until one is marked done
                while (true) {
                    // Each call yields one partial-transcript JSON string; null means the stream
                    // ended before any transcript was marked done.
                    String partialResponse = prp.readNext();

                    if (partialResponse == null) {
                        throw new IOException("Unexpected end of stream!");
                    }

                    if (VoiceSearch.isDebug()) {
                        Log.d(LOG_TAG, "partial transcription: " + "\"" + partialResponse + "\"");
                    }

                    PartialTranscript partialTranscript = HoundMapper.get().read(partialResponse, PartialTranscript.class);

                    long latency = ptLatencyMonitor.getLatency(partialTranscript);

                    listener.onPartialTranscript(new MonitoredPartialTranscript(
                            partialTranscript, latency));

                    if (partialTranscript.isDone()) {
                        break;
                    }
                }

                // The final response follows the done transcript; its size is read before the
                // parser's stream is used for it.
                prp.parseMessageSize();
                InputStream responseIn = prp.getInputStream();

                Header contentEncoding = response.getFirstHeader("Hound-Response-Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
                    responseIn = new GZIPInputStream(responseIn);
                }

                if (VoiceSearch.isDebug()) {
                    StringBuilder sb = new StringBuilder();
                    responseIn = Utils.interceptInputStream(responseIn, sb);
                    Utils.writeFileContents("/sdcard/hound/hound_response.json", sb.toString());
                }

                // The response is parsed once into a tree, so the listener gets both the typed
                // HoundResponse and JSON text re-serialized from that tree.
                JsonNode root = HoundMapper.get().getObjectMapper().readTree(responseIn);
                String json = root.toString();
                HoundResponse houndResponse = HoundMapper.get().read(root, HoundResponse.class);

                if (!stopped && listener != null) {
                    listener.onResponse(houndResponse, json);
                }

                try { in.close(); } catch (IOException ignored) { }

                // Set after delivery so that errors which follow, such as the sender failing on
                // the closed socket, are not reported.
                hasResults = true;
            }

            catch (SocketTimeoutException ste) {
                if (!stopped && !hasResults) {
                    Log.e(LOG_TAG, "Timeout getting response", ste);
                    if (listener != null) {
                        listener.onConnectionTimeout();
                    }
                }
            }

            catch (final Exception e) {
                if (!stopped && !hasResults) {
                    Log.e(LOG_TAG, "Error getting response", e);
                    if (listener != null) {
                        listener.onConnectionError("Error getting response", e);
                    }
                }
            }

            finally {
                // Runs on success and on failure alike, ending the connection for both threads.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static byte[] createHttpRequest(Map<String, String> httpHeaders, Uri uri)
            throws IOException {

        httpHeaders.put("Host", uri.getAuthority());
        httpHeaders.put("Accept-Encoding", "gzip");
        httpHeaders.put("Transfer-Encoding", "chunked");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(asciiBytes("POST " + uri.getPath() + " HTTP/1.1"));
        baos.write(CRLF);
        for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
            baos.write(asciiBytes(entry.getKey() + ": " + entry.getValue()));
            baos.write(CRLF);
        }
        baos.write(CRLF);
        return baos.toByteArray();
    }

    private static byte[] createHttpChunk(byte[] chunkData) throws IOException {
        return createHttpChunk(chunkData, 0, chunkData.length);
    }

    /**
     * Builds one chunk as hex length, CRLF, data, CRLF. Example: len 216 gives d8, CRLF, the 216
     * bytes, CRLF, 222 bytes in all.
     */
    private static byte[] createHttpChunk(byte[] chunkData, int off, int len) throws IOException {
        byte[] chunkLenStringBytes = asciiBytes(Integer.toHexString(len));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(chunkLenStringBytes);
        baos.write(CRLF);
        baos.write(chunkData, off, len);
        baos.write(CRLF);
        return baos.toByteArray();
    }

    /**
     * Zero-length data gives 0 CRLF CRLF, the terminating chunk with no trailers.
     */
    private static byte[] createLastHttpChunk() throws IOException {
        return createHttpChunk(new byte[0]);
    }

    /**
     * Characters outside US-ASCII become '?', so header values need to be plain ASCII to arrive
     * unchanged.
     */
    public static byte[] asciiBytes(String s) {
        return s.getBytes(Charset.forName("US-ASCII"));
    }
}
