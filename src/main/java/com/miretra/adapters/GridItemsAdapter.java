/*
 * Binds listing items into a two-column RecyclerView grid, with one header slot at view type 0 and
 * ad and other special rows handed to the superclass. The four show flags decide which header
 * views fillHeadersContainer puts into the single header row, and each setter triggers a full
 * rebind only when its flag changes. Each grid cell is filled from an Item, with Glide loading its
 * first picture, and is wired to open the post, call, chat, toggle a favourite, and show an
 * overflow menu with share and report. Favourite state lives in preferences as the union of a
 * saved set and a provisional set: isFav reads it and favItem writes it. The getPreload methods
 * give Glide the same image URL rule and a cell size so it can fetch pictures ahead of scrolling.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.BaseApplication;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.constants.ReportConstants;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.home.R;
import com.miretra.interfaces.ItemListAdapter;
import com.miretra.interfaces.ItemsFragment;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.DistanceItem;
import com.miretra.models.Item;
import com.miretra.models.RateAppItem;
import com.miretra.sync.ApiUrls;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.LikesManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.ShareHelper;
import com.miretra.utils.StringUtils;
import com.miretra.viewholders.GridViewHolder;
import com.miretra.viewholders.PostViewHolder;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class GridItemsAdapter extends PeekAndPopItemsAdapter implements ItemListAdapter {

    /**
     * The list this adapter feeds; openPost uses it to map a clicked view to its position, and
     * getPreloadSize uses its width.
     */
    private RecyclerView postListContainer;
    /**
     * Height passed to Glide for preloading; the constructor fixes it at 178.
     */
    private final int IMG_HEIGHT;
    /**
     * Candidate header views for the header slot; when null, view type 0 never becomes a header
     * holder.
     */
    private List<View> headers;
    /**
     * One LinearLayout reused as the header row: header views are moved into and out of it rather
     * than inflated again.
     */
    private LinearLayout headersContainerLayout;
    /**
     * Visibility flags read by fillHeadersContainer; as Java booleans they all start false, so the
     * facets header and location bar stay hidden until a setter turns them on.
     */
    private boolean showLocationBar;
    private boolean showVerticalsBar;
    private boolean showIdentityVerificationBar;
    private boolean showFacets;

    public GridItemsAdapter(Fragment itemsFragment,RecyclerView postsListContainer, List<Item> postList, List<View> headers) {
        super(itemsFragment, postList, postsListContainer);
        this.headers = headers;
        this.postListContainer = postsListContainer;
        this.itemsFragment = itemsFragment;
        IMG_HEIGHT = 178;
        // Inflating against the RecyclerView with attachToRoot false gives the layout the right
        // params without adding it to the list; it only joins the list when returned as a header
        // holder.
        headersContainerLayout = (LinearLayout) LayoutInflater
                .from(itemsFragment.getActivity())
                .inflate(R.layout.headers_container_layout,postsListContainer,false).findViewById(R.id.headers_container_layout);
    }

    // View types: 0 header, 1 item, 10/20/40 ads
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // The cast requires the fragment to implement ItemsFragment; when headers are null or the
        // toolbar header is off, type 0 falls through to the superclass call at the end.
        if (viewType == 0 && headers != null && ((ItemsFragment)itemsFragment).isToolbarHeaderEnabled()) {
            fillHeadersContainer();
            return new PostViewHolder(headersContainerLayout);
        } else if(viewType == 10 || viewType == 20 || viewType == 40) {
            // Ad view types are created entirely by the superclass.
            return super.onCreateViewHolder(parent,viewType);
        } else if (viewType == 1) {
            // Type 1 is a grid cell inflated without attaching, as RecyclerView needs.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.catlist_gridview, parent, false);
            GridViewHolder itemHolder = new GridViewHolder(view);
            return itemHolder;
        }
        // Any other view type is left to the superclass.
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Every header is removed and, unless hidden, added back at the end, so the container ends up
     * holding the visible headers in list order. removeView ignores a view that is not currently a
     * child. The location bar header stays if either the location flag or the identity flag is
     * set: with showLocationBar false and showIdentityVerificationBar true it is still shown.
     */
    private void fillHeadersContainer() {
        for (View view: headers) {
            //Detach headers that are currently hidden
            if((view.getId() == com.miretra.base.R.id.facets_header && !showFacets) || (view.getId() == R.id.location_permissions_bar_header && !showLocationBar && !showIdentityVerificationBar)) {
                headersContainerLayout.removeView(view);
                continue;
            }
            headersContainerLayout.removeView(view);
            headersContainerLayout.addView(view);
        }
    }

    @Override
    public void setShowLocationBar(boolean isShowing) {
        // Notifying only on a real change avoids a full rebind when the same value is set again;
        // the rebind is what makes the header row refill.
        if(showLocationBar != isShowing) {
            showLocationBar = isShowing;
            notifyDataSetChanged();
        }
    }

    @Override
    public void setShowIdentityVerificationBar(boolean isShowing) {
        // Same change-only rule as setShowLocationBar.
        if(showIdentityVerificationBar != isShowing) {
            showIdentityVerificationBar = isShowing;
            notifyDataSetChanged();
        }
    }

    @Override
    public void setShowVerticalsBar(boolean isShowing) {
        // Stores the flag and rebinds on change, like the other setters.
        if(showVerticalsBar != isShowing) {
            showVerticalsBar = isShowing;
            notifyDataSetChanged();
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder postViewHolder, int position) {
        // The position decides the view type, so the header check and the postList lookups below
        // must agree with the superclass's type mapping.
        int viewType = getItemViewType(position);
        // The header container is refilled on bind so hidden headers follow the show flags.
        if (((ItemsFragment)itemsFragment).isToolbarHeaderEnabled() && viewType == 0) {
            if (headers != null)
                fillHeadersContainer();
            // Return early because the header position holds no Item to bind.
            return;
        }
        else if(viewType == 10 || viewType == 20 || viewType == 40 || postList.get(position) instanceof DistanceItem || postList.get(position) instanceof RateAppItem)
            super.onBindViewHolder(postViewHolder, position);
        else if (viewType != 30) {
            // Ad rows and DistanceItem or RateAppItem rows are bound only by the superclass, and
            // type 30 gets no binding at all. Every other row is bound by the superclass first and
            // is then taken to be an Item in a GridViewHolder; any other object or holder fails
            // these casts.
            super.onBindViewHolder(postViewHolder, position);
            final Item item = (Item) postList.get(position);
            final GridViewHolder viewHolder = (GridViewHolder) postViewHolder;
            List<String> picsHashes = item.getPicsHashes();
            // Uses the first picture hash. A fixed fallback image URL is used when the item has no
            // hashes or the holder has no picture view.
            String imgURL = (viewHolder.getPicture()!=null && !CollectionUtils.isEmpty(picsHashes)) ? MiretraPicURLBuilder.gridListPic(picsHashes.get(0)) : "https://static.market.example/img/post_nophoto2.png";
            // IMMEDIATE priority puts visible cells ahead of the HIGH-priority preload requests
            // built in getPreloadRequestBuilder.
            Glide.with(itemsFragment).load(imgURL).placeholder(com.miretra.base.R.drawable.placeholder_light_gray).priority(Priority.IMMEDIATE).into(viewHolder.getPicture());

            String title = item.getTitle();
            if(viewHolder.getTitle() != null) {
                // INVISIBLE rather than GONE keeps the title's space, so cells with and without
                // titles keep the same layout.
                if( title == null || title.length()==0 )
                    viewHolder.getTitle().setVisibility(View.INVISIBLE);
                else {
                    viewHolder.getTitle().setText(title);
                    viewHolder.getTitle().setVisibility(View.VISIBLE);
                }
            }
            //Description gets one line less when the title wraps
            viewHolder.getTitle().post(new Runnable() {
                @Override
                public void run() {
                    // Runs after the title has been laid out, because getLineCount is only
                    // reliable then. For example, a title that wraps to 2 lines limits the
                    // description to 1 line, and a 1-line title allows 2.
                    if(viewHolder.getTitle().getLineCount() > 1) {
                        viewHolder.getDescription().setMaxLines(1);
                    } else {
                        viewHolder.getDescription().setMaxLines(2);
                    }
                }
            });

            viewHolder.getPrice().setText(item.getFormattedPrice());
            viewHolder.getDescription().setText(item.getDescription());
            String distanceString = item.getFormattedDistanceToMe();
            // The distance is added in parentheses only when present. getFormattedDistanceToMe
            // must not return null, or isEmpty throws.
            String locationString = (distanceString.isEmpty() ? "" : " (" + distanceString + ")");
            // With location "A,B,C" and distance "d" the text reads "A · B (d)".
            viewHolder.getLocation().setText(getShortLocationName(item.getLocationName()) + locationString);
            if(item.isNewItem())
                viewHolder.getNewItemTag().setVisibility(View.VISIBLE);
            else
                viewHolder.getNewItemTag().setVisibility(View.GONE);
            // The text comes from the last-update time, but whether it is shown depends on the
            // creation time: a creation timestamp of 0 hides it even though the text has been set.
            final Date postUpdatedDate = new Date(item.getLastUpdateTimestamp());
            PrettyTime p = new PrettyTime();
            String dateString = StringUtils.capitalize(p.format(postUpdatedDate));
            viewHolder.getRelativeTime().setText(dateString);
            if(item.getCreationDateTimestamp() == 0)
                viewHolder.getRelativeTime().setVisibility(View.GONE);
            else
                viewHolder.getRelativeTime().setVisibility(View.VISIBLE);
            // The user's own items hide the like button but keep its space; other items show the
            // colour for their current favourite state.
            if (item.isFromLoggedUser()) {
                viewHolder.getLike().setVisibility(View.INVISIBLE);
            }else {
                setFavColor(isFav(item.getLongID()), viewHolder);
                viewHolder.getLike().setVisibility(View.VISIBLE);
            }

            if(!item.hasPhone())
                viewHolder.getCall().setVisibility(View.GONE);
            else
                viewHolder.getCall().setVisibility(View.VISIBLE);

            // The divider appears only when both call and chat are visible. This method never
            // changes chat visibility, so it keeps whatever the holder's views already have.
            if(viewHolder.getCall().getVisibility() == View.VISIBLE && viewHolder.getChat().getVisibility() == View.VISIBLE)
                viewHolder.getvDivider().setVisibility(View.VISIBLE);
            else
                viewHolder.getvDivider().setVisibility(View.GONE);

            // Listeners are set again on every bind so that recycled holders capture the current
            // item and holder, not an earlier one.
            setItemViewListeners(viewHolder,item);

        }

    }

    /**
     * Tints the like icon pink for a favourite and white otherwise.
     */
    private void setFavColor(boolean fav,GridViewHolder viewHolder) {
        if (fav)
            viewHolder.getLike().setColorFilter(ContextCompat.getColor(itemsFragment.getContext(), com.miretra.base.R.color.pink_fluo));
        else
            viewHolder.getLike().setColorFilter(Color.WHITE);
    }

    /**
     * Splits on commas without trimming, and name must not be null. "A" gives "A", "A,B" gives
     * "A", and "A,B,C,D" gives "A · B".
     */
    private String getShortLocationName(String name) {
        String[] locationParts = name.split(",");
        if(locationParts.length < 2)
            return name;
        if(locationParts.length == 2)
            return locationParts[0];
        return locationParts[0] + " \u00b7 " + locationParts[1];
    }

    private void setItemViewListeners(final GridViewHolder viewHolder, final Item item) {
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openPost gets the position from the clicked item view, not from the bound item.
                openPost(v, viewHolder);

            }
        });

        viewHolder.getCall().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCallUserPanel(item);
            }
        });

        viewHolder.getChat().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSendMessageActivity(item);
            }
        });
        viewHolder.getLike().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Used only after a login: it toggles the favourite, sends event code 5 if the
                // item is now a favourite or 11 if not, and finishes the login activity passed in
                // as c.
                OnLoginCompletedCallback callback = new OnLoginCompletedCallback() {
                    @Override
                    public void call(Context c) {
                        favUnfav(item, viewHolder);
                        if (isFav(item.getLongID()))
                            LikesManager.getInstance().sendLikeEvent(5, item);
                        else
                            LikesManager.getInstance().sendLikeEvent(11, item);
                        ((Activity)c).finish();
                    }
                };

                // The activity's application must be a BaseApplication for this cast.
                MiretraLoginManager loginManager = (((BaseApplication) getSharingActivity().getApplication()).getLoginManager());
                if (loginManager.isUserLogged()) {
                    boolean wasFav = isFav(item.getLongID());
                    favUnfav(item, viewHolder);
                    // favUnfav leaves the state unchanged when there is no connection, so no like
                    // event is sent in that case.
                    if (isFav(item.getLongID()) == wasFav)
                        return;
                    if (isFav(item.getLongID()))
                        LikesManager.getInstance().sendLikeEvent(5, item);
                    else
                        LikesManager.getInstance().sendLikeEvent(11, item);
                } else {
                    // The callback is registered before the login screen starts, so it is in place
                    // when the login completes.
                    loginManager.setOnLoginCompletedCallback(callback);
                    getSharingActivity().startActivity(new Intent(getSharingActivity(), MiretraLoginActivity.class));
                }
            }
        });
        final View overflowMenuButton = viewHolder.getOverflowMenuButton();
        overflowMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh popup is built on each tap. Hide-all is always hidden, and report is
                // hidden for the user's own items.
                final PopupMenu popup = new PopupMenu(itemsFragment.getContext(), overflowMenuButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.ad_item_menu, popup.getMenu());
                popup.getMenu().findItem(R.id.action_hide_all).setVisible(false);
                if (item.isFromLoggedUser()) {
                    popup.getMenu().findItem(R.id.action_report).setVisible(false);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Stored before acting because reportItem reads selectedItem later, inside
                        // the dialog's click handler.
                        selectedItem = item;
                        int itemId = menuItem.getItemId();
                        if (itemId == R.id.action_share) {
                            ShareHelper.getInstance().shareItem(GridItemsAdapter.this, item);
                        } else if (itemId == R.id.action_report) {
                            reportItem();
                        }
                        // Returning true marks the menu click as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });
    }
    private void openPost(View view, RecyclerView.ViewHolder viewHolder) {
        try {
            // getChildLayoutPosition gives -1 for a view that is not a child. That, or a position
            // past the end of postList, raises IndexOutOfBoundsException, which the catch below
            // prints.
            int pos = postListContainer.getChildLayoutPosition(view);
            // The fragment, item, picture and position are used only after this empty-list check;
            // each preference write happens after the fragment has been told.
            if (postList.isEmpty())
                return;
            ((ItemsFragment)itemsFragment).openPost(postList.get(pos), ((GridViewHolder) viewHolder).getPicture(),pos);
            // Saves the opened item's short ID and its position under fixed preference keys.
            PreferencesManager.INSTANCE.edit()
                    .putLong("selectedItemId", ((Item) postList.get(pos)).getShortID())
                    .putLong("selectedItemPosition",pos).apply();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }
    /**
     * With no connection it shows a toast and changes nothing. A logged-in user toggles at once;
     * otherwise the login screen opens, and the callback toggles after finishing that screen.
     */
    private void favUnfav(final Item item, final GridViewHolder viewHolder) {
        final Activity favActivity = itemsFragment.getActivity();
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(favActivity, InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }
        OnLoginCompletedCallback callback = new OnLoginCompletedCallback() {
            @Override
            public void call(Context c) {
                ((Activity)c).finish();
                // The favourite state is read again after login, so the toggle uses the stored
                // state at that moment.
                boolean fav = !isFav(item.getLongID());
                favItem(item, viewHolder, fav);
            }
        };

        MiretraLoginManager loginManager = BaseApplication.getApplication().getLoginManager();
        if (loginManager.isUserLogged()) {
            favItem(item, viewHolder, !isFav(item.getLongID()));
        }
        else {
            loginManager.setOnLoginCompletedCallback(callback);
            favActivity.startActivity(new Intent(favActivity, MiretraLoginActivity.class));
        }

    }

    private boolean isFav(String adID) {

        // The saved set is copied before addAll because a set returned by
        // SharedPreferences.getStringSet must not be modified; the provisional set is only read.
        Set<String> favIDs = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("favourites", new HashSet<String>()));
        Set<String> provisoryFavs = PreferencesManager.INSTANCE.read().getStringSet("provisoryFavs2", new HashSet<String>());
        favIDs.addAll(provisoryFavs);
        return favIDs.contains(adID);
    }

    /**
     * The colour changes right away. The provisional set is written, and on removal the saved set
     * too; each is copied before it changes, then stored whole.
     */
    private void favItem(Item item, final GridViewHolder holder, final boolean fav) {

        setFavColor(fav, holder);
        if (fav) {
            // Adding touches only the provisional set; isFav still reports the item as a favourite
            // through the union.
            Set<String> stringSet = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("provisoryFavs2", new HashSet<String>()));
            stringSet.add(item.getLongID());
            PreferencesManager.INSTANCE.edit().putStringSet("provisoryFavs2", stringSet).apply();
        } else {
            // Removal clears the ID from both sets. An ID held in both, such as one saved earlier
            // and liked again, would otherwise still count through the saved set.
            Set<String> stringSet = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("provisoryFavs2",new HashSet<String>()));
            stringSet.remove(item.getLongID());
            PreferencesManager.INSTANCE.edit().putStringSet("provisoryFavs2", stringSet).apply();
            Set<String> savedSet = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("favourites", new HashSet<String>()));
            // The saved set is written back only if it actually held the ID.
            if (savedSet.remove(item.getLongID()))
                PreferencesManager.INSTANCE.edit().putStringSet("favourites", savedSet).apply();
        }
    }
    
    @Override
    public void setShowFacets(boolean isShowing) {
        // Same change-only rule as the other show setters.
        if (showFacets != isShowing) {
            showFacets = isShowing;
            notifyDataSetChanged();
        }
    }

    /**
     * A logged-in user gets a dialog of seven reasons. The chosen reason is sent as a POST to the
     * flag URL for selectedItem's short ID, with empty notes. A user who is not logged in is sent
     * to log in, and the callback only closes the login screen, so the dialog does not open
     * afterwards.
     */
    private void reportItem() {
        OnLoginCompletedCallback callback = new OnLoginCompletedCallback() {
            @Override
            public void call(Context c) {
                ((Activity) c).finish();
            }
        };
        MiretraLoginManager loginManager = BaseApplication.getApplication().getLoginManager();
        if (loginManager.isUserLogged()) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(itemsFragment.getActivity());
            // The tapped index is used to look up ReportConstants.getReportItemsTypes(), so this
            // label order must match that list's order.
            final CharSequence[] items = {
                    itemsFragment.getString(com.miretra.base.R.string.MAJU76),
                    itemsFragment.getString(com.miretra.base.R.string.M2861A),
                    itemsFragment.getString(com.miretra.base.R.string.M7UO6B),
                    itemsFragment.getString(com.miretra.base.R.string.MJBLJL),
                    itemsFragment.getString(com.miretra.base.R.string.MYJ9JI),
                    itemsFragment.getString(com.miretra.base.R.string.MVBYJY),
                    itemsFragment.getString(com.miretra.base.R.string.MXWCQM)
            };
            dialogBuilder.setTitle(com.miretra.base.R.string.M12U27).setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int type) {
                    Map<String, String> params = new HashMap<String, String>();
                    // type is the index of the tapped label in items.
                    params.put("reason", ReportConstants.getReportItemsTypes().get(type));
                    params.put("notes", "");
                    // A successful response is ignored; errors are only logged.
                    com.miretra.sync.RequestBuilder requestBuilder = new com.miretra.sync.RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getItemFlagUrl(String.valueOf(selectedItem.getShortID())), params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("USERID", "Error: " + error.getMessage());
                        }
                    });
                    requestBuilder.enqueue();
                    Toast report;
                    // The confirmation toast appears as soon as the request is queued, before any
                    // response, and is centred on screen.
                    report = Toast.makeText(itemsFragment.getActivity(), com.miretra.base.R.string.MJ04OD, Toast.LENGTH_LONG);
                    report.setGravity(Gravity.CENTER,0,0);
                    report.show();
                }
            }).setNegativeButton(com.miretra.base.R.string.MD9BUZ, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog report = dialogBuilder.create();
            // Tapping outside the dialog dismisses it without reporting.
            report.setCanceledOnTouchOutside(true);
            report.show();
        }
        else {
            loginManager.setOnLoginCompletedCallback(callback);
            itemsFragment.startActivity(new Intent(itemsFragment.getActivity(), MiretraLoginActivity.class));
        }
    }

    @Nullable
    @Override
    public int[] getPreloadSize(@NonNull Item item, int position, int itemPosition) {
        // Each cell is half the list width less 5 pixels, with a fixed height: a width of 1080
        // gives 535 by 178.
        return new int[] {postListContainer.getWidth()/2 - 5, IMG_HEIGHT };
    }

    @NonNull
    @Override
    public List<Item> getPreloadItems(int position) {
        // Preloads one item per adapter position, so position must be a valid index into postList.
        return Collections.singletonList(postList.get(position));
    }

    @Nullable
    @Override
    public RequestBuilder<?> getPreloadRequestBuilder(@NonNull Item item) {
        List<String> picsHashes = item.getPicsHashes();
        // Same URL rule as onBindViewHolder but without its picture-view check, so preloaded and
        // bound URLs match for cells with a picture view.
        String imgURL = !CollectionUtils.isEmpty(picsHashes) ? MiretraPicURLBuilder.gridListPic(picsHashes.get(0)) : "https://static.market.example/img/post_nophoto2.png";
        return Glide.with(itemsFragment).load(imgURL).placeholder(com.miretra.base.R.drawable.placeholder_light_gray).priority(Priority.HIGH);
    }

    @Override
    protected int getColumnsCount() {
        // Tells the superclass the grid has two columns.
        return 2;
    }
}
