package com.landarix.android.sdk.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the two authentication headers of an HTTP search:
 * <pre>
 * Hound-Request-Authentication: &lt;user id&gt;;&lt;request id&gt;
 * Hound-Client-Authentication:  &lt;client id&gt;;&lt;timestamp&gt;;&lt;signature&gt;
 * </pre>
 * The timestamp is in whole seconds since the epoch. The signature is HMAC-SHA256, keyed with the
 * client key decoded as URL-safe Base64, over the request authentication value followed by the
 * timestamp (e.g. "user1;req1" and 1234 sign "user1;req1" + "1234" = "user1;req11234"), encoded as
 * URL-safe Base64 without line breaks, the same way the WebSocket handshake signs its nonce.
 */
public class HoundAuthHelper {

    private static final String HEADER_REQUEST_AUTHENTICATION = "Hound-Request-Authentication";
    private static final String HEADER_CLIENT_AUTHENTICATION = "Hound-Client-Authentication";

    private String clientId;
    private String clientKey;
    private String requestId;
    private String userId;
    private long searchTimestamp;

    public HoundAuthHelper setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public HoundAuthHelper setClientKey(String clientKey) {
        this.clientKey = clientKey;
        return this;
    }

    public HoundAuthHelper setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public HoundAuthHelper setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * @param searchTimestamp seconds since the epoch
     */
    public HoundAuthHelper setSearchTimestamp(long searchTimestamp) {
        this.searchTimestamp = searchTimestamp;
        return this;
    }

    /**
     * A client key that is not valid Base64 makes this throw IllegalArgumentException.
     */
    public Map<String, String> generateHeaders() {
        String requestAuthentication = userId + ";" + requestId;
        String timestamp = Long.toString(searchTimestamp);
        String signature = sign(clientKey, requestAuthentication + timestamp);

        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_REQUEST_AUTHENTICATION, requestAuthentication);
        headers.put(HEADER_CLIENT_AUTHENTICATION, clientId + ";" + timestamp + ";" + signature);
        return headers;
    }

    private static String sign(String clientKey, String message) {
        try {
            byte[] key = Base64.decode(clientKey, Base64.URL_SAFE);
            Mac sha256Hmac = Mac.getInstance("HmacSHA256");
            sha256Hmac.init(new SecretKeySpec(key, "HmacSHA256"));

            return Base64.encodeToString(sha256Hmac.doFinal(message.getBytes()),
                    Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }
}
