package com.landarix.android.sdk;

import static android.os.Looper.getMainLooper;
import static com.zenriria.qmw2.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.landarix.core.model.sdk.CommandResult;
import com.landarix.core.model.sdk.HoundRequestInfo;
import com.landarix.core.model.sdk.HoundResponse;
import com.zenriria.qmw2.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;

/** Job 10 over WebSocket: a ws endpoint gets a WebSocket text search, answered once. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTextSearchWebSocketTest {

    @Test
    public void overWsTheAnswerComesBack() throws Exception {
        StandInServer.start("");
        HoundRequestInfo requestInfo = new HoundRequestInfo();
        requestInfo.setUserId("user");
        requestInfo.setRequestId(UUID.randomUUID().toString());
        List<String> events = new ArrayList<>();
        AsyncTextSearch search = new AsyncTextSearch.Builder().setEndpoint("ws://localhost:8080/v1")
                .setRequestInfo(requestInfo).setQuery("what is rain")
                .setClientId(Constants.CLIENT_ID_TEXT).setClientKey(Constants.CLIENT_KEY_TEXT)
                .setListener(new TextSearchListener() {
                    @Override
                    public void onResponse(HoundResponse response, VoiceSearchInfo info) {
                        events.add(((CommandResult) response.getResults().get(0)).getSpokenResponse());
                    }

                    @Override
                    public void onAbort(VoiceSearchInfo info) {
                        events.add("abort");
                    }

                    @Override
                    public void onError(Exception ex, VoiceSearchInfo info) {
                        events.add("error " + info.getErrorType());
                    }
                }).build();
        search.start();

        waitFor(() -> !events.isEmpty(), 20000);
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("A rain is water falling in drops from vapor condensed in the atmosphere."), events);
        assertEquals(VoiceSearchState.STATE_FINISHED, search.getState());
        assertEquals("what is rain", AsyncTextSearch.getSavedConversationState().get("LastTranscription").asText());
    }
}
