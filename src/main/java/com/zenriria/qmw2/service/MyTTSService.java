/*
 * Runs a text-to-speech engine that accepts only the language code "eng", with "USA" as its one
 * full country. onLoadLanguage checks a request with onIsLanguageAvailable, stores the chosen
 * triple in mCurrentLanguage for onGetLanguage, and for each new locale starts a thread that runs
 * onSynthesizeText on a fixed sentence with a callback that drops its output. onSynthesizeText
 * opens a 48 kHz, 16-bit, mono stream through callback.start and writes no audio data.
 */
package com.zenriria.qmw2.service;

import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.support.annotation.IntRange;
import android.util.Log;

import java.util.Locale;

public class MyTTSService extends TextToSpeechService {
    public static final String   DEFAULT_LANG               = "eng";
    public static final String   DEFAULT_COUNTRY            = "USA";
    public static final Locale   DEFAULT_LOCALE             = new Locale(DEFAULT_LANG, DEFAULT_COUNTRY);
    /**
     * Language, country and empty variant that onGetLanguage returns until a language has been
     * loaded.
     */
    public static final String[] DEFAULT_LOCALE_TRIPLE      = {DEFAULT_LANG,                             // ISO 3-letter language code
            DEFAULT_COUNTRY,                          // ISO 3-letter country code
            "",                                       // "Extension for language variants that are not covered by ISO 3166" (API).
    };
    /**
     * Volatile so a new array written by onLoadLanguage is seen by readers on other threads; the
     * array is always replaced whole, never changed in place.
     */
    private volatile String[] mCurrentLanguage              = null;
    private volatile boolean  mStopRequested                = false;
    private static final int  SAMPLING_RATE_HZ              = 48000;

    @Override
    public void onCreate() {
        Log.d("----------------------------", "service start");
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("----------------------------", "service onBind");
        return super.onBind(intent);
    }

    @Override
    protected int onIsLanguageAvailable(String lang, String country, String variant) {
        Log.d("----------------------------", "service onIsLanguageAvailable");
        // Codes are compared exactly, so "eng" with "USA" gives LANG_COUNTRY_AVAILABLE, "eng" with
        // "GBR" gives LANG_AVAILABLE, and "en" or "fra" gives LANG_NOT_SUPPORTED.
        if (DEFAULT_LANG.equals(lang)) {
            if (DEFAULT_COUNTRY.equals(country)) {
                return TextToSpeech.LANG_COUNTRY_AVAILABLE;
            } else {
                return TextToSpeech.LANG_AVAILABLE;
            }
        }
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Override
    protected String[] onGetLanguage() {
        Log.d("----------------------------", "service onGetLanguage");
        return mCurrentLanguage == null ? DEFAULT_LOCALE_TRIPLE : mCurrentLanguage;
    }

    @Override
    protected int onLoadLanguage(String lang, String country, String variant) {
        Log.d("----------------------------", "service onLoadLanguage");
        final int availability = onIsLanguageAvailable(lang, country, variant);
        if (availability == TextToSpeech.LANG_NOT_SUPPORTED) {
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
        String actualCountry = country;
        // When only the language matches, the stored country becomes USA, so onGetLanguage then
        // reports "eng", "USA" and "" for a request of "eng" with "GBR".
        if (availability == TextToSpeech.LANG_AVAILABLE) {
            actualCountry = DEFAULT_COUNTRY;
        }
        if (mCurrentLanguage != null) {
            // A repeat of the stored language and the requested country returns the same
            // availability without starting another test synthesis.
            if (mCurrentLanguage[0].equals(lang) && mCurrentLanguage[1].equals(country)) {
                return availability;
            }
        } else {
            mCurrentLanguage = DEFAULT_LOCALE_TRIPLE;
        }

        mCurrentLanguage = new String[]{lang, actualCountry, ""};

        // The test synthesis runs on its own thread, so onLoadLanguage returns its availability
        // without waiting for it.
        Thread t = new Thread() {
            public void run() {
                super.run();

                Bundle bundle = new Bundle();
                bundle.putString("volume", "1f");
                SynthesisRequest synthesisRequest = new SynthesisRequest("This is the test synthesis request.", bundle);

                // Every status method of this callback returns 0, hasStarted and hasFinished
                // report false, and only error(int) logs the code it receives.
                SynthesisCallback testCallback = new SynthesisCallback() {

                    @Override
                    public int getMaxBufferSize() {
                        return 16000;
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
                    public void error(int error) {
                        Log.d(" ---------  -------------  --------", String.valueOf(error));
                    }

                    @Override
                    public boolean hasStarted() {
                        return false;
                    }

                    @Override
                    public boolean hasFinished() {
                        return false;
                    }
                };

                onSynthesizeText(synthesisRequest, testCallback);
            }
        };
        t.start();
        return availability;
    }

    @Override
    protected void onStop() {
        Log.d("----------------------------", "service onStop");
    }

    @Override
    protected void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        Log.d("----------------------------", "service onSynthesizeText");
        // Declares the output format as SAMPLING_RATE_HZ, 16-bit PCM and one channel.
        callback.start(SAMPLING_RATE_HZ, AudioFormat.ENCODING_PCM_16BIT, 1);
        if (mStopRequested) {
        }
        Log.i("-----------------------------------------", "Start");
        if (callback.getMaxBufferSize() > 16000) {
        }
    }
}
