package com.zenriria.qmw2.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.VoiceSearchInfo;
import com.landarix.android.sdk.VoiceSearchListener;
import com.landarix.android.sdk.VoiceSearchState;
import com.landarix.android.sdk.audio.SimpleAudioByteStreamSource;
import com.landarix.android.sdk.util.HoundRequestInfoFactory;
import com.landarix.core.model.sdk.HoundRequestInfo;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.PartialTranscript;
import com.zenriria.qmw2.R;
import com.zenriria.qmw2.util.Constants;
import com.zenriria.qmw2.util.PreferenceManager;
import com.zenriria.qmw2.util.StatefulRequestInfoFactory;
import com.zenriria.qmw2.util.Util;
import com.zenriria.qmw2.view.AutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The type Audio app page one.
 */
public class AudioAppPageOne extends AppCompatActivity implements TextToSpeech.OnInitListener, SynthesisCallback {
    /**
     * The Logger.
     */
    private static final String TAG = AudioAppPageOne.class.getSimpleName();
    /**
     * The Text to speech.
     */
    private TextToSpeech tts;
    /**
     * The Bundle request parameters of speech.
     */
    private Bundle bundle;
    /**
     * The Params request hash map parameter of speech.
     */
    private HashMap<String, String> params;

    /**
     * The Answer arraylist keeps answer word list.
     */
    private ArrayList<String> answerArrayList;
    /**
     * The Question arraylist keeps question word list.
     */
    private ArrayList<String> questionArrayList;
    /**
     * The Answer string keeps answer sentence.
     */
    private String answerString;
    /**
     * The Question string keeps question sentence.
     */
    private String questionString;
    /**
     * The Remain string shows the sentence is still remain to pronounce.
     */
    private String remainString;


    /**
     * The Image mic is microphone image.
     */
    private ImageView imgMic;

    /**
     * The Audio button one is bottom button one of page.
     */
    private Button audioButtonOne;
    /**
     * The Audio button two is bottom button two of page.
     */
    private Button audioButtonTwo;
    /**
     * The Text view is used to show result to each speaker.
     */
    private TextView mainWordTextView;

    /**
     * The Tv main word is used to show result.
     */
    private AutoResizeTextView tvMainWord;
    /**
     * The constant voiceSearch use to track microphone event.
     */
    private VoiceSearch voiceSearch;
    /**
     * The Current string used to separate questionString,answerString to words and used for text to speech params.
     */
    private String currentString;
    /**
     * The Timer type explains if its question of answer.
     */
    private String timerType;
    /**
     * The My layout is default page layout used to change the color of background.
     */
    private RelativeLayout myLayout;


    /**
     * Activity Overload On create
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //<editor-fold desc="Init Page with layout">
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioapp);
        myLayout = findViewById(R.id.audioAppLayout);
        audioButtonOne = findViewById(R.id.button);
        audioButtonTwo = findViewById(R.id.button2);
        mainWordTextView = findViewById(R.id.mainWordTextView);
        tvMainWord = findViewById(R.id.tvMainWord);
        imgMic = findViewById(R.id.imgMic);
        //</editor-fold>
        //Init Page
        initVoiceSearch();
    }

    /**
     * Activity override onStop
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (voiceSearch != null) {
            // Aborting triggers onAbort, which clears voiceSearch so the next click builds a new
            // search.
            voiceSearch.abort();
        }
    }

    /**
     * Activity override onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Releases the engine; onResume calls initVoiceSearch, which creates a new one.
        if (tts != null)
            tts.shutdown();
        if (voiceSearch != null) {
            voiceSearch.abort();
        }

    }

    /**
     * Activity override onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        initVoiceSearch();
    }


    /**
     * This function init voice microphone settings,setting up tts with params.
     */
    public void initVoiceSearch() {
        //this function init voice page settings
        myLayout.setBackgroundColor(ContextCompat.getColor(AudioAppPageOne.this, R.color.deepskyblue));
        // onCreate and onResume both call this, so an engine still running is shut down before a
        // fresh one is built (onPause shuts it down too). The language is set later, in onInit,
        // once the engine is ready.
        if (tts != null)
            tts.shutdown();
        tts = new TextToSpeech(AudioAppPageOne.this, this);

        //<editor-fold desc="Init Playback Param">
        float speechRate = 1 - PreferenceManager.getPresentationRate() / 100f + 0.5f;
        //normalize
        speechRate = Util.getSpeechRate(speechRate);
        tts.setSpeechRate(speechRate);
        bundle = new Bundle();
        params = new HashMap<String, String>();
        // With playback off, speak is still called at volume 0.0. Utterances still complete, so
        // onDone keeps advancing the displayed words without audible output.
        if (PreferenceManager.getPlayback()) {
            bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1.0");
        } else {
            bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.0f);
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "0.0");
        }
        //</editor-fold>

        //<editor-fold desc="Set Browsing Size">
        int localSize = PreferenceManager.getPresentationSize() + 35;
        tvMainWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, localSize);
        mainWordTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, localSize);
        //</editor-fold>
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                Log.d("========================== >", remainString);

                // onDone is called once per spoken word, because separateWord queues a single word
                // per utterance, so each completion is what advances to the next word. A Question
                // phase with words left speaks the next word. An exhausted Question phase switches
                // to Answer. An Answer phase with words left continues. An exhausted Answer phase
                // ends the sequence and shows the mic and buttons again. The utterance ID is not
                // checked; the timerType field alone decides.
                if (remainString.length() > 0 && timerType.equals(Constants.TimerType.Question.toString())) {
                    //      this part runs when just question is active
                    separateWord();
                } else if (remainString.length() == 0 && timerType.equals(Constants.TimerType.Question.toString())) {
                    //      this part runs when question is done and you wanna answer is
                    timerType = Constants.TimerType.Answer.toString();
                    remainString = answerString;
                    // onDone runs off the UI thread, so the view animation and the Handler, which
                    // needs a Looper, are created inside runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showColorAnimation();
                            final Handler handler = new Handler();
                            // The 2000 ms delay matches the 2000 ms background animation, so the
                            // answer starts once the colour change has finished.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    separateWord();
                                }
                            }, 2000);
                        }
                    });
                } else if (remainString.length() > 0 && timerType.equals(Constants.TimerType.Answer.toString())) {
                    //      this part runs when just answer is active
                    separateWord();
                } else if (remainString.length() == 0 && timerType.equals(Constants.TimerType.Answer.toString())) {
                    //      this part runs when the answer is done
                    runOnUiThread(new Runnable() {
                        public void run() {
                            imgMic.setVisibility(View.VISIBLE);
                            audioButtonOne.setVisibility(View.VISIBLE);
                            audioButtonTwo.setVisibility(View.VISIBLE);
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
     * Separates question and answer string to words array list
     */
    public void separateWord() {
        final String temp = remainString;
        if (remainString.contains(" ")) {
            // Splits off the first word. For "The answer is 42", currentString becomes "The" and
            // remainString becomes "answer is 42". The trim drops the leading space and any run of
            // spaces. The last word has no space, so remainString becomes "", and onDone uses that
            // to end the phase.
            remainString = temp.substring(temp.indexOf(" "), temp.length()).trim();
            currentString = temp.substring(0, temp.indexOf(" ")).trim();
        } else {
            currentString = remainString;
            remainString = "";
        }
        runOnUiThread(new Runnable() {
            public void run() {

                // The HashMap overload of speak only reports progress to the
                // UtteranceProgressListener when an utterance ID is present. Without this line
                // onDone would never fire and playback would stop after one word.
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                        timerType);
                if (tts != null) {
                    // QUEUE_ADD appends the word rather than flushing, so a word already being
                    // spoken is not cut off.
                    tts.speak(currentString,
                            TextToSpeech.QUEUE_ADD, params);
                }

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // currentString is read when this runs, 100 ms after the word is queued.
                        // If separateWord runs again within that time, the newer word is shown.
                        mainWordTextView.setText(currentString);
                    }
                }, 100);
            }
        });
    }

    /**
     * Method to make view on click search.
     *
     * @param v
     */
    public void OnClickAudioSearch(View v) {
        //listening for search each time so user should press once and get info
        if (voiceSearch == null) {
            // Built lazily. Every response, error and abort sets voiceSearch to null, so each new
            // search gets a new request with a fresh request ID.
            voiceSearch = new VoiceSearch.Builder().setRequestInfo(GetHoundRequestInfo()).setAudioSource(new SimpleAudioByteStreamSource()).setClientId(Constants.CLIENT_ID).setClientKey(Constants.CLIENT_KEY).setListener(voiceListener).build();
        }

        if (voiceSearch != null) {
            // The same click toggles recording: it stops while started and starts otherwise. A red
            // background marks recording in progress.
            if (voiceSearch.getState() == VoiceSearchState.STATE_STARTED) {
                audioButtonOne.setText(getResources().getText(R.string.AudioAppPageOneButtonLabelStart));
                audioButtonTwo.setText(getResources().getText(R.string.AudioAppPageOneButtonLabelStart));
                myLayout.setBackgroundColor(ContextCompat.getColor(AudioAppPageOne.this, R.color.deepskyblue));
                voiceSearch.stopRecording();
            } else {
                audioButtonOne.setText(getResources().getText(R.string.AudioAppPageOneButtonLabelDone));
                audioButtonTwo.setText(getResources().getText(R.string.AudioAppPageOneButtonLabelDone));
                myLayout.setBackgroundColor(ContextCompat.getColor(AudioAppPageOne.this, R.color.red));
                voiceSearch.start();
            }
        }
    }

    /**
     * call houndify function and get request from houndify
     *
     * @return houndify request
     */
    private HoundRequestInfo GetHoundRequestInfo() {
        HoundRequestInfo requestInfo = HoundRequestInfoFactory.getDefault(AudioAppPageOne.this);
        requestInfo.setUserId("User ID");
        // A random UUID per build keeps every search's request ID distinct.
        requestInfo.setRequestId(UUID.randomUUID().toString());
        return requestInfo;
    }


    /**
     * The Voice listener used to get more events from microphone and does tasks on each event.
     */
    //<editor-fold desc="Houndify Part(Microphone Events)">
    private final VoiceSearchListener voiceListener = new VoiceSearchListener() {
        @Override
        public void onTranscriptionUpdate(PartialTranscript transcript) {
        }

        @Override
        public void onResponse(HoundResponse response, VoiceSearchInfo info) {

            // The search has finished; the next click builds a new one.
            voiceSearch = null;
            if (response.getResults().size() > 0) {
                // Conversation state from the first result is stored so the next request built by
                // StatefulRequestInfoFactory can carry it.
                StatefulRequestInfoFactory.get(getApplicationContext()).setConversationState(response.getResults().get(0).getConversationState());

                // Assumes the disambiguation has at least one choice; only getResults() is checked
                // for emptiness. The text is lowercased so the tokens compare against the
                // bad-words list in lower case.
                String question = response.getDisambiguation().getChoiceData().get(0).getTranscription().toLowerCase();
                String answer = response.getResults().get(0).getSpokenResponse().toLowerCase();
                questionArrayList = new ArrayList<String>();
                answerArrayList = new ArrayList<String>();
                // Mic and buttons stay hidden during playback; they are shown again on the bad-word
                // paths and once the answer has been spoken.
                imgMic.setVisibility(View.GONE);
                audioButtonOne.setVisibility(View.GONE);
                audioButtonTwo.setVisibility(View.GONE);

                //  check if houndify returns results with just bad words or valid words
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
                } else { //   houndify returns just valid words
                    String[] questionWordArray = question.split("\\s+");
                    questionArrayList.add("The");
                    questionArrayList.add("question");
                    questionArrayList.add("is");
                    questionString = "The question is " + question;
                    // One listed word anywhere aborts the whole response: nothing is spoken, the
                    // controls reappear, and voiceSearch is cleared so the next click builds a new
                    // search.
                    for (String str : questionWordArray) { //each loop get one word
                        // check if houndify returns results with bad words or valid words
                        if (!Constants.getBadWordsList().contains(str)) {
                            questionArrayList.add(str);
                            continue;
                        }
                        //invalid search
                        voiceSearch = null;
                        imgMic.setVisibility(View.VISIBLE);
                        audioButtonOne.setVisibility(View.VISIBLE);
                        audioButtonTwo.setVisibility(View.VISIBLE);
                        return;
                    }

                    // houndify returns answer
                    if (!answer.equals("")) {
                        String[] answerWordArray = answer.split("\\s+");
                        answerArrayList.add("The");
                        answerArrayList.add("answer");
                        answerArrayList.add("is");
                        answerString = "The answer is " + answer;

                        for (String str : answerWordArray) { //each loop get one word
                            // check if houndify returns results with bad words or valid words
                            if (!Constants.getBadWordsList().contains(str)) {
                                answerArrayList.add(str);
                                continue;
                            }
                            //invalid search
                            voiceSearch = null;
                            imgMic.setVisibility(View.VISIBLE);
                            audioButtonOne.setVisibility(View.VISIBLE);
                            audioButtonTwo.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                    // Playback always starts with the question; onDone switches to answerString
                    // when the question words run out.
                    timerType = Constants.TimerType.Question.toString();
                    remainString = questionString;
                    separateWord();
                }
            }
        }

        @Override
        public void onError(Exception ex, VoiceSearchInfo info) {
            // Any search error resets the labels and background and forces a new search on the
            // next click.
            voiceSearch = null;
            audioButtonOne.setText(getResources().getText(R.string.AudioAppPageOneButtonLabelStart));
            audioButtonTwo.setText(getResources().getText(R.string.AudioAppPageOneButtonLabelStart));
            myLayout.setBackgroundColor(ContextCompat.getColor(AudioAppPageOne.this, R.color.deepskyblue));
        }

        @Override
        public void onRecordingStopped() {
            audioButtonOne.setText(getResources().getText(R.string.AudioAppPageOneButtonLabelStart));
            audioButtonTwo.setText(getResources().getText(R.string.AudioAppPageOneButtonLabelStart));
            myLayout.setBackgroundColor(ContextCompat.getColor(AudioAppPageOne.this, R.color.deepskyblue));
        }

        @Override
        public void onAbort(final VoiceSearchInfo info) {
            //color background to the start
            myLayout.setBackgroundColor(ContextCompat.getColor(AudioAppPageOne.this, R.color.deepskyblue));
            audioButtonOne.setText(getResources().getText(R.string.AudioAppPageOneButtonLabelStart));
            audioButtonTwo.setText(getResources().getText(R.string.AudioAppPageOneButtonLabelStart));
            voiceSearch = null;
        }
    };
    //</editor-fold>


    //<editor-fold desc="To Speech Functions(Its description is on android sdk api)">
    @Override
    public void onInit(int status) {
        final PackageManager pm = getPackageManager();
        ApplicationInfo ai;
        try {
            // If this package is not installed, the method returns here and setLanguage is never
            // called, so the engine keeps its default language.
            ai = pm.getApplicationInfo("com.ivona.tts", 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // Returns every package sharing that application's uid.
        final String[] packages = pm.getPackagesForUid(ai.uid);
        final Pattern pattern = Pattern.compile("^com\\.ivona\\.tts\\.voicebeta\\.([^.]+)\\.([^.]+)\\.([^.]+)$");
        for (final String pkg : packages) {
            pattern.matcher(pkg);
        }
        tts.setLanguage(Locale.US);
    }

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
    //</editor-fold>

    /**
     * This method enlargers or shrink clicked word depend on user playback.
     *
     * @param tv
     */
    private void ScaleTextView(TextView tv) {
        // define the scale parameters to be used for the animation. We want the text to grow
        // from 0.5x to 1.2x its normal size.
        ScaleAnimation anim = new ScaleAnimation(0.5f, 1.2f, .5f, 1.2f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.51f);

        //define a time correlated to the presentation rate.
        int msLen = Constants.BaseSpeed + (PreferenceManager.getPresentationRate() * 10); //how long main word worked

        // Duration grows with the presentation rate; for example, a rate of 50 gives BaseSpeed +
        // 500 ms.
        anim.setDuration(msLen);
        // Keeps the final 1.2x scale after the animation ends instead of snapping back.
        anim.setFillAfter(true);
        // Cancels any running scale so a repeat call restarts from 0.5x.
        tv.clearAnimation();
        // finally set the animation to run on our TextView
        tv.startAnimation(anim);
    }


    public void showColorAnimation() {
        final int startColor = 0xff00bfff;
        final int endColor = 0xfffdcca1;
        ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofInt(
                myLayout,
                "backgroundColor",
                startColor, endColor);
        // Must stay in step with the 2000 ms delay before the answer begins.
        backgroundColorAnimator.setDuration(2000);
        // ArgbEvaluator interpolates each colour channel separately; plain int interpolation would
        // pass through unrelated colours.
        backgroundColorAnimator.setEvaluator(new ArgbEvaluator());
        backgroundColorAnimator.setRepeatCount(0);
        backgroundColorAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
