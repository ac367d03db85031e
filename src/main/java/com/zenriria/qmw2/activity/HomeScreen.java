package com.zenriria.qmw2.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zenriria.qmw2.R;
import com.zenriria.qmw2.util.Constants;
import com.zenriria.qmw2.util.Global;

/**
 * Launcher screen. Leads to the photo screen (through the camera), the voice question screen and
 * the settings.
 */
public class HomeScreen extends AppCompatActivity {

    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final String CAPTURED_IMAGE = "CAPTURED_IMAGE";
    private static final String CAPTURED_IMAGE_FILE = "CAPTURED_IMAGE.png";

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homescreen);

        // Constants.initialize reads the bad-words list through getContext.
        context = getApplicationContext();
        Constants.initialize();

        findViewById(R.id.takePhotoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
            }
        });
        findViewById(R.id.askByVoiceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeScreen.this, AudioAppPageOne.class));
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeScreen.this, SettingsActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture returns no data and leaves the screen as it is.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null) {
            Bitmap bitmap = data.getParcelableExtra("data");
            Global.SaveBitmapToInternalStorage(bitmap, CAPTURED_IMAGE_FILE, this);

            Intent intent = new Intent(this, PageOne.class);
            intent.putExtra(CAPTURED_IMAGE, CAPTURED_IMAGE_FILE);
            startActivity(intent);
        }
    }
}
