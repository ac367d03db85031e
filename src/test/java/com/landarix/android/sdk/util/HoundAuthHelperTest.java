/*
 * Builds authentication headers with HoundAuthHelper from fixed ids and timestamp and checks their
 * layout. It then recomputes the signature with HmacSHA256 over the user and request ids followed
 * by the timestamp, keyed with the URL-safe Base64-decoded client key. WebsocketVoiceConnection2's
 * private static signMessage, called by reflection, must give the same string. Changing one key
 * byte must change the signature.
 */
package com.landarix.android.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.landarix.android.sdk.impl.connection.WebsocketVoiceConnection2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The client signature: the HMAC the server checks, the same as the WebSocket handshake's. */
@RunWith(RobolectricTestRunner.class)
public class HoundAuthHelperTest {

    @Test
    public void headersCarryTheKeysHmacOfUserRequestAndTime() throws Exception {
        // 32 bytes whose URL-safe Base64 has '-' and '_' in it.
        byte[] keyBytes = new byte[32];
        for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i] = (byte) (i % 3 == 0 ? 0xfb : i % 3 == 1 ? 0xff : 0xbf - i);
        }
        String key = Base64.getUrlEncoder().encodeToString(keyBytes);

        Map<String, String> headers = sign(key);
        assertEquals("user1;req1", headers.get("Hound-Request-Authentication"));
        // The client header is client id, timestamp and URL-safe Base64 signature, separated by
        // semicolons.
        String[] client = headers.get("Hound-Client-Authentication").split(";");
        assertEquals("client1", client[0]);
        assertEquals("1234", client[1]);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
        // The signed message is "user1;req1" followed directly by "1234", with no separator before
        // the timestamp.
        assertArrayEquals(mac.doFinal("user1;req11234".getBytes(StandardCharsets.UTF_8)),
                Base64.getUrlDecoder().decode(client[2]));
        // signMessage is private, so it is made accessible and invoked with a null receiver
        // because it is static.
        Method signMessage = WebsocketVoiceConnection2.class.getDeclaredMethod("signMessage", String.class, String.class);
        signMessage.setAccessible(true);
        assertEquals(signMessage.invoke(null, key, "user1;req11234"), client[2]);

        // Only the first key byte changes, from 0xfb to 0xfc.
        keyBytes[0]++;
        String otherSignature = sign(Base64.getUrlEncoder().encodeToString(keyBytes))
                .get("Hound-Client-Authentication").split(";")[2];
        assertNotEquals(client[2], otherSignature);
    }

    private static Map<String, String> sign(String key) {
        return new HoundAuthHelper().setClientId("client1").setClientKey(key).setUserId("user1")
                .setRequestId("req1").setSearchTimestamp(1234).generateHeaders();
    }
}
