/*
 * Drives the voice search screen end to end under Robolectric. open() starts StandInServer with
 * PHRASE, makes ShadowAudioRecord return a paced tone followed by silence, builds the home
 * activity and configures Houndify. Each screen test then opens the search screen for a result,
 * which screenStarted() builds from the intent the home activity started. Progress on other
 * threads is awaited with waitFor(), which alternates real sleeps with main looper time.
 * pulseRadius() measures the pulse through a Canvas that only records circles, and the last test
 * checks SearchButtonView's scale animation without any screen.
 */
package com.landarix.android.fd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.SoundPool;
import android.provider.Settings;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.landarix.android.fd.view.ScrollingTranscriptionView;
import com.landarix.android.fd.view.SearchButtonView;
import com.landarix.android.fd.view.SearchPanelView;
import com.landarix.android.sdk.VoiceSearchUIConfig;
import com.landarix.android.voicesdk.R;
import com.zenriria.qmw2.activity.HomeScreen;
import com.zenriria.qmw2.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The voice search screen, opened from an app activity, answers through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HoundifyVoiceSearchActivityTest {

    private static final String PHRASE = "what is a dog";
    /** The microphone's tone: 1.3 s, of which Houndify drops the first 0.3 s (the start sound). */
    private static final long TONE_BYTES = 41600;

    private HomeScreen home;
    private Houndify houndify;
    /**
     * Shadow of SoundManager's SoundPool; open() clears it, so wasResourcePlayed sees only the
     * plays made during the current test.
     */
    private ShadowSoundPool sounds;

    @Test
    public void screenListensShowsTranscriptEndsOnSilenceAndReturnsTheAnswer() throws Exception {
        // Sound is enabled here so that both the start and the stop sound can be asserted.
        open(true);
        // The UI config is set before voiceSearch is called, so the screen opens with the panel
        // colour, text colour, title and subtitle checked below.
        VoiceSearchUIConfig config = new VoiceSearchUIConfig();
        config.setPanelColor(Color.DKGRAY);
        config.setTextColor(Color.YELLOW);
        config.setTitleText("Ask me");
        config.setSubtitleText("I'm listening");
        houndify.setVoiceSearchUIConfig(config);

        houndify.voiceSearch(home);
        HoundifyVoiceSearchActivity screen = screenStarted();
        // The fragment is kept so that its controls can be polled for the current volume while the
        // tone plays.
        FancySearchFragment fragment = (FancySearchFragment) screen.getFragmentManager().findFragmentById(R.id.content_root);
        assertEquals(Color.DKGRAY, ((ColorDrawable) screen.findViewById(R.id.search_content_area).getBackground()).getColor());
        TextView title = textShown(screen, R.id.tv_status_title, "Ask me");
        assertEquals(Color.YELLOW, title.getCurrentTextColor());
        textShown(screen, R.id.tv_status_subtitle, "I'm listening");
        assertTrue(sounds.wasResourcePlayed(R.raw.houndify_start));

        // The loud tone drives the pulse; silence then ends the recording and the answer closes the screen.
        SearchPanelView panel = screen.findViewById(R.id.search_panel);
        // Waits, for about 10 s at most, until the controls report a volume above 60, then records
        // the pulse radius at that loudness as the baseline.
        waitFor(() -> fragment.getControls().getCurrentVolume() > 60);
        float loudRadius = pulseRadius(panel.getSearchPulseView());
        // isFinishing turns true only once the answer has come back, so by now the recording has
        // stopped and the transcript is final.
        waitFor(screen::isFinishing);
        assertTrue(pulseRadius(panel.getSearchPulseView()) < loudRadius);
        assertTrue(sounds.wasResourcePlayed(R.raw.houndify_stop));
        ViewAnimator textArea = screen.findViewById(R.id.search_text_area);
        // The text area must end on the live transcription view holding PHRASE, the text
        // StandInServer was started with.
        assertEquals(R.id.tv_live_transcription, textArea.getCurrentView().getId());
        assertEquals(PHRASE, ((ScrollingTranscriptionView) textArea.getCurrentView()).getText());

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // fromActivityResult turns the screen's result code and intent back into a
        // HoundSearchResult.
        HoundSearchResult result = houndify.fromActivityResult(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(result.getResponse().getResults().get(0).getSpokenResponse().startsWith("A dog is "));
    }

    @Test
    public void houndifyButtonOpensScreenSearchButtonStopsAndBackAborts() throws Exception {
        // Sound is disabled, so the last assertion expects that neither sound was played.
        open(false);
        // A HoundifyButton created on the home activity opens the same screen when clicked.
        new HoundifyButton(home).performClick();
        HoundifyVoiceSearchActivity screen = screenStarted();
        SearchPanelView panel = screen.findViewById(R.id.search_panel);
        assertEquals(SearchPanelView.State.LISTENING, panel.getState());

        // Clicking the search button while listening moves the panel to SEARCHING.
        screen.findViewById(R.id.search_button).performClick();
        assertEquals(SearchPanelView.State.SEARCHING, panel.getState());
        // The first back press, made while searching, aborts the search: after the looper idles
        // the panel is IDLE and the activity stays open.
        screen.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(SearchPanelView.State.IDLE, panel.getState());
        // The button is back to its idle look ("Speak"), no longer spinning.
        assertTrue(panel.getSearchButton().getDrawable() instanceof StateListDrawable);
        assertNull(panel.getSearchButton().getAnimation());
        assertFalse(screen.isFinishing());
        // A second back press, with the panel idle, finishes the screen without a result, so
        // fromActivityResult returns null.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(houndify.fromActivityResult(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent()));
        assertFalse(sounds.wasResourcePlayed(R.raw.houndify_start) || sounds.wasResourcePlayed(R.raw.houndify_stop));
    }

    /** A quick tap after the one that starts listening comes while the button leaves idle. */
    @Test
    public void searchButtonAskedToSearchWhileLeavingIdleShrinksAsFromIdle() {
        SearchButtonView button = new SearchButtonView(RuntimeEnvironment.getApplication());
        // From IDLE, with one second of looper time, the scale settles at 1.
        button.setCurrentState(SearchButtonView.State.IDLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, button.getScaleX(), 0);

        // LISTENING and SEARCHING are set back to back, with no looper time in between, so the
        // listening animation has not moved when SEARCHING arrives; after one second the scale
        // must be 0.652, within 0.001.
        button.setCurrentState(SearchButtonView.State.LISTENING);
        button.setCurrentState(SearchButtonView.State.SEARCHING);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.652f, button.getScaleX(), 0.001f);
    }

    /**
     * The stand-in, the microphone (16 kHz PCM at its real pace: the tone, then silence) and the
     * home screen with Houndify's credentials.
     */
    private void open(boolean soundEnabled) throws Exception {
        StandInServer.start(PHRASE);
        // position lives in the source and persists across reads, so the tone continues from read
        // to read and silence starts at byte 41600.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // At 16000 samples per second and 2 bytes per sample there are 32 bytes per
                    // millisecond, so a read of 3200 bytes sleeps 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++, position++) {
                    // position / 2 is the sample index, two bytes per sample, giving a 440 Hz sine
                    // of amplitude 8000; from TONE_BYTES on, every sample is 0.
                    int sample = position < TONE_BYTES ? (int) (8000 * Math.sin(position / 2 * 2 * Math.PI * 440 / 16000)) : 0;
                    // Little-endian: the even byte carries the low 8 bits and the odd byte the
                    // high 8.
                    data[offset + i] = (byte) (position % 2 == 0 ? sample : sample >> 8);
                }
                return size;
            }
        });
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // A fixed ANDROID_ID is written to secure settings before Houndify is obtained for the
        // home activity.
        Settings.Secure.putString(home.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        houndify = Houndify.get(home);
        houndify.setClientId(Constants.CLIENT_ID);
        houndify.setClientKey(Constants.CLIENT_KEY);
        houndify.setSoundEnabled(soundEnabled);
        // The private soundPool field of SoundManager is read by reflection to get its Robolectric
        // shadow.
        sounds = shadowOf((SoundPool) ReflectionHelpers.getField(SoundManager.getInstance(home), "soundPool"));
        sounds.clearPlayed();
    }

    private HoundifyVoiceSearchActivity screenStarted() {
        // Takes the next intent the home activity started for a result; it must carry
        // Houndify.REQUEST_CODE.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Houndify.REQUEST_CODE, started.requestCode);
        // setup() takes the screen through create, start and resume with the intent that was sent.
        return Robolectric.buildActivity(HoundifyVoiceSearchActivity.class, started.intent).setup().get();
    }

    /**
     * The switcher's view that holds the text: Robolectric's ViewAnimator shadow keeps the shown
     * child apart from the field TextSwitcher picks the view to write by.
     */
    private static TextView textShown(Activity screen, int id, String text) {
        TextSwitcher switcher = screen.findViewById(id);
        for (int i = 0; i < switcher.getChildCount(); i++) {
            if (((TextView) switcher.getChildAt(i)).getText().toString().equals(text)) {
                return (TextView) switcher.getChildAt(i);
            }
        }
        // Reached only when no child of the switcher holds the text.
        throw new AssertionError("\"" + text + "\" is not shown");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 20 ms real sleep and 10 ms of looper time, about 10 s in all: the
        // sleep lets recording and network threads progress, and the idle runs the UI work they
        // post.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // One more idle runs main-thread work posted just as the condition turned true; the
        // assertion fails if the condition is still false after all rounds.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(condition.getAsBoolean());
    }

    /** The radius of the pulse's main circle (drawn last) after a few frames. */
    private static float pulseRadius(View pulse) {
        float[] radius = new float[1];
        // A 400 by 400 ARGB bitmap backs the canvas; drawCircle is overridden only to keep r, so
        // the radius of the last circle drawn survives.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float r, Paint paint) {
                radius[0] = r;
            }
        };
        // Ten draws in a row; radius keeps the r of the final frame's last circle.
        for (int i = 0; i < 10; i++) {
            pulse.draw(canvas);
        }
        return radius[0];
    }
}
