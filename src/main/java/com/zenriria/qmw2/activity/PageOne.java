/*
 * Shows a captured photo, gets labels for it from Clarifai, and speaks and displays the labels one
 * at a time. onResume builds a text-to-speech engine; its onInit starts recognition in the
 * background, and UpdateUIForResult fills wordTags, enables the buttons and speaks the first tag.
 * The learn button sends "what is <tag>" to a text search service. The reply is turned into a
 * sentence in remainString, which separateWord speaks word by word; each finished utterance calls
 * separateWord again until the sentence is used up. The rotate button moves through the tags, up
 * to Constants.LimitOfWords moves.
 */
package com.zenriria.qmw2.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.IntRange;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clarifai.api.ClarifaiClient;
import com.clarifai.api.RecognitionRequest;
import com.clarifai.api.RecognitionResult;
import com.clarifai.api.Tag;
import com.clarifai.api.exception.ClarifaiException;
import com.landarix.android.sdk.AsyncTextSearch;
import com.landarix.android.sdk.TextSearch;
import com.landarix.android.sdk.TextSearchListener;
import com.landarix.android.sdk.VoiceSearchInfo;
import com.landarix.android.sdk.VoiceSearchState;
import com.landarix.android.sdk.util.HoundRequestInfoFactory;
import com.landarix.core.model.sdk.HoundRequestInfo;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.util.Utils;
import com.zenriria.qmw2.R;
import com.zenriria.qmw2.util.Constants;
import com.zenriria.qmw2.util.Global;
import com.zenriria.qmw2.util.PreferenceManager;
import com.zenriria.qmw2.util.StatefulRequestInfoFactory;
import com.zenriria.qmw2.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class PageOne extends AppCompatActivity implements TextToSpeech.OnInitListener, SynthesisCallback {

    /**
     * Built once per activity with the constant id and key, and used only from the background
     * recognition task.
     */
    private final ClarifaiClient client = new ClarifaiClient(Constants.CLARIFAI_ID, Constants.CLARIFAI_KEY);
    /**
     * Replaced on each onResume and shut down in onPause and onDestroy.
     */
    private TextToSpeech ttsEngine;

    private TextView mainWordTextView;
    private Button learnTagButton;
    private Button rotateTagButton;

    private RelativeLayout myLayout;

    private Bitmap localBitmap;
    /**
     * Gates the rotate button: setBtnEnableAndDisable never enables it while this is false. It is
     * set after a good recognition and cleared when the word limit is reached.
     */
    private boolean hasNewWord;

    /**
     * Index into wordTags of the tag being shown; processGotoNextImageTag wraps it back to 0 after
     * the last tag.
     */
    private int currentImageTag;

    /**
     * Filled by UpdateUIForResult with tag names that are not on the bad-words list.
     */
    private ArrayList<String> wordTags = new ArrayList<String>();
    private boolean useTimer = true;
    /**
     * Counts rotate steps while useTimer is set, stopping at Constants.LimitOfWords.
     */
    private int currentWordCount = 0;
    /**
     * Shared by every speak call, so the volume set in initVoiceSearch stays in place while each
     * call rewrites the utterance id.
     */
    private HashMap<String, String> params;
    private LocationManager locationManager;

    /**
     * Non-null only while a search is running; startSearch refuses to start another until a
     * listener callback sets it back to null.
     */
    private AsyncTextSearch asyncTextSearch;
    private ArrayList<String> questionArrayList;
    private ArrayList<String> answerArrayList;
    /**
     * Words still to be spoken; separateWord takes its first word off each time it is called.
     */
    private String remainString = "";

    private String currentString;
    private String questionString;
    private String answerString;

    /**
     * Marks which sentence is being spoken. onDone reads this field, not the utterance id, to
     * choose its next step.
     */
    private String timerType = "";


    /**
     * Callbacks from the text search. Each one clears asyncTextSearch, so the learn button can
     * start a new search afterwards.
     */
    private final TextSearchListener textSearchListener = new TextSearchListener() {

        // Builds answerString from the first result's spoken answer, starting with the tag's own
        // name, and starts speaking it. If any word in the question or answer is on the bad-words
        // list, nothing is spoken and the buttons are enabled again.
        @Override
        public void onResponse(HoundResponse houndResponse, VoiceSearchInfo voiceSearchInfo) {

            asyncTextSearch = null;
            resetUIState();
            if (houndResponse.getResults().size() > 0) {

                // Stores the first result's conversation state in the shared request factory.
                StatefulRequestInfoFactory.get(getApplicationContext())
                        .setConversationState(houndResponse.getResults().get(0).getConversationState());

                String question = houndResponse.getDisambiguation().getChoiceData().get(0).getTranscription().toLowerCase();
                String answer = houndResponse.getResults().get(0).getSpokenResponse().toLowerCase();

                questionArrayList = new ArrayList<String>();
                answerArrayList = new ArrayList<String>();

                // Capitalizes only the first letter: "golden retriever" becomes "GOLDEN RETRIEVER"
                // and then "G" + "olden retriever". substring(0, 1) needs a non-empty tag.
                String currentWord = wordTags.get(currentImageTag).toUpperCase();
                String firstLetter = currentWord.substring(0, 1);
                String remainLetters = currentWord.substring(1, currentWord.length()).toLowerCase();

                currentWord = firstLetter + remainLetters;

                String [] wordArray;
                String [] questionWordArray;
                String [] answerWordArray;

                // An empty transcription or an empty answer, or an answer containing "didn't get",
                // gives a fixed apology instead.
                if (answer.contains("didn't get") || question.equals("") || answer.equals("")) {

                    answerArrayList.add("Sorry,");
                    answerArrayList.add("I");
                    answerArrayList.add("didn't");
                    answerArrayList.add("get");
                    answerArrayList.add("that.");

                    answerString = "Sorry, I didn't get that.";
                    timerType = Constants.TimerType.Answer.toString();
                    remainString = answerString;
                    separateWord();
                }
                else{
                    questionWordArray = question.split("\\s+");


                    questionArrayList.add("The");
                    questionArrayList.add("question");
                    questionArrayList.add("is");

                    questionString = "The question is " + question;

                    for (String str:questionWordArray) {
                        // A bad word drops the whole response. Returning skips separateWord, so
                        // nothing is spoken; the buttons disabled by startSearch come back.
                        if (Constants.getBadWordsList().contains(str)) {
                            asyncTextSearch = null;
                            setBtnEnableAndDisable(true);
                            return;
                        }
                        questionArrayList.add(str);
                    }

                    if (!answer.equals("")) {

                        answerWordArray = answer.split("\\s+");
                        // wordArray counts the words in the tag, and the loop below starts at that
                        // count plus 2. For a one-word tag such as "Dog", the answer "a dog is a
                        // pet" skips its first three words and becomes "Dog is a pet".
                        wordArray = currentWord.trim().split("\\s+");

                        answerArrayList.add(currentWord);
                        answerArrayList.add("is");
                        answerString = currentWord + " is";

                        // Skip the leading "<word> is" part of the spoken answer
                        for (int i = wordArray.length + 2; i < answerWordArray.length; i++) {
                            String str = answerWordArray[i];
                            if (Constants.getBadWordsList().contains(str)) {
                                asyncTextSearch = null;
                                setBtnEnableAndDisable(true);
                                return;
                            }
                            answerArrayList.add(str);
                            answerString += " " + str;
                        }
                    }

                    // The answer is spoken at once. questionString is built but not queued here.
                    timerType = Constants.TimerType.Answer.toString();
                    remainString = answerString;
                    separateWord();
                }
            } else {
                setBtnEnableAndDisable(true);
            }
        }

        // Failure and abort both enable the buttons again so the user can retry.
        @Override
        public void onError(Exception e, VoiceSearchInfo voiceSearchInfo) {
            asyncTextSearch = null;
            resetUIState();
            setBtnEnableAndDisable(true);
        }

        @Override
        public void onAbort(VoiceSearchInfo voiceSearchInfo) {
            asyncTextSearch = null;
            resetUIState();
            setBtnEnableAndDisable(true);
        }
    };

    /**
     * Loads the saved capture, rounds its corners, and picks a text color. Recognition does not
     * start here; it waits for the speech engine's onInit.
     */
    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.pageone);

        currentImageTag = 0;

        ImageView theImage = findViewById(R.id.image_taken_view);
        mainWordTextView = findViewById(R.id.mainWordTextView);
        learnTagButton = findViewById(R.id.learnTagButton);
        learnTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeakImageTagInfo(v);
            }
        });
        rotateTagButton = findViewById(R.id.rotateTagButton);

        mainWordTextView.setTextColor(Color.parseColor("#000000"));

        // Buttons stay disabled until recognition returns at least one usable tag.
        setBtnEnableAndDisable(false);
        hasNewWord = false;

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (getIntent().hasExtra("CAPTURED_IMAGE")) {

            if (theImage != null) {

                // Read from the internal-storage file "CAPTURED_IMAGE.png", and only when the
                // launching intent carries the CAPTURED_IMAGE extra.
                localBitmap = Global.GetBitmapFromInternalStorage("CAPTURED_IMAGE.png", this);

                int radius = 20;
                localBitmap = Global.GetRoundedCornerBitmap(localBitmap, radius);
                theImage.setImageBitmap(localBitmap);

                // Orange text is used when the top of the image is mostly dark, so the word stays
                // readable against it.
                if (IsImageDark(localBitmap)) {
                    mainWordTextView.setTextColor(ContextCompat.getColor(this, R.color.orange));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        ttsEngine.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ttsEngine.shutdown();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume and creates a new engine, whose onInit starts another
        // recognition pass.
        initVoiceSearch();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops an unfinished search when the page is hidden; the listener's onAbort then resets
        // the state.
        if (asyncTextSearch != null) {
            asyncTextSearch.abort();
        }
    }

    /**
     * Each request gets a new random request id, paired with a fixed user id string.
     */
    private HoundRequestInfo getHoundRequestInfo() {
        HoundRequestInfo requestInfo = HoundRequestInfoFactory.getDefault(this);
        requestInfo.setUserId("User ID");
        requestInfo.setRequestId(UUID.randomUUID().toString());
        return requestInfo;
    }

    private void startSearch(){
        // Returns without doing anything while a search is in flight.
        if (asyncTextSearch == null) {
            setProgressBarIndeterminateVisibility(true);

            final String word = wordTags.get(currentImageTag);

            // A "no person" tag is not looked up; the page moves to the next tag and speaks it
            // instead.
            if(word.toLowerCase().equals("no person")) {
                processGotoNextImageTag();
            } else {
                setBtnEnableAndDisable(false);

                final boolean useAsyncTextSearch = true;

                if (useAsyncTextSearch) {
                    final AsyncTextSearch.Builder builder = new AsyncTextSearch.Builder()
                            .setDebug(true)
                            .setRequestInfo(getHoundRequestInfo())
                            .setClientId(Constants.CLIENT_ID_TEXT)
                            .setClientKey(Constants.CLIENT_KEY_TEXT)
                            .setListener(textSearchListener)
                            .setQuery("what is " + word);

                    Log.i("=================>", "Connecting to: " + builder.getEndpoint());

                    // start returns straight away; the result arrives through textSearchListener.
                    asyncTextSearch = builder.build();
                    asyncTextSearch.start();

                } else {
                    // It is up to the developer to make sure this code does not run on the UI thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final TextSearch textSearch = new TextSearch.Builder()
                                    .setRequestInfo(getHoundRequestInfo())
                                    .setClientId(Constants.CLIENT_ID_TEXT)
                                    .setClientKey(Constants.CLIENT_KEY_TEXT)
                                    .setQuery("what is " + word)
                                    .build();
                            try {
                                final TextSearch.Result houndResult = textSearch.search();
                                Log.d("=================>", houndResult.getSearchInfo().getContentBody());
                            } catch (Exception ex) {
                                Log.e("=================>", "Failed text search" + Utils.printStack(ex));
                            }
                        }
                    }).start();
                }
            }
        }
    }

    private void resetUIState() {
        setProgressBarIndeterminateVisibility(false);
    }

    public void initVoiceSearch(){

        myLayout = findViewById(R.id.myLayout);
        myLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.deepskyblue));

        ttsEngine = new TextToSpeech(this, this);

        // Maps the presentation-rate preference onto a rate before Util.getSpeechRate adjusts it.
        // For example, 50 gives 1 - 0.5 + 0.5 = 1.0 and 0 gives 1.5; a higher preference means
        // slower speech.
        float originalRate = 1 - (float)PreferenceManager.getPresentationRate()/100 + 0.5f;
        originalRate = Util.getSpeechRate(originalRate);
        ttsEngine.setSpeechRate(originalRate);

        params = new HashMap<>();

        // When playback is off, a volume of 0.0 keeps word-by-word speaking silent, but onDone
        // still fires, so the chain still runs and re-enables the buttons.
        if(PreferenceManager.getPlayback()) {
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1.0");
        } else {
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "0.0");
        }

        // For example, a size preference of 10 gives 35sp text.
        int size = 25 + PreferenceManager.getPresentationSize();
        mainWordTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        // Drives the word-by-word chain. Each finished utterance, including a tag spoken by
        // SpeakWord, runs onDone and acts on the current timerType and remainString.
        ttsEngine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {

                Log.d("========================== >", remainString);

                // More question words are left, so the next one is spoken.
                if(remainString.length() > 0 &&  timerType.equals(Constants.TimerType.Question.toString())){

                    separateWord();
                }
                else if(remainString.length() == 0 && timerType.equals(Constants.TimerType.Question.toString())){
                    // Once the question is used up, the answer is loaded. Speaking resumes 2000 ms
                    // later, which matches the length of the background animation.
                    timerType = Constants.TimerType.Answer.toString();
                    remainString = answerString;

                    runOnUiThread(new Runnable() {
                        public void run() {

                            showColorAnimation();

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    separateWord();
                                }
                            }, 2000);
                        }
                    });
                }
                else if(remainString.length() > 0 &&  timerType.equals(Constants.TimerType.Answer.toString())){

                    // More answer words are left, so the next one is spoken.
                    separateWord();
                }
                else if(remainString.length() == 0 && timerType.equals(Constants.TimerType.Answer.toString())){

                    // With the answer used up, the buttons are enabled on the UI thread. This also
                    // happens after a tag is spoken, because timerType stays Answer once an answer
                    // has been read.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            setBtnEnableAndDisable(true);
                        }
                    });
                }

            }

            @Override
            public void onError(String utteranceId) {

            }
        });

    }

    /**
     * Fades the layout background over 2 seconds between two fixed opaque colors.
     */
    public void showColorAnimation() {

        int colorFrom = 0xFF00BFFF;
        int colorTo = 0xFFFDCCA1;

        // ofInt drives the background through setBackgroundColor. ArgbEvaluator blends each color
        // channel; plain int steps between the two packed values would pass through unrelated
        // colors.
        ValueAnimator colorAnim = ObjectAnimator.ofInt(myLayout, "backgroundColor", colorFrom, colorTo);

        colorAnim.setDuration(2000);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setRepeatCount(0);

        colorAnim.start();

    }

    /**
     * Takes the first word off remainString and speaks it. For example, "Dog is a pet" gives
     * currentString "Dog" and remainString "is a pet"; for a last word with no space, remainString
     * becomes "". The next word is spoken only when onDone calls this again.
     */
    public void separateWord(){

        String temp = remainString;

        if (remainString.contains(" ")){
            remainString = temp.substring(temp.indexOf(" "), temp.length()).trim();
            currentString = temp.substring(0, temp.indexOf(" ")).trim();
        }
        else {
            currentString = remainString;
            remainString = "";
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The utterance id is set to timerType; QUEUE_ADD queues this word behind any
                // speech still playing.
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, timerType);

                if(ttsEngine != null){
                    ttsEngine.speak(currentString, TextToSpeech.QUEUE_ADD, params);
                }

                // The delayed runnable reads the currentString field when it runs, 100 ms later,
                // so the text appears about when the word is heard.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mainWordTextView.setText(currentString);
                    }
                }, 100);
            }
        });

    }

    /**
     * Writes the stack trace into a string and returns "" if that fails.
     */
    private static String exceptionToString(Exception ex) {

        String errorString = "";
        try{
            StringWriter sw = new StringWriter(1024);
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            pw.close();
            errorString = sw.toString();
        } catch (Exception ex2)
        { /*Don't care*/ }

        return errorString;
    }

    private void BadImagePopUp()
    {
        Global.ShowPopUp(this, false, "Error: Bad Image", "Please retake image...");
    }

    private RecognitionResult RecognizeBitmap(Bitmap image)
    {
        // Scales the width to 320 and keeps the aspect ratio using integer math: 640x480 becomes
        // 320x240. The result is sent as a JPEG at quality 90.
        RecognitionResult result = null;
        try
        {
            //Scale down the image to a width of 320 pixels.
            Bitmap scaled = Bitmap.createScaledBitmap(image, 320, (320 * image.getHeight() / image.getWidth()), true);

            //Compress the image as a JPEG
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            byte[] jpeg = out.toByteArray();

            //Send the JPEG to Clarifai and return the result
            result = client.recognize(new RecognitionRequest(jpeg)).get(0);
            // Only the first recognition result is used.
            return result;

        }
        catch (ClarifaiException e)
        {
            e.printStackTrace();
        }
        // Null after a ClarifaiException; UpdateUIForResult then leaves the page.
        return result;
    }

    /**
     * Grows the view from half size to 1.2 times around its center over one second. Fill-after
     * keeps the final 1.2 scale, and clearAnimation restarts the effect on repeat calls.
     */
    private void ScaleTextView(TextView view)
    {
        Animation anim = new ScaleAnimation(
                0.5f, 1.2f, // Start and end values for the X axis scaling
                0.5f, 1.2f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.51f); // Pivot point of Y scaling
        anim.setDuration(1000);
        anim.setFillAfter(true);

        view.clearAnimation();
        view.startAnimation(anim);
    }

    /**
     * Shows the current tag in lower case, speaks it, and animates it.
     */
    private void SetCurrentImageTagToScreen()
    {
        mainWordTextView.setText(wordTags.get(currentImageTag).toLowerCase());
        SpeakWord();
        ScaleTextView(mainWordTextView);
    }

    private void UpdateUIForResult(RecognitionResult result)
    {
        // A null result leaves the activity through the back action. A non-OK status, or tags that
        // are all on the bad-words list, shows the retake popup and leaves the buttons disabled.
        if(null != result) {

            if(result.getStatusCode() == RecognitionResult.StatusCode.OK) {

                for (Tag item : result.getTags()) {

                    if (!Constants.getBadWordsList().contains(item.getName())) {
                        wordTags.add(item.getName());
                    }
                }

                if (wordTags.isEmpty()) {
                    BadImagePopUp();
                    return;
                }

                // hasNewWord is set before setBtnEnableAndDisable so the rotate button is enabled
                // too.
                hasNewWord = true;
                setBtnEnableAndDisable(true);
                SetCurrentImageTagToScreen();
            }
            else{
                BadImagePopUp();
            }

        }

        else {
            super.onBackPressed();
        }
    }

    /**
     * The rotate button is enabled only while hasNewWord is true, whatever enabled says.
     */
    public void setBtnEnableAndDisable(boolean enabled){
        learnTagButton.setEnabled(enabled);
        rotateTagButton.setEnabled(enabled);

        if(!hasNewWord){
            rotateTagButton.setEnabled(false);
        }
    }

    public void GotoNextImageTag(View view)
    {
        processGotoNextImageTag();
    }

    /**
     * Resets the background, moves to the next tag, and speaks it. For example, with 3 tags, index
     * 2 wraps to 0.
     */
    public void processGotoNextImageTag() {
        myLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.deepskyblue));

        if (useTimer) {

            // Once the count reaches the limit, the index stops moving and the same tag is shown
            // and spoken again.
            if (currentWordCount != Constants.LimitOfWords) {
                currentWordCount++;
                //increase...
                if(currentImageTag < wordTags.size()-1) currentImageTag++;
                else currentImageTag = 0;

            }

            // At the limit, clearing hasNewWord keeps later setBtnEnableAndDisable(true) calls
            // from enabling rotate again.
            if(currentWordCount == Constants.LimitOfWords){
                rotateTagButton.setEnabled(false);
                hasNewWord = false;
            }

        } else {
            if(currentImageTag < wordTags.size()-1) currentImageTag++;
            else currentImageTag = 0;
        }

        SetCurrentImageTagToScreen();
    }

    /**
     * Works as a toggle: it starts a search when none is running, or aborts one that has started.
     */
    public void SpeakImageTagInfo(View view)
    {
        myLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.deepskyblue));
        if (asyncTextSearch == null) {
            resetUIState();
            startSearch();
        } else {
            if (asyncTextSearch.getState() == VoiceSearchState.STATE_STARTED) {
                asyncTextSearch.abort();
            }
        }
    }

    /**
     * Speaks the current tag only when the playback preference is on. The empty utterance id does
     * not matter here, because onDone checks timerType instead.
     */
    public void SpeakWord()
    {
        String word;
        word = wordTags.get(currentImageTag);

        // Below LOLLIPOP the inner check is false, so ttsUnder20 runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final String utteranceId = this.hashCode() + "";
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");

            if(PreferenceManager.getPlayback()) {
                ttsEngine.speak(word, TextToSpeech.QUEUE_ADD, params);
            }
        } else {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ttsGreater21(word);
            else
                ttsUnder20(word);
        }
    }

    /**
     * Speaks with the shared params and an empty utterance id, only when playback is on.
     */
    private void ttsUnder20(String text) {
        HashMap<String, String> map = new HashMap<>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
        if(PreferenceManager.getPlayback()) {
            ttsEngine.speak(text, TextToSpeech.QUEUE_ADD, params);
        }
    }

    /**
     * Speaks with the shared params and an empty utterance id, only when playback is on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ttsGreater21(String text) {
        final String utteranceId = this.hashCode() + "";
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
        if(PreferenceManager.getPlayback()) {
            ttsEngine.speak(text, TextToSpeech.QUEUE_ADD, params);
        }
    }

    /**
     * Treats the image as dark when at most 40% of the pixels in its top 40% strip are bright. For
     * example, 1000x500 gives a 1000x200 strip of 200000 pixels; it is dark if 80000 or fewer pass
     * IsBrightColor. The height must be at least 3 so the strip has rows.
     */
    public boolean IsImageDark(Bitmap bitmap){

        boolean darkImage;

        //create a matrix for the manipulation
        Matrix matrix = new Matrix();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = 1;
        float scaleHeight = 1;

        matrix.postScale(scaleWidth, scaleHeight, width * 0.4f, height * 1);

        // keep only the top 40% of the image
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight()*0.4));

        int croppedWidth = bitmap.getWidth();
        int croppedHeight = bitmap.getHeight();
        float min = croppedWidth * croppedHeight * 0.4f;

        int[] pixels = new int[croppedWidth * croppedHeight];

        int sum = 0;

        // Reads the strip row by row into one array; the loop then counts bright pixels across the
        // whole strip.
        bitmap.getPixels(pixels, 0, croppedWidth, 0, 0, croppedWidth, croppedHeight);

        for(int y=0; y<pixels.length; ++y) {
            if(IsBrightColor(pixels[y])){
                sum++;
            }
        }

        if(sum <= min) {
            darkImage = true;
        }
        else{
            darkImage = false;
        }

        return darkImage;
    }

    /**
     * Perceived brightness is sqrt(.241R² + .691G² + .068B²). The weights add up to 1, so the
     * range is 0 to 255, and alpha is ignored. White gives 255 (bright), pure red gives 125
     * (dark), pure green gives 212 (bright); 140 or more counts as bright.
     */
    public static boolean IsBrightColor(int color){

        boolean rtnValue;

        int [] rgb={Color.red(color), Color.green(color), Color.blue(color)};

        int brightness=(int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        // color is light
        if(brightness >= 140){
            rtnValue = true;
        }

        // color is dark
        else{
            rtnValue = false;
        }
        return rtnValue;
    }


    /**
     * Returns 0 without computing a size; the SynthesisCallback methods below likewise return
     * fixed values and do no work.
     */
    @Override
    public int getMaxBufferSize() {
        return 0;
    }

    @Override
    public int start(int sampleRateInHz, int audioFormat, @IntRange(from = 1, to = 2) int channelCount) {
        return 0;
    }

    @Override
    public int audioAvailable(byte[] buffer, int offset, int length) {
        return 0;
    }

    @Override
    public int done() {
        return 0;
    }

    @Override
    public void error() {

    }

    @Override
    public void error(int errorCode) {

    }

    @Override
    public boolean hasStarted() {
        return false;
    }

    @Override
    public boolean hasFinished() {
        return false;
    }

    /**
     * The speech engine is ready, so the tag from recognition can be spoken. The status is not
     * checked, and a new recognition pass starts on each init.
     */
    @Override
    public void onInit(int status) {

        // Recognition runs off the UI thread, and its result is handled on the UI thread in
        // onPostExecute.
        new AsyncTask<Bitmap, Void, RecognitionResult>() {
            @Override protected RecognitionResult doInBackground(Bitmap... bmp) {
                return RecognizeBitmap(bmp[0]);
            }
            @Override protected void onPostExecute(RecognitionResult result) {
                UpdateUIForResult(result);
            }
        }.execute(localBitmap);

        PackageManager pm = getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo("com.ivona.tts", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package is not installed the method returns here, before setLanguage runs, so
            // the engine's language is left unchanged.
            return;
        }
        String[] packages = pm.getPackagesForUid(ai.uid);

        Pattern p = Pattern.compile("^com\\.ivona\\.tts\\.voicebeta\\.([^.]+)\\.([^.]+)\\.([^.]+)$");

        for (String pack:packages
                ) {
            p.matcher(pack);
        }

        //Setting speech Language
        ttsEngine.setLanguage(Locale.US);

    }

}
