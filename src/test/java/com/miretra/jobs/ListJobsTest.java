/*
 * Drives the app under Robolectric from a fresh install to check two kinds of extra list rows: the
 * rate prompt in the home list and the history of viewed items. The rate tests set preferences and
 * seed items through ShellSteps, then open the home screen with openHome and find its RecyclerView
 * with homeList. They locate the prompt by its view type with rateRow and bring it on screen with
 * showRow before tapping its buttons. The history tests log a user in and write view records under
 * /user-itemViewed/<userId>/ in the Realtime Database. They then read the ListView of
 * MyViewsFirebaseFragment through its adapter.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.miretra.AppHost;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.WebViewActivity;
import com.miretra.adapters.BaseItemsAdapter;
import com.miretra.fragments.MyViewsFirebaseFragment;
import com.miretra.models.Item;
import com.miretra.standin.LocalBackend;
import com.miretra.utils.PreferencesManager;
import com.miretra.viewholders.RateAppViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows the app adds to its lists: the rate-the-app prompt in item lists and the legacy
 * history of the items the user viewed, read from the Realtime Database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ListJobsTest {

    /**
     * Timeout in milliseconds for every AppHost.waitFor here: ten seconds for a list to reach the
     * state a test expects.
     */
    private static final long WAIT = 10000;

    /**
     * With the rate prompt switched on, a long home list carries the prompt in its middle;
     * "yes" and then "rate" open the app's store page and take the row away.
     */
    @Test
    public void ratePromptMidListLeadsToTheStorePage() throws Exception {
        ShellSteps.freshInstall();
        // commit() writes the flags synchronously, so both are stored before the home screen below
        // reads them.
        PreferencesManager.INSTANCE.edit().putBoolean("showOnboard", false).putBoolean("RateOnList", true).commit();
        // openHome then waits for the text "Lamp 25", so the list has loaded before it is
        // inspected.
        ShellSteps.seedItems("Lamp", 25);
        MainActivityWithFooter home = openHome("Lamp 25");

        RecyclerView list = homeList(home);
        int row = rateRow(list);
        // The prompt may sit neither in the first nor in the last five rows; with 26 adapter rows,
        // for example, its position must lie between 6 and 20.
        assertTrue(row > 5 && row < list.getAdapter().getItemCount() - 5);
        RateAppViewHolder prompt = showRow(list, row);
        assertEquals(home.getString(R.string.MUFVJM), prompt.getText().getText().toString());
        // Merely showing the row stamps a positive RateOnListLastUpdate time.
        assertTrue(PreferencesManager.INSTANCE.read().getLong("RateOnListLastUpdate", 0) > 0);

        // The right button of the first step moves the prompt to its second step: a new text, a
        // new right-button label and a RateOnListLastClick stamp.
        prompt.getBtnRight().performClick();
        assertEquals(home.getString(R.string.MKI2ZK), prompt.getText().getText().toString());
        assertEquals(home.getString(R.string.M8IA1Z), prompt.getBtnRight().getText().toString());
        assertTrue(PreferencesManager.INSTANCE.read().getLong("RateOnListLastClick", 0) > 0);
        // The right button of the second step starts ACTION_VIEW on the market URI of the
        // com.miretra package.
        prompt.getBtnRight().performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.miretra"), store.getData());
        // The row leaves the adapter after this pause, so the scan for the rate view type comes
        // back with -1.
        AppHost.idle(300);
        assertEquals(-1, rateRow(list));
    }

    /**
     * The prompt needs the setting and a list of more than 20 rows; "no" leads to the contact
     * page or simply away, taking the row with it either way.
     */
    @Test
    public void ratePromptRulesAndItsNoPath() throws Exception {
        ShellSteps.freshInstall();
        PreferencesManager.INSTANCE.edit().putBoolean("showOnboard", false).putBoolean("RateOnList", true).commit();
        // Only 12 items: with the setting on, the list is still too short for the prompt.
        ShellSteps.seedItems("Chair", 12);
        MainActivityWithFooter home = openHome("Chair 12");
        assertEquals(-1, rateRow(homeList(home)));

        // A second fresh install leaves RateOnList unset, so 25 items alone give no prompt.
        ShellSteps.freshInstall();
        PreferencesManager.INSTANCE.edit().putBoolean("showOnboard", false).commit();
        ShellSteps.seedItems("Table", 25);
        home = openHome("Table 25");
        assertEquals(-1, rateRow(homeList(home)));

        // Only the setting changes; the same 25 items now get the prompt on the next opening.
        PreferencesManager.INSTANCE.edit().putBoolean("RateOnList", true).commit();
        home = openHome("Table 25");
        RecyclerView list = homeList(home);
        RateAppViewHolder prompt = showRow(list, rateRow(list));
        // The left button answers the first question and changes the text; the right button then
        // opens WebViewActivity.
        prompt.getBtnLeft().performClick();
        assertEquals(home.getString(R.string.MA51LG), prompt.getText().getText().toString());
        prompt.getBtnRight().performClick();
        Intent contact = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), contact.getComponent().getClassName());
        AppHost.idle(300);
        assertEquals(-1, rateRow(list));

        home = openHome("Table 25");
        list = homeList(home);
        // A new home screen brings the prompt back for the second "no" path.
        prompt = showRow(list, rateRow(list));
        prompt.getBtnLeft().performClick();
        prompt.getBtnLeft().performClick();
        // Two left taps leave the prompt without starting any activity, yet the row is removed as
        // well.
        assertNull(shadowOf(home).getNextStartedActivity());
        AppHost.idle(300);
        assertEquals(-1, rateRow(list));
    }

    /**
     * The view history lists the 15 latest views of the logged user, newest first, follows
     * new views as they are written, and a row opens the item.
     */
    @Test
    public void viewHistoryListsTheLatestViewsNewestFirst() throws Exception {
        ShellSteps.freshInstall();
        PreferencesManager.INSTANCE.edit().putBoolean("showOnboard", false).commit();
        LocalBackend.store().addUser("Vera", "Viewer", "vera@example.com");
        MainActivityWithFooter home = (MainActivityWithFooter) AppHost.startFromLauncher();
        assertTrue(ShellSteps.logIn(home, "vera@example.com"));
        // The numeric user id keys the path where the app reads this user's view history.
        String userId = BaseApplication.getApplication().getLoginManager().getUserNumericID();

        DatabaseReference views = FirebaseDatabase.getInstance().getReference("/user-itemViewed/" + userId + "/");
        // Clearing the user's node drops views left by an earlier test, so exactly the 17 below
        // are counted.
        views.setValue(null);
        // Written out of date order: the history orders by the view date, not by the key.
        for (int i = 17; i >= 1; i--) {
            // Because 7 and 17 share no factor, i * 7 % 17 gives 17 distinct keys k0 to k16 in
            // scrambled order: i = 17 gives k0, i = 16 gives k10, i = 1 gives k7.
            views.child("k" + (i * 7 % 17)).setValue(view(i));
        }

        MyViewsFirebaseFragment history = new MyViewsFirebaseFragment();
        home.getFooterController().showRootFragment(history);
        // The pause lets the fragment attach its listener and load the first page.
        AppHost.idle(300);
        final ListView list = history.getView().findViewById(R.id.myviews_list);
        // 17 views but a page of 15, newest first: index 0 is view 17 and index 14 is view 17 - 14
        // = 3, so views 1 and 2 stay out.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("Viewed 17", title(list.getAdapter(), 0));
        assertEquals("Viewed 3", title(list.getAdapter(), 14));
        assertTrue(AppHost.texts(home).contains("Viewed 17"));

        // View 18 carries the latest date, so it must come in live at the top while the count
        // stays at 15.
        views.child("new").setValue(view(18));
        assertTrue(AppHost.waitFor(() -> "Viewed 18".equals(title(list.getAdapter(), 0)), WAIT));
        assertEquals(15, list.getAdapter().getCount());

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(DisplayAdActivity.class.getName(), opened.getComponent().getClassName());
        // The postId extra is the record's "id" field, "item" + 18.
        assertEquals("item18", opened.getStringExtra("postId"));
    }

    /**
     * Scrolling to the end of the history asks for 10 more views; without a logged user the
     * history stays empty.
     */
    @Test
    public void viewHistoryGrowsByTenAtItsEnd() throws Exception {
        ShellSteps.freshInstall();
        PreferencesManager.INSTANCE.edit().putBoolean("showOnboard", false).commit();
        LocalBackend.store().addUser("Vera", "Viewer", "vera@example.com");
        MainActivityWithFooter home = (MainActivityWithFooter) AppHost.startFromLauncher();
        MyViewsFirebaseFragment history = new MyViewsFirebaseFragment();
        home.getFooterController().showRootFragment(history);
        AppHost.idle(300);
        // Before any login the history has no user path to read, so its adapter holds no rows.
        assertEquals(0, ((ListView) history.getView().findViewById(R.id.myviews_list)).getAdapter().getCount());

        assertTrue(ShellSteps.logIn(home, "vera@example.com"));
        String userId = BaseApplication.getApplication().getLoginManager().getUserNumericID();
        DatabaseReference views = FirebaseDatabase.getInstance().getReference("/user-itemViewed/" + userId + "/");
        views.setValue(null);
        for (int i = 1; i <= 30; i++) {
            // Keys k1 to k30 hold views 1 to 30, so the first page of 15 shows views 30 down to
            // 16.
            views.child("k" + i).setValue(view(i));
        }
        history = new MyViewsFirebaseFragment();
        home.getFooterController().showRootFragment(history);
        AppHost.idle(300);
        final ListView list = history.getView().findViewById(R.id.myviews_list);
        assertEquals(15, list.getAdapter().getCount());

        // Scrolling to row 14, the last of the first page, reaches the list's end and asks for the
        // next page.
        list.smoothScrollToPosition(14);
        ShellSteps.passTime(2000);
        // 15 rows plus a page of 10 make 25; the last, at index 24, is view 30 - 24 = 6.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 25, WAIT));
        assertEquals("Viewed 6", title(list.getAdapter(), 24));
    }

    /**
     * Builds one view record; viewDate grows 60 seconds per n, so a larger n is newer: view(3)
     * gives id "item3", title "Viewed 3", price "30" and viewDate 1700000180.0.
     */
    private static Map<String, Object> view(int n) {
        Map<String, Object> item = new HashMap<>();
        item.put("id", "item" + n);
        item.put("title", "Viewed " + n);
        item.put("price", String.valueOf(n * 10));
        item.put("currency", "EUR");
        item.put("viewDate", 1700000000.0 + n * 60);
        return item;
    }

    private static String title(ListAdapter adapter, int position) {
        // The history adapter's entries are Item objects; the tests compare rows by title only.
        return ((Item) adapter.getItem(position)).getTitle();
    }

    private static MainActivityWithFooter openHome(final String title) throws Exception {
        final MainActivityWithFooter home = (MainActivityWithFooter) AppHost.startFromLauncher();
        // The assert fails the test if the title is not shown within WAIT.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains(title), WAIT));
        return home;
    }

    private static RecyclerView homeList(MainActivityWithFooter home) {
        // The list lives in the items fragment of the home fragment; the null check fails early if
        // that fragment has no view yet.
        RecyclerView list = home.getHomeFragment().getItemsFragment().getView().findViewById(R.id.mainv2_postlist_container);
        assertNotNull(list);
        return list;
    }

    /** The position of the rate prompt in the list, or -1. */
    private static int rateRow(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Linear scan in adapter order; the first row of the rate view type wins.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == BaseItemsAdapter.VIEW_TYPE_RATE_APP) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the list to the row, as the user does, and gives the prompt shown there. */
    private static RateAppViewHolder showRow(RecyclerView list, int position) {
        // A missing prompt (-1 from rateRow) fails here instead of scrolling to an invalid
        // position.
        assertFalse(position < 0);
        list.scrollToPosition(position);
        // The time passed lets the RecyclerView lay out and bind the row; an unbound position
        // would give a null holder, which the next assert catches.
        ShellSteps.passTime(100);
        RateAppViewHolder holder = (RateAppViewHolder) list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder;
    }
}
