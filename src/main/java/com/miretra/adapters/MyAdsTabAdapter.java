/*
 * Feeds a two-tab pager: tab 0 shows the user's published items and tab 1 their likes. The two
 * fragments are created once, with the adapter, and getItem always hands back the same instances.
 * setTabsText builds the titles. The published tab shows a count that either comes from the caller
 * or, when the caller passes a negative number, is read from the item list cached as JSON in
 * preferences. refreshLists and finishActionMode forward to the held fragments.
 */
package com.miretra.adapters;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.R;
import com.miretra.MiretraApplication;
import com.miretra.fragments.MyItemsQueryFragment;
import com.miretra.fragments.MyLikesFragment;
import com.miretra.models.ApiItem;
import com.miretra.utils.PreferencesManager;

import java.lang.reflect.Type;
import java.util.List;

public class MyAdsTabAdapter extends FragmentPagerAdapter {

    /**
     * This preferences key holds a JSON array of ApiItem that Gson parses.
     */
    private static final String PREF_CACHED_ITEMS = "cachedItems";
    private Activity activity;
    private MyItemsQueryFragment queryFragment = new MyItemsQueryFragment();
    private MyLikesFragment likesFragment = new MyLikesFragment();
    private int likesCount = -1;
    private String[] tabs;

    public MyAdsTabAdapter(Activity activity, FragmentManager manager) {
        super(manager);
        this.activity = activity;
        // Passing -1 makes the first titles use the cached item count.
        setTabsText(-1);
    }

    public void setTabsText(int itemsCount){
        String publishedTab;
        // Zero counts as a given value, so a count of 0 shows "(0)" without reading the cache.
        if(itemsCount > -1){
            publishedTab = MiretraApplication.getContext().getString(R.string.MFE0M4) + " ("+itemsCount+")";
        }
        else{
            // No count given: fall back to the number of cached items
            String cachedString = PreferencesManager.INSTANCE.read().getString(PREF_CACHED_ITEMS,"[]");
            Type listType = new TypeToken <List<ApiItem>> () {}.getType();
            // The "[]" default parses to an empty list, which gives a count of 0. A cached array
            // of three items produces " (3)".
            List<ApiItem> savedItems = new Gson().fromJson(cachedString, listType);
            int savedItemsCount = savedItems.size();
            publishedTab = MiretraApplication.getContext().getString(R.string.MFE0M4) + " ("+ savedItemsCount +")";
        }
        String[] data = {publishedTab, MiretraApplication.getContext().getString(R.string.MQHY3F)};
        // Replacing the array changes only the titles; getCount stays at 2.
        tabs = data;
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Position 1 returns the likes fragment, and any other position returns the items
        // fragment.
        if(position == 1)
            return likesFragment;
        else
            return queryFragment;
    }

    public void setLikesCount(int count){
        this.likesCount = count;
    }

    /**
     * Both lists reload, each through its own fragment's refresh method.
     */
    public void refreshLists(){
        queryFragment.refreshList();
        likesFragment.onRefresh();
    }

    public void finishActionMode(){
        if(likesFragment != null)
            likesFragment.finishActionMode();
    }
}
