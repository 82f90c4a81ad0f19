/*
 * Robolectric tests of search from the home screen, reading the state of the home fragment, the
 * toolbar title and the listed titles. The tests cover a typed keyword, a picked suggestion,
 * spoken input, empty and unknown keywords, category trees, and recent searches. setUp only
 * installs fresh and seeds three items. Each test opens the home itself, after adding any extra
 * item to the LocalBackend store, so the first listing already holds that item. Typed searches are
 * submitted with the keyboard's done action. The recent-search suggestions are read back from the
 * LastSearchesProvider through the content resolver.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.helpers.SearchStats;
import com.miretra.homestates.FullListing;
import com.miretra.homestates.SearchListing;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keyword search from the home's search sheet (typed, suggested, spoken), category browsing
 * and category search, and the recent-search suggestions provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchJobsTest {

    /**
     * The provider's authority URI; suggestions() appends "/search_suggest_query" to it for the
     * query.
     */
    private static final String PROVIDER = "content://com.miretra.providers.LastSearchesProvider";

    private String[] titles;
    private String[] known;

    @Before
    public void setUp() throws Exception {
        DiscoveryHost.freshInstall();
        titles = AppHost.seedItems();
        // "Leather sofa bed" is in the list for every test, but only the keyword test adds that
        // item. Elsewhere at most the three seeded titles can match.
        known = new String[]{titles[0], titles[1], titles[2], "Leather sofa bed"};
    }

    /** Typed keyword, suggestions from 3 letters, results whose title has it; back returns. */
    @Test
    public void keywordSearchListsTheMatchingItemsAndBackReturns() throws Exception {
        // Added before openHome so it is part of the first listing.
        LocalBackend.store().addItem(DiscoveryHost.seller(), "Leather sofa bed", "500", "EUR", 38.7240, -9.1420, 1611);
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);

        DiscoveryHost.openSearchSheet(home);
        EditText input = home.findViewById(R.id.keyword_input);
        // Two letters show no suggestions; the next step shows that three letters do.
        input.setText("so");
        AppHost.idle(300);
        assertEquals(View.GONE, home.findViewById(R.id.keyword_suggestions_layout).getVisibility());
        input.setText("sof");
        final RecyclerView suggestions = home.findViewById(R.id.bottomsheet_autocomplete_rv);
        AppHost.waitFor(() -> suggestions.getChildCount() > 0, 10000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.keyword_suggestions_layout).getVisibility());
        // The suggestions hold the typed text "sof" itself and "Sofas"; containsAll allows other
        // rows too.
        assertTrue(DiscoveryHost.listedTitles(suggestions).containsAll(Arrays.asList("sof", "Sofas")));

        input.setText("sofa");
        // Sending IME_ACTION_DONE submits the keyword as the keyboard's done key would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).equals(Arrays.asList("Leather sofa bed", "Grey corner sofa")), 10000);
        assertEquals(Arrays.asList("Leather sofa bed", "Grey corner sofa"), DiscoveryHost.listedTitles(home, known));
        assertEquals("sofa", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(DiscoveryHost.homeFragment(home).getHomeState() instanceof SearchListing);

        DiscoveryHost.settle(home);
        // Back leaves the SearchListing state for FullListing. The full listing puts the added
        // item first, then the seeded titles in reverse order.
        AppHost.back();
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).size() == 4, 10000);
        assertTrue(DiscoveryHost.homeFragment(home).getHomeState() instanceof FullListing);
        assertEquals(Arrays.asList("Leather sofa bed", titles[2], titles[1], titles[0]), DiscoveryHost.listedTitles(home, known));
    }

    /** A suggestion that narrows the keyword to a category searches both. */
    @Test
    public void pickedSuggestionSearchesTheKeywordInItsCategory() throws Exception {
        // "Bike bell" also matches "bike". Its absence from the result shows that the picked
        // suggestion narrows the search to a category, not just the keyword.
        BackendStore.StoredItem bikeBell = LocalBackend.store().addItem(DiscoveryHost.seller(), "Bike bell", "5", "EUR", 38.7240, -9.1420, 1511);
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        String[] bikes = {"Road bike carbon", bikeBell.title};

        DiscoveryHost.openSearchSheet(home);
        ((EditText) home.findViewById(R.id.keyword_input)).setText("bike");
        final RecyclerView suggestions = home.findViewById(R.id.bottomsheet_autocomplete_rv);
        // Waits for exactly three suggestions. The loop keeps the last row whose texts contain
        // "Road bikes", and assertNotNull fails the test if none does.
        AppHost.waitFor(() -> suggestions.getChildCount() == 3, 10000);
        View roadBikes = null;
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            if (DiscoveryHost.listedTitles(suggestions.getChildAt(i)).contains("Road bikes")) {
                roadBikes = suggestions.getChildAt(i);
            }
        }
        assertNotNull(roadBikes);
        roadBikes.performClick();
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, bikes).equals(Arrays.asList("Road bike carbon")), 10000);
        assertEquals(Arrays.asList("Road bike carbon"), DiscoveryHost.listedTitles(home, bikes));
        assertEquals("bike", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
        // The keyword stays the toolbar title and the chosen category becomes the subtitle.
        assertEquals("Road bikes", ((TextView) home.findViewById(R.id.toolbar_subtitle)).getText().toString());
    }

    /** The microphone asks for the audio permission, starts the recognizer, and its text is searched. */
    @Test
    public void spokenKeywordReachesTheRecognizerAndIsSearched() throws Exception {
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        // A permission request is answered once after opening the home, and again after the
        // microphone tap, which asks for the audio permission.
        DiscoveryHost.answerPermissionRequest(home, true, true);
        DiscoveryHost.openSearchSheet(home);
        home.findViewById(R.id.bs_mic_fab).performClick();
        DiscoveryHost.answerPermissionRequest(home, true, true);

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(recognizer);
        ShadowSpeechRecognizer shadow = shadowOf(recognizer);
        // The recognizer must have been started for free-form speech recognition.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadow.getLastRecognizerIntent().getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                shadow.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));

        Bundle results = new Bundle();
        // Two alternatives are delivered; the title check below shows that the first,
        // "smartphone", is the one searched.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("smartphone", "smart phone")));
        shadow.triggerOnResults(results);
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).size() == 1, 10000);
        assertEquals(Arrays.asList("Blue smartphone 64GB"), DiscoveryHost.listedTitles(home, known));
        assertEquals("smartphone", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /**
     * Rules: an empty keyword from the full listing starts no search; a keyword nothing has
     * gives an empty result list.
     */
    @Test
    public void emptyKeywordStaysOnTheListingAndUnknownKeywordFindsNothing() throws Exception {
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        DiscoveryHost.openSearchSheet(home);
        EditText input = home.findViewById(R.id.keyword_input);
        input.setText("");
        // An empty keyword is submitted; the state must stay FullListing with the three seeded
        // items.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.idle(500);
        assertTrue(DiscoveryHost.homeFragment(home).getHomeState() instanceof FullListing);
        assertEquals(3, DiscoveryHost.listedTitles(home, known).size());

        DiscoveryHost.openSearchSheet(home);
        input.setText("trampoline");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The poll uses listedTitles without a known list, so any text containing "trampoline"
        // counts. The extra idle then lets the empty result finish loading.
        AppHost.waitFor(() -> DiscoveryHost.homeFragment(home).getHomeState() instanceof SearchListing
                && DiscoveryHost.listedTitles(home).contains("trampoline"), 10000);
        AppHost.idle(1000);
        assertTrue(DiscoveryHost.homeFragment(home).getHomeState() instanceof SearchListing);
        assertEquals(new ArrayList<String>(), DiscoveryHost.listedTitles(home, known));
        // An empty result still shows a text that reads "0 trampoline".
        assertTrue(DiscoveryHost.listedTitles(home).contains("0 trampoline"));
    }

    /**
     * A category picked in the search sheet's tree lists the items of its whole subtree; the
     * filters drawer's category row does the same for another category.
     */
    @Test
    public void categoryBrowsingListsTheItemsOfTheCategoryTree() throws Exception {
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        DiscoveryHost.openSearchSheet(home);
        RecyclerView tree = home.findViewById(R.id.bottomsheet_taxonomies_rv);
        // The tree gets time to fill before the Electronics row is looked up.
        AppHost.idle(200);
        View electronics = DiscoveryHost.row(tree, "Electronics");
        assertNotNull(electronics);
        electronics.performClick();
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).size() == 1, 10000);
        AppHost.idle(300);
        assertEquals(Arrays.asList("Blue smartphone 64GB"), DiscoveryHost.listedTitles(home, known));
        assertEquals("Electronics", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());

        DiscoveryHost.settle(home);
        DiscoveryHost.openFilters(home);
        home.findViewById(R.id.layout_change_category).performClick();
        AppHost.idle(300);
        // The second category is picked from the filters drawer's own tree, not the search
        // sheet's.
        RecyclerView drawerTree = home.findViewById(R.id.filters_taxonomies_multilevel_listview);
        View sports = DiscoveryHost.row(drawerTree, "Sports");
        assertNotNull(sports);
        sports.performClick();
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).equals(Arrays.asList("Road bike carbon")), 10000);
        assertEquals(Arrays.asList("Road bike carbon"), DiscoveryHost.listedTitles(home, known));
        assertEquals("Sports", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /**
     * The searches made are offered back by the suggestions provider, newest first, each
     * once, at most five.
     */
    @Test
    public void recentSearchesProviderOffersTheNewestFiveDistinctQueries() throws Exception {
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        // "sofa" is searched twice, yet the provider gives it once and at the front, ahead of
        // "bike", because it was searched last.
        for (String keyword : new String[]{"sofa", "bike", "sofa"}) {
            DiscoveryHost.openSearchSheet(home);
            EditText input = home.findViewById(R.id.keyword_input);
            input.setText(keyword);
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            DiscoveryHost.settle(home);
        }
        assertEquals(Arrays.asList("sofa", "bike"), suggestions());

        // These five are saved directly through SearchStats with a query and a taxonomyID. They
        // push out the older "sofa" and "bike", leaving only the newest five in reverse order of
        // saving.
        for (String keyword : new String[]{"lamp", "desk", "chair", "table", "rug"}) {
            Map<String, String> search = new HashMap<>();
            search.put("query", keyword);
            search.put("taxonomyID", "1");
            SearchStats.saveToLastSearches(search);
        }
        assertEquals(Arrays.asList("rug", "table", "chair", "desk", "lamp"), suggestions());
    }

    /**
     * For each provider row, collects suggest_text_1 and asserts that suggest_intent_data carries
     * the same text. The cursor is used without a null check.
     */
    private static List<String> suggestions() {
        List<String> found = new ArrayList<>();
        Cursor cursor = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(PROVIDER + "/search_suggest_query"), null, null, null, null);
        while (cursor.moveToNext()) {
            found.add(cursor.getString(cursor.getColumnIndex("suggest_text_1")));
            assertEquals(found.get(found.size() - 1), cursor.getString(cursor.getColumnIndex("suggest_intent_data")));
        }
        cursor.close();
        return found;
    }
}
