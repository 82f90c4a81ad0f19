/*
 * Robolectric tests on a fixed 360x640dp xhdpi screen for the home screen's filters drawer. setUp
 * installs fresh, seeds three items, adds FAR at 60 EUR and OLD at 40 EUR, backdates OLD, opens
 * the home and settles it. Each test opens the drawer, works one panel, and polls the listing
 * until it matches. Only then does it assert, because the waitFor result is ignored and the assert
 * is what reports a miss. listed() narrows the screen to the five known titles, so other rows
 * never affect the counts.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The search filters of the home's filters drawer and its panels: price, distance, posted
 * within, sort order and reset. (The location filter is in LocationJobsTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchFiltersJobsTest {

    private static final String FAR = "Belem stroller";
    private static final String OLD = "Old armchair";

    private String[] known;
    private MainActivityWithFooter home;

    @Before
    public void setUp() throws Exception {
        DiscoveryHost.freshInstall();
        String[] titles = AppHost.seedItems();
        BackendStore.StoredUser seller = DiscoveryHost.seller();
        // About 4.5 km west of the centre; posted within the day.
        LocalBackend.store().addItem(seller, FAR, "60", "EUR", 38.7223, -9.1913, 2001);
        // 300 m north of the centre, posted three days ago.
        BackendStore.StoredItem old = LocalBackend.store().addItem(seller, OLD, "40", "EUR", 38.7250, -9.1393, 1601);
        // Creation and update times are both moved back 3 * 24 * 3600 = 259200 seconds, in epoch
        // seconds as the division by 1000 shows. This puts OLD outside a 24-hour window, which
        // postedWithinLeavesOutOlderItems depends on.
        old.dateCreate = old.dateUpdate = System.currentTimeMillis() / 1000 - 3 * 24 * 3600;
        // These are the five titles listed() asks DiscoveryHost.listedTitles to look for: the
        // three seeded ones plus FAR and OLD.
        known = new String[]{titles[0], titles[1], titles[2], FAR, OLD};
        home = DiscoveryHost.openHome(titles[0]);
        DiscoveryHost.settle(home);
    }

    /** A price range keeps only the items priced within it; reset brings all back. */
    @Test
    public void priceRangeKeepsTheItemsInRangeAndResetClearsIt() throws Exception {
        // Five is the three seeded items plus FAR and OLD, so no filter is active at start.
        assertEquals(5, listed().size());
        DiscoveryHost.openFilters(home);
        setPrice("100", "400");
        // Waits up to 10000 for two rows; FAR at 60 and OLD at 40 fall below the 100 minimum.
        AppHost.waitFor(() -> listed().size() == 2, 10000);
        assertEquals(Arrays.asList("Grey corner sofa", "Blue smartphone 64GB"), listed());

        // The home is settled before the reset button is clicked, as before every second action in
        // these tests.
        DiscoveryHost.settle(home);
        home.findViewById(R.id.btn_reset_toolbar).performClick();
        AppHost.waitFor(() -> listed().size() == 5, 10000);
        assertEquals(5, listed().size());
    }

    /** Rule: a minimum above the maximum is refused with a message, and no filter applies. */
    @Test
    public void priceMinimumAboveMaximumIsRefused() throws Exception {
        DiscoveryHost.openFilters(home);
        // Minimum 800 above maximum 300 must be refused.
        setPrice("800", "300");
        AppHost.idle(500);
        // The latest toast is compared with this string exactly as it stands.
        assertEquals("MKYVBG", ShadowToast.getTextOfLatestToast());
        // Both price fields end up empty after the refusal, not just the wrong one.
        assertEquals("", ((EditText) home.findViewById(R.id.price_min)).getText().toString());
        assertEquals("", ((EditText) home.findViewById(R.id.price_max)).getText().toString());
        assertEquals(5, listed().size());
    }

    /** The smallest distance tile leaves out the item 4.5 km away; the next tile brings it back. */
    @Test
    public void distanceTileLimitsTheRadius() throws Exception {
        DiscoveryHost.openFilters(home);
        home.findViewById(R.id.distance_opt0).performClick();
        // Both conditions are polled, so a four-row list that still holds FAR does not pass. OLD,
        // 300 m away, stays in.
        AppHost.waitFor(() -> listed().size() == 4 && !listed().contains(FAR), 10000);
        assertEquals(4, listed().size());
        assertFalse(listed().contains(FAR));

        DiscoveryHost.settle(home);
        home.findViewById(R.id.distance_opt1).performClick();
        AppHost.waitFor(() -> listed().size() == 5, 10000);
        assertEquals(5, listed().size());
    }

    /** "Posted within 24 hours" leaves out the item posted three days ago. */
    @Test
    public void postedWithinLeavesOutOlderItems() throws Exception {
        DiscoveryHost.openFilters(home);
        // The panel opens, the home is slid, and only then is the radio clicked, the same order
        // setPrice and sortBy use.
        home.findViewById(R.id.layout_posted_within).performClick();
        DiscoveryHost.slide(home);
        home.findViewById(R.id.posted_within_radio_last_24_hours).performClick();
        AppHost.waitFor(() -> listed().size() == 4 && !listed().contains(OLD), 10000);
        assertEquals(4, listed().size());
        assertFalse(listed().contains(OLD));
    }

    /** The sort panel orders by price up, price down and distance. */
    @Test
    public void sortOrdersByPriceAndDistance() throws Exception {
        DiscoveryHost.openFilters(home);
        sortBy(R.id.sort_radio_price_asc);
        // Ascending price puts OLD (40) before FAR (60); the three seeded items follow.
        AppHost.waitFor(() -> Arrays.asList(OLD, FAR, "Blue smartphone 64GB", "Grey corner sofa", "Road bike carbon").equals(listed()), 10000);
        assertEquals(Arrays.asList(OLD, FAR, "Blue smartphone 64GB", "Grey corner sofa", "Road bike carbon"), listed());

        sortBy(R.id.sort_radio_price_desc);
        AppHost.waitFor(() -> Arrays.asList("Road bike carbon", "Grey corner sofa", "Blue smartphone 64GB", FAR, OLD).equals(listed()), 10000);
        assertEquals(Arrays.asList("Road bike carbon", "Grey corner sofa", "Blue smartphone 64GB", FAR, OLD), listed());

        sortBy(R.id.sort_radio_closest);
        // By distance, OLD at 300 m comes second and FAR at about 4.5 km comes last.
        AppHost.waitFor(() -> Arrays.asList("Blue smartphone 64GB", OLD, "Grey corner sofa", "Road bike carbon", FAR).equals(listed()), 10000);
        assertEquals(Arrays.asList("Blue smartphone 64GB", OLD, "Grey corner sofa", "Road bike carbon", FAR), listed());
    }

    private List<String> listed() {
        return DiscoveryHost.listedTitles(home, known);
    }

    /**
     * Opens the price panel, fills both fields and confirms with the done button; nothing is
     * applied before that click.
     */
    private void setPrice(String min, String max) {
        home.findViewById(R.id.layout_change_price).performClick();
        DiscoveryHost.slide(home);
        ((EditText) home.findViewById(R.id.price_min)).setText(min);
        ((EditText) home.findViewById(R.id.price_max)).setText(max);
        home.findViewById(R.id.price_layout_button_done).performClick();
    }

    /**
     * Settles first, so each of the three back-to-back calls in sortOrdersByPriceAndDistance
     * starts from a settled home.
     */
    private void sortBy(int radio) throws Exception {
        DiscoveryHost.settle(home);
        home.findViewById(R.id.layout_sort_by).performClick();
        DiscoveryHost.slide(home);
        home.findViewById(radio).performClick();
    }
}
