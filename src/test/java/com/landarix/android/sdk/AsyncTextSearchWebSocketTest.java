/*
 * Runs AsyncTextSearch against StandInServer's plain WebSocket port. builder() makes a Builder
 * with fresh request info and a listener that turns each callback into a string in events, and the
 * tests compare that list. The third test builds WebsocketTextConnection2 directly against a
 * socket that never answers and advances the Robolectric clock until the connection times out.
 */
package com.landarix.android.sdk;

import static android.os.Looper.getMainLooper;
import static com.zenriria.qmw2.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.landarix.android.sdk.impl.connection.TextConnection;
import com.landarix.android.sdk.impl.connection.VoiceConnectionConfig;
import com.landarix.android.sdk.impl.connection.WebsocketTextConnection2;
import com.landarix.core.model.sdk.HoundRequestInfo;
import com.landarix.core.model.sdk.HoundResponse;
import com.zenriria.qmw2.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;

/** AsyncTextSearch over WebSocket: a ws endpoint gets a WebSocket text search, answered once; errors and timeouts end it. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTextSearchWebSocketTest {

    private static final String RAIN = "A rain is water falling in drops from vapor condensed in the atmosphere.";

    /**
     * Synchronized so that the test thread's reads and the callbacks' adds stay consistent.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Started with an empty string; each query here sends its own text.
        StandInServer.start("");
    }

    @Test
    public void overWsTheAnswerComesBack() throws Exception {
        AsyncTextSearch search = builder(Constants.CLIENT_KEY_TEXT, "ws://localhost:" + StandInServer.WS_PORT + "/v1").build();
        search.start();

        // Waits up to 20 s for the first callback; the extra 300 ms and looper idle give a second
        // callback time to arrive and break the single-element check.
        waitFor(() -> !events.isEmpty(), 20000);
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList(RAIN), events);
        assertEquals(VoiceSearchState.STATE_FINISHED, search.getState());
        // The saved conversation state's LastTranscription equals the query that was sent.
        assertEquals("what is rain", AsyncTextSearch.getSavedConversationState().get("LastTranscription").asText());
    }

    @Test
    public void wrongKeyOverWsIsAnErrorAtOnce() throws Exception {
        builder("d3Jvbmcga2V5", "ws://localhost:" + StandInServer.WS_PORT + "/v1").build().start();
        waitFor(() -> !events.isEmpty(), 10000);
        // A wrong key over ws gives exactly one event, an IOException error.
        assertEquals("[error IOException]", events.toString());
    }

    @Test
    public void aConnectionStartedAgainAfterStopStillTimesOut() throws Exception {
        // Port 0 binds a free port; accept is never called, so the handshake never gets an answer;
        // try-with-resources closes the socket.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The connection config comes from the same Builder that AsyncTextSearch uses.
            TextConnection connection = new WebsocketTextConnection2(VoiceConnectionConfig.fromTextSearchBuilder(
                    builder(Constants.CLIENT_KEY_TEXT, "ws://localhost:" + silent.getLocalPort() + "/v1")));
            connection.setListener(new TextConnection.Listener() {
                @Override
                public void onResponse(HoundResponse response, String rawJson) {
                    events.add("response");
                }

                @Override
                public void onConnectionError(String message, Exception e) {
                    events.add("error " + message);
                }

                @Override
                public void onConnectionTimeout() {
                    events.add("timeout");
                }
            });
            // Start, stop, then start again: the restarted connection must still report its
            // timeout.
            connection.start();
            connection.stop();
            connection.start();
            // The absolute timeout runs on the Robolectric clock; the silent server never answers.
            for (int i = 0; i < 30 && events.isEmpty(); i++) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
                Thread.sleep(100);
            }
            // Only a timeout: no error and no response.
            assertEquals("[timeout]", events.toString());
        }
    }

    private AsyncTextSearch.Builder builder(String key, String endpoint) {
        HoundRequestInfo requestInfo = new HoundRequestInfo();
        requestInfo.setUserId("user");
        // A random request id for each builder, so no two searches share one.
        requestInfo.setRequestId(UUID.randomUUID().toString());
        return new AsyncTextSearch.Builder().setEndpoint(endpoint)
                .setRequestInfo(requestInfo).setQuery("what is rain")
                .setClientId(Constants.CLIENT_ID_TEXT).setClientKey(key)
                .setListener(new TextSearchListener() {
                    @Override
                    public void onResponse(HoundResponse response, VoiceSearchInfo info) {
                        // Responses are logged as the first result's spoken response; errors keep
                        // only the exception's simple class name.
                        events.add(response.getResults().get(0).getSpokenResponse());
                    }

                    @Override
                    public void onAbort(VoiceSearchInfo info) {
                        events.add("abort");
                    }

                    @Override
                    public void onError(Exception ex, VoiceSearchInfo info) {
                        events.add("error " + ex.getClass().getSimpleName());
                    }
                });
    }
}
