/*
 * Extends the logging manager so that each call also reports user actions to Firebase. Search and
 * item-view actions are started and ended through FirebaseUserActions, and each viewed item is
 * also written to FirebaseAppIndex. Only one search action is tracked at a time, and
 * lastSearchAction holds it between start and stop. Calling this class's setup instead of the base
 * setup makes getInstance return this implementation.
 */
package com.miretra.utils;

import android.util.Log;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.models.Item;

/**
 * App indexing manager backed by the Firebase App Indexing API.
 */
public class FirebaseAppIndexingManagerImpl extends FirebaseAppIndexingManager {

    public static void setup() {
        _instance = new FirebaseAppIndexingManagerImpl();
    }

    @Override
    public void startSearchAction(String searchURL, String title){
        // Ends any search still open before starting a new one, so at most one search action is
        // active at a time.
        if (lastSearchAction != null){
            stopSearchAction();
        }
        super.startSearchAction(searchURL, title);
        FirebaseUserActions.getInstance().start(getSearchAction(searchURL, title));
    };

    @Override
    public void stopSearchAction(){
        // Does nothing when no search is open, so repeated stops never call end twice for the same
        // action.
        if (lastSearchAction == null) return;
        super.stopSearchAction();
        FirebaseUserActions.getInstance().end(lastSearchAction);
        lastSearchAction = null;
    }

    @Override
    public void startItemViewAction(Item item){
        super.startItemViewAction(item);
        FirebaseUserActions.getInstance().start(getViewItemAction(item));
        // Each view also updates the index entry for the item, titled with its title and formatted
        // price and keyed by its post URL.
        personalIndexItem(item);
    }

    private void personalIndexItem(Item item){
        String title = item.getTitle() + " " + item.getFormattedPrice();
        Log.d(TAG, "PersonalIndexItem: " + title);
        Indexable indexable = Indexables.newSimple(title, item.getPostUrl());
        FirebaseAppIndex.getInstance().update(indexable);
    }

    @Override
    public void stopItemViewAction(Item item){
        super.stopItemViewAction(item);
        // Builds a new action from the same item title and URL instead of reusing the instance
        // that was started.
        FirebaseUserActions.getInstance().end(getViewItemAction(item));
    }

    private Action getViewItemAction(Item item) {
        String url = item.getPostUrl();
        Log.d(TAG, "ItemURL: " + url);
        return new Action.Builder(Action.Builder.VIEW_ACTION)
                .setObject(item.getTitle(), url).build();
    }

    // Builds a search action and remembers it as the last one
    private Action getSearchAction(String searchURL, String title) {
        Log.d(TAG, "SearchURL: " + searchURL);
        // The object name joins a string resource and the search title with a colon. The action is
        // stored so that stopSearchAction can end it later.
        lastSearchAction = new Action.Builder(Action.Builder.VIEW_ACTION)
                .setObject(BaseApplication.getContext().getString(R.string.MSNID2)
                        + ": " + title, searchURL).build();
        return lastSearchAction;
    }

    /**
     * Non-null only while a search action started by startSearchAction has not yet been ended.
     */
    private Action lastSearchAction;
}
