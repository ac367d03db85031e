package com.landarix.android.sdk.impl.connection;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The host's fix: under Robolectric SSLCertificateSocketFactory's sockets fail (its engine is
 * the device's), so it hands out the JVM's SSL sockets, as HttpVoiceConnection gets on a device.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    @Implementation
    protected static SocketFactory getDefault(int handshakeTimeoutMillis, SSLSessionCache cache) {
        return SSLSocketFactory.getDefault();
    }
}
