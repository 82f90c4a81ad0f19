/*
 * Builds a view pager of search tabs, one per query passed in. The constructor works out each
 * tab's title and subtitle up front. A query with text is titled by that text, and it is subtitled
 * by its taxonomy name when its filters carry a taxonomy id above 1. A query without text is
 * titled by its taxonomy name. getItem later turns the query at the same position into an embedded
 * search fragment, while getTabView, SetOnSelectView and SetUnSelectView build and recolor custom
 * tab views using the tab_text1 and tab_text2 ids.
 */
package com.miretra.adapters;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.algolia.search.saas.Query;
import com.google.android.material.tabs.TabLayout;
import com.miretra.BaseApplication;
import com.miretra.fragments.AlgoliaSearchFragment;
import com.miretra.home.R;
import com.miretra.models.WrappedQuery;
import com.miretra.utils.TaxonomiesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowseTabAdapter extends FragmentStatePagerAdapter
{
    /**
     * Titles and subtitles are appended in step, so index i of each list belongs to the query at
     * index i and both lists have the same size.
     */
    protected List<String> tabsTitles = new ArrayList<>();
    protected List<String> tabsSubtitles = new ArrayList<>();
    private List<WrappedQuery> queries;

    public BrowseTabAdapter(FragmentManager supportFragmentManager, List<WrappedQuery> queries)
    {
        super(supportFragmentManager);

        for (Query query : queries)
        {
            if (!TextUtils.isEmpty(query.getQuery()))
            {
                tabsTitles.add(query.getQuery());
                // getTaxonomyId returns 1 when no id is found, so only an id greater than 1 yields
                // a subtitle; the empty string added otherwise keeps the two lists aligned and
                // later hides the subtitle view.
                if (getTaxonomyId(query) > 1)
                    tabsSubtitles.add(TaxonomiesManager.getInstance().findTaxonomy(getTaxonomyId(query)).getNameString());
                else tabsSubtitles.add("");
            }
            else
            {
                tabsTitles.add(TaxonomiesManager.getInstance().findTaxonomy(getTaxonomyId(query)).getNameString());
                tabsSubtitles.add("");
            }
        }
        // Kept as passed, not copied, so getItem reads whatever the caller's list holds at that
        // position when a page is created.
        this.queries = queries;
    }

    @Override
    public int getCount()
    {
        return tabsTitles.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return tabsTitles.get(position);
    }

    public CharSequence getPageSubtitle(int position)
    {
        return tabsSubtitles.get(position);
    }

    /**
     * Returns 0 here, so pages map directly onto queries; getItem subtracts this value, so a
     * subclass returning a larger offset shifts which query each page receives.
     */
    public int getTabsOffset()
    {
        return 0;
    }

    @Override
    public Fragment getItem(int position)
    {
        AlgoliaSearchFragment algoliaSearchFragment = new AlgoliaSearchFragment();
        Bundle bundle = new Bundle();
        // Both flags are turned off, so the embedded search fragment shows neither its own header
        // nor its own tabs inside this pager.
        bundle.putBoolean("header_enabled", false);
        bundle.putBoolean("tabs_enabled", false);
        algoliaSearchFragment.setArguments(bundle);
        algoliaSearchFragment.setExternalQuery(queries.get(position - getTabsOffset()));
        return algoliaSearchFragment;
    }

    /**
     * Reads the number after "TaxonomyID1 = " in the query's filter string; for example filters
     * "TaxonomyID1 = 23 AND price > 5" give 23, and a filter string with no match gives 1.
     */
    private int getTaxonomyId(Query query)
    {
        String filters = query.getFilters();
        Matcher matcher = Pattern.compile("TaxonomyID1 = \\d+").
                matcher(filters);
        if (matcher.find())
            return Integer.parseInt(filters.substring(matcher.start(), matcher.end()).split(" = ")[1]);
        return 1;
    }

    public View getTabView(int position)
    {
        // Inflated with no parent, so the view gets no layout params from a container until the
        // caller places it in a tab.
        View v = LayoutInflater.from(BaseApplication.getContext()).inflate(R.layout.layout_browse_tab, null);
        TextView text1 = v.findViewById(R.id.tab_text1);
        text1.setText(getPageTitle(position));
        TextView text2 = v.findViewById(R.id.tab_text2);
        CharSequence pageSubtitle = getPageSubtitle(position);
        // An empty subtitle removes the second line (GONE), so only the title takes up room in the
        // tab.
        if (TextUtils.isEmpty(pageSubtitle))
        {
            text2.setVisibility(View.GONE);
        }
        else text2.setText(pageSubtitle);
        return v;
    }

    /**
     * Colors the tab at position as selected, with a black title and a dark gray subtitle; nothing
     * happens when there is no tab there or the tab has no custom view, such as one not built by
     * getTabView.
     */
    public void SetOnSelectView(TabLayout tabLayout, int position)
    {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab == null)
        {
            return;
        }
        View view = tab.getCustomView();
        if (view == null)
        {
            return;
        }
        TextView text1 = view.findViewById(R.id.tab_text1);
        text1.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), com.miretra.base.R.color.black));
        TextView text2 = view.findViewById(R.id.tab_text2);
        text2.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), com.miretra.base.R.color.dark_gray));
    }

    /**
     * Sets both lines of the tab's custom view to light gray, the unselected look that
     * SetOnSelectView replaces.
     */
    public void SetUnSelectView(TabLayout tabLayout, int position)
    {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        View view = tab.getCustomView();
        if (view == null)
        {
            return;
        }
        TextView text1 = view.findViewById(R.id.tab_text1);
        text1.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), com.miretra.base.R.color.light_gray));
        TextView text2 = view.findViewById(R.id.tab_text2);
        text2.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), com.miretra.base.R.color.light_gray));
    }

}
