/*
 * Runs VoiceSearch against StandInServer with Tone as the audio source, over the default endpoint
 * and over the WSS port. builder() turns each listener callback into a string in events; the tests
 * wait on that list with MainLooperWait.waitFor, then check the order of events, the final state
 * and that the search closed Tone. JUnit creates a new instance for each test, so each test has
 * its own events list and Tone.
 */
package com.landarix.android.sdk;

import static android.os.Looper.getMainLooper;
import static com.zenriria.qmw2.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.landarix.core.model.sdk.HoundRequestInfo;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.PartialTranscript;
import com.zenriria.qmw2.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;

/** Voice searches over HTTPS and WebSocket: transcripts, stopRecording, abort, errors. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {

    /**
     * Has the same shape as the onResponse string: "response ", the transcription, ": ", the
     * spoken response.
     */
    private static final String RESPONSE =
            "response what is rain: A rain is water falling in drops from vapor condensed in the atmosphere.";

    private final List<String> events = new ArrayList<>();
    private final Tone tone = new Tone();

    @Before
    public void setUp() throws Exception {
        // Started with "what is rain", the transcript every test waits for.
        StandInServer.start("what is rain");
    }

    @Test
    public void overHttpsTranscriptsThenStopThenResponse() throws Exception {
        // No setEndpoint call, so the builder's default endpoint is used.
        transcriptsThenStopThenResponse(builder(Constants.CLIENT_KEY));
    }

    @Test
    public void overWssTranscriptsThenStopThenResponse() throws Exception {
        transcriptsThenStopThenResponse(builder(Constants.CLIENT_KEY).setEndpoint("wss://localhost:" + StandInServer.WSS_PORT + "/v1"));
    }

    @Test
    public void abortEndsTheSearchWithOnAbortOnly() throws Exception {
        VoiceSearch search = builder(Constants.CLIENT_KEY).build();
        search.start();
        // The search is aborted as soon as the first partial transcript arrives.
        waitFor(() -> events.contains("transcript what is rain"), 20000);
        search.abort();
        // The search must close Tone; the 500 ms and the looper idle let late callbacks arrive
        // before counting.
        waitFor(() -> tone.closed, 20000);
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals("abort", events.get(events.size() - 1));
        // The abort is the only event that is not a transcript: no stopped, response or error.
        assertEquals(1, events.stream().filter(e -> !e.startsWith("transcript")).count());
        assertEquals(VoiceSearchState.STATE_ABORTED, search.getState());
    }

    @Test
    public void wrongKeyOverHttpsIsAnAuthenticationError() throws Exception {
        VoiceSearch search = builder("d3Jvbmcga2V5").build();
        search.start();
        waitFor(() -> !events.isEmpty(), 20000);
        // The first event is an AUTHENTICATION error, and Tone must still be closed afterwards.
        assertEquals("error AUTHENTICATION", events.get(0));
        waitFor(() -> tone.closed, 20000);
    }

    @Test
    public void wrongKeyOverWssIsAnErrorAtOnce() throws Exception {
        builder("d3Jvbmcga2V5").setEndpoint("wss://localhost:" + StandInServer.WSS_PORT + "/v1").build().start();
        waitFor(() -> !events.isEmpty(), 10000);
        // The same wrong key over WSS gives a NETWORK error within 10 s.
        assertEquals("error NETWORK", events.get(0));
        waitFor(() -> tone.closed, 20000);
    }

    private void transcriptsThenStopThenResponse(VoiceSearch.Builder builder) throws Exception {
        VoiceSearch search = builder.build();
        search.start();
        waitFor(() -> events.contains("transcript what is rain"), 20000);
        // Recording is stopped once the first partial transcript has arrived.
        search.stopRecording();
        waitFor(() -> events.contains(RESPONSE), 20000);

        assertEquals("transcript what is rain", events.get(0));
        int stopped = events.indexOf("stopped");
        // indexOf equal to lastIndexOf means "stopped" appears at most once; the next check rules
        // out its absence (-1) and places it after the first transcript.
        assertEquals(stopped, events.lastIndexOf("stopped"));
        // "stopped" must come before the final transcript, which is marked done.
        assertTrue(0 < stopped && stopped < events.indexOf("transcript done what is rain"));
        assertEquals(RESPONSE, events.get(events.size() - 1));
        assertEquals(VoiceSearchState.STATE_FINISHED, search.getState());
        // Ending the search must also have closed the audio source.
        assertTrue(tone.closed);
    }

    private VoiceSearch.Builder builder(String clientKey) {
        HoundRequestInfo requestInfo = new HoundRequestInfo();
        requestInfo.setUserId("user");
        requestInfo.setRequestId(UUID.randomUUID().toString());
        return new VoiceSearch.Builder().setRequestInfo(requestInfo).setAudioSource(tone)
                .setClientId(Constants.CLIENT_ID).setClientKey(clientKey).setListener(new VoiceSearchListener() {
                    @Override
                    public void onResponse(HoundResponse response, VoiceSearchInfo info) {
                        events.add("response " + response.getDisambiguation().getChoiceData().get(0).getTranscription()
                                + ": " + response.getResults().get(0).getSpokenResponse());
                    }

                    @Override
                    public void onRecordingStopped() {
                        events.add("stopped");
                    }

                    @Override
                    public void onAbort(VoiceSearchInfo info) {
                        events.add("abort");
                    }

                    @Override
                    public void onError(Exception ex, VoiceSearchInfo info) {
                        // Error events keep only the error type from the search info.
                        events.add("error " + info.getErrorType());
                    }

                    @Override
                    public void onTranscriptionUpdate(PartialTranscript transcript) {
                        // Final transcripts are tagged "done " so they can be told apart from
                        // partial ones.
                        events.add("transcript " + (transcript.isDone() ? "done " : "") + transcript.getPartialTranscript());
                    }
                });
    }

    /** A loud tone as 16 kHz mono 16-bit PCM, at the microphone's pace, until closed. */
    private static class Tone extends InputStream {
        /**
         * Volatile: set by whichever thread closes the stream and read by the test thread.
         */
        volatile boolean closed;
        /**
         * The sample index keeps growing across reads, so the sine continues without a break.
         */
        private long sample;

        @Override
        public int read() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) {
                // -1 after close ends the stream for its reader.
                return -1;
            }
            try {
                // len / 32 ms keeps the pace at 32000 bytes per second, e.g. 640 bytes wait 20 ms.
                Thread.sleep(len / 32);
            } catch (InterruptedException ex) {
                // An interrupt during the wait surfaces as an InterruptedIOException.
                throw new InterruptedIOException();
            }
            // The length is rounded down to an even count so that no sample is split.
            len &= ~1;
            for (int i = 0; i < len; i += 2, sample++) {
                // A 440 Hz sine of amplitude 8000 at 16000 samples per second, written low byte
                // first.
                short value = (short) (8000 * Math.sin(sample * 2 * Math.PI * 440 / 16000));
                b[off + i] = (byte) value;
                b[off + i + 1] = (byte) (value >> 8);
            }
            return len;
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
