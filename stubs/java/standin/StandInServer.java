// Stand-in for the image-recognition server and the question server, for tests and local runs.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zenriria.qmw2.util.Constants;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the image-recognition server and the question server, for tests and local runs.
 * On one HTTPS port (for every host name the hosts file points at it):
 * <pre>
 * /v1/token, /v1/multiop   image recognition; the tags are the names of the photo's main colours
 * /v1/text, /v1/audio      the question server's text and voice searches
 * </pre>
 * and the question server's WebSocket text and voice searches on a ws and a wss port (any path;
 * one ending in "/text" is a text search). "what is X" is answered from WordNet ({@code wn X -over});
 * speech is not recognised: the transcript of any audio is the phrase the server was started with.
 * The key store is the file the JVM trusts (javax.net.ssl.trustStore, made by build/stub-cert.sh).
 */
public class StandInServer implements Closeable {

    public static final int HTTPS_PORT = 443;
    public static final int WS_PORT = 8080;
    public static final int WSS_PORT = 8443;

    /**
     * The running server is registered as this platform MBean and its phrase is this system
     * property, not statics, so that every class loader of the JVM (Robolectric has one per
     * sandbox) finds the same server.
     */
    private static final String NAME = "standin:type=StandInServer";
    private static final String PHRASE = "standin.phrase";

    private static final String SORRY = "Sorry, I didn't get that.";
    private static final Pattern WHAT_IS =
            Pattern.compile("what is (?:an? |the )?(.+?)[?.!]*", Pattern.CASE_INSENSITIVE);
    /**
     * A colour is a tag when at least this share of the photo has it.
     */
    private static final double MIN_SHARE = 0.05;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Client id -> client key (question server) or app secret (image recognition).
     */
    private final Map<String, String> clients = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor;
    private final HttpsServer https;
    private final Sockets ws;
    private final Sockets wss;

    /**
     * Starts the server, or keeps the one already running in this JVM. Either way the phrase
     * becomes the transcript of the voice searches that follow.
     */
    public static synchronized void start(String phrase) throws IOException {
        System.setProperty(PHRASE, phrase);
        MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName(NAME);
            if (!beans.isRegistered(name)) {
                beans.registerMBean(new StandardMBean(new StandInServer(), Closeable.class), name);
            }
        } catch (JMException e) {
            throw new IOException(e);
        }
    }

    /**
     * On the default ports, with the credentials the app uses.
     */
    private StandInServer() throws IOException {
        clients.put(Constants.CLIENT_ID, Constants.CLIENT_KEY);
        clients.put(Constants.CLIENT_ID_TEXT, Constants.CLIENT_KEY_TEXT);
        clients.put(Constants.CLARIFAI_ID, Constants.CLARIFAI_KEY);
        SSLContext ssl = sslContext();

        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-https");
            thread.setDaemon(true);
            return thread;
        });
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.houndify.com"), HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(executor);
        https.createContext("/v1/token", this::token);
        https.createContext("/v1/multiop", this::multiop);
        https.createContext("/v1/text", this::text);
        https.createContext("/v1/audio", this::audio);
        https.start();

        ws = new Sockets(WS_PORT, null);
        wss = new Sockets(WSS_PORT, ssl);
        try {
            ws.open();
            wss.open();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    @Override
    public void close() {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(NAME));
        } catch (JMException e) {
            // not registered
        }
        https.stop(0);
        executor.shutdownNow();
        try {
            ws.stop();
            wss.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("javax.net.ssl.trustStore", "target/stub-keystore.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use key store " + path, e);
        }
    }

    /* ------- Image recognition ------------------------------------ */

    /**
     * Gives a token for a known app id and secret (form fields client_id, client_secret).
     */
    private void token(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String id = parameter(form, "client_id");
        if (id == null || !clients.containsKey(id) || !clients.get(id).equals(parameter(form, "client_secret"))) {
            send(exchange, 401, status("TOKEN_APP_INVALID", "Unknown app id or secret"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        send(exchange, 200, JSON.createObjectNode().put("access_token", token).put("expires_in", 172800)
                .put("scope", "api_access").put("token_type", "Bearer"));
    }

    /**
     * Tags each image of the multipart field encoded_data. An image that does not decode gets a
     * CLIENT_ERROR result; when none decodes the status is 400.
     */
    private void multiop(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, status("TOKEN_INVALID", "Unknown token"));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        List<byte[]> images = formData(exchange.getRequestBody().readAllBytes(), boundary, "encoded_data");

        ArrayNode results = JSON.createArrayNode();
        int failed = 0;
        for (byte[] image : images) {
            ObjectNode item = results.addObject()
                    .put("docid_str", UUID.nameUUIDFromBytes(image).toString().replace("-", ""));
            List<Map.Entry<String, Double>> colours = colours(image);
            if (colours == null) {
                failed++;
                item.put("status_code", "CLIENT_ERROR").put("status_msg", "Image not decoded");
                item.putObject("result").put("error", "Not an image that can be decoded");
            } else {
                item.put("status_code", "OK").put("status_msg", "OK");
                ObjectNode tag = item.putObject("result").putObject("tag");
                ArrayNode classes = tag.putArray("classes");
                ArrayNode probs = tag.putArray("probs");
                for (Map.Entry<String, Double> colour : colours) {
                    classes.add(colour.getKey());
                    probs.add(colour.getValue());
                }
            }
        }
        boolean allFailed = failed > 0 && failed == images.size();
        ObjectNode response = failed == 0 ? status("OK", "OK")
                : allFailed ? status("ALL_ERROR", "No image decoded")
                : status("PARTIAL_ERROR", "Some images not decoded");
        response.set("results", results);
        send(exchange, allFailed ? 400 : 200, response);
    }

    private static ObjectNode status(String code, String message) {
        return JSON.createObjectNode().put("status_code", code).put("status_msg", message);
    }

    /**
     * The bodies of the multipart/form-data fields with this name.
     */
    private static List<byte[]> formData(byte[] body, String boundary, String name) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(US_ASCII);
        byte[] headersEnd = "\r\n\r\n".getBytes(US_ASCII);

        List<byte[]> fields = new ArrayList<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= data.length && data[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(data, delimiter, start);
            int headers = indexOf(data, headersEnd, start);
            if (next < 0 || headers < 0) {
                break;
            }
            if (new String(data, start, headers - start, UTF_8).contains("name=\"" + name + "\"")) {
                fields.add(Arrays.copyOfRange(data, headers + headersEnd.length, next));
            }
            at = next;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * The names of the image's colours that cover at least {@link #MIN_SHARE} of it, with their
     * shares, largest first; null if the bytes do not decode as an image.
     */
    private static List<Map.Entry<String, Double>> colours(byte[] image) {
        BufferedImage picture;
        try {
            picture = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException | RuntimeException e) {
            picture = null;
        }
        if (picture == null) {
            return null;
        }
        // About 40000 pixels are looked at, evenly spread.
        int step = Math.max(1, (int) Math.sqrt((double) picture.getWidth() * picture.getHeight() / 40000));
        Map<String, Integer> counts = new HashMap<>();
        int total = 0;
        for (int y = 0; y < picture.getHeight(); y += step) {
            for (int x = 0; x < picture.getWidth(); x += step) {
                counts.merge(colourName(picture.getRGB(x, y)), 1, Integer::sum);
                total++;
            }
        }
        List<Map.Entry<String, Double>> colours = new ArrayList<>();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            double share = count.getValue() / (double) total;
            if (share >= MIN_SHARE) {
                colours.add(Map.entry(count.getKey(), share));
            }
        }
        colours.sort(Map.Entry.<String, Double>comparingByValue().reversed());
        return colours;
    }

    private static String colourName(int rgb) {
        float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, null);
        float hue = hsb[0] * 360;
        float saturation = hsb[1];
        float brightness = hsb[2];
        if (brightness < 0.2f) {
            return "black";
        } else if (saturation < 0.15f) {
            return brightness > 0.85f ? "white" : "gray";
        } else if (hue < 15 || hue >= 345) {
            return saturation < 0.5f && brightness > 0.7f ? "pink" : "red";
        } else if (hue < 45) {
            return brightness < 0.6f ? "brown" : "orange";
        } else if (hue < 70) {
            return "yellow";
        } else if (hue < 170) {
            return "green";
        } else if (hue < 260) {
            return "blue";
        } else if (hue < 300) {
            return "purple";
        } else {
            return "pink";
        }
    }

    /* ------- Question server over HTTPS ----------------------------- */

    /**
     * A text search: the query parameter is the transcript, the body the request info.
     */
    private void text(HttpExchange exchange) throws IOException {
        byte[] requestInfo = exchange.getRequestBody().readAllBytes();
        if (!signed(exchange.getRequestHeaders())) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }
        String query = parameter(exchange.getRequestURI().getRawQuery(), "query");
        byte[] body = JSON.writeValueAsBytes(response(query == null ? "" : query, JSON.readTree(requestInfo)));
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encoding != null && encoding.contains("gzip")) {
            body = gzip(body);
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * A voice search: the chunked body is the request info (unless it came in a header), then the
     * Speex audio. While the audio arrives partial transcripts go back, then a done one and the
     * response, each after its byte count and a newline; the response gzipped if asked for.
     */
    private void audio(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        if (!signed(headers)) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }
        InputStream in = exchange.getRequestBody();
        String infoHeader = headers.getFirst("Hound-Request-Info");
        JsonNode requestInfo = infoHeader != null ? JSON.readTree(infoHeader)
                : JSON.readTree(in.readNBytes(Integer.parseInt(headers.getFirst("Hound-Request-Info-Length"))));
        String acceptEncoding = headers.getFirst("Hound-Response-Accept-Encoding");
        boolean gzip = acceptEncoding != null && acceptEncoding.contains("gzip");
        if (gzip) {
            exchange.getResponseHeaders().set("Hound-Response-Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();

        SpeexAudio audio = new SpeexAudio();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) >= 0; ) {
            if (audio.add(buffer, read)) {
                writeObject(out, partialTranscript(audio, false));
            }
        }
        writeObject(out, partialTranscript(audio, true));
        byte[] response = JSON.writeValueAsBytes(response(audio.transcript(), requestInfo));
        writeObject(out, gzip ? gzip(response) : response);
        exchange.close();
    }

    private static void writeObject(OutputStream out, byte[] object) throws IOException {
        out.write((object.length + "\n").getBytes(US_ASCII));
        out.write(object);
        out.flush();
    }

    /**
     * True if the headers carry a signature made with the key of a known client:
     * Hound-Request-Authentication "user;request" and Hound-Client-Authentication
     * "client;timestamp;signature", signing "user;request" followed by the timestamp.
     */
    private boolean signed(Headers headers) {
        String request = headers.getFirst("Hound-Request-Authentication");
        String client = headers.getFirst("Hound-Client-Authentication");
        if (request == null || client == null) {
            return false;
        }
        String[] parts = client.split(";", 3);
        return parts.length == 3 && signedBy(parts[0], request + parts[1], parts[2]);
    }

    /**
     * True if signature is the HMAC-SHA256 of message keyed with the client's key, key and
     * signature in URL-safe Base64.
     */
    private boolean signedBy(String clientId, String message, String signature) {
        String key = clientId == null ? null : clients.get(clientId);
        if (key == null || signature == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(key), "HmacSHA256"));
            return MessageDigest.isEqual(mac.doFinal(message.getBytes()), Base64.getUrlDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /* ------- Question server over WebSocket ------------------------- */

    /**
     * Where one WebSocket search is.
     */
    private static class Search {
        final boolean text;
        final String query;
        String nonce;
        boolean authenticated;
        JsonNode requestInfo;
        final SpeexAudio audio = new SpeexAudio();

        Search(boolean text, String query) {
            this.text = text;
            this.query = query;
        }
    }

    /**
     * The WebSocket searches: text messages for the handshake ({"version"} -> nonce, signed nonce
     * -> ok) and {"endOfAudio"}; binary ones, gzipped, for the request info and then the audio. The
     * answers (partial transcripts, then the response) are gzipped binary messages.
     */
    private class Sockets extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);
        private volatile Exception failure;

        Sockets(int port, SSLContext ssl) throws IOException {
            super(new InetSocketAddress(InetAddress.getByName("localhost"), port));
            if (ssl != null) {
                setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
            }
            setDaemon(true);
            setReuseAddr(true);
        }

        void open() throws IOException {
            start();
            try {
                started.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (failure != null) {
                throw new IOException("WebSocket port " + getPort(), failure);
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            URI uri = URI.create(handshake.getResourceDescriptor());
            String query = parameter(uri.getRawQuery(), "query");
            socket.setAttachment(new Search(uri.getPath().endsWith("/text"), query == null ? "" : query));
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            Search search = socket.getAttachment();
            JsonNode json = readTree(message.getBytes(UTF_8));
            if (search.nonce == null) {
                byte[] nonce = new byte[16];
                RANDOM.nextBytes(nonce);
                search.nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
                socket.send(JSON.createObjectNode().put("status", "ok").put("nonce", search.nonce).toString());
            } else if (!search.authenticated) {
                if (signedBy(json.path("access_id").asText(null), search.nonce, json.path("signature").asText(null))) {
                    search.authenticated = true;
                    socket.send(JSON.createObjectNode().put("status", "ok").toString());
                } else {
                    socket.send(JSON.createObjectNode().put("status", "error")
                            .put("message", "Authentication failed").toString());
                    socket.close(CloseFrame.POLICY_VALIDATION, "Authentication failed");
                }
            } else if (json.path("endOfAudio").asBoolean()) {
                sendGzipped(socket, partialTranscript(search.audio, true));
                sendGzipped(socket, responseBytes(search.audio.transcript(), search.requestInfo));
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteBuffer message) {
            Search search = socket.getAttachment();
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            if (!search.authenticated) {
                socket.close(CloseFrame.POLICY_VALIDATION, "Not authenticated");
            } else if (search.requestInfo == null) {
                search.requestInfo = readTree(gunzip(bytes));
                if (search.text) {
                    sendGzipped(socket, JSON.createObjectNode().put("PartialTranscript", search.query)
                            .put("DurationMS", 0).put("Done", true).toString().getBytes(UTF_8));
                    sendGzipped(socket, responseBytes(search.query, search.requestInfo));
                }
            } else if (search.audio.add(bytes, bytes.length)) {
                sendGzipped(socket, partialTranscript(search.audio, false));
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket socket, Exception ex) {
            if (socket == null) {
                // The server itself failed, e.g. to bind its port.
                failure = ex;
                started.countDown();
            } else {
                ex.printStackTrace();
            }
        }

        private void sendGzipped(WebSocket socket, byte[] json) {
            try {
                socket.send(gzip(json));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private byte[] responseBytes(String transcript, JsonNode requestInfo) {
            try {
                return JSON.writeValueAsBytes(response(transcript, requestInfo));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /* ------- Answers ------------------------------------------------- */

    /**
     * The audio of a voice search as it arrives: the 80-byte Speex header, then frames, each after
     * its 2-byte big-endian length.
     */
    private static class SpeexAudio {
        private static final int HEADER_BYTES = 80;

        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int nextFrame = HEADER_BYTES;
        private int frames;

        /**
         * @return whether these bytes completed a frame
         */
        boolean add(byte[] data, int length) {
            bytes.write(data, 0, length);
            byte[] all = bytes.toByteArray();
            int before = frames;
            while (nextFrame + 2 <= all.length) {
                int size = ((all[nextFrame] & 0xff) << 8) | (all[nextFrame + 1] & 0xff);
                if (nextFrame + 2 + size > all.length) {
                    break;
                }
                nextFrame += 2 + size;
                frames++;
            }
            return frames > before;
        }

        /**
         * From the header's sample rate (offset 36), frame size (56) and frames per packet (64).
         */
        long durationMs() {
            if (frames == 0) {
                return 0;
            }
            ByteBuffer header = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            return frames * (long) header.getInt(56) * header.getInt(64) * 1000 / header.getInt(36);
        }

        /**
         * The phrase once audio has arrived, else empty.
         */
        String transcript() {
            return frames > 0 ? System.getProperty(PHRASE, "") : "";
        }
    }

    private static byte[] partialTranscript(SpeexAudio audio, boolean done) {
        return JSON.createObjectNode().put("PartialTranscript", audio.transcript())
                .put("DurationMS", audio.durationMs()).put("Done", done).toString().getBytes(UTF_8);
    }

    /**
     * The response to a search: the answer to the transcript and the conversation state, which
     * counts the turns and keeps the last transcription.
     */
    private static ObjectNode response(String transcript, JsonNode requestInfo) throws IOException {
        String answer = answer(transcript);
        JsonNode previous = requestInfo == null ? null : requestInfo.get("ConversationState");
        ObjectNode state = previous != null && previous.isObject()
                ? ((ObjectNode) previous).deepCopy() : JSON.createObjectNode();
        state.put("Turn", state.path("Turn").asInt() + 1).put("LastTranscription", transcript);

        ObjectNode response = JSON.createObjectNode().put("Status", "OK").put("Format", "HoundQueryResult")
                .put("NumToReturn", 1);
        response.putArray("AllResults").addObject()
                .put("SpokenResponse", answer).put("SpokenResponseLong", answer)
                .put("WrittenResponse", answer).put("WrittenResponseLong", answer)
                .set("ConversationState", state);
        ObjectNode disambiguation = response.putObject("Disambiguation").put("NumToShow", 1);
        disambiguation.putArray("ChoiceData").addObject().put("Transcription", transcript)
                .put("ConfidenceScore", 1.0).put("FixedTranscription", transcript);
        return response;
    }

    /**
     * "what is X" -> "A X is &lt;first noun gloss of X&gt;.", anything else -> the apology.
     */
    private static String answer(String transcript) throws IOException {
        Matcher matcher = WHAT_IS.matcher(transcript.trim());
        if (matcher.matches()) {
            String word = matcher.group(1).trim();
            String gloss = firstNounGloss(word);
            if (gloss != null) {
                return "A " + word + " is " + gloss + ".";
            }
        }
        return SORRY;
    }

    /**
     * The definition of the word's first noun sense in WordNet, without its quoted examples; null
     * if WordNet has no noun of that name.
     */
    private static String firstNounGloss(String word) throws IOException {
        Process wn = new ProcessBuilder("wn", word.replaceAll("\\s+", "_"), "-over")
                .redirectErrorStream(true).start();
        String output = new String(wn.getInputStream().readAllBytes(), UTF_8);
        boolean noun = false;
        for (String line : output.split("\n")) {
            if (line.startsWith("Overview of ")) {
                noun = line.startsWith("Overview of noun");
            } else if (noun && line.startsWith("1. ") && line.contains(" -- (")) {
                // 1. (42) dog, domestic dog -- (a member of the genus Canis ...; "the dog barked")
                String gloss = line.substring(line.indexOf(" -- (") + 5, line.lastIndexOf(')'));
                List<String> definition = new ArrayList<>();
                for (String part : gloss.split("; ")) {
                    if (!part.startsWith("\"")) {
                        definition.add(part);
                    }
                }
                return String.join("; ", definition);
            }
        }
        return null;
    }

    /* ------- Helpers -------------------------------------------------- */

    /**
     * A parameter of a URL query or form body, decoded; null if absent.
     */
    private static String parameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, JsonNode json) throws IOException {
        byte[] body = JSON.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static JsonNode readTree(byte[] json) {
        try {
            return JSON.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] gunzip(byte[] data) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
