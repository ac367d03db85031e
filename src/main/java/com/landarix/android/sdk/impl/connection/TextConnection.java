/*
 * Contract for a connection that sends one text query and reports a response, an error or a
 * timeout to its Listener.
 */
package com.landarix.android.sdk.impl.connection;

import com.landarix.core.model.sdk.HoundResponse;

public interface TextConnection {

    interface Listener {
        void onResponse(HoundResponse response, String rawJson);
        void onConnectionError(String message, Exception e);
        void onConnectionTimeout();
    }

    void setListener(Listener listener);
    void start();
    boolean isRunning();
    void stop();

}
