/*
 * Lets the user set presentation rate, text size and playback, writing each change to
 * PreferenceManager at once, and previews rate and size by showing the words of mainWordTextView
 * one at a time. initWidget must run before initTimer, because initTimer reads the view that
 * initWidget finds. A Timer thread posts each tick to the UI thread, which shows a word with
 * playWord and then lowers wordsLeft. After the last word the timer restarts with the current
 * settings, and onDestroy cancels it.
 */
package com.zenriria.qmw2.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zenriria.qmw2.R;
import com.zenriria.qmw2.util.Constants;
import com.zenriria.qmw2.util.PreferenceManager;
import com.zenriria.qmw2.view.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends AppCompatActivity {

    private AutoResizeTextView tvExample;
    private TextView mainWordTextView;
    private SeekBar seekBar;
    private SeekBar seekBarSize;
    private Switch switchPlayback;
    private ArrayList<String> exampleArrayList;
    private int wordsLeft;
    private int wordCount;
    private Timer timer;
    private MyTimerTask myTimerTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        initWidget();
        initTimer();
    }

    public void initWidget() {
        mainWordTextView = findViewById(R.id.mainWordTextView);
        tvExample = findViewById(R.id.tvExample);
        seekBar = findViewById(R.id.seekBar);
        seekBarSize = findViewById(R.id.seekBarSize);
        switchPlayback = findViewById(R.id.switchPlayback);
        // Stored values are loaded before the listeners are attached, so these first setProgress
        // and setChecked calls do not write them back.
        seekBar.setProgress(PreferenceManager.getPresentationRate());
        seekBarSize.setProgress(PreferenceManager.getPresentationSize());
        switchPlayback.setChecked(PreferenceManager.getPlayback());

        switchPlayback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AudioManager audioManager = (AudioManager) SettingsActivity.this.getSystemService(SettingsActivity.this.AUDIO_SERVICE);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (isChecked == true) {
                    PreferenceManager.setPlayback(true);
                } else {
                    PreferenceManager.setPlayback(false);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires on every step of a drag and commits each value, but the preview interval
                // changes only when startTimer runs again at the end of a word cycle.
                PreferenceManager.setPresentationRate(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Like the rate, a new size reaches the preview only when playWord reapplies the
                // text size after the last word.
                PreferenceManager.setPresentationSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void initTimer() {
        exampleArrayList = new ArrayList<String>();
        // Splits on runs of whitespace, so "a  b" gives two words; text that starts with
        // whitespace gives an empty first entry, shown as a blank tick.
        String arrayOfExample[] = mainWordTextView.getText().toString().split("\\s+");
        for (String str : arrayOfExample) {
            exampleArrayList.add(str);
        }
        // wordsLeft counts the words still to show, and the shown index is wordCount - wordsLeft.
        // With 3 words wordsLeft goes 3, 2, 1, which gives indexes 0, 1, 2.
        wordsLeft = exampleArrayList.size();
        wordCount = wordsLeft;

        // Size in sp is the stored size plus 25, but a size above 75 is used as is: the default 51
        // gives 76 sp, 75 gives 100 sp and 80 gives 80 sp.
        int textSize = PreferenceManager.getPresentationSize() + 25;
        if (PreferenceManager.getPresentationSize() > 75) {
            textSize = textSize - 25;
        }
        mainWordTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        startTimer(10);
    }

    public void playWord() {
        String word = exampleArrayList.get(wordCount - wordsLeft);
        mainWordTextView.setText(word);
        // The last word sets wordsLeft to wordCount + 1. The task's wordsLeft-- after playWord
        // brings it back to wordCount, so the next tick shows index 0 again.
        if (wordsLeft == 1) {
            wordsLeft = wordCount + 1;
            resetTimer();
            // The size is reapplied so a size picked during this cycle shows from the next one,
            // which starts after a 1000 ms pause.
            int textSize = PreferenceManager.getPresentationSize() + 25;
            if (PreferenceManager.getPresentationSize() > 75) {
                textSize = textSize - 25;
            }
            mainWordTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            startTimer(1000);
        }
    }

    public void startTimer(int initialDelay) {
        // Cancels any running timer first, so two tasks never advance wordsLeft at once.
        resetTimer();
        timer = new Timer();
        myTimerTask = new MyTimerTask();
        // Period in ms is BaseSpeed plus ten times the rate, read once per schedule: the default
        // rate 51 with BaseSpeed 500 gives 1010 ms per word.
        int delay = ((Constants.BaseSpeed + (PreferenceManager.getPresentationRate() * 10)));
        timer.schedule(myTimerTask, initialDelay, delay);
    }

    /**
     * Skips any reference that is already null, so it can run more than once, as it does from
     * playWord, startTimer and onDestroy.
     */
    private void resetTimer() {
        if (null != myTimerTask) {
            myTimerTask.cancel();
            myTimerTask = null;
        }

        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread so it posts no further ticks to this activity.
        resetTimer();
    }

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Timer runs on its own thread. The text view may only be changed on the UI thread,
            // and wordsLeft is changed there too.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playWord();
                    wordsLeft--;
                }
            });
        }
    }
}
