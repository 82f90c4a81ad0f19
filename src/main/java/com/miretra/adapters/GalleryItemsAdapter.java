/*
 * Binds a single-column RecyclerView list of items, where each card shows a picture pager sized
 * from the item's image ratio, text fields, call, chat and like buttons, and an overflow menu for
 * sharing or reporting. View type 0 is a header row built by moving the supplied header views into
 * one shared LinearLayout, filtered by the show flags that the setters change. Several other view
 * types, distance rows and rate-app rows are left entirely to PeekAndPopItemsAdapter. Likes are
 * kept in two preference string sets and require a logged-in user, and reports are posted through
 * RequestBuilder after the user picks a reason. The Glide preload methods reuse the same height
 * formula as binding, so preloaded pictures match the displayed size.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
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
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.DisplayUtils;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.LikesManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.ShareHelper;
import com.miretra.utils.UnitConverter;
import com.miretra.viewholders.GalleryItemListViewHolder;
import com.miretra.viewholders.PostViewHolder;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class GalleryItemsAdapter extends PeekAndPopItemsAdapter implements ItemListAdapter {

  private final String TAG = "GalleryItemsAdapter";
  /**
   * Defines the margin for the grid layout, from the right and left sides
   */
  public final static int PICTURE_LATERAL_MARGIN_DP = 0;
  /**
   * Used as the upper bound of the image ratio in getPicDisplayHeightInPixels, so a gallery is
   * never shorter than a third of its width.
   */
  private final static float MIN_HEIGHT_RATIO = 3.0f;
  /**
   * Used as the lower bound of the image ratio, so a gallery is never taller than its width.
   */
  private final static float MAX_HEIGHT_RATIO = 1.0f;
  /**
   * Computed once in the constructor and used only for preload sizes. With the margin at 0, it is
   * the full real display width in pixels.
   */
  private final int IMG_WIDTH;

  /**
   * Views moved into headersContainerLayout whenever a header holder is created. A null list means
   * no header row is built here.
   */
  private List<View> headers;
  private RecyclerView postListContainer;
  /**
   * One container is reused for every header holder. It is inflated with attachToRoot false, so it
   * has no parent until the RecyclerView takes it.
   */
  private LinearLayout headersContainerLayout;
  private boolean showLocationBar;
  private boolean showIdentityVerificationBar;
  private boolean showVerticalsBar;
  private boolean showFacets;

  public GalleryItemsAdapter(Fragment fragment, RecyclerView parent, List<Item> data, List<View> headers) {
    super(fragment, data, parent);
    itemsFragment = fragment;
    this.headers = headers;
    this.postListContainer = parent;

    // Read once, so a later width change, such as on rotation, does not update preload sizes for
    // this adapter instance.
    IMG_WIDTH = DisplayUtils.getRealWidth(itemsFragment.getActivity()) - PICTURE_LATERAL_MARGIN_DP;

    headersContainerLayout = (LinearLayout) LayoutInflater.from(fragment.getActivity())
        .inflate(R.layout.headers_container_layout, parent, false)
        .findViewById(R.id.headers_container_layout);
  }

  @Override
  public void setShowLocationBar(boolean showLocationBar) {
    // Each setter notifies only on a real change, which avoids a full rebind when the same value
    // is set again. The flags are read in onCreateViewHolder, so they shape the header row
    // whenever its holder is created.
    if (this.showLocationBar != showLocationBar) {
      this.showLocationBar = showLocationBar;
      notifyDataSetChanged();
    }
  }

  @Override
  public void setShowIdentityVerificationBar(boolean showIdentityVerificationBar) {
    if (this.showIdentityVerificationBar != showIdentityVerificationBar) {
      this.showIdentityVerificationBar = showIdentityVerificationBar;
      notifyDataSetChanged();
    }
  }

  @Override
  public void setShowVerticalsBar(boolean showVerticalsBar) {
    if (this.showVerticalsBar != showVerticalsBar) {
      this.showVerticalsBar = showVerticalsBar;
      notifyDataSetChanged();
    }
  }

  @Override
  public void setShowFacets(boolean showFacets) {
    if (this.showFacets != showFacets) {
      this.showFacets = showFacets;
      notifyDataSetChanged();
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Header rows are built only when the fragment has the toolbar header enabled. Otherwise type
    // 0 falls through to the later branches.
    if (viewType == 0 && (headers != null) && ((ItemsFragment)itemsFragment).isToolbarHeaderEnabled()) {
      for (View v : headers) {
        // The facets header is dropped when facets are off. The location bar header is dropped
        // only when both the location flag and the identity-verification flag are off, because
        // that bar serves both.
        if ((v.getId() == com.miretra.base.R.id.facets_header && !showFacets)
            || (v.getId() == R.id.location_permissions_bar_header && !showLocationBar && !showIdentityVerificationBar)) {
          headersContainerLayout.removeView(v);
          continue;
        }

        // Removing before adding is needed because a View can have only one parent. It also
        // appends the views in the order of the headers list, with no duplicates on repeated
        // creation.
        headersContainerLayout.removeView(v);
        headersContainerLayout.addView(v);
      }
      return new PostViewHolder(headersContainerLayout);
    }
    // These view types are created by the parent adapter
    else if (viewType == 20
        || viewType == 2
        || viewType == 40) {
      return super.onCreateViewHolder(parent, viewType);
    }

    // Type 1 is the gallery card that onBindViewHolder fills below.
    if (viewType == 1) {
      View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.catlist_big_gridview, parent, false);
      return new GalleryItemListViewHolder(v1);
    }
    return super.onCreateViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderMain, final int pos) {
    int type = getItemViewType(pos);
    // The header holder has no item data, so nothing is bound for it.
    if (((ItemsFragment)itemsFragment).isToolbarHeaderEnabled() && type == 0) {
      return;
    }

    // These rows are bound entirely by the parent, whatever their item class.
    if (type == 10 || type == 20 || type == 40 || postList.get(pos) instanceof DistanceItem || postList.get(pos) instanceof RateAppItem) {
      super.onBindViewHolder(holderMain, pos);
      return;
    }

    // Type 30 rows receive no binding at all.
    if (type == 30)
      return;

    // The parent binds its shared parts first, then the card fields are set. The cast relies on
    // the remaining types having been created by the type 1 branch.
    super.onBindViewHolder(holderMain, pos);

    final Item item = postList.get(pos);
    final GalleryItemListViewHolder holder = (GalleryItemListViewHolder) holderMain;
    ViewPager gallery = holder.getGallery();

    List<String> picsHashes = item.getPicsHashes();
    if (!CollectionUtils.isEmpty(picsHashes)) {
      holder.getGalleryFrame().setVisibility(View.VISIBLE);
      // The gallery height is derived from the current screen width. For example, a width of 1080
      // px and a ratio of 1.5 give a height of 720 px.
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager manager = (WindowManager) itemsFragment.getContext()
          .getSystemService(Context.WINDOW_SERVICE);

      Display display = manager.getDefaultDisplay();

      display.getMetrics(metrics);
      int screenWidth = metrics.widthPixels;
      int width = screenWidth - UnitConverter.dpToPx(PICTURE_LATERAL_MARGIN_DP);

      FrameLayout.LayoutParams galleryParams = (FrameLayout.LayoutParams) gallery.getLayoutParams();
      galleryParams.height = getPicDisplayHeightInPixels(item, width);
      // A new pager adapter is attached on every bind, because a recycled holder may still show
      // another item's pictures.
      gallery.setAdapter(new CategoryItemImagesPagerAdapter(itemsFragment.getActivity(), item));
    } else {
      holder.getGalleryFrame().setVisibility(View.GONE);
    }

    // The position counter appears only with two or more pictures. INVISIBLE keeps its layout
    // space, so cards keep the same shape.
    if (!CollectionUtils.isEmpty(picsHashes) && picsHashes.size() > 1) {
      holder.getImagePosition().setVisibility(View.VISIBLE);
      updateLabelText(gallery, holder);
    } else {
      holder.getImagePosition().setVisibility(View.INVISIBLE);
    }

    if (item.isNewItem()) {
      holder.getNewItemTag().setVisibility(View.VISIBLE);
    } else {
      holder.getNewItemTag().setVisibility(View.GONE);
    }

    String title = item.getTitle();
    if (holder.getTitle() != null) {
      if (title != null && title.length() != 0) {
        holder.getTitle().setText(title);
        holder.getTitle().setVisibility(View.VISIBLE);
      } else {
        holder.getTitle().setVisibility(View.GONE);
      }
    }

    holder.getPrice().setText(item.getFormattedPrice());

    String distance = item.getFormattedDistanceToMe();
    // The distance is appended only when non-empty, for example "Centro (2 km)". It must not be
    // null, because isEmpty is called on it.
    String distanceString = distance.isEmpty() ? "" : " (" + distance + ")";
    holder.getLocation().setText(getShortLocationName(item.getLocationName()) + distanceString);
    holder.getDate().setText(item.getFormattedDate());

    TextView descriptionTv = holder.getDescription();

    String description = item.getDescription();
    if (!TextUtils.isEmpty(description)) {
      descriptionTv.setVisibility(View.VISIBLE);
      descriptionTv.setText(description);
    } else {
      descriptionTv.setVisibility(View.GONE);
    }

    // INVISIBLE rather than GONE keeps the other buttons in place when there is no phone.
    if (!item.hasPhone())
      holder.getCall().setVisibility(View.INVISIBLE);
    else
      holder.getCall().setVisibility(View.VISIBLE);

    // Items posted by the logged-in user cannot be liked, so the like button is hidden and its
    // colour left unset.
    if (item.isFromLoggedUser()) {
      holder.getLike().setVisibility(View.INVISIBLE);
    } else {
      holder.getLike().setVisibility(View.VISIBLE);
      setFavColor(isFav(item.getLongID()), holder);
    }

    // Listeners are set again on every bind, so they capture the item and holder of this bind, not
    // of an earlier one.
    setItemViewListeners(holder, item);
  }

  private void updateLabelText(ViewPager gallery, GalleryItemListViewHolder holder) {
    // The label is the 1-based current page over the adapter's page count. Page index 2 of 5 shows
    // "3/5".
    int totalCount = gallery.getAdapter().getCount();
    String labelText = (gallery.getCurrentItem() + 1) + "/" + totalCount;
    holder.getImagePosition().setText(labelText);
  }

  private void setFavColor(boolean isFav, GalleryItemListViewHolder holder) {
    // The like icon is tinted pink when liked and dark gray otherwise. No other state is changed.
    if (isFav) {
      holder.getLikeIcon().setColorFilter(ContextCompat.getColor(itemsFragment.getContext(), com.miretra.base.R.color.pink_fluo));
    } else {
      holder.getLikeIcon().setColorFilter(ContextCompat.getColor(itemsFragment.getContext(), com.miretra.base.R.color.dark_gray));
    }
  }

  /**
   * Shortens a comma-separated location name to its first one or two parts
   */
  private String getShortLocationName(String locationName) {
    // Parts are not trimmed. "Centro, Madrid, Spain" becomes "Centro · " followed by " Madrid"
    // with its leading space, "Centro, Madrid" becomes "Centro", and a name with no comma is
    // returned unchanged. A null name would throw.
    String[] split = locationName.split(",");
    if (split.length < 2) {
      return locationName;
    }

    if (split.length == 2) {
      return split[0];
    }

    return split[0] + " \u00b7 " + split[1];
  }

  private void setItemViewListeners(GalleryItemListViewHolder holder, Item item) {
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The position is looked up at click time rather than using the bind-time position, so it
        // stays correct after items shift.
        int position = postListContainer.getChildLayoutPosition(view);
        openPost(position, holder);
      }
    });

    ViewPager gallery = holder.getGallery();
    // Tap and swipe handling on the picture halves is attached only when the pager has an adapter
    // and the item has more than one picture.
    if (gallery != null && gallery.getAdapter() != null) {
      List<String> picsHashes = item.getPicsHashes();

      if (!CollectionUtils.isEmpty(picsHashes) && picsHashes.size() > 1) {
        View leftPhotoSide = holder.getLeftPhotoSide();
        // On the left half, ACTION_DOWN records the time and raw screen coordinates. ACTION_UP or
        // ACTION_CANCEL then decides between a swipe and a tap. Every event returns false, so the
        // view's normal touch handling still runs.
        leftPhotoSide.setOnTouchListener(new View.OnTouchListener() {
          private float x0 = (float) 0.0;
          private float y0 = (float) 0.0;
          private long startClickTime;

          @Override
          public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
                startClickTime = new Date().getTime();
                x0 = event.getRawX();
                y0 = event.getRawY();
                return false;

              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
                long clickLength = new Date().getTime() - startClickTime;
                float x1 = event.getRawX();
                float y1 = event.getRawY();
                // A rightward swipe goes to the previous picture and a leftward swipe to the next.
                // A tap that is not a swipe on this left half goes back one picture.
                boolean isSwipe = isSwipeGesture(x0, x1, y0, y1);
                if (isSwipe) {
                  Log.d(TAG, "Left side - x0=" + x0 + "; x1=" + x1 + "; y0=" + y0 + "; y1=" + y1);
                  boolean isHorizontalSwipe = Math.abs(x0 - x1) > Math.abs(y0 - y1);
                  if (isHorizontalSwipe) {
                    boolean isSwipedToTheRight = x0 < x1;
                    if (isSwipedToTheRight) {
                      swipeGalleryPrevious(gallery, holder);
                    }

                    boolean isSwipedToTheLeft = x0 > x1;
                    if (isSwipedToTheLeft) {
                      swipeGalleryNext(gallery, picsHashes, holder);
                    }
                  }
                } else {
                  boolean isTouch = isClickGesture(clickLength, x0, x1, y0, y1);
                  if (isTouch) {
                    Log.d(TAG, "Left side - touch");
                    swipeGalleryPrevious(gallery, holder);
                  }
                }
                break;
            }
            Log.d(TAG, "event: " + event.getAction());
            return false;
          }
        });

        View rightPhotoSide = holder.getRightPhotoSide();
        // Mirrors the left half, except that a tap here moves forward one picture.
        rightPhotoSide.setOnTouchListener(new View.OnTouchListener() {
          private float x0 = (float) 0.0;
          private float y0 = (float) 0.0;
          private long startClickTime;

          @Override
          public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
                startClickTime = new Date().getTime();
                x0 = event.getRawX();
                y0 = event.getRawY();
                return false;

              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
                long clickLength = new Date().getTime() - startClickTime;
                float x1 = event.getRawX();
                float y1 = event.getRawY();
                boolean isSwipe = isSwipeGesture(x0, x1, y0, y1);
                if (isSwipe) {
                  Log.d(TAG, "Right side - x0=" + x0 + "; x1=" + x1 + "; y0=" + y0 + "; y1=" + y1);
                  boolean isHorizontalSwipe = Math.abs(x0 - x1) > Math.abs(y0 - y1);
                  if (isHorizontalSwipe) {
                    boolean isSwipedToTheRight = x0 < x1;
                    if (isSwipedToTheRight) {
                      swipeGalleryPrevious(gallery, holder);
                    }

                    boolean isSwipedToTheLeft = x0 > x1;
                    if (isSwipedToTheLeft) {
                      swipeGalleryNext(gallery, picsHashes, holder);
                    }
                  }
                } else {
                  boolean isTouch = isClickGesture(clickLength, x0, x1, y0, y1);
                  if (isTouch) {
                    Log.d(TAG, "Right side - touch");
                    swipeGalleryNext(gallery, picsHashes, holder);
                  }
                }
                break;
            }
            Log.d(TAG, "event: " + event.getAction());
            return false;
          }
        });
      }
    }
    holder.getCall().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openCallUserPanel(item);
      }
    });

    holder.getChat().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openSendMessageActivity(item);
      }
    });

    holder.getLike().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Runs after the login screen completes. It toggles the like, sends like event 5 if the
        // item is now liked or 11 if not, and then finishes the login activity passed in as the
        // context.
        OnLoginCompletedCallback mLoginCompletedCallback = new OnLoginCompletedCallback() {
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
        // A logged-out user is sent to the login activity, and the like happens only through the
        // stored callback once login completes.
        if (!loginManager.isUserLogged()) {
          loginManager.setOnLoginCompletedCallback(mLoginCompletedCallback);
          Intent intent = new Intent(getSharingActivity(), MiretraLoginActivity.class);
          getSharingActivity().startActivity(intent);
        } else {
          OnLoginCompletedCallback favLoginCompletedCallback = new OnLoginCompletedCallback() {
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

          BaseApplication favApp = (BaseApplication) getSharingActivity().getApplication();
          MiretraLoginManager favLoginManager = favApp.getLoginManager();
          if (!favLoginManager.isUserLogged()) {
            favLoginManager.setOnLoginCompletedCallback(favLoginCompletedCallback);
            Intent intent = new Intent(getSharingActivity(), MiretraLoginActivity.class);
            getSharingActivity().startActivity(intent);
          } else {

            // Connectivity is read before the toggle, because favUnfav only shows a toast when
            // offline. In that case no like event is sent.
            boolean hadConnection = InternetConnectionManager.INSTANCE.isThereConnection();
            favUnfav(item, holder);
            if (!hadConnection) {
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

    View menuButton = holder.getOverflowMenuButton();
    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PopupMenu popup = new PopupMenu(itemsFragment.getContext(), menuButton);
        popup.getMenuInflater().inflate(R.menu.ad_item_menu, popup.getMenu());
        // The hide-all action is always hidden here, and the report action is hidden for the
        // user's own items.
        popup.getMenu().findItem(R.id.action_hide_all).setVisible(false);
        if (item.isFromLoggedUser()) {
          popup.getMenu().findItem(R.id.action_report).setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item1) {
            // selectedItem is set before acting, because the report dialog reads it later when a
            // reason is chosen.
            selectedItem = item;
            int itemId = item1.getItemId();
            if (itemId == R.id.action_share) {
              ShareHelper.getInstance().shareItem(GalleryItemsAdapter.this, item);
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

  private boolean isSwipeGesture(float x0, float x1, float y0, float y1) {
    // Both deltas are rounded to whole pixels, then converted with UnitConverter.pxToDp before the
    // comparison.
    int deltaX = Math.round(Math.abs(x0 - x1));
    int deltaY = Math.round(Math.abs(y0 - y1));
    int horizontalDiffInDp = UnitConverter.pxToDp(itemsFragment.getActivity(), deltaX);
    int verticalDiffInDp = UnitConverter.pxToDp(itemsFragment.getActivity(), deltaY);

    // The movement counts as a swipe only when it is mostly horizontal and at least 35. A move of
    // 40 across and 10 down is a swipe, while 30 across is not.
    boolean isSwipe = horizontalDiffInDp > verticalDiffInDp && horizontalDiffInDp >= 35;
    Log.d(TAG, "isSwipe: " + isSwipe);
    return isSwipe;
  }

  private boolean isClickGesture(long clickLength, float x0, float x1, float y0, float y1) {
    Log.d(TAG, "clickLength: " + clickLength);
    // A tap must last under 80 ms and move no more than 20. A 120 ms press counts as neither a tap
    // nor a swipe, so it is ignored.
    return clickLength < 80 && isMaxDisplacementForClickNotExceeded(x0, x1, y0, y1);
  }

  private boolean isMaxDisplacementForClickNotExceeded(float x0, float x1, float y0, float y1) {
    // Straight-line distance between the down and up points. Moves of 12 and 16 give 20, which is
    // not more than 20, so the gesture still counts as a tap.
    int deltaT = Math.round((float) Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2)));
    int deltaTInDp = UnitConverter.pxToDp(itemsFragment.getActivity(), deltaT);
    boolean exceeded = deltaTInDp > 20;
    Log.d(TAG, "exceeded: " + exceeded);
    return !exceeded;
  }

  private void swipeGalleryPrevious(ViewPager gallery, GalleryItemListViewHolder holder) {
    // Going back stops at the first picture. The label is refreshed even when the page does not
    // change.
    int index = gallery.getCurrentItem() - 1;
    if (index >= 0) {
      gallery.setCurrentItem(index);
    }
    updateLabelText(gallery, holder);
  }

  private void swipeGalleryNext(ViewPager gallery, List<String> picsHashes, GalleryItemListViewHolder holder) {
    int index = gallery.getCurrentItem() + 1;
    // The bound is the item's picture count rather than the pager's count, so the last picture is
    // the furthest a swipe can go.
    if (index < picsHashes.size()) {
      gallery.setCurrentItem(index);
    }
    updateLabelText(gallery, holder);
  }

  private void openPost(int position, RecyclerView.ViewHolder holder) {
    try {
      // An empty list returns early. Any other out-of-range position, such as one from a view no
      // longer laid out, is caught and its stack trace printed.
      if (postList.isEmpty()) {
        return;
      }
      ((ItemsFragment) itemsFragment).openPost(postList.get(position), null, position);
    } catch (IndexOutOfBoundsException e) {
      e.printStackTrace();
    }
  }

  private boolean isFav(String add) {
    // An item counts as liked if its id is in either the stored favourites or the provisional set.
    // The sets are copied because a set returned by SharedPreferences.getStringSet must not be
    // modified.
    Set<String> favourites = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("favourites", new HashSet<String>()));
    favourites.addAll(PreferencesManager.INSTANCE.read().getStringSet("provisoryFavs2", new HashSet<String>()));
    return favourites.contains(add);
  }

  private void favUnfav(final Item item, final GalleryItemListViewHolder holder) {

    final Activity activity = itemsFragment.getActivity();
    // Offline, only a toast is shown and the like state stays as it was.
    if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
      Toast.makeText(activity,
          InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE,
          Toast.LENGTH_LONG).show();
      return;
    }

    // The callback finishes the login activity first, then toggles based on the like state at the
    // moment login completes.
    OnLoginCompletedCallback mLoginCompletedCallback = new OnLoginCompletedCallback() {
      @Override
      public void call(Context context) {
        ((Activity) context).finish();

        boolean isFav = !isFav(item.getLongID());

        favItem(item, holder, isFav);
      }
    };

    BaseApplication app = (BaseApplication) itemsFragment.getActivity().getApplication();
    MiretraLoginManager loginManager = app.getLoginManager();
    if (!loginManager.isUserLogged()) {
      loginManager.setOnLoginCompletedCallback(mLoginCompletedCallback);
      Intent intent = new Intent(activity, MiretraLoginActivity.class);
      activity.startActivity(intent);
    } else {
      // A logged-in user toggles at once. A liked item becomes unliked and an unliked item becomes
      // liked.
      boolean isFav = isFav(item.getLongID());
      favItem(item, holder, !isFav);
    }
  }

  /**
   * The provisional set is updated, and an unliked item is also removed from the stored
   * favourites. The icon colour changes right away instead of waiting for the store.
   */
  private void favItem(Item item, GalleryItemListViewHolder holder, boolean isFav) {
    // The icon is tinted before the preference write, so the screen reacts even before the
    // asynchronous apply finishes.
    setFavColor(isFav, holder);

    // Liking adds the id only to the provisional set. Unliking removes it from both sets in a
    // single edit, so isFav returns false afterwards.
    if (isFav) {
      Set<String> favourites2 = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("provisoryFavs2", new HashSet<String>()));
      favourites2.add(item.getLongID());
      PreferencesManager.INSTANCE
          .edit()
          .putStringSet("provisoryFavs2", favourites2)
          .apply();
    } else {
      Set<String> favourites2 = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("provisoryFavs2", new HashSet<String>()));
      favourites2.remove(item.getLongID());
      Set<String> favourites = new HashSet<String>(PreferencesManager.INSTANCE.read().getStringSet("favourites", new HashSet<String>()));
      favourites.remove(item.getLongID());
      PreferencesManager.INSTANCE
          .edit()
          .putStringSet("provisoryFavs2", favourites2)
          .putStringSet("favourites", favourites)
          .apply();
    }
  }

  private void reportItem() {
    // The login callback only closes the login screen. A logged-out user has to open the menu and
    // report again after logging in.
    OnLoginCompletedCallback resetPassLoginCompletedCallback = new OnLoginCompletedCallback() {
      @Override
      public void call(Context context) {
        ((Activity) context).finish();
      }
    };

    BaseApplication app = (BaseApplication) itemsFragment.getActivity().getApplication();
    MiretraLoginManager loginManager = app.getLoginManager();
    if (!loginManager.isUserLogged()) {
      loginManager.setOnLoginCompletedCallback(resetPassLoginCompletedCallback);
      Intent intent = new Intent(itemsFragment.getActivity(), MiretraLoginActivity.class);
      itemsFragment.startActivity(intent);
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(itemsFragment.getActivity());
      // Seven reasons are listed in this order. The tapped index is used directly in
      // ReportConstants.getReportItemsTypes(), so the two lists must stay in the same order.
      CharSequence[] items = {itemsFragment.getString(com.miretra.base.R.string.MAJU76), itemsFragment.getString(com.miretra.base.R.string.M2861A), itemsFragment
          .getString(com.miretra.base.R.string.M7UO6B), itemsFragment.getString(com.miretra.base.R.string.MJBLJL), itemsFragment.getString(com.miretra.base.R.string.MYJ9JI), itemsFragment.getString(com.miretra.base.R.string.MVBYJY), itemsFragment.getString(com.miretra.base.R.string.MXWCQM)};
      builder.setTitle(com.miretra.base.R.string.M12U27)
          .setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
              HashMap<String, String> reportMap = new HashMap<String, String>();
              reportMap.put("reason", ReportConstants.getReportItemsTypes().get(item));
              reportMap.put("notes", "");
              // The report is posted for selectedItem's short id with the chosen reason and empty
              // notes. A successful response is ignored, and an error is only logged.
              RequestBuilder request = new RequestBuilder(Request.Method.POST,
                  ApiUrls.INSTANCE.getItemFlagUrl(String.valueOf(selectedItem.getShortID())),
                  reportMap,
                  new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                  }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  Log.d("USERID", "Error: " + error.getMessage());
                }
              });
              request.enqueue();

              // The confirmation toast appears as soon as the request is queued, without waiting
              // for the server's response.
              Toast toast = Toast.makeText(itemsFragment.getActivity(),
                  com.miretra.base.R.string.MJ04OD, Toast.LENGTH_LONG);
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
      dialog.setCanceledOnTouchOutside(true);
      dialog.show();
    }
  }

  @Override
  protected int getColumnsCount() {
    // One column, matching the full-width cards and the width used for image sizing.
    return 1;
  }

  /**
   * Methods related to photos preloading for Glide
   */
  public static int getPicDisplayHeightInPixels(Item picture, int imgWidth) {
    // The ratio is clamped between 1 and 3. With a width of 1080, a ratio of 0.5 or 0 gives 1080,
    // a ratio of 4 gives 360, and a ratio of 1.5 gives 720.
    float ratio = picture.getImageRatio();
    if (ratio < MAX_HEIGHT_RATIO) {
      return (int) (imgWidth / MAX_HEIGHT_RATIO);
    } else if (ratio > MIN_HEIGHT_RATIO) {
      return (int) (imgWidth / MIN_HEIGHT_RATIO);
    } else {
      return (int) (imgWidth / ratio);
    }
  }

  @Nullable
  @Override
  public int[] getPreloadSize(@NonNull Item item, int adapterPosition, int itemPosition) {
    // The width is IMG_WIDTH, and the height comes from the same formula as onBindViewHolder, so
    // preloaded pictures are sized like the displayed ones.
    int[] imgSize = new int[2];
    imgSize[0] = IMG_WIDTH;
    imgSize[1] = getPicDisplayHeightInPixels(item, imgSize[0]);
    return imgSize;
  }

  @NonNull
  @Override
  public List<Item> getPreloadItems(int i) {
    // Exactly one item is preloaded per adapter position, so i must be a valid index into
    // postList.
    return Collections.singletonList(postList.get(i));
  }

  @Nullable
  @Override
  public com.bumptech.glide.RequestBuilder<?> getPreloadRequestBuilder(@NonNull Item item) {
    // Only the first picture is requested, at high priority, with the light gray placeholder.
    // Items without pictures return null, so no request is built for them.
    List<String> picsHashes = item.getPicsHashes();
    com.bumptech.glide.RequestBuilder<Drawable> requestBuilder = null;
    if (!CollectionUtils.isEmpty(picsHashes)) {
      String url = MiretraPicURLBuilder.galleryListPic(picsHashes.get(0));
      requestBuilder = Glide.with(itemsFragment)
          .load(url)
          .placeholder(com.miretra.base.R.drawable.placeholder_light_gray)
          .priority(Priority.HIGH);
    }
    return requestBuilder;
  }
}
