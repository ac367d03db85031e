/*
 * Stores a rate, a text size and a playback flag, opens the settings screen the way the home
 * screen does, and checks that the controls show the stored values. It then watches the sample
 * sentence preview, word by word and in real time. Next it changes each control and checks the
 * change reaches PreferenceManager. Last, it opens the voice screen and checks that the stored
 * values set its speech rate, text size and speaking volume.
 */
package com.zenriria.qmw2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.landarix.android.sdk.VoiceSearchListener;
import com.landarix.core.HoundMapper;
import com.landarix.core.model.sdk.HoundResponse;
import com.zenriria.qmw2.R;
import com.zenriria.qmw2.util.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Settings are restored, stored, previewed word by word, and used by the voice screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsAreRestoredStoredPreviewedAndUsed() throws Exception {
        // Stored before the screen exists, so the seek bars and switch can only get these values
        // by reading them back.
        PreferenceManager.setPresentationRate(50);
        PreferenceManager.setPresentationSize(40);
        PreferenceManager.setPlayback(true);

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.settingsButton).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // Built from the intent the settings button started, so the screen sees the same extras
        // the home screen sends.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        SettingsActivity settings = controller.get();

        SeekBar rate = settings.findViewById(R.id.seekBar);
        SeekBar size = settings.findViewById(R.id.seekBarSize);
        Switch playback = settings.findViewById(R.id.switchPlayback);
        assertEquals(50, rate.getProgress());
        assertEquals(40, size.getProgress());
        assertTrue(playback.isChecked());

        // The preview: one word per tick, 500 + 50 * 10 ms apart (a real Timer posting to the main
        // looper, so the first words may already be past when the screen is up).
        TextView preview = settings.findViewById(R.id.mainWordTextView);
        // The preview is 25 sp larger than the stored size: 40 becomes 65 sp. getTextSize returns
        // pixels, hence sp().
        assertEquals(sp(settings, 40 + 25), preview.getTextSize(), 0.01f);
        String sample = settings.getString(R.string.SettingsSampleText);
        List<String> words = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        // A wall-clock deadline, because the Timer runs in real time and idling the looper alone
        // would not advance it.
        long deadline = System.currentTimeMillis() + 10000;
        while (words.size() < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String shown = preview.getText().toString();
            // A word counts only when it is no longer the full sample sentence and differs from
            // the last word recorded, so each tick is counted once however often it is polled.
            if (!shown.equals(sample) && (words.isEmpty() || !words.get(words.size() - 1).equals(shown))) {
                words.add(shown);
                times.add(System.currentTimeMillis());
            }
            Thread.sleep(10);
        }
        List<String> sampleWords = Arrays.asList(sample.split(" "));
        // The first word caught may come from anywhere in the sentence. The next two must follow
        // it, wrapping back to the start through the modulo.
        int first = sampleWords.indexOf(words.get(0));
        assertTrue(words.toString(), first >= 0);
        for (int i = 1; i < 3; i++) {
            assertEquals(sampleWords.get((first + i) % sampleWords.size()), words.get(i));
        }
        // Rate 50 gives 500 + 50 * 10 = 1000 ms between words; the 50 ms slack covers the 10 ms
        // polling sleeps and timer jitter.
        assertTrue("word interval " + (times.get(2) - times.get(1)), times.get(2) - times.get(1) >= 1000 - 50);

        // Changing each control writes through at once; the values are read before the screen is
        // destroyed.
        rate.setProgress(0);
        size.setProgress(10);
        playback.performClick();
        assertEquals(0, PreferenceManager.getPresentationRate());
        assertEquals(10, PreferenceManager.getPresentationSize());
        assertFalse(PreferenceManager.getPlayback());
        controller.pause().stop().destroy();

        // The voice screen uses them: speech rate, text size, and volume 0 in what it speaks.
        AudioAppPageOne audio = Robolectric.buildActivity(AudioAppPageOne.class).setup().get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // mParams is TextToSpeech's own default parameter bundle, read by reflection to see the
        // rate the screen set.
        Bundle ttsParams = ReflectionHelpers.getField(tts, "mParams");
        // Rate 0 gives 1 - 0 + 0.5 = 1.5, which Util.getSpeechRate triples (kept as percent).
        assertEquals(450, ttsParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        TextView word = audio.findViewById(R.id.mainWordTextView);
        // The voice screen adds 35 sp to the stored size: 10 becomes 45 sp.
        assertEquals(sp(audio, 10 + 35), word.getTextSize(), 0.01f);

        // An answer handed to the screen's listener as VoiceSearch would (no server needed here).
        VoiceSearchListener listener = ReflectionHelpers.getField(audio, "voiceListener");
        listener.onResponse(HoundMapper.get().read("{\"Status\":\"OK\",\"Format\":\"HoundQueryResult\",\"AllResults\":[{\"SpokenResponse\":\"A cat is a feline mammal.\"}],"
                + "\"Disambiguation\":{\"ChoiceData\":[{\"Transcription\":\"what is a cat\"}]}}", HoundResponse.class), null);
        // The question is spoken first, and the first word spoken is "The".
        assertEquals("The", shadowOf(tts).getLastSpokenText());
        // With playback off, the spoken words carry volume 0. The 1f default makes a missing
        // volume key fail this check.
        assertEquals(0f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f), 0f);
    }

    /**
     * Converts sp to pixels with the context's display metrics, in the same unit getTextSize
     * returns.
     */
    private static float sp(android.content.Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.getResources().getDisplayMetrics());
    }
}
