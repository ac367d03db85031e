/*
 * Exercises the blocking TextSearch.search() and the callback-based AsyncTextSearch against
 * StandInServer over the builders' default endpoint. textSearch() and asyncSearch() build searches
 * from the application's default request info, the text client id and a chosen key. Recorder
 * captures the async callbacks, which the tests wait for with MainLooperWait.waitFor. Tests cover
 * answers, the saved conversation state, request info kept per search, a wrong key and an abort.
 */
package com.landarix.android.sdk;

import static com.zenriria.qmw2.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.landarix.android.sdk.util.HoundRequestInfoFactory;
import com.landarix.core.model.sdk.HoundResponse;
import com.zenriria.qmw2.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import standin.StandInServer;

/** TextSearch.search() and AsyncTextSearch over HTTPS, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TextSearchHttpsTest {

    /**
     * URL-safe Base64 of a fixed phrase: a well-formed key that is not the client's, so the server
     * rejects it at authentication.
     */
    private static final String WRONG_KEY = Base64.getUrlEncoder().encodeToString("not the client's key".getBytes());

    @Before
    public void setUp() throws Exception {
        StandInServer.start("what is a dog");
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID for the application whose context HoundRequestInfoFactory receives.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @Test
    public void blockingAndAsyncSearchesGetTheAnswer() throws Exception {
        // The blocking call returns only once the answer has arrived; the spoken response must
        // match in full.
        TextSearch.Result result = textSearch(Constants.CLIENT_KEY_TEXT, "what is a dog").search();
        assertEquals("A dog is a member of the genus Canis (probably descended from the common wolf) that has been"
                + " domesticated by man since prehistoric times; occurs in many breeds.", spoken(result.getResponse()));
        assertEquals("what is a dog", transcription(result.getResponse()));
        // The content body holds the raw response text, so it contains the answer too.
        assertTrue(result.getSearchInfo().getContentBody().contains("A dog is"));

        Recorder recorder = new Recorder();
        AsyncTextSearch search = asyncSearch(Constants.CLIENT_KEY_TEXT, "what is a cat", recorder);
        search.start();
        waitFor(() -> !recorder.calls.isEmpty(), 10000);
        // Exactly one callback, a response.
        assertEquals("[response]", recorder.calls.toString());
        assertEquals("A cat is feline mammal usually having thick soft fur and no ability to roar: domestic cats; wildcats.",
                spoken(recorder.response));
        assertEquals(VoiceSearchState.STATE_FINISHED, search.getState());
        assertTrue(recorder.info.getContentBody().contains("A cat is"));
        // The response's conversation state is kept for the next search.
        assertEquals("what is a cat", AsyncTextSearch.getSavedConversationState().get("LastTranscription").asText());
    }

    @Test
    public void searchInfoKeepsItsOwnRequestInfo() throws Exception {
        // The dog search runs twice; building another search with another query in between must
        // not change the request info it sends.
        TextSearch dog = textSearch(Constants.CLIENT_KEY_TEXT, "what is a dog");
        String sent = dog.search().getSearchInfo().getRequestInfo();
        // Built and never run.
        textSearch(Constants.CLIENT_KEY_TEXT, "what is a cat");
        assertEquals(sent, dog.search().getSearchInfo().getRequestInfo());
    }

    @Test
    public void wrongKeyIsAnAuthenticationErrorAndAbortIsReported() throws Exception {
        try {
            textSearch(WRONG_KEY, "what is a dog").search();
            // Reached only if search() returns instead of throwing.
            fail("a wrong key was accepted");
        } catch (TextSearch.TextSearchException e) {
            assertEquals(VoiceSearchInfo.ErrorType.AUTHENTICATION, e.getSearchInfo().getErrorType());
        }

        Recorder recorder = new Recorder();
        AsyncTextSearch search = asyncSearch(WRONG_KEY, "what is a dog", recorder);
        search.start();
        waitFor(() -> !recorder.calls.isEmpty(), 10000);
        assertEquals("[error]", recorder.calls.toString());
        // The connection's search info travels with the exception.
        assertEquals(VoiceSearchInfo.ErrorType.AUTHENTICATION,
                ((TextSearch.TextSearchException) recorder.error).getSearchInfo().getErrorType());
        // After the error the search stays in STATE_ERROR.
        assertEquals(VoiceSearchState.STATE_ERROR, search.getState());

        Recorder aborted = new Recorder();
        AsyncTextSearch running = asyncSearch(Constants.CLIENT_KEY_TEXT, "what is a dog", aborted);
        running.start();
        // Idling the main looper lets start() take effect, so the state is STARTED before abort.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VoiceSearchState.STATE_STARTED, running.getState());
        running.abort();
        waitFor(() -> !aborted.calls.isEmpty(), 10000);
        assertEquals("[abort]", aborted.calls.toString());
        assertEquals(VoiceSearchState.STATE_ABORTED, running.getState());
        // No response is recorded after the abort.
        assertNull(aborted.response);
    }

    private static TextSearch textSearch(String key, String query) {
        return new TextSearch.Builder()
                .setRequestInfo(HoundRequestInfoFactory.getDefault(RuntimeEnvironment.getApplication()))
                .setClientId(Constants.CLIENT_ID_TEXT)
                .setClientKey(key)
                .setQuery(query)
                .build();
    }

    private static AsyncTextSearch asyncSearch(String key, String query, TextSearchListener listener) {
        return new AsyncTextSearch.Builder()
                .setRequestInfo(HoundRequestInfoFactory.getDefault(RuntimeEnvironment.getApplication()))
                .setClientId(Constants.CLIENT_ID_TEXT)
                .setClientKey(key)
                .setListener(listener)
                .setQuery(query)
                .build();
    }

    private static String spoken(HoundResponse response) {
        return response.getResults().get(0).getSpokenResponse();
    }

    private static String transcription(HoundResponse response) {
        // The transcription is taken from the first disambiguation choice.
        return response.getDisambiguation().getChoiceData().get(0).getTranscription();
    }

    /** Records the listener calls, which come on the main looper. */
    private static class Recorder implements TextSearchListener {
        final List<String> calls = new ArrayList<>();
        HoundResponse response;
        VoiceSearchInfo info;
        Exception error;

        @Override
        public void onResponse(HoundResponse queryResponse, VoiceSearchInfo info) {
            // A null response fails the test inside the callback.
            assertNotNull(queryResponse);
            calls.add("response");
            response = queryResponse;
            this.info = info;
        }

        @Override
        public void onAbort(VoiceSearchInfo info) {
            calls.add("abort");
        }

        @Override
        public void onError(Exception ex, VoiceSearchInfo info) {
            calls.add("error");
            // The exception is kept so the test can cast it to TextSearchException and read its
            // search info.
            error = ex;
        }
    }
}
