/*
 * Performs one blocking text query against a Hound HTTP endpoint and wraps the parsed reply with
 * timing data. The Builder collects the endpoint, credentials, query and a HoundRequestInfo, and
 * build() checks the required values. The private constructor turns the request info into a JSON
 * string once, adding the client ID, the optional language tag and extras. search() posts that
 * JSON with the query as a URL parameter and authentication headers, then parses the body into a
 * HoundResponse; every failure surfaces as a TextSearchException carrying a VoiceSearchInfo.
 * abort() may run on another thread: it sets a volatile flag that search() checks before and after
 * the call, and it cancels the OkHttp call tagged with the query.
 */
package com.landarix.android.sdk;

import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.android.sdk.impl.RequestInfoExtras;
import com.landarix.android.sdk.impl.connection.AuthenticationException;
import com.landarix.android.sdk.impl.connection.VoiceConnectionConfig;
import com.landarix.android.sdk.util.Beta;
import com.landarix.android.sdk.util.Exposed;
import com.landarix.android.sdk.util.HoundAuthHelper;
import com.landarix.core.HoundMapper;
import com.landarix.core.ParseException;
import com.landarix.core.model.sdk.HoundRequestInfo;
import com.landarix.core.model.sdk.HoundResponse;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Used to do synchronous text searches with Hound. You can call this on a
 * background thread but never on the main thread.
 */
@Exposed
public class TextSearch {
    /**
     * Copied from the builder at construction and never changed, so repeated search() calls on one
     * instance send the same query, credentials and request-info JSON.
     */
    private final URI endpoint;
    private final String query;
    private final String clientId;
    private final String clientKey;
    private final String userId;
    private final String requestId;
    private final String inputLangEnglishName;
    private final String inputLangIetfTag;
    private final String requestInfo;
    /**
     * When true, search() also sends the whole request-info JSON in the Hound-Request-Info header.
     */
    private final boolean includeDebugHeader;

    /**
     * One client per instance; abort() cancels by tag through this same client, so the call it
     * targets must have been made with it.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();

    private static final boolean LOG_DEBUG = false;
    private static final String LOG_TAG = TextSearch.class.getSimpleName();

    /**
     * Written by abort() from another thread and read by search(); volatile so the searching
     * thread sees the change without locking.
     */
    private volatile boolean aborted;
    /**
     * Seconds since the epoch, taken once when the instance is created. The same value goes into
     * the request info's time stamp and into the authentication headers, so the two agree on every
     * search made with this instance.
     */
    private long searchTimestampSeconds = System.currentTimeMillis() / 1000;

    /**
     * Connect timeout in milliseconds, applied to the client at the start of each search().
     */
    private static final int SOCKET_TIMEOUT = 3000;
    private static final URI DEFAULT_ENDPOINT = URI.create("https://api.houndify.com/v1/text");
    /**
     * The value sent is the UTF-8 byte length of the request-info JSON, not its character count.
     */
    private static final String HEADER_NAME_LENGTH = "Hound-Request-Info-Length";
    private static final String HEADER_NAME_DEBUG = "Hound-Request-Info";

    /**
     * The builder for constructing {@link TextSearch} objects.
     */
    @Exposed
    public static class Builder {
        private URI endpoint = DEFAULT_ENDPOINT;

        private HoundRequestInfo requestInfo;

        private String query;

        private String clientId;

        private String clientKey;

        public String inputLangEnglishName;

        public String inputLangIetfTag;

        private boolean debug = false;

        /**
         * The endpoint to the Hound server. Defaults to
         * "https://api.houndify.com/v1/text". Only set this if you
         * know what you're doing.
         *
         * @param endpoint       the endpoint URI
         * @param appendTextPath whether to append "/text" if the endpoint doesn't contain it yet
         * @return This builder that is used to build a {@link TextSearch}
         */
        @Beta
        public Builder setEndpoint(URI endpoint, boolean appendTextPath) {
            String endPointStr = endpoint.toString();

            if (!endPointStr.contains("/text") && appendTextPath) {
                endPointStr += "/text";
                try {
                    this.endpoint = new URI(endPointStr);
                } catch (Exception ex) {
                    // If the extended string is not a valid URI, the endpoint given is kept
                    // without the suffix instead of throwing.
                    this.endpoint = endpoint;
                }
            } else {
                this.endpoint = endpoint;
            }
            return this;
        }

        @Exposed
        public String getInputLangEnglishName() {
            return inputLangEnglishName;
        }

        /**
         * The english name of the input language of the text. Optional
         */
        @Exposed
        public Builder setInputLangEnglishName(String val) {
            this.inputLangEnglishName = val;
            return this;
        }

        @Exposed
        public String getInputLangIetfTag() {
            return inputLangIetfTag;
        }

        /**
         * The IETF language tag of the input text. Optional
         */
        @Exposed
        public Builder setInputLangIetfTag(String val) {
            this.inputLangIetfTag = val;
            return this;
        }


        /**
         * The {@link HoundRequestInfo} to include with the search. A user ID
         * and a request ID must be set in it.
         */
        @Exposed
        public Builder setRequestInfo(HoundRequestInfo value) {
            this.requestInfo = value;

            return this;
        }

        /**
         * The text query to send
         */
        @Exposed
        public Builder setQuery(String value) {
            this.query = value;

            return this;
        }

        /**
         * The client ID from signing up with Hound
         */
        @Exposed
        public Builder setClientId(String value) {
            this.clientId = value;

            return this;
        }

        /**
         * The client key from signing up with Hound. This is used to
         * authenticate searches.
         */
        @Exposed
        public Builder setClientKey(String value) {
            this.clientKey = value;

            return this;
        }

        @Beta
        public Builder setDebug(boolean val) {
            this.debug = val;

            return this;
        }

        public HoundRequestInfo getRequestInfo() {
            return requestInfo;
        }

        public URI getEndpoint() {
            return endpoint;
        }

        public String getQuery() {
            return query;
        }

        public String getClientId() {
            return clientId;
        }

        @Exposed
        public TextSearch build() {
            // Checks run in this order and the first missing value throws
            // IllegalArgumentException; the two language fields and the debug flag are optional.
            if (endpoint == null) {
                throw new IllegalArgumentException("endpoint must not be null");
            } else if (requestInfo == null) {
                throw new IllegalArgumentException("requestInfo must not be null");
            } else if (query == null) {
                throw new IllegalArgumentException("query must not be null");
            } else if (requestInfo.getUserId() == null) {
                throw new IllegalArgumentException("You must set a 'UserId in the request info");
            } else if (requestInfo.getRequestId() == null) {
                throw new IllegalArgumentException("You must set a 'RequestId' in the request info");
            } else if (clientId == null) {
                throw new IllegalArgumentException("You must set a clientId");
            } else if (clientKey == null) {
                throw new IllegalArgumentException("You must set a clientKey");
            }

            return new TextSearch(this);
        }
    }

    private TextSearch(Builder builder) {

        // Writes the time stamp into the caller's own HoundRequestInfo before it is serialized
        // below. searchTimestampSeconds is already set here because field initializers run before
        // the constructor body.
        builder.requestInfo.setTimeStamp(searchTimestampSeconds);

        endpoint = builder.endpoint;
        query = builder.query;
        clientId = builder.clientId;
        clientKey = builder.clientKey;
        userId = builder.requestInfo.getUserId();
        requestId = builder.requestInfo.getRequestId();
        inputLangEnglishName = builder.inputLangEnglishName;
        inputLangIetfTag = builder.inputLangIetfTag;
        includeDebugHeader = builder.debug;

        // Serialized into a JSON tree so keys can be added; put replaces any existing ClientID or
        // InputLanguageIETFTag value in the request info.
        ObjectNode node = HoundMapper.get().writeValueAsNode(builder.requestInfo);
        node.put("ClientID", clientId);

        if (inputLangIetfTag != null) {
            node.put("InputLanguageIETFTag", inputLangIetfTag);
        }

        // RequestInfoExtras gets the tree last, so whatever it adds ends up in the stored string.
        RequestInfoExtras.append(node);

        // Built once here; search() reuses this string as the request body, for the length header
        // and for the optional debug header.
        this.requestInfo = node.toString();
        // Stored globally as well; each search's info carries this instance's own string.
        VoiceConnectionConfig.setRequestInfoString(this.requestInfo);
    }

    /**
     * Sends the request to the Hound server. Note that a
     * {@link NetworkOnMainThreadException} is thrown if called on the main
     * thread.
     *
     * @return The {@link Result} of the search, or null if it was aborted
     * @throws TextSearchException if a network, authentication or parsing error occurs
     */
    @Exposed
    public Result search() throws TextSearchException {
        // The start time is taken before the request is built, so the total duration covers
        // request building, the network round trip and parsing.
        VoiceSearchInfo.Builder searchInfoBuilder = new VoiceSearchInfo.Builder();
        searchInfoBuilder.withStartTime(SystemClock.elapsedRealtime());
        searchInfoBuilder.withRequestInfo(requestInfo);

        try {
            // Cleared at the start, so an abort() made before this call has no effect; only an
            // abort during this search counts.
            aborted = false;

            okHttpClient.setConnectTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);

            // The query travels as the URL parameter "query", encoded by Uri.Builder, while the
            // body carries the request-info JSON.
            final Uri.Builder uriBuilder = Uri.parse(endpoint.toASCIIString()).buildUpon();
            final Uri uri = uriBuilder.appendQueryParameter("query", query).build();

            RequestBody reqBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    requestInfo
            );

            Request.Builder req = new Request.Builder()
                    .url(uri.toString())
                    .post(reqBody)
                    .addHeader("User-Agent", System.getProperty("http.agent"))
                    .addHeader(HEADER_NAME_LENGTH, Integer.toString(requestInfo.getBytes("UTF-8").length));

            if (inputLangIetfTag != null) {
                req.addHeader("Hound-Input-Language-IETF-Tag", inputLangIetfTag);
            }

            // build() rejects a null clientId or clientKey, so on any constructed instance this
            // branch always runs and the authentication headers, built from the IDs and the
            // construction-time timestamp, are always added.
            if (clientId != null && clientKey != null) {
                final Map<String, String> authHeaders = new HoundAuthHelper().setClientId(clientId)
                        .setClientKey(clientKey)
                        .setRequestId(requestId)
                        .setUserId(userId)
                        .setSearchTimestamp(searchTimestampSeconds).generateHeaders();

                for (String key : authHeaders.keySet()) {
                    req.addHeader(key, authHeaders.get(key));
                }
            }

            if (includeDebugHeader) {
                req.addHeader(HEADER_NAME_DEBUG, requestInfo);
            }

            // Last check before the network; an abort that arrives while headers are being built
            // returns null without sending anything.
            if (aborted) {
                return null;
            }

            // The query is the tag used by abort() to cancel the call
            req.tag(query);

            // execute() blocks this thread until the response headers arrive. A cancel from
            // abort() while it runs typically ends it with an IOException, which is reported below
            // as a network error rather than as null.
            Call call = okHttpClient.newCall(req.build());
            Response response = call.execute();

            final int responseCode = response.code();
            // Any non-2xx code closes the body to release the connection. A 403 throws
            // TextSearchException directly, which neither catch below intercepts; other codes,
            // e.g. 500, throw an IOException that becomes a NETWORK error.
            if (responseCode < 200 || responseCode >= 300) {
                response.body().close();
                if (responseCode == 403) {
                    searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
                    searchInfoBuilder.withError(VoiceSearchInfo.ErrorType.AUTHENTICATION, new AuthenticationException());

                    throw new TextSearchException(searchInfoBuilder.build(), "Authentication error");
                } else {
                    throw new IOException("Unknown status code: " + responseCode);
                }
            }

            // The body is read into a tree first so the raw JSON can be kept in the search info
            // even if mapping fails. Malformed JSON here raises Jackson's JsonProcessingException,
            // an IOException, so it takes the NETWORK branch; only a ParseException from
            // HoundMapper takes the PROTOCOL branch.
            final JsonNode jsonRoot = HoundMapper.get().getObjectMapper().readTree(response.body().charStream());
            searchInfoBuilder.withContentBody(jsonRoot.toString());

            final HoundResponse result =
                    HoundMapper.get().read(jsonRoot, HoundResponse.class);

            searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());

            // Checked again because abort() may arrive after the response was read; the parsed
            // result is then dropped and null is returned.
            return aborted ? null : new Result(result, searchInfoBuilder.build());
        } catch (ParseException e) {
            // Both catch branches record the end time and error type before building the info, so
            // the exception always carries a duration and a classified error.
            searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
            searchInfoBuilder.withError(VoiceSearchInfo.ErrorType.PROTOCOL, e);

            throw new TextSearchException(searchInfoBuilder.build(), "Error parsing text search JSON", e);
        } catch (IOException e) {
            searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
            searchInfoBuilder.withError(VoiceSearchInfo.ErrorType.NETWORK, e);

            throw new TextSearchException(searchInfoBuilder.build(), "Network error with text search", e);
        }
    }

    /**
     * Aborts the text search in progress
     */
    @Exposed
    public void abort() {
        // The flag is set before cancelling, so a search() that has not reached its pre-send check
        // yet returns null even though no call is in flight to cancel.
        aborted = true;

        try {
            okHttpClient.cancel(query);
        } catch (NetworkOnMainThreadException ex) {
        }
    }

    /**
     * The result of a text search
     */
    @Exposed
    public static class Result {
        /**
         * Created only inside search(), since the constructor is private; it pairs the parsed
         * response with its timing and raw JSON.
         */
        private final HoundResponse response;
        private final VoiceSearchInfo searchInfo;

        private Result(HoundResponse response, VoiceSearchInfo searchInfo) {
            this.searchInfo = searchInfo;
            this.response = response;
        }

        @Beta
        public VoiceSearchInfo getSearchInfo() {
            return searchInfo;
        }

        public HoundResponse getResponse() {
            return response;
        }
    }

    /**
     * Thrown if the text search failed
     */
    @Exposed
    public static class TextSearchException extends Exception {

        /**
         * Info built by search() when it failed; it holds the error type, the exception and the
         * end time.
         */
        private VoiceSearchInfo searchInfo;

        public TextSearchException(VoiceSearchInfo searchInfo, String message, Exception e) {
            super(message, e);
            this.searchInfo = searchInfo;
        }

        public TextSearchException(VoiceSearchInfo searchInfo, String message) {
            super(message);
            this.searchInfo = searchInfo;
        }

        public VoiceSearchInfo getSearchInfo() {
            return searchInfo;
        }
    }
}
