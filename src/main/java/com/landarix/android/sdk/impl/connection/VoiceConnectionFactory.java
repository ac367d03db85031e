/*
 * Chooses the voice connection by endpoint scheme: exactly ws or wss, case-sensitive, gives
 * WebsocketVoiceConnection2, and every other scheme gives HttpVoiceConnection.
 */
package com.landarix.android.sdk.impl.connection;

public class VoiceConnectionFactory {

    public static VoiceConnection createConnectionForConfig(VoiceConnectionConfig config) {
        if (config.getEndpoint().getScheme().equals("wss") || config.getEndpoint().getScheme().equals("ws")) {
            return new WebsocketVoiceConnection2(config);
        }
        else {
            return new HttpVoiceConnection(config);
        }
    }
}
