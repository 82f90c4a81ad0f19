/*
 * Logs app-indexing calls without contacting any indexing service, and holds the shared instance
 * that callers reach through getInstance.
 */
package com.miretra.utils;

import android.util.Log;

import com.miretra.models.Item;

/**
 * Base app indexing manager without any Firebase App Indexing API references; it only logs.
 */
public class FirebaseAppIndexingManager {

    /**
     * setup must run before getInstance, which otherwise returns null; a subclass's own setup
     * replaces the stored instance.
     */
    public static void setup() {
        _instance = new FirebaseAppIndexingManager();
    }

    public void startSearchAction(String searchURL, String title){
        Log.d(TAG, "startSearchAction " + searchURL + " " + title);
    }

    public void startItemViewAction(Item item){
        // Only the action name is logged; the item itself is left out of the message.
        Log.d(TAG, "startItemViewAction "+ "");
    }

    public void stopItemViewAction(Item item){
        Log.d(TAG, "stopItemViewAction "+ "");
    }

    public void stopSearchAction(){
        Log.d(TAG, "stopSearchAction");
    }

    // region Singleton

    public static final String TAG = "AppIndexingManager";
    protected static FirebaseAppIndexingManager _instance;

    public static FirebaseAppIndexingManager getInstance(){
        return _instance;
    }

    //endregion

}
