/*
 * Binds items into a one-column RecyclerView list. When the hosting fragment enables a toolbar
 * header, position 0 becomes a header row built from one shared container of header views. Each
 * item row shows a picture, title, description, price, location, date and call, like and menu
 * controls. Tapping a row opens the item through the fragment and stores the selection in
 * preferences. The like button toggles favourite state kept in two preference string sets, going
 * through the login activity first when no user is logged in. The overflow menu shares or reports
 * an item, and the Glide preloader methods build requests for the same picture URL that binding
 * loads.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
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
import com.miretra.viewholders.LinearItemListViewHolder;
import com.miretra.viewholders.PostViewHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LinearItemsAdapter extends PeekAndPopItemsAdapter implements ItemListAdapter {


    /**
     * Used in openPost to turn the tapped row view back into its layout position.
     */
    private RecyclerView postListContainer;
    /**
     * Views offered for the header row. When null, no header holder is built here and header
     * binding is skipped.
     */
    private List<View> headers;
    /**
     * One container reused by every header holder. Headers are moved in and out of it rather than
     * inflated per bind.
     */
    private LinearLayout headersContainerLayout;
    /**
     * All four flags start false, so the facets header and the location bar header stay out of the
     * header row until a setter turns one on.
     */
    private boolean showFacets;
    private boolean showLocationBar;
    private boolean showIdentityVerificationBar;
    private boolean showVerticalsBar;

    /**
     * Both come to 80 + 26 = 106 and are returned unchanged by getPreloadSize.
     */
    private final int IMG_WIDTH, IMG_HEIGHT;

    public LinearItemsAdapter(Fragment fragment, RecyclerView listContainer, List<Item> postList, List<View> headers) {
        super(fragment, postList, listContainer);

        this.headers = headers;
        this.postListContainer = listContainer;
        this.itemsFragment = fragment;

        IMG_WIDTH = 80 + 26;
        IMG_HEIGHT = 80 + 26;

        // The container layout is inflated against listContainer for layout params but not
        // attached (attachToRoot false). Only its headers_container_layout child is kept.
        int lytId = R.layout.headers_container_layout;
        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
        View view = inflater.inflate(lytId, listContainer, false);
        headersContainerLayout = view.findViewById(R.id.headers_container_layout);

    }

    @Override
    public void setShowLocationBar(boolean showLocationBar) {
        // Only an actual change triggers notifyDataSetChanged. That full rebind is what re-runs
        // the header selection in onBindViewHolder.
        if (this.showLocationBar != showLocationBar) {
            this.showLocationBar = showLocationBar;
            notifyDataSetChanged();
        }
    }

    @Override
    public void setShowIdentityVerificationBar(boolean showIdentityVerificationBar) {
        // Same change-only rule as the location bar setter. The identity flag also keeps the
        // location bar header in addVisibleHeaders.
        if (this.showIdentityVerificationBar != showIdentityVerificationBar) {
            this.showIdentityVerificationBar = showIdentityVerificationBar;
            notifyDataSetChanged();
        }
    }

    @Override
    public void setShowVerticalsBar(boolean showVerticalsBar) {
        // The flag is stored and triggers a rebind on change, but no header selection in this
        // adapter reads it.
        if (this.showVerticalsBar != showVerticalsBar) {
            this.showVerticalsBar = showVerticalsBar;
            notifyDataSetChanged();
        }
    }

    @Override
    protected int getColumnsCount() {
        // Reports a single column to the base adapter.
        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Header holder only when all three conditions hold. A viewType 0 that fails any of them
        // falls through to the base adapter.
        if (viewType == 0 && headers != null && ((ItemsFragment) itemsFragment).isToolbarHeaderEnabled()) {
            addVisibleHeaders();

            PostViewHolder holder = new PostViewHolder(headersContainerLayout);

            return holder;

        } else if (viewType == 1) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // viewType 1 rows use catlist_small_gridview, and onBindViewHolder casts their holder
            // to LinearItemListViewHolder.
            View view = inflater.inflate(R.layout.catlist_small_gridview, parent, false);
            LinearItemListViewHolder holder = new LinearItemListViewHolder(view);

            return holder;

        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * Rebuilds the header container from the headers list. Each kept header is removed and then
     * added, so it is never added twice to this container and ends up in the order of the headers
     * list.
     */
    private void addVisibleHeaders() {
        for (View header : headers) {
            // The facets header is removed while showFacets is false. The location bar header
            // is kept if either the location or the identity verification flag is on.
            if (header.getId() == com.miretra.base.R.id.facets_header && !showFacets) {
                headersContainerLayout.removeView(header);
                continue;
            }
            if (header.getId() == R.id.location_permissions_bar_header && !showLocationBar && !showIdentityVerificationBar) {
                headersContainerLayout.removeView(header);
                continue;
            }
            // A header is removed before being re-added: if a header is already in the container,
            // the remove-then-add moves it to the end.
            headersContainerLayout.removeView(header);
            headersContainerLayout.addView(header);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final int viewType = getItemViewType(position);
        // The header position binds only the header selection. The type must therefore come from
        // getItemViewType before postList is touched.
        if (((ItemsFragment) itemsFragment).isToolbarHeaderEnabled() && viewType == 0) {
            // only the header selection is re-run when the recycler view has a toolbar as header
            if (headers != null) {
                addVisibleHeaders();
            }
            return;
        }

        // DistanceItem and RateAppItem entries, and view types 10, 20 and 40, are bound entirely
        // by the base adapter.
        if (postList.get(position) instanceof DistanceItem || postList.get(position) instanceof RateAppItem || viewType == 10 || viewType == 20 || viewType == 40) {
            super.onBindViewHolder(holder, position);
        } else if (viewType != 30) {
            // view type 30 is left unbound here
            super.onBindViewHolder(holder, position);
            final Item item = postList.get(position);
            final LinearItemListViewHolder viewHolder = (LinearItemListViewHolder) holder;
            List<String> picHashes = item.getPicsHashes();

            // Uses the URL of the first picture hash. If the holder has no picture view or there
            // are no hashes, it uses the fixed fallback image instead.
            String imgUrl = viewHolder.getPicture() != null && !CollectionUtils.isEmpty(picHashes) ? MiretraPicURLBuilder.linearListPic(picHashes.get(0)) : "https://static.market.example/img/post_nophoto2.png";
            RequestBuilder<Drawable> builder = Glide.with(itemsFragment)
                    .load(imgUrl)
                    .placeholder(com.miretra.base.R.drawable.placeholder_light_gray)
                    .priority(Priority.IMMEDIATE);

            // IMMEDIATE priority puts the visible row's image ahead of the HIGH-priority preload
            // requests.
            builder.into(viewHolder.getPicture());

            // Both branches set visibility because holders are recycled and may carry the previous
            // item's state.
            if (item.isNewItem()) {
                viewHolder.getNewItemTag().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getNewItemTag().setVisibility(View.GONE);
            }

            // A null or empty hash list shows "0".
            if (!CollectionUtils.isEmpty(picHashes)) {
                viewHolder.getPicsCount().setText(String.valueOf(picHashes.size()));
            } else {
                viewHolder.getPicsCount().setText("0");
            }

            String title = item.getTitle();
            if (title != null && title.length() != 0) {
                viewHolder.getTitle().setText(title);
                viewHolder.getTitle().setVisibility(View.VISIBLE);
            } else {
                // invisible keeps the title's space in the layout
                viewHolder.getTitle().setVisibility(View.INVISIBLE);
            }

            final TextView tvDesc = viewHolder.getDescription();
            // Newlines become spaces, so the description flows within its line limit.
            // getDescription must not return null here.
            String desc = item.getDescription().replace("\n", " ");

            // The line count is only known after layout, so it is read in a posted runnable. A
            // title that wraps to 2 or more lines leaves the description 1 line, and a single-line
            // title allows 2.
            viewHolder.getTitle().post(new Runnable() {
                @Override
                public void run() {
                    int numLines = viewHolder.getTitle().getLineCount();
                    if (numLines > 1) {
                        tvDesc.setLines(1);
                    } else {
                        tvDesc.setLines(2);
                    }
                }
            });

            tvDesc.setText(desc);

            viewHolder.getPrice().setText(item.getFormattedPrice());

            // get short location name
            String locationName = item.getLocationName();
            String distance = item.getFormattedDistanceToMe();
            // Location text is shortened first, then the distance is appended. For example, a
            // location of "Centro,Madrid" with distance d becomes "Centro (d)". With no location
            // name, only d is shown.
            locationName = getShortLocationName(locationName);
            if (!locationName.isEmpty() && !distance.isEmpty()) {
                locationName += " (" + distance + ")";
            } else {
                if (!distance.isEmpty()) {
                    locationName = distance;
                } else if (!locationName.isEmpty()){
                    // leave the location name as is
                } else {
                    locationName = "";
                }
            }
            viewHolder.getLocation().setText(locationName);
            viewHolder.getDate().setText(item.getFormattedDate());

            if (!item.hasPhone()) {
                // INVISIBLE keeps the call button's space, so the row layout does not shift
                // between items with and without a phone.
                viewHolder.getCall().setVisibility(View.INVISIBLE);
            } else {
                viewHolder.getCall().setVisibility(View.VISIBLE);
            }

            // The user's own items hide the like button entirely (GONE) and skip the heart tint.
            if (item.isFromLoggedUser()) {
                viewHolder.getLike().setVisibility(View.GONE);
            } else {
                viewHolder.getLike().setVisibility(View.VISIBLE);
                setFavColor(isFav(item.getLongID()), viewHolder);
            }

            // Listeners are set on every bind because holders are recycled. The closures must
            // capture the item now at this position.
            setItemViewListeners(viewHolder, item);
        }
    }

    /**
     * Splits on commas and keeps at most two parts. "Madrid" stays "Madrid", "Centro,Madrid" gives
     * "Centro", and "Centro,Madrid,ES" gives "Centro · Madrid". A trailing comma is dropped by
     * split, so "Centro," has one part and is returned whole.
     */
    private String getShortLocationName(String locationName) {
        String[] parts = locationName.split(",");
        if (parts.length < 2) {
            // if there is nor city nor region, just return the entire name
            return locationName;
        } else if (parts.length == 2){
            // with two parts show just the first one
            return parts[0];
        } else {
            // take city and region as name
            final String c = " \u00B7 ";
            return parts[0] + c + parts[1];
        }
    }


    private void setItemViewListeners(final LinearItemListViewHolder holder, final Item item) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped row view is passed so openPost can look up its current layout
                // position instead of using a bind-time position.
                openPost(v, holder);
            }
        });

        holder.getCall().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCallUserPanel(item);
            }
        });

        holder.getChat().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSendMessageActivity(item);
            }
        });

        holder.getLike().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs after a successful login. It toggles the favourite, sends event 5 if the
                // item is now a favourite or 11 otherwise, then finishes the login activity passed
                // in as context.
                OnLoginCompletedCallback callback = new OnLoginCompletedCallback() {
                    @Override
                    public void call(Context context) {
                        favUnfav(item, holder);
                        if (isFav(item.getLongID())) {
                            LikesManager.getInstance().sendLikeEvent(5, item);
                        } else {
                            LikesManager.getInstance().sendLikeEvent(11, item);
                        }
                        ((Activity) context).finish();
                    }
                };

                BaseApplication app = (BaseApplication) getSharingActivity().getApplication();
                MiretraLoginManager loginManager = app.getLoginManager();

                if (!loginManager.isUserLogged()) {
                    // The callback is stored on the login manager before the login activity
                    // starts, so it can run once login completes.
                    loginManager.setOnLoginCompletedCallback(callback);
                    getSharingActivity().startActivity(new Intent(getSharingActivity(), MiretraLoginActivity.class));
                } else {
                    OnLoginCompletedCallback callback2 = new OnLoginCompletedCallback() {
                        @Override
                        public void call(Context context) {
                            favUnfav(item, holder);
                            if (isFav(item.getLongID())) {
                                LikesManager.getInstance().sendLikeEvent(5, item);
                            } else {
                                LikesManager.getInstance().sendLikeEvent(11, item);
                            }
                            ((Activity) context).finish();
                        }
                    };
                    BaseApplication app2 = (BaseApplication) getSharingActivity().getApplication();
                    MiretraLoginManager loginManager2 = app2.getLoginManager();

                    if (!loginManager2.isUserLogged()) {
                        loginManager2.setOnLoginCompletedCallback(callback2);
                        getSharingActivity().startActivity(new Intent(getSharingActivity(), MiretraLoginActivity.class));
                    } else {
                        // wasFav is compared after favUnfav. If the state did not change, for
                        // example because favUnfav returned early with no connection, no like
                        // event is sent.
                        boolean wasFav = isFav(item.getLongID());
                        favUnfav(item, holder);
                        if (isFav(item.getLongID()) == wasFav) {
                            return;
                        }
                        if (isFav(item.getLongID())) {
                            LikesManager.getInstance().sendLikeEvent(5, item);
                        } else {
                            LikesManager.getInstance().sendLikeEvent(11, item);
                        }
                    }
                }
            }
        });

        final View menuView = holder.getOverflowMenuButton();
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the overflow button and rebuilt on every tap.
                PopupMenu popup = new PopupMenu(itemsFragment.getContext(), menuView);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.ad_item_menu, popup.getMenu());
                // The hide-all action is always hidden here. Reporting is also hidden for the
                // user's own items.
                popup.getMenu().findItem(R.id.action_hide_all).setVisible(false);

                if (item.isFromLoggedUser()) {
                    popup.getMenu().findItem(R.id.action_report).setVisible(false);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem mItem) {
                        // selectedItem must be set before reportItem runs, because the report
                        // dialog's click handler reads the item's short ID from it.
                        selectedItem = item;

                        int itemId = mItem.getItemId();
                        if (itemId == R.id.action_share) {
                            // Share passes this adapter together with the item, not selectedItem.
                            ShareHelper.getInstance().shareItem(LinearItemsAdapter.this, item);
                        } else if (itemId == R.id.action_report) {
                            reportItem();
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    private void openPost(View v, RecyclerView.ViewHolder holder) {
        try {
            // The position can be past the list end if the list changed since layout. That case is
            // caught below as IndexOutOfBoundsException, after the empty-list check.
            int position = postListContainer.getChildLayoutPosition(v);
            if (postList.isEmpty()) {
                return;
            }

            ((ItemsFragment) itemsFragment).openPost(postList.get(position),
                    ((LinearItemListViewHolder) holder).getPicture(), position);

            // remember the opened item and its position
            PreferencesManager.INSTANCE.edit().putLong("selectedItemId", postList.get(position).getShortID())
                    .putLong("selectedItemPosition", (long) position).apply();

        } catch (IndexOutOfBoundsException iobExc) {
            iobExc.printStackTrace();
        }
    }

    /**
     * Fav/Unfav an item
     */
    private void favUnfav(final Item item, final LinearItemListViewHolder holder) {
        // With no connection, a toast is shown and nothing changes. Otherwise the favourite is
        // toggled now if logged in, or after login through the callback.
        final Activity act = itemsFragment.getActivity();

        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(act, InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }

        OnLoginCompletedCallback callback = new OnLoginCompletedCallback() {

            @Override
            public void call(Context context) {
                ((Activity) context).finish();

                // The current state is read only when the callback runs, so the toggle uses the
                // state as it is after login.
                boolean favIt = !isFav(item.getLongID());

                favItem(item, holder, favIt);
            }
        };

        BaseApplication app = (BaseApplication) itemsFragment.getActivity().getApplication();
        MiretraLoginManager loginManager = app.getLoginManager();

        if (!loginManager.isUserLogged()) {
            loginManager.setOnLoginCompletedCallback(callback);
            act.startActivity(new Intent(act, MiretraLoginActivity.class));
        } else {
            // favIt is the opposite of the current state. For example, an id found in either
            // preference set gives favIt false, which unfavs it.
            boolean favIt = !isFav(item.getLongID());
            favItem(item, holder, favIt);
        }
    }

    /**
     * An id counts as a favourite if it is in either "favourites" or "provisoryFavs2".
     */
    private boolean isFav(String longId) {
        // copy, since the set returned by the preferences must not be modified
        Set<String> set = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("favourites", new HashSet<String>()));
        set.addAll(PreferencesManager.INSTANCE.read().getStringSet("provisoryFavs2", new HashSet<String>()));
        return set.contains(longId);
    }

    /**
     * The tint changes before storage. Faving writes only "provisoryFavs2"; unfaving removes the
     * id from "favourites" too.
     */
    private void favItem(Item item, LinearItemListViewHolder holder, boolean favIt) {

        // The heart tint is set from favIt directly, whatever the stored sets hold.
        setFavColor(favIt, holder);

        if (favIt) {
            // Each write copies the stored set into a new HashSet before changing it, then puts
            // the copy back.
            Set<String> set = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("provisoryFavs2", new HashSet<String>()));
            set.add(item.getLongID());
            PreferencesManager.INSTANCE.edit().putStringSet("provisoryFavs2", set).apply();
        } else {
            Set<String> set = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("provisoryFavs2", new HashSet<String>()));
            set.remove(item.getLongID());
            PreferencesManager.INSTANCE.edit().putStringSet("provisoryFavs2", set).apply();
            Set<String> saved = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("favourites", new HashSet<String>()));
            saved.remove(item.getLongID());
            PreferencesManager.INSTANCE.edit().putStringSet("favourites", saved).apply();
        }
    }

    /**
     * Pink tint for a favourite, dark gray otherwise. The color is read from the fragment's
     * context, so the fragment must be attached.
     */
    private void setFavColor(boolean favIt, LinearItemListViewHolder holder) {
        int color;
        if (favIt) {
            color = ContextCompat.getColor(itemsFragment.getContext(), com.miretra.base.R.color.pink_fluo);
            holder.getLikeIcon().setColorFilter(color);
        } else {
            color = ContextCompat.getColor(itemsFragment.getContext(), com.miretra.base.R.color.dark_gray);
            holder.getLikeIcon().setColorFilter(color);
        }
    }

    @Override
    public void setShowFacets(boolean showFacets) {
        // Turning this on keeps the facets header in the next addVisibleHeaders pass, which the
        // full rebind triggers.
        if (this.showFacets != showFacets) {
            this.showFacets = showFacets;
            notifyDataSetChanged();
        }
    }

    /**
     * A user who is not logged in is sent to login, and the callback only closes the login
     * activity. Reporting needs a second tap after login.
     */
    private void reportItem() {
        OnLoginCompletedCallback callback = new OnLoginCompletedCallback() {
            @Override
            public void call(Context context) {
                ((Activity) context).finish();
            }
        };

        BaseApplication app = (BaseApplication) itemsFragment.getActivity().getApplication();
        MiretraLoginManager loginManager = app.getLoginManager();

        if (!loginManager.isUserLogged()) {
            loginManager.setOnLoginCompletedCallback(callback);
            itemsFragment.startActivity(new Intent(itemsFragment.getActivity(), MiretraLoginActivity.class));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(itemsFragment.getActivity());
            // The seven labels are listed in the same order as
            // ReportConstants.getReportItemsTypes(), because the tapped index picks the reason
            // from that list.
            CharSequence[] items = new CharSequence[]{
                    itemsFragment.getString(com.miretra.base.R.string.MAJU76),
                    itemsFragment.getString(com.miretra.base.R.string.M2861A),
                    itemsFragment.getString(com.miretra.base.R.string.M7UO6B),
                    itemsFragment.getString(com.miretra.base.R.string.MJBLJL),
                    itemsFragment.getString(com.miretra.base.R.string.MYJ9JI),
                    itemsFragment.getString(com.miretra.base.R.string.MVBYJY),
                    itemsFragment.getString(com.miretra.base.R.string.MXWCQM)};
            builder.setTitle(com.miretra.base.R.string.M12U27)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Map<String, String> params = new HashMap<>();
                            // The tapped index maps directly to a reason, and notes are always
                            // sent empty.
                            params.put("reason", ReportConstants.getReportItemsTypes().get(which));
                            params.put("notes", "");

                            int reqMethod = Request.Method.POST;
                            String urlId = String.valueOf(selectedItem.getShortID());
                            // The flag URL is built from the short ID of selectedItem, which the
                            // menu click set just before reportItem.
                            String url = ApiUrls.INSTANCE.getItemFlagUrl(urlId);
                            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // the response is not used
                                }
                            };
                            Response.ErrorListener errorListener = new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Errors are only logged. The user still sees the confirmation
                                    // toast, which is shown right after queueing, without waiting
                                    // for the response.
                                    Log.d("USERID", "Error: " + error.getMessage());
                                }
                            };
                            com.miretra.sync.RequestBuilder builder = new com.miretra.sync.RequestBuilder(reqMethod, url, params, successListener, errorListener);
                            builder.enqueue();

                            Toast toast = Toast.makeText(itemsFragment.getActivity(), com.miretra.base.R.string.MJ04OD, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    })
                    .setNegativeButton(com.miretra.base.R.string.MD9BUZ, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            // A touch outside the dialog cancels it, just like the negative button.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }


    /**
     * ListPreloader
     */

    @Nullable
    @Override
    public int[] getPreloadSize(@NonNull Item itemClicked, int i, int i1) {
        // Each item asks Glide to preload a 106 by 106 image.
        return new int[]{IMG_WIDTH, IMG_HEIGHT};
    }

    @NonNull
    @Override
    public List<Item> getPreloadItems(int position) {
        // One preload item per adapter position, since each row has a single picture.
        return Collections.singletonList(postList.get(position));
    }

    @Nullable
    @Override
    public RequestBuilder<?> getPreloadRequestBuilder(@NonNull Item item) {

        List<String> picHashes = item.getPicsHashes();
        // Chooses the URL the same way as onBindViewHolder, without the picture-view check, so the
        // preloaded image matches what binding loads.
        String imgUrl = !CollectionUtils.isEmpty(picHashes) ? MiretraPicURLBuilder.linearListPic(picHashes.get(0)) : "https://static.market.example/img/post_nophoto2.png";
        RequestBuilder<Drawable> builder = Glide.with(itemsFragment)
                .load(imgUrl)
                .placeholder(com.miretra.base.R.drawable.placeholder_light_gray)
                .priority(Priority.HIGH);

        return builder;
    }
}
