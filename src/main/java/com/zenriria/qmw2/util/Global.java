package com.zenriria.qmw2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Global {

    private static final String TAG = Global.class.getSimpleName();

    /**
     * Writes the bitmap as a PNG into the app's private files, replacing a file of the same name.
     */
    public static void SaveBitmapToInternalStorage(Bitmap bitmap, String name, Context context) {
        try {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + name, e);
        }
    }

    /**
     * Reads a bitmap from the app's private files. Returns null if the file cannot be read.
     */
    public static Bitmap GetBitmapFromInternalStorage(String name, Context context) {
        try {
            FileInputStream in = context.openFileInput(name);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + name, e);
            return null;
        }
    }

    /**
     * Returns a copy of the bitmap whose corners are cut to the given radius in pixels (transparent
     * outside the rounded rectangle).
     */
    public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * Shows a message with an OK button. With finishOnOk set, OK also closes the activity.
     */
    public static void ShowPopUp(final Activity activity, final boolean finishOnOk, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnOk) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
