/*
 * Tests saved searches end to end under Robolectric against the local backend store, on a fresh
 * install seeded with items plus one extra sofa. The search helper types a keyword into the search
 * sheet and waits for a matching title. The saveWithName helper saves the search on screen through
 * the toolbar dialog and waits for the store to grow. The first test chains saving, listing in the
 * drawer, reopening, stepping to the next saved search, changing the view mode and opening
 * management. The second checks that a guest cannot save.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.SavedSearchesActivity;
import com.miretra.activities.WebViewActivity;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Saved searches: saving the search on screen with its filters, the list in the browse
 * drawer, opening one with its own filters, stepping between them, the view mode kept on the
 * server, and the management page (where they are renamed and deleted).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SavedSearchesJobsTest {

    /**
     * Priced at 500, so a maximum price of 400 filters it out, leaving only the grey corner sofa
     * among the sofas.
     */
    private static final String SOFA_BED = "Leather sofa bed";

    private String[] titles;
    /**
     * The four titles that listings are compared against; a listed count of 4 means the unfiltered
     * listing is back.
     */
    private String[] known;

    @Before
    public void setUp() throws Exception {
        DiscoveryHost.freshInstall();
        titles = AppHost.seedItems();
        // The extra sofa is added to the store after the standard items are seeded, so every test
        // sees both.
        LocalBackend.store().addItem(DiscoveryHost.seller(), SOFA_BED, "500", "EUR", 38.7240, -9.1420, 1611);
        known = new String[]{titles[0], titles[1], titles[2], SOFA_BED};
    }

    /**
     * The search "sofa" up to 400 is saved under a name, listed in the drawer, and opened
     * with its own price limit; the next saved search follows; the view mode goes to the server;
     * "manage" opens the web page of saved searches.
     */
    @Test
    public void savedSearchIsListedAndReopensWithItsFilters() throws Exception {
        BackendStore.StoredUser me = LocalBackend.store().addUser("Marta", "Reis", "marta@example.com");
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        DiscoveryHost.logIn(home, me.email);

        // The first saved search, "bike", gets no name; going back then returns to the full
        // listing before the sofa search.
        search(home, "bike");
        saveWithName(home, null);
        AppHost.back();
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).size() == 4, 10000);

        search(home, "sofa");
        DiscoveryHost.openFilters(home);
        home.findViewById(R.id.layout_change_price).performClick();
        DiscoveryHost.slide(home);
        ((EditText) home.findViewById(R.id.price_max)).setText("400");
        home.findViewById(R.id.price_layout_button_done).performClick();
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).equals(Arrays.asList("Grey corner sofa")), 10000);
        DiscoveryHost.settle(home);
        // Back closes the filters drawer.
        DrawerLayout drawers = home.findViewById(R.id.drawer_layout);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        AppHost.back();
        DiscoveryHost.slide(home);
        assertFalse(drawers.isDrawerOpen(GravityCompat.END));
        saveWithName(home, "Cheap sofas");

        List<BackendStore.StoredSavedSearch> saved = LocalBackend.store().savedSearches();
        assertEquals(2, saved.size());
        // Saved searches are kept in save order, so index 1 is the sofa search and index 0 is the
        // bike search.
        BackendStore.StoredSavedSearch sofas = saved.get(1);
        assertEquals("Cheap sofas", sofas.name);
        assertEquals("sofa", sofas.keyword);
        assertEquals(Integer.valueOf(400), sofas.priceMax);
        assertEquals(me.idNum, sofas.userId);

        // Back on the full listing, with the price filter gone, the drawer lists both.
        AppHost.back();
        // Reset clears the price filter, so the full listing of four titles has to come back
        // before the drawer is opened.
        home.findViewById(R.id.btn_reset_toolbar).performClick();
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).size() == 4, 10000);
        DiscoveryHost.openDrawer(home);
        final RecyclerView drawer = home.findViewById(R.id.searches_recycler);
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(drawer).contains("Cheap sofas"), 10000);
        // The unnamed search appears in the drawer under its keyword, "bike".
        assertTrue(DiscoveryHost.listedTitles(drawer).containsAll(Arrays.asList("MLY8T7", "bike", "Cheap sofas")));

        DiscoveryHost.row(drawer, "Cheap sofas").performClick();
        final SavedSearchesActivity opened = (SavedSearchesActivity) AppHost.follow(home);
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(opened.findViewById(R.id.search_frame), known)
                .equals(Arrays.asList("Grey corner sofa")), 10000);
        assertEquals(Arrays.asList("Grey corner sofa"), DiscoveryHost.listedTitles(opened.findViewById(R.id.search_frame), known));
        // Opening a saved search records when it was last viewed on the server.
        assertTrue(LocalBackend.store().savedSearches().get(1).lastViewed > 0);

        // The next button names the other saved search, "bike", and tapping it switches the
        // results to the bike listing.
        AppHost.waitFor(() -> opened.findViewById(R.id.btn_next).isShown(), 10000);
        assertEquals("bike", ((TextView) opened.findViewById(R.id.btn_next_text)).getText().toString());
        opened.findViewById(R.id.btn_next).performClick();
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(opened.findViewById(R.id.search_frame), known)
                .equals(Arrays.asList("Road bike carbon")), 10000);

        Menu menu = ((Toolbar) opened.findViewById(R.id.toolbar)).getMenu();
        // The bike search is now on screen, so changing the view mode updates record 0 in the
        // store.
        int modeBefore = LocalBackend.store().savedSearches().get(0).viewmode;
        opened.onOptionsItemSelected(menu.findItem(R.id.action_view_mode));
        AppHost.waitFor(() -> LocalBackend.store().savedSearches().get(0).viewmode != modeBefore, 10000);
        // The default staggered list (code 1) moves on to the grid (code 2).
        assertEquals(1, modeBefore);
        assertEquals(2, LocalBackend.store().savedSearches().get(0).viewmode);

        opened.onOptionsItemSelected(menu.findItem(R.id.action_manage));
        // Manage is not followed with AppHost.follow; the started intent is only checked for the
        // web screen and its URL extra.
        Intent manage = shadowOf(opened).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals("https://app.shopfront.example/savedsearches", manage.getStringExtra(WebViewActivity.URL));
    }

    /** Rule: a guest asking for alerts on a search is told to log in, and nothing is saved. */
    @Test
    public void guestCannotSaveASearch() throws Exception {
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        search(home, "sofa");
        // The alerts button sits at the end of the results, so each poll scrolls to the last item
        // until the button is shown.
        final RecyclerView list = DiscoveryHost.homeFragment(home).getItemsFragment().getView().findViewById(R.id.mainv2_postlist_container);
        AppHost.waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return home.findViewById(R.id.button_activate_search_alerts) != null
                    && home.findViewById(R.id.button_activate_search_alerts).isShown();
        }, 10000);
        home.findViewById(R.id.button_activate_search_alerts).performClick();
        assertEquals("MF9ODD", ShadowToast.getTextOfLatestToast());
        // The idle gives any save request time to arrive, so an empty store really means nothing
        // was saved.
        AppHost.idle(500);
        assertTrue(LocalBackend.store().savedSearches().isEmpty());
    }

    private static void search(MainActivityWithFooter home, String keyword) throws Exception {
        DiscoveryHost.openSearchSheet(home);
        EditText input = home.findViewById(R.id.keyword_input);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Only two keywords are expected: "sofa" waits for the grey corner sofa, and any other
        // keyword waits for the road bike.
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home).contains(keyword.equals("sofa") ? "Grey corner sofa" : "Road bike carbon"), 10000);
        DiscoveryHost.settle(home);
    }

    /** Taps the toolbar's save button, names the search (or not) and saves it. */
    private static void saveWithName(MainActivityWithFooter home, String name) throws Exception {
        // The count before saving lets the wait below tell when this save has reached the store.
        final int before = LocalBackend.store().savedSearches().size();
        assertTrue(home.findViewById(R.id.action_save_search).isShown());
        home.findViewById(R.id.action_save_search).performClick();
        // The save dialog is taken as the most recently shown dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a null name the text field is left untouched, so the search is saved without a
        // typed name.
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.et_save_search)).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> LocalBackend.store().savedSearches().size() > before, 10000);
        // The extra idle lets the screen settle after the store records the save.
        AppHost.idle(300);
    }

}
