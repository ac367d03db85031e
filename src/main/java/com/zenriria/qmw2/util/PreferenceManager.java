/*
 * Opens the "Question" SharedPreferences file when the Application starts and keeps it, with one
 * shared editor, in static fields, so the static getters and setters need this Application's
 * onCreate to have run first. Each setter puts one value and commits at once; getters fall back to
 * 51 for rate and size and true for playback.
 */
package com.zenriria.qmw2.util;

import android.app.Application;
import android.content.SharedPreferences;

public class PreferenceManager extends Application {
    static SharedPreferences                 preferences;
    static SharedPreferences.Editor          prefEditor;
    public static String                     PresentationRate     = "PresentationRate";
    public static String                     PresentationSize     = "PresentationSize";
    public static String                     Playback             = "Playback";

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("Question", MODE_PRIVATE);
        prefEditor = preferences.edit();
        prefEditor.commit();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static void resetAll() {
        prefEditor.clear();
        prefEditor.commit();
    }

    /**
     * Only stages the clear: the next commit, such as one from setPresentationRate(5), wipes every
     * key and keeps just the value it puts.
     */
    public static void clear() {
        prefEditor.clear();
    }

    public static void setPresentationRate(int value) {
        prefEditor.putInt(PresentationRate, value);
        prefEditor.commit();
    }

    public static int getPresentationRate() {
        return preferences.getInt(PresentationRate, 51);
    }

    public static void setPresentationSize(int value) {
        prefEditor.putInt(PresentationSize, value);
        prefEditor.commit();
    }

    public static int getPresentationSize() {
        return preferences.getInt(PresentationSize, 51);
    }

    public static void setPlayback(boolean value) {
        prefEditor.putBoolean(Playback, value);
        prefEditor.commit();
    }

    public static boolean getPlayback() {
        return preferences.getBoolean(Playback, true);
    }
}
