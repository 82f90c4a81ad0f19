/*
 * Builds and runs the search-filters drawer: keyword, location, distance, category, price, sort
 * order, posted-within, seller type, list layout and per-category attribute filters. Most filter
 * values live in SharedPreferences through PreferencesManager, and triggerFiltersChangeEvent reads
 * them back into one FiltersApplianceEvent on busWrapper, so a control must save its value before
 * that event is posted. Sort, posted-within, seller type, price and attribute selection open
 * panels on the parent HomeFragment, and this fragment assumes its parent is one. EventBus
 * subscriptions keep the result count, distance unit labels and attribute list in step with the
 * rest of the app. onCreateView must run initValues before setListeners, since the listeners are
 * attached to the distance views that initDistance looks up.
 */
package com.miretra.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.instantapps.InstantApps;
import com.google.gson.Gson;
import com.miretra.activities.LocationSelectActivity;
import com.miretra.adapters.DistanceArrayAdapter;
import com.miretra.adapters.DrawerTaxonomySelectorAdapter;
import com.miretra.constants.DistanceConstants;
import com.miretra.constants.FiltersConstants;
import com.miretra.events.DistanceUnitChangedEvent;
import com.miretra.events.FiltersApplianceEvent;
import com.miretra.events.FiltersChangeLocationEvent;
import com.miretra.events.KeywordChangedEvent;
import com.miretra.events.LoggingEvent;
import com.miretra.events.NumberOfResultsChangeEvent;
import com.miretra.events.TaxonomyChangedEvent;
import com.miretra.events.VerticalsUpdateEvent;
import com.miretra.helpers.VerticalsManager;
import com.miretra.home.R;
import com.miretra.interfaces.DrawerContent;
import com.miretra.interfaces.OnTaxonomySelectedListener;
import com.miretra.models.AddressWrapper;
import com.miretra.models.DistanceOption;
import com.miretra.models.Taxonomy;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;
import com.miretra.utils.DistanceManager;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.StringUtils;
import com.miretra.utils.TaxonomiesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as drawer content, which receives its DrawerLayout through setDrawerLayout, and as the
 * callback for the category picker's adapter.
 */
public class FiltersFragment extends BaseFragment implements DrawerContent, OnTaxonomySelectedListener {

    /**
     * Preference key for the lower price bound; setDefaultPriceRange writes 0 here and getPriceMin
     * falls back to 0 when it is absent.
     */
    public static final String PRICE_MIN_SEARCH = "priceMinSearch";
    /**
     * Preference key for the upper price bound; Integer.MAX_VALUE, written on reset and used as
     * the read default, means no upper limit.
     */
    public static final String PRICE_MAX_SEARCH = "priceMaxSearch";
    /**
     * Preference key for the stored attribute-filter string; clearVerticals removes it whenever
     * updateTaxonomy runs, and getVerticalFilters reads it as "" when absent.
     */
    public static final String VERTICAL_FILTERS = "vertical_filters";
    /**
     * Request code passed to startActivityForResult for LocationSelectActivity and matched again
     * in onActivityResult.
     */
    private final int LOCATION_SELECT_REQUEST = 5678;
    private View rootView;
    /**
     * Latest count from NumberOfResultsChangeEvent; it stays 0 until the first such event arrives.
     */
    private int numberOfResults = 0;
    private Toolbar mToolbar;
    /**
     * Set from outside through setDrawerLayout and used only by the toolbar done button to close
     * the drawer, so it must be set before that button is tapped.
     */
    private DrawerLayout drawer;
    /**
     * Holds an id only during setTaxonomy, which stores it, posts it in TaxonomyChangedEvent and
     * sets it back to 0 at the end; updateTaxonomy prefers it over the stored id whenever it is
     * not 0.
     */
    private int lastTaxonomyID;
    /**
     * The first five distance views carry String tags that index DistanceConstants.getOptions();
     * the sixth opens the dialog of other distances.
     */
    private TextView distanceOption0;
    private TextView distanceOption1;
    private TextView distanceOption2;
    private TextView distanceOption3;
    private TextView distanceOption4;
    private TextView distanceOption5;
    /**
     * Keyword last applied; it starts null, so getKeyword returns null until processSearchKeyword,
     * clearKeyword or updateKeyword assigns it.
     */
    private String lastKeyword;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // setHasOptionsMenu(true) is what makes onCreateOptionsMenu run, and that method wires the
        // toolbar done and reset buttons.
        super.onCreateView(inflater, viewGroup, savedInstanceState);
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_filters, viewGroup, false);

        // The toolbar id comes from the base module's resources; the cast below needs the host to
        // be an AppCompatActivity.
        mToolbar = rootView.findViewById(com.miretra.base.R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);

        // initValues must come first: it assigns the distanceOption fields that setListeners
        // attaches click listeners to.
        initValues();
        setListeners();
        return rootView;
    }

    /**
     * Runs on the main thread because it writes to the toolbar count view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventUpdateNumberResults(NumberOfResultsChangeEvent event) {
        numberOfResults = event.numberOfResults;
        setItemsCount();
    }

    /**
     * The picker list and its overlay belong to the parent fragment's view, not rootView. The root
     * taxonomy is inserted at index 0 so the list offers it as a choice, and the adapter reports
     * picks back through onTaxonomySelected. The category row's click listener calls this method
     * on every tap.
     */
    private void initTaxonomySelectionLayout() {
        RecyclerView listView = (RecyclerView) getParentFragment().getView().findViewById(R.id.filters_taxonomies_multilevel_listview);
        List<Taxonomy> taxonomies = TaxonomiesManager.getInstance().getTaxonomies();
        taxonomies.add(0, TaxonomiesManager.getInstance().getRootTaxonomy());
        DrawerTaxonomySelectorAdapter adapter = new DrawerTaxonomySelectorAdapter(this.getContext(), taxonomies);
        listView.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
        adapter.setOnTaxonomySelectedListener(this);
        listView.setAdapter(adapter);
    }

    /**
     * Fills every control from stored state without posting filter events: setTaxonomy gets false
     * so no TaxonomyChangedEvent goes out. Each new view resets the stored price range to
     * unbounded, and setSelectedViewMode(null) restores the stored layout.
     */
    private void initValues() {
        setItemsCount();
        setLocationText();
        initDistance();
        setTaxonomy(getDefaultTaxonomy(), false);
        setDefaultPriceRange();
        setSelectedViewMode(null);
    }

    /**
     * Replaces the ":1" placeholder in the localized string with the count; with 42 results every
     * ":1" becomes "42".
     */
    private void setItemsCount() {
        ((TextView) rootView.findViewById(R.id.toolbar_item_count)).setText(getString(com.miretra.base.R.string.MIK64O).replace(":1", String.valueOf(numberOfResults)));
    }

    private void setLocationText() {
        TextView mChangeLocationText = rootView.findViewById(R.id.layout_change_location_text);
        TextView mChangeLocationDetails = rootView.findViewById(R.id.layout_change_location_details);

        // When the is_my_location flag is set or mock location is off, a fixed label in normal
        // weight is shown and the detail line is hidden; otherwise the stored address is shown in
        // bold.
        if (PreferencesManager.INSTANCE.read().getBoolean("is_my_location", false) || !GeolocationManager.INSTANCE.isMockLocationEnabled()) {
            mChangeLocationText.setText(com.miretra.base.R.string.MU7GDI);
            mChangeLocationText.setTypeface(null, Typeface.NORMAL);
            mChangeLocationDetails.setVisibility(View.GONE);
        } else {
            SharedPreferences prefs = PreferencesManager.INSTANCE.read();
            String firstPart = prefs.getString("first_part_address", "");
            String secondPart = prefs.getString("second_part_address", "");

            // Both parts set gives a two-line display. If only the first part is set it is shown
            // alone. If the first part is empty, location_description is shown even when a second
            // part exists.
            if (TextUtils.isEmpty(firstPart) || TextUtils.isEmpty(secondPart)) {
                if (!TextUtils.isEmpty(firstPart)) {
                    mChangeLocationText.setText(firstPart);
                    mChangeLocationDetails.setVisibility(View.GONE);
                } else {
                    mChangeLocationText.setText(prefs.getString("location_description", ""));
                    mChangeLocationDetails.setVisibility(View.GONE);
                }
            } else {
                mChangeLocationText.setText(firstPart);
                mChangeLocationDetails.setText(secondPart);
                mChangeLocationDetails.setVisibility(View.VISIBLE);
            }

            mChangeLocationText.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Runs on view creation and again on every unit change. It looks up the six views, labels them
     * and reselects the stored distance. getDistanceIntervals returns exactly six entries, which
     * is the number the get calls below need.
     */
    private void initDistance() {
        distanceOption0 = rootView.findViewById(R.id.distance_opt0);
        distanceOption1 = rootView.findViewById(R.id.distance_opt1);
        distanceOption2 = rootView.findViewById(R.id.distance_opt2);
        distanceOption3 = rootView.findViewById(R.id.distance_opt3);
        distanceOption4 = rootView.findViewById(R.id.distance_opt4);
        distanceOption5 = rootView.findViewById(R.id.distance_opt5);

        List<String> options = getDistanceIntervals();
        distanceOption0.setText(options.get(0));
        distanceOption1.setText(options.get(1));
        distanceOption2.setText(options.get(2));
        distanceOption3.setText(options.get(3));
        distanceOption4.setText(options.get(4));
        distanceOption5.setText(options.get(5));

        // Falls back to the default from FiltersConstants; setDistance then writes this same value
        // back to preferences.
        Integer distanceMeters = PreferencesManager.INSTANCE.read().getInt("distanceMeters", FiltersConstants.getDefaultDistanceMeters());
        setDistance(distanceMeters);
    }

    /**
     * Only the labels depend on the unit setting: when getMetricSystem is 0 the fifth label is 50,
     * otherwise 30. The sixth label is a localized string for the other-distances dialog. Which
     * view is highlighted is decided by setDistance from DistanceConstants, not from these
     * strings. The double-brace initializer builds an anonymous ArrayList subclass, and
     * getActivity must be non-null when it runs.
     */
    private List<String> getDistanceIntervals() {
        int metricSystem = DistanceManager.getMetricSystem();
        if (metricSystem == 0) {
            return new ArrayList<String>() {
                {
                    add("2 " + DistanceManager.getMetricSystemTag());
                    add("5 " + DistanceManager.getMetricSystemTag());
                    add("10 " + DistanceManager.getMetricSystemTag());
                    add("20 " + DistanceManager.getMetricSystemTag());
                    add("50 " + DistanceManager.getMetricSystemTag());
                    add(getActivity().getResources().getString(com.miretra.base.R.string.MSJKRE));
                }
            };
        } else {
            return new ArrayList<String>() {
                {
                    add("2 " + DistanceManager.getMetricSystemTag());
                    add("5 " + DistanceManager.getMetricSystemTag());
                    add("10 " + DistanceManager.getMetricSystemTag());
                    add("20 " + DistanceManager.getMetricSystemTag());
                    add("30 " + DistanceManager.getMetricSystemTag());
                    add(getActivity().getResources().getString(com.miretra.base.R.string.MSJKRE));
                }
            };
        }
    }

    /**
     * Saves the meters first, then highlights one view. Values up to the last entry of
     * DistanceConstants.getOptions() are mapped to the closest option, and the view whose tag
     * equals that option's index is selected. Larger values select only the sixth view. For
     * example, with five options moreIndex is 4, and any distance beyond option 4's meters lights
     * the sixth view. Each of the first five views needs a non-null String tag in the layout, or
     * getTag().equals fails.
     */
    private void setDistance(Integer distanceMeters) {
        PreferencesManager.INSTANCE.edit().putInt("distanceMeters", distanceMeters).apply();
        int moreIndex = DistanceConstants.getOptions().size() - 1;
        if (distanceMeters <= DistanceConstants.getOptions().get(moreIndex).getDistanceInMeters()) {
            DistanceOption option = DistanceConstants.findClosestOption(distanceMeters);
            int index = DistanceConstants.getOptions().indexOf(option);

            if (distanceOption0.getTag().equals(String.valueOf(index))) {
                distanceOption0.setSelected(true);
            } else {
                distanceOption0.setSelected(false);
            }
            if (distanceOption1.getTag().equals(String.valueOf(index))) {
                distanceOption1.setSelected(true);
            } else {
                distanceOption1.setSelected(false);
            }
            if (distanceOption2.getTag().equals(String.valueOf(index))) {
                distanceOption2.setSelected(true);
            } else {
                distanceOption2.setSelected(false);
            }
            if (distanceOption3.getTag().equals(String.valueOf(index))) {
                distanceOption3.setSelected(true);
            } else {
                distanceOption3.setSelected(false);
            }
            if (distanceOption4.getTag().equals(String.valueOf(index))) {
                distanceOption4.setSelected(true);
            } else {
                distanceOption4.setSelected(false);
            }
            // A value inside the standard range never leaves the other-distances view highlighted.
            distanceOption5.setSelected(false);

        } else {
            // Above the largest standard option, such as a large dialog pick, only the
            // other-distances view shows as selected.
            distanceOption0.setSelected(false);
            distanceOption1.setSelected(false);
            distanceOption2.setSelected(false);
            distanceOption3.setSelected(false);
            distanceOption4.setSelected(false);
            distanceOption5.setSelected(true);
        }
    }

    /**
     * Rebuilds labels and selection in the new unit; the views are the same objects, so the
     * listeners set in setListeners stay attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDistanceUnitChanged(DistanceUnitChangedEvent event) {
        initDistance();
    }

    /**
     * Shows the taxonomy's name, gray when it matches the root's name and highlighted otherwise,
     * and posts TaxonomyChangedEvent when sendEvent is true. It then sets seller-type visibility
     * and the attribute section, and finally clears lastTaxonomyID. The id must be stored before
     * the post because the event carries it.
     */
    public void setTaxonomy(Taxonomy taxonomy, boolean sendEvent) {
        lastTaxonomyID = taxonomy.getID();
        TextView mCategory = rootView.findViewById(R.id.layout_change_category_text);
        String categoryString = getCategoryName(taxonomy);
        mCategory.setText(categoryString);
        if (categoryString.equals(getDefaultTaxonomy().getNameString())) {
            mCategory.setTextColor(ContextCompat.getColor(getContext(), com.miretra.base.R.color.light_gray));
        } else {
            mCategory.setTextColor(ContextCompat.getColor(getContext(), com.miretra.base.R.color.widget_changed_text));
        }
        if (sendEvent) {
            busWrapper.post(new TaxonomyChangedEvent(lastTaxonomyID));
        }

        // A reference comparison: seller type shows for any Taxonomy object other than the one
        // getRootTaxonomy returns.
        showSellerTypeOption(taxonomy != getDefaultTaxonomy());
        checkVerticalsFilters(taxonomy);
        lastTaxonomyID = 0;
    }

    private String getCategoryName(Taxonomy taxonomy) {
        return taxonomy.getNameString();
    }

    private void showSellerTypeOption(boolean condition) {
        rootView.findViewById(R.id.layout_seller_type).setVisibility(condition ? View.VISIBLE : View.GONE);
    }

    /**
     * A null taxonomy, or one without vertical attributes, hides the section and empties
     * VerticalsManager. Otherwise the holders go to VerticalsManager and a VerticalsUpdateEvent is
     * posted; onVerticalsUpdate answers it by building the row adapter.
     */
    private void checkVerticalsFilters(Taxonomy taxonomy) {
        if (taxonomy == null || !taxonomy.hasVerticalAttributes()) {
            rootView.findViewById(R.id.filters_verticals_layout).setVisibility(View.GONE);
            VerticalsManager.getInstance().clear();
            return;
        }

        ListView vFiltersList = (ListView) rootView.findViewById(R.id.verticals_listview);
        vFiltersList.setDividerHeight(0);
        // The list itself is disabled; the adapter gives each row view its own click listener
        // instead.
        vFiltersList.setEnabled(false);

        VerticalsManager.getInstance().setVerticals(taxonomy.getVerticalAttributeHolders());

        // updateVerticals reads back from VerticalsManager, so setVerticals must run before this
        // post.
        EventBus.getDefault().post(new VerticalsUpdateEvent());

        rootView.findViewById(R.id.filters_verticals_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // No menu is inflated here; the method only attaches listeners to buttons already in the
        // toolbar layout. Done posts a keyword event only when the input differs from lastKeyword,
        // then closes the drawer.
        mToolbar.findViewById(R.id.btn_done_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText input = rootView.findViewById(R.id.keyword_filter_input);
                String keyword = input.getText().toString();
                if (!keyword.equals(lastKeyword)) {
                    processSearchKeyword(keyword);
                    lastKeyword = keyword;
                }
                drawer.closeDrawers();
            }
        });
        mToolbar.findViewById(R.id.btn_reset_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
    }

    /**
     * Resets the parent's sort, posted-within and seller-type panels, the price range, the keyword
     * and the category display. The full filter event is posted last so it carries the reset
     * values. Distance, location and list layout stay as stored. It is also called on logout.
     */
    protected void reset() {
        ((HomeFragment) getParentFragment()).sortByPanelReset();
        ((HomeFragment) getParentFragment()).postedWithinPanelReset();
        ((HomeFragment) getParentFragment()).typeSellerPanelReset();
        setDefaultPriceRange();
        clearKeyword();
        // Re-reads the stored taxonomy id, refreshes the category row and clears stored attribute
        // filters.
        updateTaxonomy();
        triggerFiltersChangeEvent();

        Toast.makeText(getActivity(), getString(com.miretra.base.R.string.M077Y2), Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes a snapshot of every filter, from preferences except the keyword, which comes from the
     * lastKeyword field. Callers save their change before calling, as setDistance and
     * setSelectedViewMode do.
     */
    private void triggerFiltersChangeEvent() {
        busWrapper.post(new FiltersApplianceEvent(
                getKeyword(),
                getSortCriterion(),
                getDistance(),
                getLayoutType(),
                getPriceMin(),
                getPriceMax(),
                getPostedWithinCriterion(),
                getVerticalFilters(),
                getSellerType()
        ));
    }

    /**
     * Rebroadcasts the full filter set for each FromPanel event, so a change made in one parent
     * panel is published together with all other current filters. No thread mode is given, so
     * EventBus runs it on the posting thread.
     */
    @Subscribe
    public void onFiltersChangedFromPanel(FiltersApplianceEvent.FromPanel event) {
        triggerFiltersChangeEvent();
    }

    /**
     * 0 when unset, meaning no lower bound.
     */
    private int getPriceMin() {
        SharedPreferences prefs = PreferencesManager.INSTANCE.read();
        return prefs.getInt(PRICE_MIN_SEARCH, 0);
    }

    /**
     * Integer.MAX_VALUE when unset, meaning no upper bound.
     */
    private int getPriceMax() {
        SharedPreferences prefs = PreferencesManager.INSTANCE.read();
        return prefs.getInt(PRICE_MAX_SEARCH, Integer.MAX_VALUE);
    }

    /**
     * -1 when no seller type has been stored.
     */
    private int getSellerType() {
        SharedPreferences prefs = PreferencesManager.INSTANCE.read();
        return prefs.getInt("seller_type", -1);
    }

    /**
     * "" when no attribute filters are stored or after clearVerticals removed them.
     */
    private String getVerticalFilters() {
        SharedPreferences prefs = PreferencesManager.INSTANCE.read();
        return prefs.getString(VERTICAL_FILTERS, "");
    }

    /**
     * The stored string must match a constant name, because valueOf throws
     * IllegalArgumentException for anything else; it defaults to BY_DATE_CREATED_DESC.
     */
    public AlgoliaItemsFragment.SortCriterion getSortCriterion() {
        SharedPreferences prefs = PreferencesManager.INSTANCE.read();
        String sortCriterionTag = prefs.getString("sortCriterionTag", AlgoliaItemsFragment.SortCriterion.BY_DATE_CREATED_DESC.name());
        return AlgoliaItemsFragment.SortCriterion.valueOf(sortCriterionTag);
    }

    /**
     * Same contract as getSortCriterion, with ALL as the default.
     */
    public AlgoliaItemsFragment.PostedWithinCriterion getPostedWithinCriterion() {
        SharedPreferences prefs = PreferencesManager.INSTANCE.read();
        String sortCriterionTag = prefs.getString("postedWithinCriterionTag", AlgoliaItemsFragment.PostedWithinCriterion.ALL.name());
        return AlgoliaItemsFragment.PostedWithinCriterion.valueOf(sortCriterionTag);
    }

    /**
     * Same key and default as initDistance, so the event reports the distance the views show.
     */
    public Integer getDistance() {
        SharedPreferences prefs = PreferencesManager.INSTANCE.read();
        return prefs.getInt("distanceMeters", FiltersConstants.getDefaultDistanceMeters());
    }

    /**
     * Same key that setSelectedViewMode writes.
     */
    private int getLayoutType() {
        SharedPreferences prefs = PreferencesManager.INSTANCE.read();
        return prefs.getInt("catListLayout", FiltersConstants.getDefaultLayoutType());
    }

    /**
     * May return null before any keyword has been set.
     */
    public String getKeyword() {
        return lastKeyword;
    }

    /**
     * The root taxonomy serves as the no-category state in setTaxonomy, updateTaxonomy and the
     * picker list.
     */
    public static Taxonomy getDefaultTaxonomy() {
        return TaxonomiesManager.getInstance().getRootTaxonomy();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * later getVerticalFilters call already sees "".
     */
    private void clearVerticals() {
        SharedPreferences.Editor editor = PreferencesManager.INSTANCE.edit();
        editor.remove(VERTICAL_FILTERS);
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled location pick, or any other request code, changes nothing. After a
        // successful pick the filter event is posted even if the location update inside
        // onLocationSelectResult failed.
        if (requestCode == LOCATION_SELECT_REQUEST && resultCode == Activity.RESULT_OK) {
            onLocationSelectResult(data);
            triggerFiltersChangeEvent();
        }
    }

    /**
     * The result carries the address as a JSON string, parsed by Gson into AddressWrapper, plus an
     * is_my_location flag. When the extra is missing, Gson returns null and toAddress throws
     * NullPointerException. That exception, or an IllegalStateException, is caught and printed; in
     * that case the location text is not refreshed and no FiltersChangeLocationEvent is posted.
     */
    private void onLocationSelectResult(Intent data) {
        String locationAsAddress = data.getStringExtra("location_select_result");
        boolean myLocation = data.getBooleanExtra("is_my_location", false);
        Gson gson = new Gson();
        AddressWrapper adresssWrapper = gson.fromJson(locationAsAddress, AddressWrapper.class);
        try {
            GeolocationManager.INSTANCE.changeLocation(adresssWrapper.toAddress(), myLocation);
            setLocationText();
            busWrapper.post(new FiltersChangeLocationEvent());
        } catch (NullPointerException | IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the id to show: the stored taxonomySearchId, defaulting to the root id, unless
     * lastTaxonomyID is not 0. The root id, or an id that findTaxonomy cannot resolve, gives the
     * gray root name with attributes and seller type hidden. A resolved id gives the highlighted
     * name and shows seller type. Stored attribute filters are always cleared before the section
     * is rebuilt.
     */
    public void updateTaxonomy() {
        TextView mCategory = rootView.findViewById(R.id.layout_change_category_text);
        // set selected taxonomy in filterFragment
        TaxonomiesManager taxonomiesManager = TaxonomiesManager.getInstance();
        Integer defaultTaxonomyId = getDefaultTaxonomy().getID();
        int taxonomyID = PreferencesManager.INSTANCE.read().getInt("taxonomySearchId", defaultTaxonomyId);
        String categoryName;
        if (lastTaxonomyID != 0) {
            taxonomyID = lastTaxonomyID;
        }
        // taxonomyID is an int and defaultTaxonomyId an Integer, so == unboxes and compares
        // values, not references.
        if (taxonomyID == defaultTaxonomyId) {
            categoryName = getDefaultTaxonomy().getNameString();
            mCategory.setTextColor(ContextCompat.getColor(getContext(), com.miretra.base.R.color.light_gray));
            rootView.findViewById(R.id.filters_verticals_layout).setVisibility(View.GONE);
            showSellerTypeOption(false);
        } else {
            Taxonomy taxonomy = taxonomiesManager.findTaxonomy(taxonomyID);
            if (taxonomy != null) {
                mCategory.setTextColor(ContextCompat.getColor(getContext(), com.miretra.base.R.color.widget_changed_text));
                categoryName = taxonomy.getNameString();
                showSellerTypeOption(true);
            } else {
                //selected taxonomyId does not exist
                categoryName = getDefaultTaxonomy().getNameString();
                mCategory.setTextColor(ContextCompat.getColor(getContext(), com.miretra.base.R.color.light_gray));
                rootView.findViewById(R.id.filters_verticals_layout).setVisibility(View.GONE);
                showSellerTypeOption(false);
            }
        }

        mCategory.setText(categoryName);
        // clear verticals prev selection
        clearVerticals();
        // An unresolved id passes null here, which hides the section and empties VerticalsManager.
        checkVerticalsFilters(taxonomiesManager.findTaxonomy(taxonomyID));
        lastTaxonomyID = 0;
    }

    /**
     * Shows the clear button based on the current input, then copies the stored query into the
     * field when it differs from lastKeyword. setText also fires the TextWatcher, which sets the
     * clear button again from the new text.
     */
    private void updateKeyword() {
        EditText keywordInput = rootView.findViewById(R.id.keyword_filter_input);
        String currentKeyword = PreferencesManager.INSTANCE.read().getString("query", "");
        if (StringUtils.isEmpty(keywordInput.getText().toString())) {
            rootView.findViewById(R.id.clear_keyword).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.clear_keyword).setVisibility(View.VISIBLE);
        }
        if (!currentKeyword.equals(lastKeyword)) {
            keywordInput.setText(currentKeyword);
            lastKeyword = currentKeyword;
        }
    }

    protected void setListeners() {
        // Empties the field, hides the clear button and posts an empty keyword. Unlike
        // clearKeyword, it leaves the stored query preference in place.
        rootView.findViewById(R.id.clear_keyword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) rootView.findViewById(R.id.keyword_filter_input)).setText("");
                rootView.findViewById(R.id.clear_keyword).setVisibility(View.INVISIBLE);
                processSearchKeyword("");
            }
        });

        // Opens the location picker for a result. The slide transition is skipped for an instant
        // app below Android O.
        rootView.findViewById(R.id.layout_change_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LocationSelectActivity.class);
                startActivityForResult(intent, LOCATION_SELECT_REQUEST);
                if (!(InstantApps.isInstantApp(getActivity()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
                    getActivity().overridePendingTransition(com.miretra.base.R.anim.slide_in_from_right, com.miretra.base.R.anim.slide_out_to_left);
                }
            }
        });

        ((EditText) rootView.findViewById(R.id.keyword_filter_input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // && binds tighter than ||, so the check is (an Enter key event) or the IME done
            // action. Each match posts the keyword even when it is unchanged. Returning false
            // leaves the default editor handling in place.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    processSearchKeyword(v.getText().toString());
                }
                return false;
            }
        });
        ((EditText) rootView.findViewById(R.id.keyword_filter_input)).addTextChangedListener(new TextWatcher() {
            // Looks up the clear button through the activity rather than rootView, so getActivity
            // must be non-null when the text changes.
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(((EditText) rootView.findViewById(R.id.keyword_filter_input)).getText())) {
                    getActivity().findViewById(R.id.clear_keyword).setVisibility(View.VISIBLE);
                } else {
                    getActivity().findViewById(R.id.clear_keyword).setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        // Sort, posted-within, seller-type and price rows open panels owned by the parent, so the
        // parent must be a HomeFragment.
        rootView.findViewById(R.id.layout_sort_by).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragment) getParentFragment()).openSortByPanel();
            }
        });
        // Rebuilds the picker list on every tap, wires the overlay's close button, then shows the
        // overlay; a pick is handled in onTaxonomySelected.
        rootView.findViewById(R.id.layout_change_category).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initTaxonomySelectionLayout();
                final View catSelectionLayout = getParentFragment().getView().findViewById(R.id.category_selection_layout);
                catSelectionLayout.findViewById(R.id.btn_close_taxonomy_selector).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        catSelectionLayout.setVisibility(View.GONE);
                    }
                });
                catSelectionLayout.setVisibility(View.VISIBLE);
            }
        });
        rootView.findViewById(R.id.layout_posted_within).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragment) getParentFragment()).openPostedWithinPanel();
            }
        });
        rootView.findViewById(R.id.layout_seller_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragment) getParentFragment()).openSellerTypePanel();
            }
        });
        rootView.findViewById(R.id.layout_change_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragment) getParentFragment()).openPricePanel();
            }
        });
        // Tapping the already-selected view does nothing. Otherwise the view's tag indexes
        // DistanceConstants.getOptions(), so tag "2" applies options.get(2); the meters are saved
        // and the filters posted.
        View.OnClickListener distanceOptClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    return;
                }
                DistanceOption distanceOption = DistanceConstants.getOptions().get(Integer.valueOf((String) v.getTag()));
                setDistance(distanceOption.getDistanceInMeters());
                triggerFiltersChangeEvent();
            }
        };
        // The sixth view opens the dialog even when it is already selected.
        View.OnClickListener moreDistOptClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDistanceOptionsDialog();
            }
        };

        distanceOption0.setOnClickListener(distanceOptClickListener);
        distanceOption1.setOnClickListener(distanceOptClickListener);
        distanceOption2.setOnClickListener(distanceOptClickListener);
        distanceOption3.setOnClickListener(distanceOptClickListener);
        distanceOption4.setOnClickListener(distanceOptClickListener);
        distanceOption5.setOnClickListener(moreDistOptClickListener);

        // Each layout icon's tag is its layout type number. setSelectedViewMode saves it before
        // the event reads it back through getLayoutType.
        rootView.findViewById(R.id.viewmode_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedViewMode(v);
                triggerFiltersChangeEvent();
            }
        });
        rootView.findViewById(R.id.viewmode_staggered).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedViewMode(v);
                triggerFiltersChangeEvent();
            }
        });
        rootView.findViewById(R.id.viewmode_big).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedViewMode(v);
                triggerFiltersChangeEvent();
            }
        });
        rootView.findViewById(R.id.viewmode_grid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedViewMode(v);
                triggerFiltersChangeEvent();
            }
        });
    }

    /**
     * Updates lastKeyword and posts KeywordChangedEvent; it does not write the query preference.
     */
    private void processSearchKeyword(String keyword) {
        lastKeyword = keyword;
        busWrapper.post(new KeywordChangedEvent(lastKeyword));
    }

    /**
     * Saves an unbounded range (0 to Integer.MAX_VALUE) and shows the placeholder text in place of
     * the min, max and separator views.
     */
    public void setDefaultPriceRange() {
        PreferencesManager.INSTANCE.edit().putInt(PRICE_MIN_SEARCH, 0).putInt(PRICE_MAX_SEARCH, Integer.MAX_VALUE).apply();
        rootView.findViewById(R.id.price_select_text).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.price_min_text).setVisibility(View.GONE);
        rootView.findViewById(R.id.price_max_text).setVisibility(View.GONE);
        rootView.findViewById(R.id.price_separator).setVisibility(View.GONE);
    }

    /**
     * Clears the field, the clear button and the stored query but posts nothing; reset posts the
     * full filter event afterwards.
     */
    public void clearKeyword() {
        lastKeyword = "";
        ((EditText) rootView.findViewById(R.id.keyword_filter_input)).setText("");
        rootView.findViewById(R.id.clear_keyword).setVisibility(View.INVISIBLE);
        PreferencesManager.INSTANCE.edit().remove("query").apply();
    }

    /**
     * Takes the layout number from the tapped view's tag, or from preferences when the view is
     * null. The chosen icon gets the highlight tint and the other three gray: 0 list, 1 big, 2
     * staggered, 3 grid. Any other number leaves the tints unchanged but is still saved.
     */
    private void setSelectedViewMode(@Nullable View vTag) {
        int viewModeTag;
        if (vTag == null) {
            //read from pref.
            viewModeTag = PreferencesManager.INSTANCE.read().getInt("catListLayout", FiltersConstants.getDefaultLayoutType());
            Crashlytics.log("change view mode(null): " + viewModeTag);
        } else {
            // The tag must be text that parses as an integer, or Integer.valueOf throws
            // NumberFormatException.
            viewModeTag = Integer.valueOf(vTag.getTag().toString());
            Crashlytics.log("change view mode: " + viewModeTag);
        }
        ImageView viewModeList = rootView.findViewById(R.id.viewmode_list);
        ImageView viewModeStaggered = rootView.findViewById(R.id.viewmode_staggered);
        ImageView viewModeBig = rootView.findViewById(R.id.viewmode_big);
        ImageView viewModeGrid = rootView.findViewById(R.id.viewmode_grid);
        int changeColor = ContextCompat.getColor(getActivity(), com.miretra.base.R.color.widget_changed_text);
        int unChangeColor = ContextCompat.getColor(getActivity(), com.miretra.base.R.color.light_gray);
        switch (viewModeTag) {
            case 0:
                viewModeList.getDrawable().setColorFilter(
                        changeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeStaggered.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeBig.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeGrid.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                break;
            case 1:
                viewModeBig.getDrawable().setColorFilter(
                        changeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeList.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeStaggered.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeGrid.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                break;
            case 2:
                viewModeStaggered.getDrawable().setColorFilter(
                        changeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeList.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeBig.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeGrid.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                break;
            case 3:
                viewModeGrid.getDrawable().setColorFilter(
                        changeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeList.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeBig.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                viewModeStaggered.getDrawable().setColorFilter(
                        unChangeColor, PorterDuff.Mode.SRC_ATOP);
                break;
        }
        // Saved after tinting, so getLayoutType and the next initValues see the chosen mode.
        PreferencesManager.INSTANCE.edit().putInt("catListLayout", viewModeTag).apply();
    }

    /**
     * Offers thirteen fixed distances in the current unit. The chosen index picks the number,
     * which is turned into meters and passed to setDistance, so a value above the largest standard
     * option highlights the other-distances view. The filters are then posted.
     */
    private void openDistanceOptionsDialog() {
        final Integer[] otherDistances = new Integer[]{1, 2, 5, 10, 20, 30, 40, 50, 70, 100, 200, 500, 1000};
        DistanceArrayAdapter adapter = new DistanceArrayAdapter(getActivity(), Arrays.asList(otherDistances));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle(com.miretra.base.R.string.ML6TO2);
        builder.setNegativeButton(android.R.string.cancel,
                // negative button logic
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 1000 meters per unit when getMetricSystem is 0, otherwise 1609. A non-metric
                // pick of 20 becomes 20 × 1609 = 32180 m, and the largest, 1000, gives 1,609,000
                // m, well within int range.
                int metersPerMetricUnit = DistanceManager.getMetricSystem() == 0 ? 1000 : 1609;
                setDistance(otherDistances[which] * metersPerMetricUnit);
                triggerFiltersChangeEvent();
            }
        });
        builder.show();
    }

    /**
     * Must be called before the done button is used, since that button closes this drawer.
     */
    @Override
    public void setDrawerLayout(DrawerLayout mDrawerLayout) {
        this.drawer = mDrawerLayout;
    }

    @Override
    public void onTaxonomySelected(Integer id) {
        getParentFragment().getView().findViewById(R.id.category_selection_layout).setVisibility(View.GONE);
        updateTaxonomySelectionLayout(id);
        final HashMap<String, String> filters = new HashMap<>();
        filters.put("taxonomyID", id.toString());
        if (!StringUtils.isEmpty(PreferencesManager.INSTANCE.read().getString("query", "")))
            filters.put("query", PreferencesManager.INSTANCE.read().getString("query", ""));
        ((HomeFragment) getParentFragment()).startSearch(filters, true);
    }

    /**
     * The id must resolve, because getNameString is called on the lookup result without a null
     * check. setTaxonomy then sets the same color again by the same name comparison and posts the
     * taxonomy event.
     */
    public void updateTaxonomySelectionLayout(Integer taxonomyId) {
        TextView changeCategory = rootView.findViewById(R.id.layout_change_category_text);
        Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(taxonomyId);
        if (!taxonomy.getNameString().equals(getDefaultTaxonomy().getNameString())) {
            changeCategory.setTextColor(ContextCompat.getColor(getContext(), com.miretra.base.R.color.widget_changed_text));

        } else {
            changeCategory.setTextColor(ContextCompat.getColor(getContext(), com.miretra.base.R.color.light_gray));
        }
        setTaxonomy(TaxonomiesManager.getInstance().findTaxonomy(taxonomyId), true);
    }

    /**
     * Rebuilds the attribute rows on the main thread after checkVerticalsFilters stores new
     * holders.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerticalsUpdate(VerticalsUpdateEvent event) {
        updateVerticals();
    }

    /**
     * Only a LOG_OUT action resets the filters. No thread mode is given, so reset, which touches
     * views and shows a Toast, runs on the posting thread.
     */
    @Subscribe
    public void onUserLogout(LoggingEvent event) {
        if (event.loggingAction.equals(LoggingEvent.LoggingAction.LOG_OUT)) {
            reset();
        }
    }

    /**
     * Creates a new adapter over VerticalsManager's current list each time and makes the section
     * visible.
     */
    private void updateVerticals() {
        ListView vFiltersList = (ListView) rootView.findViewById(R.id.verticals_listview);
        List<VerticalAttribute.Holder> verticals = VerticalsManager.getInstance().getVerticals();
        vFiltersList.setAdapter(new VerticalFiltersListAdapter(getActivity(), verticals));
        rootView.findViewById(R.id.filters_verticals_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Inner class, so rows can reach the parent HomeFragment to open a value selector.
     */
    private class VerticalFiltersListAdapter extends BaseAdapter {

        /**
         * The list from VerticalsManager is used directly, not copied into a new list.
         */
        private final List<VerticalAttribute.Holder> list;
        private final Context context;

        VerticalFiltersListAdapter(Context c, List<VerticalAttribute.Holder> l) {
            this.context = c;
            this.list = l;
        }

        @Override
        public final int getCount() {
            return list.size();
        }

        @Override
        public final VerticalAttribute.Holder getItem(final int position) {
            return list.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            // Positions serve as ids, since rows have no other stable key.
            return (long) position;
        }

        /**
         * Builds a row showing the attribute name and its current selection.
         */
        @NonNull
        @Override
        public final View getView(
                final int position,
                View convertView,
                ViewGroup parentView
        ) {

            // Reuses a recycled row when one is given and inflates a new one only otherwise.
            if (convertView == null) {
                final LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(com.miretra.base.R.layout.vertical_filter_row, parentView, false);
            }

            final VerticalAttribute.Holder holdItem = this.getItem(position);

            final TextView locale = convertView.findViewById(com.miretra.base.R.id.row_textview);
            locale.setText(holdItem.getAttribute().getLocale());

            final TextView selectionText = convertView.findViewById(com.miretra.base.R.id.row_selection_text);
            // No single value and no (or an empty) value list shows a gray "-". The carBrand
            // filter type shows the single selected value. Every other type joins the selected
            // list. The carBrand branch is reached only when something is selected.
            if (holdItem.getSelectedValue() == null && (holdItem.getSelectedValues() == null || holdItem.getSelectedValues().isEmpty())) {
                selectionText.setText("-");
                selectionText.setTextColor(ContextCompat.getColor(context, com.miretra.base.R.color.light_gray));
            } else if (holdItem.getAttribute().getTypeFilter().equals("carBrand")) {
                selectionText.setText(holdItem.getSelectedValue().getLocale());
                selectionText.setTextColor(ContextCompat.getColor(context, com.miretra.base.R.color.widgets_blue));
            } else {
                selectionText.setText(getJoinValuesString(holdItem.getSelectedValues()));
                selectionText.setTextColor(ContextCompat.getColor(context, com.miretra.base.R.color.widgets_blue));
            }

            // The listener is set again on each bind, so a recycled row always opens the holder at
            // its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crashlytics.log("openSelector from FiltersFragment - position: " + position + "list: " + String.valueOf(list));
                    ((HomeFragment) getParentFragment()).openSelector(holdItem);
                }
            });

            return convertView;
        }

        /**
         * Joins the values' locale strings with ", ": values A, B and C give "A, B, C", a single
         * value gives just its text, and an empty list gives "".
         */
        private String getJoinValuesString(List<VerticalValue> values) {
            StringBuilder editDataValues = new StringBuilder();
            Iterator<VerticalValue> selectedValuesIterator = values.iterator();
            if (selectedValuesIterator.hasNext()) {
                editDataValues.append(selectedValuesIterator.next().getLocale());
                while (selectedValuesIterator.hasNext()) {
                    editDataValues.append(", ");
                    editDataValues.append(selectedValuesIterator.next().getLocale());
                }
            }
            return editDataValues.toString();
        }
    }

}
