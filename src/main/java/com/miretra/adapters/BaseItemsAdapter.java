/*
 * Feeds a RecyclerView from a shared list of Item objects and turns special marker items into
 * full-width rows: a rate-the-app prompt, a category strip, a verticals strip, a search summary
 * header and a show-more footer. getItemViewType picks a type from the item's class and from the
 * parent fragment. onBindViewHolder then fills each special row from shared preferences,
 * singletons and the parent fragment's home state. The itemsFragment field is read throughout but
 * is not set in this class, and onCreateViewHolder here builds only the marker rows. Callers push
 * state in through setDistanceLimit, setTotalResultsNumber and setShowMore, and some rows remove
 * themselves from postList.
 */
package com.miretra.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.ListPreloader;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.activities.AbstractHomeActivity;
import com.miretra.base.R;
import com.miretra.constants.DistanceConstants;
import com.miretra.constants.FiltersConstants;
import com.miretra.constants.WebUrls;
import com.miretra.fragments.HomeFragment;
import com.miretra.helpers.VerticalsSmartTabsManager;
import com.miretra.homestates.FullListing;
import com.miretra.homestates.SearchListing;
import com.miretra.interfaces.ItemsFragment;
import com.miretra.listeners.OnVerticalsArrivedListener;
import com.miretra.models.CategoriesHeaderItem;
import com.miretra.models.DistanceItem;
import com.miretra.models.Item;
import com.miretra.models.RateAppItem;
import com.miretra.models.SearchDataHeaderItem;
import com.miretra.models.Taxonomy;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalsHeaderItem;
import com.miretra.utils.DistanceManager;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.viewholders.CatHeaderViewHolder;
import com.miretra.viewholders.RateAppViewHolder;
import com.miretra.viewholders.SearchDataHeaderViewHolder;
import com.miretra.viewholders.ShowMoreViewHolder;
import com.miretra.viewholders.VerticalsViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base adapter that also declares itself a Glide preload model and size provider for
 * Item, so it can be handed to a ListPreloader.
 */
public abstract class BaseItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<Item>, ListPreloader.PreloadSizeProvider<Item> {
    /**
     * Host fragment: it is cast to ItemsFragment for callbacks, and its parent is cast to
     * HomeFragment to read the home state. It is not assigned in this class, so a subclass must
     * set it before any view is created or bound, because those paths dereference it.
     */
    protected Fragment itemsFragment;
    /**
     * Backing list, held by reference, so rows that the rate-app buttons remove also disappear
     * from the caller's list.
     */
    protected List<Item> postList;
    /**
     * View type ids returned by getItemViewType. Only the marker types are inflated by
     * onCreateViewHolder here; header, item and ad types get no holder from it.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_ITEM_ADMOB = 2;
    public static final int VIEW_TYPE_SHOW_MORE = 30;
    public static final int VIEW_TYPE_VERTICALS = 20;
    public static final int VIEW_TYPE_SEARCH_DATA_HEADER = 40;
    public static final int VIEW_TYPE_CAT_HEADER = 10;
    public static final int VIEW_TYPE_RATE_APP = 50;
    private Context context;
    /**
     * Radius in meters for the show-more text. It is divided by 1000 before display, so the
     * default 50_000 shows as 50 and any remainder under a kilometer is dropped.
     */
    private int maxDistance = 50_000;
    /**
     * Result count captured by setTotalResultsNumber before show more was pressed; -1 until it is
     * first set.
     */
    private int limitDistance = -1;
    /**
     * Total results shown in the search header; -1 until setTotalResultsNumber is called, and
     * shown as is if the header is bound before then.
     */
    private int numberOfResults = -1;
    /**
     * True once the show-more button is tapped or setShowMore(true) is called. It switches the
     * footer to its expanded text and freezes limitDistance.
     */
    private boolean showMore = false;
    /**
     * Search state captured when the verticals row is bound; it carries the listener that reacts
     * to vertical results.
     */
    private SearchListing searchListing;

    /**
     * A non-null postList is needed only at bind time; getItemCount alone tolerates null.
     */
    public BaseItemsAdapter(Context context, final List<Item> postList) {
        this.context = context;
        this.postList = postList;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than throwing.
        if(postList == null) return 0;

        return getItemCountWithLimitDistance();
    }

    /**
     * Returns the plain list size; limitDistance is not applied to the count here.
     */
    private int getItemCountWithLimitDistance() {
        final int itemCount = this.postList.size();
        return itemCount;
    }

    /**
     * Number of grid columns, decided by the subclass.
     */
    protected abstract int getColumnsCount();

    /**
     * Sets the same flag the show-more button sets; it takes effect the next time the footer is
     * bound.
     */
    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each branch inflates the layout for one marker type. Under a StaggeredGridLayoutManager
        // it also sets full span so the row crosses every column; other layout managers keep their
        // params. Types not handled here leave vh null.
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_SHOW_MORE) {
            vh = new ShowMoreViewHolder(LayoutInflater.from(itemsFragment.getActivity()).inflate(R.layout.show_more_view, parent, false));
            if(vh.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)
                ((StaggeredGridLayoutManager.LayoutParams) vh.itemView.getLayoutParams()).setFullSpan(true);
        } else if (viewType == VIEW_TYPE_RATE_APP) {
            vh = new RateAppViewHolder(LayoutInflater.from(itemsFragment.getActivity()).inflate(R.layout.rate_app_view, parent, false));
            if(vh.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)
                ((StaggeredGridLayoutManager.LayoutParams) vh.itemView.getLayoutParams()).setFullSpan(true);
        } else if (viewType == VIEW_TYPE_CAT_HEADER) {
                vh = new CatHeaderViewHolder(LayoutInflater.from(itemsFragment.getActivity()).inflate(com.miretra.home.R.layout.layout_categories_wallapop, parent, false));
                if(vh.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)
                    ((StaggeredGridLayoutManager.LayoutParams) vh.itemView.getLayoutParams()).setFullSpan(true);
        } else if (viewType == VIEW_TYPE_VERTICALS) {
            vh = new VerticalsViewHolder(LayoutInflater.from(itemsFragment.getActivity()).inflate(com.miretra.home.R.layout.layout_verticals_overview, parent, false));
            if(vh.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)
                ((StaggeredGridLayoutManager.LayoutParams) vh.itemView.getLayoutParams()).setFullSpan(true);
        } else if (viewType == VIEW_TYPE_SEARCH_DATA_HEADER) {
            vh = new SearchDataHeaderViewHolder(LayoutInflater.from(itemsFragment.getActivity()).inflate(com.miretra.home.R.layout.layout_search_data_header, parent, false));
            if(vh.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)
                ((StaggeredGridLayoutManager.LayoutParams) vh.itemView.getLayoutParams()).setFullSpan(true);
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // Order matters: at position 0 with the toolbar header enabled, the header wins whatever
        // item sits there. Each later check guards on position < size, and anything unmatched,
        // ordinary items included, becomes VIEW_TYPE_ITEM.
        if (position == 0 && ((ItemsFragment) itemsFragment).isToolbarHeaderEnabled()) {
            return VIEW_TYPE_HEADER;
        } else if (position < postList.size() && postList.get(position) instanceof DistanceItem) {
            return VIEW_TYPE_SHOW_MORE;
        } else if (position < postList.size() && postList.get(position) instanceof RateAppItem) {
            return VIEW_TYPE_RATE_APP;
        } else if (position < postList.size() && postList.get(position) instanceof CategoriesHeaderItem && itemsFragment.getParentFragment() instanceof HomeFragment) {
            return VIEW_TYPE_CAT_HEADER;
        } else if (position < postList.size() && postList.get(position) instanceof VerticalsHeaderItem) {
            return VIEW_TYPE_VERTICALS;
        } else if (position < postList.size() && postList.get(position) instanceof SearchDataHeaderItem) {
            return VIEW_TYPE_SEARCH_DATA_HEADER;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only marker types are bound here; item and header rows fall through untouched.
        // getItemViewType is recomputed for each branch test.
        if (getItemViewType(position) == VIEW_TYPE_RATE_APP) {
            final RateAppViewHolder rateAppViewHolder = (RateAppViewHolder) holder;
            // Every bind stamps the time the prompt was shown, so scrolling it back on screen
            // updates the stamp again.
            PreferencesManager.INSTANCE.edit().putLong("RateOnListLastUpdate", System.currentTimeMillis()).apply();
            rateAppViewHolder.getText().setText(R.string.MUFVJM);
            rateAppViewHolder.getBtnLeft().setText(R.string.MCFYY2);
            rateAppViewHolder.getBtnRight().setText(R.string.M001BR);
            // Two-step prompt: the first tap on either button stamps the click time, swaps all
            // three texts and replaces both listeners with second-step actions. After that the
            // first-step listeners are gone.
            rateAppViewHolder.getBtnLeft().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferencesManager.INSTANCE.edit().putLong("RateOnListLastClick", System.currentTimeMillis()).apply();
                    rateAppViewHolder.getText().setText(R.string.MA51LG);
                    rateAppViewHolder.getBtnLeft().setText(R.string.MAL9X8);
                    rateAppViewHolder.getBtnRight().setText(R.string.MHI5PB);
                    rateAppViewHolder.getBtnLeft().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read from the holder at click time rather than taken
                            // from the bound position, because rows above may have moved since the
                            // bind. The item is removed from postList before notifying, so the
                            // count matches the removal.
                            postList.remove(holder.getAdapterPosition());
                            notifyItemRemoved(holder.getAdapterPosition());
                        }
                    });
                    rateAppViewHolder.getBtnRight().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the contact page before the prompt row is dropped.
                            WebUrls.showContactPage(context);
                            postList.remove(holder.getAdapterPosition());
                            notifyItemRemoved(holder.getAdapterPosition());
                        }
                    });
                }
            });
            rateAppViewHolder.getBtnRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferencesManager.INSTANCE.edit().putLong("RateOnListLastClick", System.currentTimeMillis()).apply();
                    rateAppViewHolder.getText().setText(R.string.MKI2ZK);
                    rateAppViewHolder.getBtnLeft().setText(R.string.MR91TI);
                    rateAppViewHolder.getBtnRight().setText(R.string.M8IA1Z);
                    rateAppViewHolder.getBtnLeft().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postList.remove(holder.getAdapterPosition());
                            notifyItemRemoved(holder.getAdapterPosition());
                        }
                    });
                    rateAppViewHolder.getBtnRight().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the app's store page through a market URI. The launch is
                            // skipped if the fragment has no activity, and
                            // ActivityNotFoundException is swallowed, so the row is removed either
                            // way.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("market://details?id=com.miretra"));
                            try {
                                if (itemsFragment != null && itemsFragment.getActivity() != null)
                                    itemsFragment.getActivity().startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                // no app on the device can open the store page
                            }

                            postList.remove(holder.getAdapterPosition());
                            notifyItemRemoved(holder.getAdapterPosition());
                        }
                    });
                }
            });
        } else if (getItemViewType(position) == VIEW_TYPE_CAT_HEADER) {
            final CatHeaderViewHolder holderExpanded = (CatHeaderViewHolder) holder;
            // Shown only in the FullListing home state. Otherwise the row and its strip are set to
            // GONE, but the item stays in postList.
            if (((HomeFragment) itemsFragment.getParentFragment()).getHomeState() instanceof FullListing) {

                holder.itemView.setVisibility(View.VISIBLE);
                holderExpanded.getRecycler().setVisibility(View.VISIBLE);
                holderExpanded.getRecycler().setHasFixedSize(true);
                // A fresh horizontal layout manager and adapter are built on every bind, over the
                // fixed taxonomy order from getOrderedTaxonommies.
                holderExpanded.getRecycler().setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                holderExpanded.getRecycler().setAdapter(new CategoriesWallapopAdapter((HomeFragment) itemsFragment.getParentFragment(), getOrderedTaxonommies()));
            } else {
                holderExpanded.getRecycler().setVisibility(View.GONE);
                holder.itemView.setVisibility(View.GONE);
            }
        } else if (getItemViewType(position) == VIEW_TYPE_VERTICALS) {
            final VerticalsViewHolder verticalsViewHolder = (VerticalsViewHolder) holder;
            // Verticals show only during a search. In any other state the row hides and asks the
            // fragment to drop the header item at this position.
            if (((HomeFragment) itemsFragment.getParentFragment()).getHomeState() instanceof SearchListing) {
                verticalsViewHolder.getRecycler().setHasFixedSize(true);
                verticalsViewHolder.getRecycler().setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                searchListing = ((SearchListing) ((AbstractHomeActivity) itemsFragment.getParentFragment()).getHomeState());
                // The listener is set before checkVerticals is called, so a result delivered
                // during that call still reaches this row. A null or empty list hides the row and
                // removes the header item at the position captured at bind time.
                searchListing.setOnVerticalsArrivedListener(new OnVerticalsArrivedListener() {
                    @Override
                    public void onVerticalsArrived() {
                        List<VerticalAttribute.Holder> verticals = VerticalsSmartTabsManager.getInstance().getVerticals();
                        if (!CollectionUtils.isEmpty(verticals)) {
                            verticalsViewHolder.getRecycler().setVisibility(View.VISIBLE);
                            verticalsViewHolder.itemView.setVisibility(View.VISIBLE);
                            verticalsViewHolder.getRecycler().setAdapter(new VerticalsTabsAdapter(verticals, itemsFragment.getParentFragment(), true));
                        } else {
                            verticalsViewHolder.getRecycler().setVisibility(View.GONE);
                            verticalsViewHolder.itemView.setVisibility(View.GONE);
                            ((ItemsFragment) itemsFragment).removeVerticalsHeaderItem(position);
                        }
                    }
                });
                searchListing.checkVerticals(searchListing.getSearchParams(), ((ItemsFragment)itemsFragment));
                // Fills the strip at once from whatever verticals the singleton already holds; the
                // listener replaces this adapter when results arrive.
                verticalsViewHolder.getRecycler().setAdapter(new VerticalsTabsAdapter(VerticalsSmartTabsManager.getInstance().getVerticals(), itemsFragment.getParentFragment(), true));
            } else {
                verticalsViewHolder.getRecycler().setVisibility(View.GONE);
                verticalsViewHolder.itemView.setVisibility(View.GONE);
                ((ItemsFragment) itemsFragment).removeVerticalsHeaderItem(position);
            }
        } else if (getItemViewType(position) == VIEW_TYPE_SEARCH_DATA_HEADER) {
            final SearchDataHeaderViewHolder searchDataHeaderViewHolder = (SearchDataHeaderViewHolder) holder;
            String resultsCount;

            // In a search the text is the count followed by the search title, so 42 gives "42 "
            // plus the title. Elsewhere the count replaces the ":1" placeholder of a string
            // resource.
            if (((AbstractHomeActivity) itemsFragment.getParentFragment()).getHomeState() instanceof SearchListing) {
                SearchListing homeState = (SearchListing) ((AbstractHomeActivity) itemsFragment.getParentFragment()).getHomeState();
                resultsCount = numberOfResults + " " + homeState.getSearchTitle();
                searchDataHeaderViewHolder.getResultsCount().setText(resultsCount);
            } else {
                resultsCount = context.getString(R.string.MIK64O);
                searchDataHeaderViewHolder.getResultsCount().setText(resultsCount.replace(":1", String.valueOf(numberOfResults)));
            }

            String location;
            // A stored place name is used only when the user has not chosen their own location and
            // GeolocationManager reports mock location enabled. The first part of the address
            // wins, the description is the fallback, and either may be empty.
            if (!PreferencesManager.INSTANCE.read().getBoolean("is_my_location", false) && GeolocationManager.INSTANCE.isMockLocationEnabled()) {
                SharedPreferences preferences = PreferencesManager.INSTANCE.read();
                location = preferences.getString("first_part_address", "");
                if (TextUtils.isEmpty(location)) {
                    location = preferences.getString("location_description", "");
                }
            } else {
                location = context.getString(R.string.M1OS8H);
            }

            int distanceMeters = PreferencesManager.INSTANCE.read().getInt("distanceMeters", FiltersConstants.getDefaultDistanceMeters());
            String distanceString;
            // Radii beyond the largest preset are shown as whole units by integer division: metric
            // system 0 divides by 1000, any other by 1609. For 120 000 m that gives 120 or 74 plus
            // the unit tag. Within range, the label of the closest preset is used instead.
            if (distanceMeters > DistanceConstants.getMaxValue()) {
                if (DistanceManager.getMetricSystem() == 0) {
                    distanceString = (distanceMeters / 1000) + " " + DistanceManager.getMetricSystemTag();
                } else {
                    distanceString = (distanceMeters / 1609) + " " + DistanceManager.getMetricSystemTag();
                }
            } else {
                distanceString = DistanceConstants.findClosestOption(distanceMeters).getString();
            }

            // Joins location and distance with a middle dot between spaces.
            searchDataHeaderViewHolder.getLocationText().setText(location + " " + '\u00B7' + " " + distanceString);
        } else if (getItemViewType(position) == VIEW_TYPE_SHOW_MORE) {
            // Once expanded, the footer at the last position shows only its text with all three
            // buttons hidden; no listeners are set on this path.
            if (showMore && position >= postList.size() - 1) {
                final ShowMoreViewHolder showMoreHiddenViewHolder = (ShowMoreViewHolder) holder;
                showMoreHiddenViewHolder.getBtnShowMore().setVisibility(View.GONE);
                showMoreHiddenViewHolder.getBtnChangeFilters().setVisibility(View.GONE);
                showMoreHiddenViewHolder.getBtnActivateSearchAlerts().setVisibility(View.GONE);
            } else {
                // maxDistance is cut to whole kilometers first, so 50 000 m passes 50.
                final String distanceString = DistanceManager.getConvertedDistanceString(maxDistance / 1000, 0);

                final ShowMoreViewHolder showMoreViewHolder = (ShowMoreViewHolder) holder;
                showMoreViewHolder.getBtnShowMore().setText(itemsFragment.getString(R.string.M5VR0Z).replace(":1", distanceString));
                showMoreViewHolder.getBtnShowMore().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is set before asking for more items, so the next bind shows the
                        // expanded text and setTotalResultsNumber stops updating limitDistance.
                        // showMoreItems receives the index of the last list entry.
                        showMore = true;
                        ((ItemsFragment) itemsFragment).showMoreItems(postList.size() - 1);
                    }
                });
                View btnActivateSearchAlerts = showMoreViewHolder.getBtnActivateSearchAlerts();
                btnActivateSearchAlerts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving a search needs a logged-in user; otherwise only a toast is shown.
                        if (MiretraLoginManager.getInstance().isUserLogged()) {
                            saveSearch();
                        } else {
                            Toast.makeText(context, R.string.MF9ODD, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                showMoreViewHolder.getBtnChangeFilters().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null parent fragment makes this call throw NullPointerException, which
                        // is caught and printed, so the tap does nothing.
                        try {
                            ((HomeFragment) itemsFragment.getParentFragment()).showFiltersPage();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Button visibility follows what the fragment allows. The expanded branch below
                // runs after this and hides every button regardless.
                if (!((ItemsFragment) itemsFragment).isSearchEditable()) {
                    showMoreViewHolder.getBtnChangeFilters().setVisibility(View.GONE);
                } else {
                    showMoreViewHolder.getBtnChangeFilters().setVisibility(View.VISIBLE);
                }
                if (!((ItemsFragment) itemsFragment).isSearchSaveable()) {
                    btnActivateSearchAlerts.setVisibility(View.GONE);
                } else {
                    btnActivateSearchAlerts.setVisibility(View.VISIBLE);
                }
                // The expanded text repeats the same kilometer figure through the ":1"
                // placeholder.
                if (!showMore) {
                    showMoreViewHolder.getText().setText(R.string.M0UUZO);
                    showMoreViewHolder.getBtnShowMore().setVisibility(View.VISIBLE);
                } else {
                    showMoreViewHolder.getText().setText(itemsFragment.getString(R.string.MZDCKR).replace(":1", distanceString));
                    showMoreViewHolder.getBtnShowMore().setVisibility(View.GONE);
                    showMoreViewHolder.getBtnChangeFilters().setVisibility(View.GONE);
                    btnActivateSearchAlerts.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Zero is ignored, so the last radius (initially 50 000 m) stays; any other value, negative
     * included, replaces it. Only the show-more row reads it, the next time it is bound.
     */
    public void setDistanceLimit(int distanceMeters) {
        Log.d("distanceAdapter", "setDistanceLimit " + distanceMeters);
        if (distanceMeters != 0) {
            maxDistance = distanceMeters;
        }
    }

    /**
     * numberOfResults always takes the new total, but limitDistance keeps the last total seen
     * before expanding. Totals of 20 and then 35 after show more leave limitDistance at 20 and the
     * header at 35.
     */
    public void setTotalResultsNumber(int totalResultsNumber) {
        numberOfResults = totalResultsNumber;
        if (showMore) {
            return;
        }
        limitDistance = totalResultsNumber;
    }

    /**
     * Refreshes the row stored under "selectedItemPosition" after an ad closes. A missing key
     * (-1), an index past the list end or a dummy item leaves everything as is.
     */
    public void onAdClosed() {
        int index = PreferencesManager.INSTANCE.read().getInt("selectedItemPosition", -1);
        if (index < 0 || index >= postList.size() || postList.get(index).isDummyItem()) {
            return;
        }
        notifyItemChanged(index);
    }

    /**
     * Returns -1 until setTotalResultsNumber runs while the footer is not expanded.
     */
    public int getLimitDistance() {
        return limitDistance;
    }

    public boolean getShowMore() {
        return showMore;
    }

    /**
     * Delegates to the host fragment, which must implement ItemsFragment or the cast fails.
     */
    private void saveSearch() {
        ((ItemsFragment)itemsFragment).saveSearch();
    }

    /**
     * Builds the category strip in a fixed order of fourteen taxonomy ids looked up in
     * TaxonomiesManager. List order is display order, and each lookup result is added unchanged
     * without filtering.
     */
    private List<Taxonomy> getOrderedTaxonommies() {
        List<Taxonomy> taxonomyList = new ArrayList<>();
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(2));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(997));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(4));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(998));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(996));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(338));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(23));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(33));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(24));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(391));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(27));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(35));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(30));
        taxonomyList.add(TaxonomiesManager.getInstance().findTaxonomy(1004));
        return taxonomyList;
    }
}
