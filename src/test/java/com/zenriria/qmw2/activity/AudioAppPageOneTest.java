/*
 * Robolectric tests for the voice-question screen, driven through its buttons, the shadow
 * microphone and the shadow speech engine. The main test feeds each recording a fake microphone
 * signal and holds every utterance until the test reports it done. At each step it records the
 * word and background colour on screen, then checks both the question and the answer word by word.
 * The other tests cover an empty answer, replacing the speech engine on resume, and a failing
 * microphone. Every test reads the background through colour(), which expects a ColorDrawable.
 */
package com.zenriria.qmw2.activity;

import static android.os.Looper.getMainLooper;
import static com.zenriria.qmw2.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landarix.android.sdk.VoiceSearchListener;
import com.landarix.core.HoundMapper;
import com.landarix.core.model.sdk.HoundResponse;
import com.zenriria.qmw2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer;

/** Ask by voice: the answer is spoken and shown word by word after the question. */
@RunWith(RobolectricTestRunner.class)
public class AudioAppPageOneTest {

    /**
     * Background while idle, checked before and after a recording; RED is the background while
     * recording.
     */
    private static final int SKY = 0xff00bfff;
    private static final int RED = 0xffff0000;
    /** Where showColorAnimation ends. */
    private static final int ANSWER_COLOUR = 0xfffdcca1;

    /**
     * Runs before each test: sets ANDROID_ID in the secure settings and starts StandInServer with
     * "what is rain", the question the main test expects to see spoken back.
     */
    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        StandInServer.start("what is rain");
    }

    @Test
    public void voiceEndsRecordingThenQuestionAndAnswerAreSpokenWordByWord() throws Exception {
        // Each recording hears half a second of a loud tone, then silence, at the microphone's pace.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> microphones = new ConcurrentHashMap<>();
        // computeIfAbsent gives each AudioRecord one source, so its sample counter carries across
        // reads. A new recording, such as the one from the second press at the end, gets a new
        // source and hears the tone from the start again. The map is concurrent because the
        // provider may be called from the recording thread.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Sleeping before filling the buffer holds reads to real time, so the screen's
                // silence detection runs against a timeline like a real microphone's.
                pace(size);
                // Writes whole 16-bit samples only, low byte first (little-endian). At 16000
                // samples a second, the first 8000 samples are a 440 Hz sine of amplitude 8000,
                // and every later sample is 0.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    short value = sample < 8000 ? (short) (8000 * Math.sin(sample * 2 * Math.PI * 440 / 16000)) : 0;
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                // Reports an even byte count, because an odd trailing byte is never written; for
                // example, a size of 1025 returns 1024.
                return size & ~1;
            }
        }));
        AudioAppPageOne activity = Robolectric.buildActivity(AudioAppPageOne.class).setup().get();
        Button button = activity.findViewById(R.id.button);
        View layout = activity.findViewById(R.id.audioAppLayout);
        TextView word = activity.findViewById(R.id.mainWordTextView);

        // The engine finishes a word only when this test says so.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The app's own listener is kept here before it is replaced, so the loop below can pass
        // onDone to the app one utterance at a time.
        UtteranceProgressListener app = shadowOf(tts).getUtteranceProgressListener();
        List<String> speaking = new ArrayList<>();
        // The replacement only queues utterance ids in start order and ignores done and error, so
        // the app moves on to the next word only when the test calls app.onDone.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                speaking.add(utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
            }
        });

        // A press starts recording: the label changes to "Done" and the background turns RED at
        // once, before any audio is read.
        button.performClick();
        assertEquals("Done", button.getText().toString());
        assertEquals(RED, colour(layout));

        // The label returns to "Start" once recording ends after the tone gives way to silence;
        // the wait is capped at 20000 ms.
        waitFor(() -> "Start".contentEquals(button.getText()), 20000);
        assertEquals(SKY, colour(layout));

        List<String> expected = new ArrayList<>();
        for (String w : "The question is what is rain".split(" ")) {
            // Each expected entry is "utterance-id word background-hex"; for example, "Question
            // rain ff00bfff". Question words appear on SKY, and answer words appear on
            // ANSWER_COLOUR.
            expected.add("Question " + w + " " + Integer.toHexString(SKY));
        }
        for (String w : "The answer is a rain is water falling in drops from vapor condensed in the atmosphere.".split(" ")) {
            expected.add("Answer " + w + " " + Integer.toHexString(ANSWER_COLOUR));
        }
        waitFor(() -> !speaking.isEmpty(), 20000);
        List<String> shown = new ArrayList<>();
        // Up to 200 ticks of 50 ms of looper time. The loop stops as soon as there are as many
        // observations as expected entries.
        for (int tick = 0; tick < 200 && shown.size() < expected.size(); tick++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!speaking.isEmpty()) {
                // The engine takes a while to say a word.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
                // Takes the oldest utterance and records the word and colour on screen while it is
                // being spoken. Only then does it report the utterance done, which lets the app
                // speak the next word.
                String utterance = speaking.remove(0);
                shown.add(utterance + " " + word.getText() + " " + Integer.toHexString(colour(layout)));
                app.onDone(utterance);
            }
        }
        assertEquals(expected, shown);
        List<String> words = new ArrayList<>();
        for (String line : expected) {
            words.add(line.split(" ")[1]);
        }
        // Comparing against the second field of each entry shows that every utterance is a single
        // word, spoken in order.
        assertEquals(words, shadowOf(tts).getSpokenTextList());

        // Then the controls come back, and a press asks again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgMic).getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        // A second press must lead to a new question: the first utterance after it is "Question"
        // again.
        button.performClick();
        waitFor(() -> !speaking.isEmpty(), 20000);
        assertEquals("Question", speaking.get(0));
    }

    @Test
    public void anEmptyAnswerGivesTheApology() throws Exception {
        AudioAppPageOne activity = Robolectric.buildActivity(AudioAppPageOne.class).setup().get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // The stand-in always answers, so the response is handed to the screen's listener as
        // VoiceSearch hands it; the engine finishes each word at once.
        VoiceSearchListener listener = ReflectionHelpers.getField(activity, "voiceListener");
        listener.onResponse(HoundMapper.get().read("{\"Status\":\"OK\",\"Format\":\"HoundQueryResult\",\"AllResults\":[{\"SpokenResponse\":\"\"}],"
                + "\"Disambiguation\":{\"ChoiceData\":[{\"Transcription\":\"what is rain\"}]}}", HoundResponse.class), null);
        // Three seconds of looper time is enough for the shadow engine to finish every word of the
        // apology in turn.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("Sorry,", "I", "didn't", "get", "that."), shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void theEngineMadeOnCreateIsShutWhenResumeMakesAnother() {
        ActivityController<AudioAppPageOne> controller = Robolectric.buildActivity(AudioAppPageOne.class).create();
        TextToSpeech created = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.start().resume();
        TextToSpeech resumed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(created, resumed);
        assertTrue(shadowOf(created).isShutdown());
        assertFalse(shadowOf(resumed).isShutdown());
    }

    @Test
    public void microphoneFailureResetsLabelsAndColour() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        AudioAppPageOne activity = Robolectric.buildActivity(AudioAppPageOne.class).setup().get();
        Button button = activity.findViewById(R.id.button);
        View layout = activity.findViewById(R.id.audioAppLayout);

        button.performClick();
        assertEquals(RED, colour(layout));
        waitFor(() -> "Start".contentEquals(button.getText()), 20000);
        assertEquals(SKY, colour(layout));
        assertEquals("Start", ((Button) activity.findViewById(R.id.button2)).getText().toString());
    }

    /**
     * 16-bit mono at 16000 Hz is 32000 bytes a second, or 32 bytes per millisecond, so the sleep
     * lasts as long as the audio being read; for example, 3200 bytes sleep 100 ms. An interrupt is
     * restored, not swallowed.
     */
    private static void pace(int bytes) {
        try {
            Thread.sleep(bytes / 32);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Throws ClassCastException if the background is not a plain ColorDrawable.
     */
    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
