/*
 * Contract for a streaming voice connection: callers put audio ByteBuffers on the queue from
 * getAudioDataInputQueue, and the Listener receives partial transcripts and then a final response,
 * or else an error or a timeout.
 */
package com.landarix.android.sdk.impl.connection;

import com.landarix.android.sdk.util.MonitoredPartialTranscript;
import com.landarix.core.model.sdk.HoundResponse;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public interface VoiceConnection {

    interface Listener {
        void onPartialTranscript(MonitoredPartialTranscript partialTranscript);
        void onResponse(HoundResponse response, String rawJson);
        void onConnectionError(String message, Exception e);
        void onConnectionTimeout();
    }

    void setListener(Listener listener);
    void start();
    BlockingQueue<ByteBuffer> getAudioDataInputQueue();
    boolean isRunning();
    void stop();

}
