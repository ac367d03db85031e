/*
 * Finds the app's TTS engine by the engine intent and checks that exactly one service,
 * MyTTSService, answers it. It then binds that service and checks its language answers: eng-USA is
 * available down to the country, eng-GBR only by language, and fra-FRA not at all. Loading eng-GBR
 * succeeds at language level, yet onGetLanguage still reports eng-USA afterwards.
 */
package com.zenriria.qmw2.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The manifest's TTS engine answers which languages it has and loads one. */
@RunWith(RobolectricTestRunner.class)
public class MyTTSServiceTest {

    @Test
    public void engineAnswersLanguagesAndLoadsOne() {
        // setPackage limits the query to this app's manifest, so other engines on the device are
        // not counted.
        Intent engine = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> engines = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(engine, 0);
        assertEquals(1, engines.size());
        assertEquals(MyTTSService.class.getName(), engines.get(0).serviceInfo.name);

        // Created and bound with the engine intent, as the speech framework would bind it.
        MyTTSService service = Robolectric.buildService(MyTTSService.class, engine).create().bind().get();
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("eng", "USA", ""));
        assertEquals(TextToSpeech.LANG_AVAILABLE, service.onIsLanguageAvailable("eng", "GBR", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("fra", "FRA", ""));

        assertEquals(TextToSpeech.LANG_AVAILABLE, service.onLoadLanguage("eng", "GBR", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onLoadLanguage("fra", "FRA", ""));
        assertArrayEquals(new String[]{"eng", "USA", ""}, service.onGetLanguage());
    }
}
