/*
 * Checks that the launcher intent resolves to HomeScreen and that setting it up fills the shared
 * bad-words list. It then checks where each button leads: voice and settings start their
 * activities directly, and the photo button starts a camera capture. A camera result is then fed
 * back to the home screen, which must save the photo as a PNG in its files directory and start
 * PageOne with a CAPTURED_IMAGE extra.
 */
package com.zenriria.qmw2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;

import com.zenriria.qmw2.R;
import com.zenriria.qmw2.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The launcher opens, loads the bad-words list and leads to the three screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void launcherLoadsBadWordsAndLeadsToEachScreen() {
        // setPackage limits resolution to this app, so only its own launcher activity can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zenriria.qmw2");
        String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo.name;
        assertEquals(HomeScreen.class.getName(), launcher);

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, main).setup().get();
        assertTrue(Constants.getBadWordsList().contains("stupid"));
        ShadowActivity shadow = shadowOf(home);

        home.findViewById(R.id.askByVoiceButton).performClick();
        assertEquals(AudioAppPageOne.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.takePhotoButton).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // A solid red 40x30 bitmap; pixel (20, 15) is its centre, read back after the round trip
        // through the file.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // "data" is the extra in which an ACTION_IMAGE_CAPTURE result carries its thumbnail
        // bitmap.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        Intent pageOne = shadow.getNextStartedActivity();
        assertEquals(PageOne.class.getName(), pageOne.getComponent().getClassName());
        assertTrue(pageOne.hasExtra("CAPTURED_IMAGE"));
        // Decoding from getFilesDir shows the home screen wrote the photo to disk, not only into
        // the intent.
        Bitmap saved = BitmapFactory.decodeFile(new File(home.getFilesDir(), "CAPTURED_IMAGE.png").getPath());
        assertNotNull(saved);
        assertEquals(Color.RED, saved.getPixel(20, 15));
    }
}
