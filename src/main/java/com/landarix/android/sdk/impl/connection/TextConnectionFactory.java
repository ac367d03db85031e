/*
 * Chooses the text connection by endpoint scheme: exactly ws or wss, case-sensitive, gives
 * WebsocketTextConnection2, and any other scheme gives HttpTextConnection.
 */
package com.landarix.android.sdk.impl.connection;

public class TextConnectionFactory {

    public static TextConnection createConnectionForConfig(VoiceConnectionConfig config) {
        return config.getEndpoint().getScheme().equals("wss") || config.getEndpoint().getScheme().equals("ws") ? new WebsocketTextConnection2(config) : new HttpTextConnection(config);
    }

}
