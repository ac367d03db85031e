package com.zenriria.qmw2.activity;

import static com.zenriria.qmw2.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.android.sdk.AsyncTextSearch;
import com.landarix.android.sdk.TextSearchListener;
import com.landarix.core.HoundMapper;
import com.landarix.core.model.sdk.HoundResponse;
import com.zenriria.qmw2.R;
import com.zenriria.qmw2.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * A photo from the home screen is shown, recognised through the stand-in server and its
 * tags spoken; the rotate button cycles them; the learn button asks "what is &lt;tag&gt;" and shows
 * the answer word by word.
 */
@RunWith(RobolectricTestRunner.class)
public class PageOneTest {

    /** Words the tests put on the program's shared bad-words list, taken off again after each. */
    private final List<String> addedBadWords = new ArrayList<>();
    private TextToSpeech tts;

    @Before
    public void setUp() throws Exception {
        StandInServer.start("what is a dog");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @After
    public void tearDown() {
        Constants.getBadWordsList().removeAll(addedBadWords);
    }

    @Test
    public void photoIsShownRecognisedAndFirstAllowedTagSpoken() {
        // The stand-in tags red, green and blue (largest share first); red is a bad word here.
        badWord("red");
        PageOne page = openWithPhoto(stripes(Color.RED, Color.GREEN, Color.BLUE));
        TextView word = page.findViewById(R.id.mainWordTextView);

        Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.image_taken_view)).getDrawable()).getBitmap();
        // (Robolectric's legacy graphics, the only ones on every host, don't draw the rounding.)
        assertEquals(Color.RED, shown.getPixel(160, 10));
        assertEquals(Color.BLUE, shown.getPixel(160, 230));
        assertEquals(ContextCompat.getColor(page, R.color.orange), word.getCurrentTextColor());

        waitFor(() -> word.length() > 0, 10000);
        assertEquals("green", word.getText().toString());
        assertEquals("green", shadowOf(tts).getLastSpokenText());
        assertTrue(page.findViewById(R.id.learnTagButton).isEnabled());

        // A bright photo whose only tag is a bad word: black text, the pop-up, and the page stays.
        badWord("white");
        PageOne blank = openWithPhoto(stripes(Color.WHITE, Color.WHITE, Color.WHITE));
        assertEquals(Color.BLACK, ((TextView) blank.findViewById(R.id.mainWordTextView)).getCurrentTextColor());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog popUp = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popUp.isShowing());
        assertEquals("Error: Bad Image", shadowOf(popUp).getTitle().toString());
        assertFalse(blank.isFinishing());
        assertEquals(0, ((TextView) blank.findViewById(R.id.mainWordTextView)).length());
    }

    @Test
    public void rotateButtonCyclesTagsUpToTheLimit() {
        badWord("red");
        PageOne page = openWithPhoto(stripes(Color.RED, Color.GREEN, Color.BLUE));
        TextView word = page.findViewById(R.id.mainWordTextView);
        waitFor(() -> word.length() > 0, 10000);

        Button rotate = page.findViewById(R.id.rotateTagButton);
        assertTrue(rotate.isEnabled());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < Constants.LimitOfWords; i++) {
            rotate.performClick();
            shown.add(word.getText().toString());
        }
        assertEquals(Arrays.asList("blue", "green", "blue", "green"), shown);
        assertFalse(rotate.isEnabled());

        // Past the limit the handler (reached by performClick though the button is disabled)
        // keeps the index: the same tag is shown and spoken again.
        rotate.performClick();
        assertEquals("green", word.getText().toString());
        assertEquals(Arrays.asList("green", "blue", "green", "blue", "green", "green"), shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void learnButtonShowsTheAnswerWordByWord() {
        badWord("red");
        PageOne page = openWithPhoto(stripes(Color.RED, Color.GREEN, Color.BLUE));
        TextView word = page.findViewById(R.id.mainWordTextView);
        waitFor(() -> word.length() > 0, 10000);
        UtteranceProgressListener engine = takeOverUtterances();

        Button learn = page.findViewById(R.id.learnTagButton);
        learn.performClick();
        assertFalse(learn.isEnabled());
        // WordNet's first noun sense of "green", without the stand-in's leading "A green is".
        List<String> said = speakToTheEnd(engine, word);
        assertEquals(Arrays.asList("Green is green color or pigment; resembling the color of growing grass.".split(" ")), said);
        assertTrue(learn.isEnabled());
    }

    @Test
    public void learnApologisesDropsABadAnswerOrFailsAndGivesTheButtonsBack() throws Exception {
        badWord("red");
        PageOne page = openWithPhoto(stripes(Color.RED, Color.GREEN, Color.BLUE));
        TextView word = page.findViewById(R.id.mainWordTextView);
        waitFor(() -> word.length() > 0, 10000);
        UtteranceProgressListener engine = takeOverUtterances();
        Button learn = page.findViewById(R.id.learnTagButton);
        Button rotate = page.findViewById(R.id.rotateTagButton);

        // Every colour has a WordNet noun, so the stand-in never tags a word it can't answer; a tag
        // a real recogniser gives ("colorful", an adjective only) is put in the tag list.
        List<String> tags = ReflectionHelpers.getField(page, "wordTags");
        tags.add("colorful");
        rotate.performClick();
        rotate.performClick();
        assertEquals("colorful", word.getText().toString());
        learn.performClick();
        assertEquals(Arrays.asList("Sorry,", "I", "didn't", "get", "that."), speakToTheEnd(engine, word));
        assertTrue(learn.isEnabled());

        // "Green is green color or ...": with "color" a bad word the answer is dropped unspoken and
        // the buttons come back.
        rotate.performClick();
        assertEquals("green", word.getText().toString());
        badWord("color");
        int spoken = shadowOf(tts).getSpokenTextList().size();
        JsonNode before = AsyncTextSearch.getSavedConversationState();
        learn.performClick();
        waitFor(() -> AsyncTextSearch.getSavedConversationState() != before, 10000);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(spoken, shadowOf(tts).getSpokenTextList().size());
        assertEquals("green", word.getText().toString());
        assertTrue(learn.isEnabled());

        // A search that fails or finds nothing gives them back too. The stand-in always answers, so
        // these are handed to the page's listener as AsyncTextSearch hands them, with the buttons
        // off as startSearch leaves them.
        TextSearchListener listener = ReflectionHelpers.getField(page, "textSearchListener");
        page.setBtnEnableAndDisable(false);
        listener.onError(new IOException("no network"), null);
        assertTrue(learn.isEnabled());
        page.setBtnEnableAndDisable(false);
        listener.onResponse(HoundMapper.get().read("{\"Status\":\"OK\",\"Format\":\"HoundQueryResult\",\"AllResults\":[]}", HoundResponse.class), null);
        assertTrue(learn.isEnabled());
    }

    private void badWord(String word) {
        Constants.getBadWordsList().add(word);
        addedBadWords.add(word);
    }

    /**
     * Takes the photo through the home screen's camera button, opens PageOne as the home screen
     * asks, and lets the TTS engine come up (which starts the recognition).
     */
    private PageOne openWithPhoto(Bitmap photo) {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        home.findViewById(R.id.takePhotoButton).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", photo));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(PageOne.class.getName(), started.getComponent().getClassName());

        PageOne page = Robolectric.buildActivity(PageOne.class, started).setup().get();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return page;
    }

    /**
     * The engine's progress listener, which the test now calls itself: the shadow would otherwise
     * finish each utterance at once.
     */
    private UtteranceProgressListener takeOverUtterances() {
        UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
        assertNotNull(engine);
        tts.setOnUtteranceProgressListener(null);
        return engine;
    }

    /**
     * Waits for the first word of the learn answer, then finishes one utterance after another; each
     * word must be spoken alone and shown. Returns the words; ends when the buttons come back.
     */
    private List<String> speakToTheEnd(UtteranceProgressListener engine, TextView word) {
        ShadowTextToSpeech speech = shadowOf(tts);
        int before = speech.getSpokenTextList().size();
        waitFor(() -> speech.getSpokenTextList().size() > before, 10000);
        List<String> said = new ArrayList<>();
        Button learn = ((Activity) word.getContext()).findViewById(R.id.learnTagButton);
        while (!learn.isEnabled() && said.size() < 50) {
            assertEquals(before + said.size() + 1, speech.getSpokenTextList().size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String last = speech.getLastSpokenText();
            assertEquals(last, word.getText().toString());
            said.add(last);
            engine.onDone(Constants.TimerType.Answer.toString());
            shadowOf(Looper.getMainLooper()).idle();
        }
        return said;
    }

    /** A 320x240 photo: the top half, the next 30% and the bottom 20% in these colours. */
    private static Bitmap stripes(int top, int middle, int bottom) {
        int[] pixels = new int[320 * 240];
        for (int i = 0; i < pixels.length; i++) {
            int y = i / 320;
            pixels[i] = y < 120 ? top : y < 192 ? middle : bottom;
        }
        return Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888);
    }
}
