package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.AppSettingsActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.WebViewActivity;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The browse drawer on Home (logged out and logged in), and the Browse tab with its
 * personalised search tabs and the Following feed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseJobsTest {

    private String[] titles;
    private String[] known;

    @Before
    public void setUp() throws Exception {
        DiscoveryHost.freshInstall();
        titles = AppHost.seedItems();
        known = new String[]{titles[0], titles[1], titles[2], "Rui's drum kit"};
    }

    /**
     * Logged out: the drawer lists the categories (a picked one lists its items), has no
     * settings or feedback, and its help and post shortcuts open the help page and the Sell tab.
     */
    @Test
    public void drawerListsCategoriesAndShortcutsForAGuest() throws Exception {
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        DiscoveryHost.openDrawer(home);
        assertEquals("MT69YM", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.settings_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.feedback_layout).getVisibility());
        RecyclerView searches = home.findViewById(R.id.searches_recycler);
        assertTrue(DiscoveryHost.listedTitles(searches).containsAll(Arrays.asList("MH5Q6O", "Vehicles", "Electronics")));

        DiscoveryHost.row(searches, "Sports").performClick();
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).size() == 1, 10000);
        AppHost.idle(300);
        assertEquals(Arrays.asList("Road bike carbon"), DiscoveryHost.listedTitles(home, known));
        assertEquals("Sports", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
        DiscoveryHost.settle(home);

        home.findViewById(R.id.help_layout).performClick();
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra(WebViewActivity.URL).startsWith("https://app.shopfront.example/help?lang="));

        // In a category the toolbar button goes back, so the drawer is swiped open from the edge.
        ((DrawerLayout) home.findViewById(com.miretra.home.R.id.drawer_layout)).openDrawer(Gravity.START);
        DiscoveryHost.slide(home);
        home.findViewById(R.id.post_ad_layout).performClick();
        AppHost.idle(300);
        assertEquals(R.id.action_sell, ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }

    /** Logged in: the drawer's header shows the user, and settings opens the app settings. */
    @Test
    public void drawerShowsTheLoggedUserAndOpensSettings() throws Exception {
        BackendStore.StoredUser me = LocalBackend.store().addUser("Marta", "Reis", "marta@example.com");
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        DiscoveryHost.logIn(home, me.email);
        DiscoveryHost.openDrawer(home);
        AppHost.waitFor(() -> "Marta".equals(((TextView) home.findViewById(R.id.user_name)).getText().toString()), 10000);
        assertEquals("Marta", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.settings_layout).getVisibility());

        home.findViewById(R.id.settings_layout).performClick();
        assertTrue(AppHost.follow(home) instanceof AppSettingsActivity);
    }

    /**
     * Logged out: after the user opened an item found by a keyword, the Browse tab's first tab
     * is that keyword with its results, then the top categories.
     */
    @Test
    public void browseTabLeadsWithTheSearchesTheUserVisits() throws Exception {
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        DiscoveryHost.openSearchSheet(home);
        EditText input = home.findViewById(R.id.keyword_input);
        input.setText("sofa");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).contains("Grey corner sofa"), 10000);
        DiscoveryHost.settle(home);
        RecyclerView results = DiscoveryHost.homeFragment(home).getItemsFragment().getView().findViewById(R.id.mainv2_postlist_container);
        DiscoveryHost.row(results, "Grey corner sofa").performClick();
        AppHost.waitFor(() -> home.findViewById(R.id.display_ad_container).isShown(), 10000);
        AppHost.idle(1000);
        AppHost.back();

        home.findViewById(R.id.action_browse).performClick();
        AppHost.idle(500);
        final View browse = ((MainActivityWithFooter) home).getFooterController().getBrowseFragment().getView();
        TabLayout tabs = findTabs(browse);
        assertEquals(5, tabs.getTabCount());
        assertEquals("sofa", tabTitle(tabs, 0));
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(currentPage(browse), known).equals(Arrays.asList("Grey corner sofa")), 10000);
        assertEquals(Arrays.asList("Grey corner sofa"), DiscoveryHost.listedTitles(currentPage(browse), known));
    }

    /** Logged in: the first tab is Following, with the items of the people the user follows. */
    @Test
    public void browseTabOfALoggedUserStartsWithTheFollowingFeed() throws Exception {
        BackendStore store = LocalBackend.store();
        BackendStore.StoredUser me = store.addUser("Marta", "Reis", "marta@example.com");
        BackendStore.StoredUser ana = store.findUser(String.valueOf(store.items().get(0).sellerId));
        BackendStore.StoredUser rui = DiscoveryHost.seller();
        store.addItem(rui, "Rui's drum kit", "250", "EUR", 38.7240, -9.1420, 2201);
        store.follow(me, ana);
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        DiscoveryHost.logIn(home, me.email);

        home.findViewById(R.id.action_browse).performClick();
        AppHost.idle(500);
        final View browse = home.getFooterController().getBrowseFragment().getView();
        TabLayout tabs = findTabs(browse);
        assertEquals("MYUEGH", tabTitle(tabs, 0));
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(currentPage(browse), known).size() == 3, 10000);
        assertEquals(Arrays.asList(titles[2], titles[1], titles[0]), DiscoveryHost.listedTitles(currentPage(browse), known));
    }

    /** The drawer opens from the toolbar's navigation button, as in the full listing. */

    private static TabLayout findTabs(View view) {
        if (view instanceof TabLayout) {
            return (TabLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TabLayout found = findTabs(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String tabTitle(TabLayout tabs, int position) {
        return ((TextView) tabs.getTabAt(position).getCustomView().findViewById(R.id.tab_text1)).getText().toString();
    }

    /** The page the browse pager shows. */
    private static View currentPage(View browse) {
        androidx.viewpager.widget.ViewPager pager = browse.findViewById(R.id.viewpager);
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() - pager.getScrollX() == 0) {
                shown.add(page);
            }
        }
        assertNotNull(shown.isEmpty() ? null : shown.get(0));
        return shown.get(0);
    }
}
