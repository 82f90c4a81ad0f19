/*
 * Assigns each registered A/B test one alternative, drawn at random and weighted by the
 * alternatives' probabilities, and keeps that choice in a private SharedPreferences store so later
 * runs reuse it. initialize must run before any other static method, because it creates the
 * preferences handle, the test map and the listener list that the others use. addTest either loads
 * the stored choice from JSON or draws a new one. Both routes end in
 * ABTest.setSelectedAlternative, which writes the test back as JSON under its name. Listeners hear
 * only about freshly drawn choices, not loaded ones, and only those added before the draw.
 */
package com.miretra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.miretra.BaseApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ABTestingManager {

    public static final String TAG = "ABTestingManager";

    // INIT
    private static SharedPreferences mPref;
    /**
     * Keyed by test name, so adding a second test with the same name replaces the first in the
     * map.
     */
    private static HashMap<String, ABTest> mTests;
    private static List<ABSetListener> mListeners;

    public static void initialize() {
        mPref = BaseApplication.getContext().getSharedPreferences("ABTest", Context.MODE_PRIVATE);
        mTests = new HashMap<>();
        mListeners = new ArrayList<>();
        Log.d(TAG, "ABTestingManager Initialized");
    }

    public static HashMap<String, ABTest> getTests() {
        return mTests;
    }

    public static void addTest(ABTest test) {
        mTests.put(test.getName(), test);
        // An empty result means no choice was ever stored under this test name, which triggers a
        // fresh draw.
        String rawData = mPref.getString(test.getName(), "");
        if (rawData.isEmpty()) {
            Log.d(TAG, "-ABTest: " + test.getName() + " is being initialized");
            // Example with alternatives 0.3 and 0.7 and chance 0.5: the first check, 0.5 within
            // [0, 0.3], fails and probability becomes 0.3. The second check, 0.5 within [0.3,
            // 1.0], passes. Both bounds are inclusive, so a chance exactly on a boundary goes to
            // the earlier alternative.
            double chance = Math.random();
            double probability = 0;
            for (ABAlternative alt : test.getAlternatives()) {
                if (chance >= probability && chance <= (probability + alt.getProbability())) {
                    setSelectedAlternativeForTest(test, alt);
                    break;
                } else {
                    probability += alt.getProbability();
                }
            }
        } else {
            // The stored JSON is parsed into a separate ABTest, and only its selected alternative
            // is copied over. The registered test keeps the name and alternatives given in code,
            // and the copy is written back to preferences.
            ABTest testData = new Gson().fromJson(new JsonParser().parse(rawData), ABTest.class);
            test.setSelectedAlternative(testData.getSelectedAlternative());
            Log.d(TAG, "Selected Alternative: " + testData.getSelectedAlternative().getName() + " was loaded.");
        }
        Log.i(TAG, "-ABTest: " + test.getName() + " is loaded.");
    }

    public static String getAlternativeFromTest(String testName) {
        // Throws NullPointerException when the name was never added or no alternative is set.
        return mTests.get(testName).getSelectedAlternative().getName();
    }

    /**
     * Only the random-draw path calls this, so only new choices reach the listeners, in the order
     * they were added.
     */
    private static void setSelectedAlternativeForTest(ABTest test, ABAlternative alt) {
        Log.d(TAG, "-ABTest: " + test.getName() + " -Alternative: " + alt.getName() + " was chosen.");
        test.setSelectedAlternative(alt);
        for (ABSetListener l : mListeners) {
            l.setTestData(test);
        }
    }

    public static void addListener(ABSetListener listener){
        mListeners.add(listener);
    }


    //STATIC CLASSES

    public static class ABAlternative implements Serializable {

        private final String mName;
        private final double mProbability;

        public ABAlternative(String name, double probability) {
            mName = name;
            mProbability = probability;
        }

        public String getName() {
            return mName;
        }

        public double getProbability() {
            return mProbability;
        }

        /**
         * Equality looks only at the name, so two alternatives with different probabilities but
         * the same name are equal.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof ABAlternative) {
                String otherName = ((ABAlternative) other).getName();
                return mName == null ? otherName == null : mName.equals(otherName);
            } else {
                return false;
            }
        }
    }

    public static class ABTest implements Serializable {

        private final String mName;
        private final List<ABAlternative> mAlternatives;
        /**
         * Null until addTest draws or loads a choice.
         */
        private ABAlternative mSelectedAlternative;

        /**
         * The probabilities must add up to 1.0, allowing for rounding, or construction throws.
         */
        public ABTest(String name, ABAlternative... alts) {
            mName = name;
            // Arrays.asList gives a fixed-size list backed by the varargs array.
            mAlternatives = Arrays.asList(alts);
            mSelectedAlternative = null;
            double probability = 0;
            for (ABAlternative alt : alts) {
                probability += alt.getProbability();
            }
            // The tolerance is one ulp of 1.0 per alternative. With three alternatives the sum may
            // miss 1.0 by up to about 6.7e-16. With no alternatives the sum is 0 and construction
            // throws.
            if (Math.abs(probability - 1.0) > alts.length * Math.ulp(1.0)) {
                throw new IllegalStateException("La suma de las probabilidades es distinto a 1");
            }
        }

        public String getName() {
            return mName;
        }

        public List<ABAlternative> getAlternatives() {
            return mAlternatives;
        }

        public void setSelectedAlternative(ABAlternative alternative) {
            mSelectedAlternative = alternative;
            // Every selection is persisted at once; it uses the static mPref, so initialize must
            // have run. apply() writes asynchronously.
            mPref.edit().putString(getName(), new Gson().toJson(this)).apply();
        }

        public ABAlternative getSelectedAlternative() {
            return mSelectedAlternative;
        }
    }

    //INTERFACE

    public interface ABSetListener {
        void setTestData(ABTest test);
    }
}
