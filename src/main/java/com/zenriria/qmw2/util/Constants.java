/*
 * Holds app-wide constants and a list of words read from the BadWords.txt asset. TimerType tags a
 * timer as Question (1) or Answer (2) and prints as its label. BaseSpeed is the base interval in
 * milliseconds to which SettingsActivity adds ten times the presentation rate.
 */
package com.zenriria.qmw2.util;

import com.zenriria.qmw2.activity.HomeScreen;

import java.util.ArrayList;
import java.util.Scanner;

public class Constants {

    public enum TimerType {
        Question("Question", 1),
        Answer("Answer", 2);
        String label;
        int intValue;

        TimerType(String label, int intValue) {
            this.label = label;
            this.intValue = intValue;
        }

        public String toString() {
            return label;
        }

        public int getIntValue() {
            return this.intValue;
        }
    }

    public static final String QMW2_FOLDER = "QMW2";
    public static final String IMAGE_FOLDER = "Image";
    public static final String IMAGE_CARD_FOLDER = "CardImage";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_KEY = "YOUR_CLIENT_KEY";
    public static final String CLIENT_ID_TEXT = "YOUR_CLIENT_ID_TEXT";
    public static final String CLIENT_KEY_TEXT = "YOUR_CLIENT_KEY_TEXT";
    public static final String CLARIFAI_ID = "YOUR_CLARIFAI_ID";
    public static final String CLARIFAI_KEY = "YOUR_CLARIFAI_KEY";
    /**
     * Public and not final, so any code can change it; a change affects only timers scheduled
     * after it.
     */
    public static int BaseSpeed = 500;
    public static int LimitOfWords = 4;

    /**
     * Empty until initialize runs; getBadWordsList returns this list itself, so callers share it
     * and can change it.
     */
    private static ArrayList<String> badWordsList = new ArrayList<>();

    /**
     * Needs HomeScreen.getContext() to return a context. Reads one entry per line and closes the
     * asset. Any exception is printed, keeping the lines read so far. A second call appends
     * duplicates.
     */
    public static void initialize() {
        try (Scanner scanner = new Scanner(HomeScreen.getContext().getAssets().open("BadWords.txt"))) {
            while (scanner.hasNextLine()) {
                badWordsList.add(scanner.nextLine());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static ArrayList<String> getBadWordsList() {
        return badWordsList;
    }
}
