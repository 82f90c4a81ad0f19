/*
 * Shows one listing's detail screen and handles the actions a viewer or owner can take on it. The
 * item comes either from a serialized preload argument or from a GET request whose weakly held
 * listener parses it. Both paths end in setupDisplay, which fills the views, records the visit and
 * analytics once, and adds the hidden message and call panels as child fragments. A scroll
 * listener fades the fake toolbar in as the picture header scrolls away. Favourite, report,
 * delete, bump-up and share actions write shared preference sets or enqueue requests. A single
 * shared scheduler sends a like event after the screen has stayed resumed for a while.
 */
package com.miretra.fragments;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.instantapps.InstantApps;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.BaseApplication;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.activities.ImageGalleryActivity;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.activities.TrackedActivity;
import com.miretra.adapters.DisplayAdPhotoStripAdapter;
import com.miretra.adapters.ViewPagerOfferDownImageAdapter;
import com.miretra.analytics.FacebookTracker;
import com.miretra.analytics.TrackersManager;
import com.miretra.base.R;
import com.miretra.constants.ReportConstants;
import com.miretra.events.AdClosedEvent;
import com.miretra.events.MostVisitedCategoriesUpdatedEvent;
import com.miretra.events.MyAdsUpdateEvent;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.interfaces.IPullZoom;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.interfaces.QuickMessageSender;
import com.miretra.interfaces.Shareable;
import com.miretra.models.AlgoliaItem;
import com.miretra.models.ApiItem;
import com.miretra.models.Item;
import com.miretra.models.Taxonomy;
import com.miretra.models.VisitedItemEntry;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.DateUtils;
import com.miretra.utils.DisplayUtils;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.LikesManager;
import com.miretra.utils.PageIndicator;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.ShareHelper;
import com.miretra.utils.StaticGoogleMapImageUtils;
import com.miretra.utils.StringUtils;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.utils.TopUserCategoriesManager;
import com.miretra.utils.UnitConverter;
import com.miretra.views.NotifyingParallaxScrollView;
import com.miretra.views.ZoomHeaderCoordinatorLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.gujun.android.taggroup.TagGroup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Fragment for a single listing; besides the screen it serves as the pull-zoom callback for the
 * header, the sender behind both quick panels, and the Shareable source for ShareHelper.
 */
public class DisplayAdFragment extends BaseFragment implements IPullZoom, QuickMessageSender, Shareable {
    /**
     * Argument keys read from getArguments(). EXTRA_PRELOAD holds a serialized Item that skips the
     * network fetch; EXTRA_AD_ID is read only when no preload is present. The search keys feed
     * registerVisit.
     */
    public static final String EXTRA_AD_ID = "postId";
    public static final String EXTRA_PRELOAD = "postPreload";
    public static final String EXTRA_OPEN_CONTACT_DIALOG = "openContactDialog";
    public static final String EXTRA_FROM_SEARCH_LIST = "fromSearch";
    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_RADIUS = "radius";
    public static final String EXTRA_TAXONOMY = "taxonomy";

    /**
     * Preference keys read in onBackPressed: when both hold a stored value (id not 0, position
     * above -1), closing the screen posts an AdClosedEvent with them.
     */
    public static final String PREF_SELECTED_ITEM_ID = "selectedItemId";
    public static final String PREF_SELECTED_ITEM_POSITION = "selectedItemPosition";

    /**
     * Request codes matched in onActivityResult to decide which share channel to track.
     */
    private static final int WHATSAPP_SHARE_REQ_CODE = 1;
    private static final int TWITTER_SHARE_REQ_CODE = 2;

    /**
     * Preference key for a second set of favourite long IDs; isFav reads the union of this set and
     * "favourites", and favItem adds to and removes from both together.
     */
    public static final String PREF_PROVISORY_FAVS = "provisoryFavs2";
    /**
     * Upper bound in months for showing the relative "last updated" text in displayItemData; older
     * listings hide that row.
     */
    private static final int MAX_NUMBER_OF_MONTHS_TO_SHOW = 3;
    /**
     * Static, so every instance of the fragment shares one scheduler thread; each instance keeps
     * its own pending task in scheduledLikeEvent.
     */
    private static final ScheduledExecutorService likeEventByTimeExecutor = Executors.newSingleThreadScheduledExecutor();
    //region Vars
    protected View rootView;
    /**
     * Set by displayPost; most handlers read it without a null check and assume setupDisplay has
     * already run.
     */
    protected Item currentItem;
    private RequestBuilder itemRequest;
    private View headerContainer;
    /**
     * Last vertical scroll offset seen by the scroll listener; isReadyForPullStart allows
     * pull-to-zoom only while it is 0.
     */
    private int headerOffSetSize;
    private Drawable mActionBarBackgroundDrawable, mStatusBarBackgroundDrawable;
    private ImageView fakeHomeButton;

    private View fakeToolbar;
    private CallbackManager fbCallbackManager;
    private ProgressDialog mConnectionProgressDialog;
    private int statusBarHeight;
    /**
     * Pending like-event task; replaced on each onResume and cancelled in onDestroy.
     */
    private ScheduledFuture<?> scheduledLikeEvent;
    private SendMessagePanelFragment sendMessagePanelFragment;
    private CallUserPanelFragment callUserPanelFragment;
    /**
     * Cap on the length of the "visitedItems" queue that registerVisit keeps in preferences.
     */
    private final int MAX_VISITED_ITEMS_ARRAY_SIZE = 100;
    private boolean visitAlreadyRegistered = false;

    private final int LAST_CLICK_NONE = 0;
    private final int LAST_CLICK_OFFER = 1;
    private final int LAST_CLICK_MESSAGE = 2;
    private int lastButtonClick = LAST_CLICK_NONE;
    /**
     * Checked first in onResume; when true the message panel opens, and pendingMarkAsFavourite is
     * then not looked at on that resume.
     */
    private boolean showPendingMessageDialog = false;
    /**
     * Set by the login callback in favUnfav so that, after the login activity finishes and this
     * fragment resumes, onResume calls favUnfav again; favUnfav clears it once the user is logged
     * in.
     */
    private boolean pendingMarkAsFavourite = false;
    private ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();
    /**
     * Delay before the timed like event fires after a resume; e.g. resuming and staying 40 seconds
     * sends event code 1 for the current item.
     */
    private final int LIKE_EVENT_TIME_IN_SECONDS = 40;
    /**
     * Guards trackPostView so analytics and the view POST happen once per fragment instance, even
     * when setupDisplay runs again after a refetch.
     */
    private boolean alreadyTracked = false;
    /**
     * Static flag set when onStart catches an OutOfMemoryError; it stays set for the process.
     */
    private static boolean oom;
    /**
     * Set when adding the quick panels threw IllegalStateException; onResume then rebuilds them
     * with currentItem.
     */
    private boolean areQuickPanelsPending = false;
    //endregion

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates without attaching; the container is passed only so layout params resolve. Then
        // either renders the preloaded item at once or shows a non-dismissable progress dialog and
        // fetches the item by id.
        rootView = inflater.inflate(getMainLayout(), container, false);

        // getStatusBarHeight returns the system dimension in pixels; the next lines multiply it by
        // density and round half up, e.g. 24 at density 2.0 gives (int) 48.5 = 48.
        statusBarHeight = getStatusBarHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        statusBarHeight = (int) (statusBarHeight * metrics.density + 0.5f);

        headerContainer = rootView.findViewById(R.id.displayadv2_header_container);
        fakeToolbar = rootView.findViewById(R.id.upper_buttons_layout);
        fakeHomeButton = (ImageView) rootView.findViewById(R.id.btn_back);

        // Created for both paths because onDestroy and the request listeners call it, but shown
        // only while a fetch is pending.
        mConnectionProgressDialog = new ProgressDialog(getActivity(), R.style.Theme_MyDialog);
        // With a preload, setupDisplay runs synchronously inside onCreateView, before the view is
        // returned to the fragment manager.
        Item preLoadItem = (Item) getArguments().getSerializable(EXTRA_PRELOAD);
        if (preLoadItem != null) {
            setupDisplay(preLoadItem);

            saveItemViewFirebase(preLoadItem);

        } else {
            // Touching outside must not dismiss the dialog; it is closed by ItemResponseListener
            // or ItemErrorListener.
            mConnectionProgressDialog.setCanceledOnTouchOutside(false);
            mConnectionProgressDialog.show();
            String adId = getArguments().getString(EXTRA_AD_ID);
            // The response listener calls setupDisplay and saveItemViewFirebase, the same two
            // steps the preload branch runs directly.
            requestItem(adId);
        }

        // Consumed by onActivityResult and handed out through getFacebookCallbackManager for share
        // flows.
        fbCallbackManager = CallbackManager.Factory.create();
        // Locks the host activity to portrait unless the screen is large or extra large.
        disableLandscapeOnSmallScreens(getActivity());

        return rootView;
    }

    /**
     * Single layout used for this screen; every findViewById in this class looks up ids inside it.
     */
    private int getMainLayout() {
        return R.layout.activity_displayad_offerdown;
    }

    /**
     * Warms Glide's cache for the fullscreen version of the first picture only, at low priority,
     * so it does not compete with the images on screen. Items with no pictures return early.
     */
    @SuppressWarnings("unchecked")
    private void prefetchGalleryImages(Item item) {
        List<String> picsHashes = item.getPicsHashes();
        if (CollectionUtils.isEmpty(picsHashes)) {
            return;
        }

        // Index 0 is safe here because the empty or null list has already returned above.
        String mainItemPicUrl = MiretraPicURLBuilder.itemFullscreenPic(picsHashes.get(0));
        ((com.bumptech.glide.RequestBuilder) Glide.with(this).load(mainItemPicUrl)
                .priority(Priority.LOW)).preload();
    }

    /**
     * Picture height for a width-to-height ratio of 0.8, from DisplayUtils' real width; e.g. 1080
     * px wide gives 1080 / 0.8 = 1350 px.
     */
    public static int getMainPicHeightInPixels(Context context) {
        return (int) (DisplayUtils.getRealWidth(context) / 0.8f);
    }

    /**
     * Same 0.8 ratio but from the application window's widthPixels; showPostImages uses it as the
     * resting height of the pull-zoom header.
     */
    private static int getMainPicContainerHeightInPixels() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) BaseApplication.getApplication().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);

        return (int) (metrics.widthPixels / 0.8f);
    }

    /**
     * Delivered on the main thread. Only an event for the listing on screen matters: it shows the
     * blocking dialog and refetches, and the response re-runs setupDisplay.
     * ItemDeleteResponseListener posts this event type after a delete.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdUpdateEvent(MyAdsUpdateEvent event) {
        // Compares against currentItem's long id, so currentItem must already be set when such an
        // event arrives.
        if (!event.adLongId.equals(currentItem.getLongID())) {
            return;
        }
        mConnectionProgressDialog.setCanceledOnTouchOutside(false);
        mConnectionProgressDialog.show();
        requestItem(currentItem.getLongID());
    }

    /**
     * Keeps the request in itemRequest so onDestroy can cancel it if the screen closes before the
     * response arrives.
     */
    private void requestItem(String id) {
        String url = ApiUrls.INSTANCE.getItemsUrl(id);

        // Both listeners hold this fragment through a WeakReference and bail out when it is gone,
        // detached or being removed.
        itemRequest = new RequestBuilder(Request.Method.GET, url, new ItemResponseListener(this), new ItemErrorListener(this));
        itemRequest.enqueue();
    }

    /**
     * Shows the frame that hosts both quick panels; assumes rootView is still set.
     */
    @Override
    public void showView() {
        rootView.findViewById(R.id.panel_frame_msg).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the panel frame; unlike showView it tolerates a cleared rootView or a missing frame.
     */
    @Override
    public void hideView() {
        if (rootView != null && rootView.findViewById(R.id.panel_frame_msg) != null) {
            rootView.findViewById(R.id.panel_frame_msg).setVisibility(View.GONE);
        }
    }

    /**
     * Delegates the item-view record to the application object; called once per setup path,
     * including after refetches.
     */
    private void saveItemViewFirebase(Item itemPreload) {
        BaseApplication.getApplication().saveItemViewToFirebase(itemPreload);
    }

    /**
     * Restarts the timed like event on every resume, then replays any action deferred while the
     * fragment could not commit transactions or while a login was in progress.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Cancelling first keeps at most one pending like task per fragment when the fragment
        // resumes repeatedly.
        if(scheduledLikeEvent != null){
            scheduledLikeEvent.cancel(true);
        }
        // Runs on the scheduler thread, so it must hop to the UI thread; with no activity attached
        // the event is skipped.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LikesManager.getInstance().sendLikeEvent(1, currentItem);
                        }
                    });
                }
            }
        };
        // Fires LIKE_EVENT_TIME_IN_SECONDS after this resume unless cancelled by a later resume or
        // by onDestroy.
        scheduledLikeEvent = likeEventByTimeExecutor.schedule(runnable, LIKE_EVENT_TIME_IN_SECONDS, TimeUnit.SECONDS);

        // Both replays commit fragment transactions or start activities; IllegalStateException
        // from a commit after state was saved is caught and printed so resume continues.
        try {
            if (showPendingMessageDialog) {
                openSendMessageActivity();
            } else if (pendingMarkAsFavourite) {
                favUnfav();
            }
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
        }

        // Retries panel creation that failed in setupQuickPanels; the flag is cleared before the
        // retry so a second failure sets it again.
        if (areQuickPanelsPending && currentItem != null) {
            areQuickPanelsPending = false;
            setupQuickPanels(currentItem);
        }
    }

    //Add listener to actionbar
    private void setActionBarTransparent() {
        // Puts the fake toolbar into its starting state for listings with pictures: backgrounds
        // and toolbar icons fully transparent, the back bubble opaque, then hands control to
        // mOnScrollChangedListener. Returns early when the view or scroll view is gone.
        if (rootView == null || rootView.findViewById(R.id.displayad_scrollview) == null) {
            return;
        }
        mActionBarBackgroundDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.displayad_actionbarbackground);
        // Alpha 0 here is the ratio-0 state the scroll listener computes at the top of the page,
        // so both agree before the first scroll event.
        mActionBarBackgroundDrawable.setAlpha(0);
        mStatusBarBackgroundDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.displayad_statusbarbackground);
        mStatusBarBackgroundDrawable.setAlpha(0);

        Drawable stripsDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.displayad_statusbarbackground);

        View separator = rootView.findViewById(R.id.line_separator);
        ImageView phoneIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_phone);
        ImageView chatIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_chat);
        ImageView likeIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_like);
        ImageView reportIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_report);
        ImageView shareIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_share);
        ImageView backBubble = (ImageView) rootView.findViewById(R.id.btn_back_bubble);

        separator.setAlpha(0.0f);
        shareIcon.setImageAlpha(0);
        backBubble.setImageAlpha(0xFF);

        phoneIcon.setImageAlpha(0);
        chatIcon.setImageAlpha(0);
        likeIcon.setImageAlpha(0);
        reportIcon.setImageAlpha(0);

        // Share stays GONE until the scroll listener sees a non-zero alpha.
        shareIcon.setVisibility(View.GONE);

        // In instant apps the other toolbar icons are also removed from layout; the scroll
        // listener toggles them back only in instant apps.
        if (InstantApps.isInstantApp(getActivity())) {
            phoneIcon.setVisibility(View.GONE);
            chatIcon.setVisibility(View.GONE);
            likeIcon.setVisibility(View.GONE);
            reportIcon.setVisibility(View.GONE);
        }

        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.findViewById(R.id.upper_buttons_layout).setBackground(mActionBarBackgroundDrawable);
            rootView.findViewById(R.id.fake_status_bar).setBackground(mStatusBarBackgroundDrawable);
        } else {
            //noinspection deprecation
            rootView.findViewById(R.id.upper_buttons_layout).setBackgroundDrawable(mActionBarBackgroundDrawable);
            //noinspection deprecation
            rootView.findViewById(R.id.fake_status_bar).setBackgroundDrawable(mStatusBarBackgroundDrawable);
        }

        ((NotifyingParallaxScrollView) rootView.findViewById(R.id.displayad_scrollview)).setOnScrollChangedListener(mOnScrollChangedListener);
    }

    /**
     * Requires currentItem and its user to be non-null; an empty or missing phone string counts as
     * unavailable.
     */
    private boolean isPhoneAvailable() {
        return !StringUtils.isEmpty(currentItem.getUser().getPhone());

    }

    /**
     * Appends a visit to a JSON queue in preferences, only when the screen was opened from a
     * search list with a non-empty query or a taxonomy id above 1. Both defaults, query "" and
     * taxonomy 1, skip recording.
     */
    private void registerVisit(Item item) {
        Bundle args = getArguments();
        String query = args.getString(EXTRA_QUERY, "");
        // Radius defaults to 50000 when the caller did not pass one.
        Integer taxonomyID = args.getInt(EXTRA_TAXONOMY, 1);
        boolean fromSearch = args.getBoolean(EXTRA_FROM_SEARCH_LIST);
        if (fromSearch && item != null && (!TextUtils.isEmpty(query) || taxonomyID > 1)) {
            VisitedItemEntry entry = new VisitedItemEntry(item,
                    args.getInt(EXTRA_RADIUS, 50000),
                    query,
                    taxonomyID);
            // Missing key reads as "", and Gson returns null for empty JSON, which the null branch
            // below turns into a new LinkedList.
            String visitedItemsJson = PreferencesManager.INSTANCE.read().getString("visitedItems", "");

            // Anonymous TypeToken subclass keeps the generic element type so Gson builds
            // VisitedItemEntry objects rather than maps.
            Type visitedItemsListType = new TypeToken<Queue<VisitedItemEntry>>() {
            }.getType();
            Gson gson = new Gson();
            Queue<VisitedItemEntry> visitedItemsList = gson.fromJson(visitedItemsJson, visitedItemsListType);
            if (visitedItemsList == null) {
                visitedItemsList = new LinkedList<>();
            } else if (visitedItemsList.size() == MAX_VISITED_ITEMS_ARRAY_SIZE) {
                // When the queue holds exactly MAX_VISITED_ITEMS_ARRAY_SIZE entries the head, the
                // oldest visit, is dropped before adding, e.g. 100 entries stay at 100.
                visitedItemsList.remove();
            }
            visitedItemsList.add(entry);
            String savedVisitedItemsJson = gson.toJson(visitedItemsList);
            PreferencesManager.INSTANCE.edit()
                    .putString("visitedItems", savedVisitedItemsJson).apply();
            // Tells subscribers the stored visits changed after the preference write was queued
            // with apply().
            EventBus.getDefault().post(new MostVisitedCategoriesUpdatedEvent());
            Log.d(getClass().getSimpleName() + "Visita registrada: ", entry.toString());
            Log.d(getClass().getSimpleName(), "Visitas (" + visitedItemsList.size() + "): ");
            // Debug dump: entries from a query print the query, others print their taxonomy id;
            // entries without a taxonomy id are skipped.
            for (VisitedItemEntry visitedItem : visitedItemsList) {
                if (visitedItem.getTaxonomyID() != null) {
                    Log.d(getClass().getSimpleName(), visitedItem.isFromQuery() ? visitedItem.getQuery() : visitedItem.getTaxonomyID().toString());
                }
            }
        }
    }

    //region Listeners
    protected void setListeners() {
        // Wires all click and touch handlers; called from displayPost after currentItem and the
        // per-owner visibility are set, since each step reads currentItem.
        setPublicProfileListener();
        setGalleryListener();
        setShareListeners();
        setButtonListeners();
    }

    /**
     * Currently only the share buttons; the indirection groups share wiring.
     */
    private void setShareListeners() {
        setMoreShareListener();
    }

    /**
     * Wires both footer variants, the one for other users' listings and the owner's one,
     * regardless of ownership; displayPost and the layout decide which is visible.
     */
    private void setButtonListeners() {

        // Each footer is looked up once and its buttons are found inside it, so ids shared between
        // the two footers resolve to the right one.
        View displayAdFooterButtons = rootView.findViewById(R.id.display_ad_footer_buttons);
        View displayAdFooterButtonsMyItem = rootView.findViewById(R.id.display_ad_footer_buttons_myitem);

        displayAdFooterButtons.findViewById(R.id.btn_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUser();
            }
        });

        displayAdFooterButtons.findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        displayAdFooterButtonsMyItem.findViewById(R.id.btn_bumpup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bumpUpItem();
            }
        });

        displayAdFooterButtonsMyItem.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog();
            }
        });

        // Back arrow routes through onBackPressed so open panels close before the screen does.
        rootView.findViewById(R.id.btn_back_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Shared by the favourite option, the heart/edit button for others' listings and the
        // toolbar heart. Guests are sent to login with a callback that runs onLikeClicked and then
        // finishes the Activity passed in as context.
        View.OnClickListener favoriteButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnLoginCompletedCallback callBack = new OnLoginCompletedCallback() {

                    @Override
                    public void call(Context context) {
                        onLikeClicked();
                        ((Activity) context).finish();
                    }
                };

                // Logged-in users toggle immediately; guests only toggle once login completes and
                // the callback runs.
                MiretraLoginManager loginManager = BaseApplication.getApplication().getLoginManager();
                if (!loginManager.isUserLogged()) {
                    loginManager.setOnLoginCompletedCallback(callBack);
                    startActivity(new Intent(getActivity(), MiretraLoginActivity.class));
                } else {
                    onLikeClicked();
                }
            }
        };
        rootView.findViewById(R.id.option_favourite).setOnClickListener(favoriteButtonClickListener);
        rootView.findViewById(R.id.option_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportItem();
            }
        });
        rootView.findViewById(R.id.option_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editItem();
            }
        });
        rootView.findViewById(R.id.option_pricedrop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropPrice();
            }
        });
        rootView.findViewById(R.id.option_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog();
            }
        });

        View.OnClickListener editItemButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editItem();
            }
        };

        // The same button is edit for the owner and favourite for everyone else, matching the icon
        // displayPost chose.
        if (isMine(currentItem)) {
            rootView.findViewById(R.id.btn_like_edit).setOnClickListener(editItemButtonClickListener);
        } else {
            rootView.findViewById(R.id.btn_like_edit).setOnClickListener(favoriteButtonClickListener);
        }

        // Toolbar phone, chat and footer call all share callUser and sendMessage, which need the
        // panels created in setupQuickPanels.
        rootView.findViewById(R.id.toolbar_item_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUser();
            }
        });
        rootView.findViewById(R.id.toolbar_item_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        rootView.findViewById(R.id.toolbar_item_like).setOnClickListener(favoriteButtonClickListener);
        rootView.findViewById(R.id.toolbar_item_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportItem();
            }
        });

        // Floating call button; displayPost hides it when the listing has no phone.
        View fab = rootView.findViewById(R.id.fab_call);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUser();
            }
        });
    }

    /**
     * Maps the scroll offset to a ratio from 0 to 1 across the header and fades the toolbar in
     * while fading the picture overlays out. Attached by setActionBarTransparent and
     * setActionBarVisible; displayPost removes it for listings without pictures.
     */
    private NotifyingParallaxScrollView.OnScrollChangedListener mOnScrollChangedListener = new NotifyingParallaxScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(NestedScrollView who, int l, int t, int oldl, int oldt) {
            // Distance the page scrolls before the toolbar is fully opaque: header height minus
            // toolbar height, e.g. 600 - 150 = 450 px.
            final int headerHeight = headerContainer.getHeight() - (fakeToolbar.getHeight());
            // Offset is clamped to 0..headerHeight before dividing; e.g. t = 225 with 450 gives
            // 0.5, t = 900 gives 1.0, a negative overscroll gives 0.
            final float ratio = (float) Math.min(Math.max(t, 0), headerHeight) / headerHeight;

            // Ratio 0.5 becomes alpha (int) 127.5 = 127 for both backgrounds.
            mActionBarBackgroundDrawable.setAlpha((int) (ratio * 255));
            mStatusBarBackgroundDrawable.setAlpha((int) (ratio * 255));

            int darkBack = ContextCompat.getColor(DisplayAdFragment.this.getContext(), R.color.darker_gray);

            // Back arrow tint moves from white at the top to dark gray when the toolbar is opaque,
            // via linear ARGB interpolation.
            int evaluate = (int) mArgbEvaluator.evaluate(ratio, (Integer) Color.WHITE, (Integer) darkBack);
            Integer whiteColor = (Integer) evaluate;

            fakeHomeButton.setColorFilter((int) whiteColor, PorterDuff.Mode.SRC_ATOP);

            View separator = rootView.findViewById(R.id.line_separator);
            ImageView phoneIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_phone);
            ImageView chatIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_chat);
            ImageView likeIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_like);
            ImageView reportIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_report);

            ImageView shareIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_share);
            ImageView backBubble = (ImageView) rootView.findViewById(R.id.btn_back_bubble);
            ImageView fullScreenArrow = (ImageView) rootView.findViewById(R.id.displayadv2_images_fullscreen_image);

            separator.setAlpha(ratio);
            shareIcon.setImageAlpha((int) (255 * ratio));
            // Fullscreen arrow and back bubble fade the opposite way to the toolbar icons.
            fullScreenArrow.setImageAlpha(255 - (int) (255 * ratio));

            // Past 15% of the header the fullscreen arrow is GONE, e.g. t = 90 of 450 gives 0.2;
            // its click handler checks visibility, so it is inert while hidden.
            if (ratio > .15) {
                rootView.findViewById(R.id.displayadv2_images_fullscreen_image).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.displayadv2_images_fullscreen_image).setVisibility(View.VISIBLE);

            }
            backBubble.setImageAlpha(255 - (int) (255 * ratio));

            phoneIcon.setImageAlpha((int) (255 * ratio));
            chatIcon.setImageAlpha((int) (255 * ratio));
            likeIcon.setImageAlpha((int) (255 * ratio));
            reportIcon.setImageAlpha((int) (255 * ratio));

            // Icons are hidden while fully transparent
            shareIcon.setVisibility((int) (255 * ratio) != 0 ? View.VISIBLE : View.GONE);
            // Only instant apps toggle these icons by alpha, because only there did
            // setActionBarTransparent make them GONE.
            if (InstantApps.isInstantApp(getActivity())) {
                chatIcon.setVisibility((int) (255 * ratio) != 0 ? View.VISIBLE : View.GONE);
                likeIcon.setVisibility((int) (255 * ratio) != 0 ? View.VISIBLE : View.GONE);
                reportIcon.setVisibility((int) (255 * ratio) != 0 ? View.VISIBLE : View.GONE);
                // Phone follows the fade only when a number exists; otherwise it stays GONE.
                if(isPhoneAvailable()){
                    phoneIcon.setVisibility((int) (255 * ratio) != 0 ? View.VISIBLE : View.GONE);
                }else{
                    phoneIcon.setVisibility(View.GONE);
                }
            }

            // Raw, unclamped offset; isReadyForPullStart reads it.
            headerOffSetSize = t;
        }
    };

    /**
     * POSTs a bump-up for the current listing. Offline shows a toast and sends nothing; otherwise
     * the host's loading indicator shows until a listener hides it. Success closes this screen.
     */
    private void bumpUpItem() {
        // Both early exits leave the loading indicator untouched, since it has not been shown yet.
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(getActivity(), InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }

        ((TrackedActivity) getActivity()).showLoading();

        int method = Request.Method.POST;
        String url = ApiUrls.INSTANCE.getBumpUpItemUrl(currentItem.getLongID());
        // The success listener marks this same item object as no longer bumpable, even if the
        // fragment is gone by then.
        Response.Listener listener = new BumpUpItemListener(this, (ApiItem) currentItem);
        Response.ErrorListener errorListener = new BumpUpItemErrorListener(this);

        RequestBuilder request = new RequestBuilder(method, url, listener, errorListener);
        request.enqueue();
    }


    /**
     * Confirmation before deleting; does nothing without a loaded item.
     */
    private void deleteDialog() {
        if (currentItem == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.M8T4XQ);
        builder.setMessage(R.string.M08NGR);
        // Not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteItem();
            }
        });
        // Negative button only closes the dialog; nothing is sent.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * DELETE on the same items URL used to fetch the listing. Offline shows a toast and returns
     * before the loading indicator appears.
     */
    private void deleteItem() {
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(getActivity(), InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }

        ((TrackedActivity) getActivity()).showLoading();

        // The loading indicator is already visible here; with no item no request is sent and no
        // listener will hide it.
        if (currentItem != null) {
            int method = Request.Method.DELETE;
            String url = ApiUrls.INSTANCE.getItemsUrl(currentItem.getLongID());
            Response.Listener listener = new ItemDeleteResponseListener(this);
            Response.ErrorListener errorListener = new ItemDeleteErrorListener(this);

            RequestBuilder request = new RequestBuilder(method, url, listener, errorListener);
            request.enqueue();
        } else {
            Log.d(getClass().getSimpleName(), "Error: currentItem NULL");
        }
    }

    /**
     * Convenience overload with no message text.
     */
    public void showLoading() {
        showLoading(null);
    }

    /**
     * Shows an indeterminate, non-cancelable LoadingProgressDialog; a non-null message replaces
     * the text of its title view.
     */
    public void showLoading(String message) {
        LoadingProgressDialog loadingProgressDialog = LoadingProgressDialog.show(getActivity(),
                null, null, true, false);
        loadingProgressDialog.setCanceledOnTouchOutside(false);
        if (message != null) {
            TextView messageTextView = ((TextView) loadingProgressDialog.findViewById(R.id.login_progress_title));
            messageTextView.setText(message);
        }
    }

    /**
     * Toggles favourite, then reads the stored state afterwards: event code 5 when the item is now
     * a favourite, 11 otherwise.
     */
    private void onLikeClicked() {
        if (currentItem == null) {
            return;
        }
        // favUnfav may return early when offline or logged out; the event then reflects the
        // unchanged stored state.
        favUnfav();
        boolean isFav = isFav(currentItem.getLongID());
        if (isFav) {
            LikesManager.getInstance().sendLikeEvent(5, currentItem);
        } else {
            LikesManager.getInstance().sendLikeEvent(11, currentItem);
        }

    }

    /**
     * Returns false when it only closed an open quick panel, true otherwise. A non-panel back
     * closes the screen: the host handles it for DisplayAdActivity or saved-searches hosts;
     * otherwise this fragment removes itself and restores the host's bottom bar.
     */
    public boolean onBackPressed() {
        TrackedActivity activity = (TrackedActivity) getActivity();
        if (activity == null) {
            return true;
        }

        // A detached fragment returns true above without posting AdClosedEvent.
        boolean goBack = true;
        // The message panel is checked before the call panel; only one is closed per back press,
        // and the keyboard is hidden only for the message panel.
        if (sendMessagePanelFragment != null && sendMessagePanelFragment.isShowing()) {
            try {
                sendMessagePanelFragment.hidePanel();
            } catch (java.lang.IllegalStateException e) {
                e.printStackTrace();
            }
            hideKeyboard();
            goBack = false;
        } else if (callUserPanelFragment != null && callUserPanelFragment.isShowing()) {
            try {
                callUserPanelFragment.hidePanel();
            } catch (java.lang.IllegalStateException e) {
                e.printStackTrace();
            }
            goBack = false;
        } else {
            // isFromSavedSearches is false here; subclasses may return true to delegate back to
            // the host activity.
            if (activity instanceof DisplayAdActivity) {
                activity.onBackPressed();
            } else if (isFromSavedSearches(activity)) {
                activity.onBackPressed();
            } else {
                // Instant apps get their install button back once the listing is closed.
                View button = getActivity().findViewById(R.id.install_button);
                if (button != null) {
                    if (InstantApps.isInstantApp(getActivity())) {
                        button.setVisibility(View.VISIBLE);
                    }
                }
                // commitAllowingStateLoss lets the removal run even after the host saved its
                // state, where commit would throw.
                activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                activity.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);

            }
        }

        // Runs for every branch, including a back that only closed a panel.
        long selectedItemId = PreferencesManager.INSTANCE.read().getLong(PREF_SELECTED_ITEM_ID, 0L);
        int selectedItemPosition = PreferencesManager.INSTANCE.read().getInt(PREF_SELECTED_ITEM_POSITION, -1);
        if (selectedItemId != 0L && selectedItemPosition > -1) {
            EventBus.getDefault().post(new AdClosedEvent(selectedItemId, selectedItemPosition));
        }
        return goBack;
    }

    /**
     * Hides the soft keyboard for the focused view; NullPointerException, when there is no
     * activity or no focused view, is swallowed.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Reporting needs a logged-in user. A guest goes to login with a callback that only finishes
     * the login activity, so the report dialog is not reopened and the user taps again.
     */
    public void reportItem() {

        // Same callback shape as favourites but without a follow-up action.
        OnLoginCompletedCallback callBack = new OnLoginCompletedCallback() {

            @Override
            public void call(Context context) {
                ((Activity) context).finish();
            }
        };

        MiretraLoginManager loginManager = BaseApplication.getApplication().getLoginManager();
        if (!loginManager.isUserLogged()) {
            loginManager.setOnLoginCompletedCallback(callBack);
            startActivity(new Intent(getActivity(), MiretraLoginActivity.class));
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Positions in this array must match ReportConstants.getReportItemsTypes(): the tapped
        // index `which` selects the reason sent to the server.
        final CharSequence[] items = {
                getResources().getString(R.string.MAJU76),
                getResources().getString(R.string.M2861A),
                getResources().getString(R.string.M7UO6B),
                getResources().getString(R.string.MJBLJL),
                getResources().getString(R.string.MYJ9JI),
                getResources().getString(R.string.MVBYJY),
                getResources().getString(R.string.MXWCQM)
        };

        builder.setTitle(R.string.M12U27).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, String> params = new HashMap<>();
                // Notes are always sent empty from this dialog.
                params.put("reason", ReportConstants.getReportItemsTypes().get(which));
                params.put("notes", "");

                // The flag URL uses the short id, unlike fetch and delete which use the long id.
                String url = ApiUrls.INSTANCE.getItemFlagUrl(String.valueOf(currentItem.getShortID()));
                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d("USERID", "Error: " + error.getMessage());
                    }
                };

                new RequestBuilder(Request.Method.POST, url, params, listener, errorListener).enqueue();

                // The confirmation toast shows as soon as the request is queued, before any
                // response; failures are only logged.
                Toast toast = Toast.makeText(getActivity(), R.string.MJ04OD, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }).setNegativeButton(R.string.MD9BUZ, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Empty hook; a subclass can override it to support price drops.
     */
    protected void dropPrice() {
    }

    /**
     * Empty hook; a subclass can override it for editing. Both the edit option and the owner's
     * heart/edit button call it.
     */
    protected void editItem() {
    }

    /**
     * Toolbar share icon and the share option run the same handler.
     */
    private void setMoreShareListener() {
        View morescreenButton = rootView.findViewById(R.id.toolbar_item_share);
        View optionShareButton = rootView.findViewById(R.id.option_share);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends event code 4, then lets ShareHelper drive sharing with this fragment as
                // the Shareable, which supplies the messages below.
                LikesManager.getInstance().sendLikeEvent(4, currentItem);
                ShareHelper.getInstance().shareItem(DisplayAdFragment.this, currentItem);
            }
        };
        morescreenButton.setOnClickListener(onClickListener);
        optionShareButton.setOnClickListener(onClickListener);
    }

    /**
     * Fills the seller's picture and name and opens their public profile on tap. A null user is
     * logged and this method returns; setListeners still wires the other handlers.
     */
    private void setPublicProfileListener() {
        if (currentItem.getUser() == null) {
            Log.e(getClass().getSimpleName(), "setPublicProfileListener: Usuario nulo");
            return;
        }
        ImageView userPicture = (ImageView) rootView.findViewById(R.id.user_picture);
        currentItem.getUser().loadUserImage(userPicture);

        // An empty name removes the name view from layout instead of showing blank text.
        if (!StringUtils.isEmpty(currentItem.getUser().getName())) {
            TextView userName = (TextView) rootView.findViewById(R.id.user_name);
            userName.setText(currentItem.getUser().getName());
        } else {
            ((TextView) rootView.findViewById(R.id.user_name)).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.user_data_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Profiles open only for users with a non-empty photo URL; the tap is otherwise
                // ignored.
                if (currentItem.getUser().getPhotoUrl() == null
                        || TextUtils.isEmpty(currentItem.getUser().getPhotoUrl())) {
                    return;
                }
                startActivity(getPublicProfileIntent());
                // The slide-in transition is skipped only for instant apps below API 26.
                if (!InstantApps.isInstantApp(getActivity()) || Build.VERSION.SDK_INT >= 26) {
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                }
            }
        });
    }

    /**
     * Explicit component by package and class name, with the seller's user id as the only extra.
     */
    public Intent getPublicProfileIntent() {
        Intent intent = new Intent();
        // The target class is named by string, so the activity must exist under exactly this
        // package and class name.
        intent.setComponent(new ComponentName("com.miretra", "com.miretra.activities.PublicProfileActivity"));
        intent.putExtra("user_id", currentItem.getUser().getUserID());
        return intent;
    }

    /**
     * Turns the left and right halves over the picture pager into tap zones, adds long-press to
     * open the gallery, and forwards touches to the pager so swipes still page.
     */
    private void setGalleryListener() {

        final ViewPager images = (ViewPager) rootView.findViewById(R.id.displayadv2_postimages);
        // Long press anywhere on the two side views opens the fullscreen gallery at the current
        // page.
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                openGallery();
            }
        };
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), listener);

        // One-element array so the delayed anonymous Runnable can assign the listener; a captured
        // local must be effectively final.
        final View.OnTouchListener[] myTouchListener = {null};
        Handler handler = new Handler();
        // Touch listener is built and attached 50 ms after setup; rootView is rechecked because
        // the screen may be destroyed by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                myTouchListener[0] = new View.OnTouchListener() {
                    private float downX;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        gestureDetector.onTouchEvent(motionEvent);
                        // DOWN always reaches the side view's own click handling; UP and MOVE
                        // reach it only while the finger stayed within 25 px horizontally, so a
                        // swipe does not count as a side tap.
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                downX = motionEvent.getX();
                                view.onTouchEvent(motionEvent);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_MOVE:
                                // e.g. down at x = 100 and up at x = 140 travels 40 px: the side
                                // view never sees UP, so no click, while the pager still receives
                                // the swipe.
                                if (Math.abs(motionEvent.getX() - downX) < 25) {
                                    view.onTouchEvent(motionEvent);
                                }
                                break;
                            default:
                                view.onTouchEvent(motionEvent);
                        }
                        // Every event also goes to the pager; an IllegalArgumentException it
                        // throws is printed and the touch reported as not consumed.
                        try {
                            return images.onTouchEvent(motionEvent);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                };
                if (rootView != null) {
                    rootView.findViewById(R.id.displayadv2_left_photo_view).setOnTouchListener(myTouchListener[0]);
                    rootView.findViewById(R.id.displayadv2_right_photo_view).setOnTouchListener(myTouchListener[0]);
                }
            }
        }, 50);

        final List<String> hashes = currentItem.getPicsHashes();

        // Side taps navigate only with two or more pictures; with one picture no click listener is
        // set.
        if (!CollectionUtils.isEmpty(hashes) && hashes.size() > 1) {

            rootView.findViewById(R.id.displayadv2_left_photo_view).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Index is bounds-checked both ways, e.g. with 3 pictures a right tap on page
                    // 2 computes 3, which is not below 3, so the page stays.
                    int index = images.getCurrentItem() - 1;
                    if (index >= 0) {
                        images.setCurrentItem(index);
                    }
                }
            });
            rootView.findViewById(R.id.displayadv2_right_photo_view).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int index = images.getCurrentItem() + 1;
                    // Uses the hash list captured when listeners were set; a later refetch reaches
                    // here again through displayPost.
                    if (index < hashes.size()) {
                        images.setCurrentItem(index);
                    }
                }
            });
        }
        // At this point the holder still holds null, since the delayed task has not run; the real
        // touch listener is attached 50 ms later.
        rootView.findViewById(R.id.displayadv2_left_photo_view).setOnTouchListener(myTouchListener[0]);
        rootView.findViewById(R.id.displayadv2_right_photo_view).setOnTouchListener(myTouchListener[0]);

        rootView.findViewById(R.id.displayadv2_images_fullscreen_image).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Visibility is rechecked because the scroll listener hides this view past 15% of
                // the header.
                if (rootView.findViewById(R.id.displayadv2_images_fullscreen_image).getVisibility() == View.VISIBLE) {
                    openGallery();
                }
            }
        });
    }

    /**
     * Opens the gallery activity on the page the pager currently shows; does nothing without an
     * item or activity.
     */
    private void openGallery() {
        if (currentItem == null || getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
        intent.putExtra("item", currentItem);
        // Passes the pager's current page so the gallery opens on the same picture.
        intent.putExtra("position", ((ViewPager) rootView.findViewById(R.id.displayadv2_postimages)).getCurrentItem());
        startActivity(intent);
    }

    /**
     * No map click handling by default; a subclass can return a listener that displayMapData
     * installs.
     */
    protected StaticGoogleMapImageUtils.OnMapClickListener getMapClickListener() {
        return null;
    }

    /**
     * Looks up the platform dimension by name; returns 0 when the resource id is not found, so
     * callers must accept 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when no such resource exists, which the check below treats as
        // not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Shared end of both load paths. displayPost runs first because it sets currentItem, which
     * trackPostView and the later steps read.
     */
    private void setupDisplay(Item item) {
        Log.d(getClass().getSimpleName(), "Item: " + item);
        // Re-running after onAdUpdateEvent refreshes every view; trackPostView still fires only
        // once.
        displayPost(item);
        trackPostView();

        setupQuickPanels(item);

        // With EXTRA_OPEN_CONTACT_DIALOG the message panel opens as soon as the listing is shown.
        if (getArguments().getBoolean(EXTRA_OPEN_CONTACT_DIALOG)) {
            openSendMessageActivity();
        }
    }

    /**
     * Creates fresh message and call panels, gives them this fragment as sender, and adds both
     * hidden into the panel frame so callUser and openSendMessageActivity only need show and hide.
     */
    private void setupQuickPanels(Item item) {
        sendMessagePanelFragment = new SendMessagePanelFragment();
        callUserPanelFragment = new CallUserPanelFragment();

        try {
            sendMessagePanelFragment.setSender(this);

            Bundle args = new Bundle();
            args.putSerializable("ITEM", item);
            // If the new message panel already carries arguments the item is merged into them and
            // this branch does not add the panel.
            if (sendMessagePanelFragment.getArguments() != null) {
                sendMessagePanelFragment.getArguments().putAll(args);
            } else {
                sendMessagePanelFragment.setArguments(args);
                getChildFragmentManager().beginTransaction().add(R.id.panel_frame_msg, sendMessagePanelFragment, SendMessagePanelFragment.class.getSimpleName()).hide(sendMessagePanelFragment).commit();
            }

            callUserPanelFragment.setSender(this);
            // Separate commits; a commit after state was saved throws IllegalStateException,
            // caught below.
            getChildFragmentManager().beginTransaction().add(R.id.panel_frame_msg, callUserPanelFragment, CallUserPanelFragment.class.getSimpleName()).hide(callUserPanelFragment).commit();
        } catch (java.lang.IllegalStateException e){
            // Deferred to onResume, which rebuilds both panels from currentItem.
            areQuickPanelsPending = true;
        }
    }

    /**
     * True only for a logged-in user whose long id equals the listing owner's id; requires the
     * item's user to be non-null when logged in.
     */
    private boolean isMine(Item item) {
        MiretraLoginManager loginManager = BaseApplication.getApplication().getLoginManager();
        return loginManager.isUserLogged() && item != null && (item.getUser().getUserID().equals(loginManager.getUserLongID()));
    }

    /**
     * Pull-to-zoom may start only while the page sits at offset 0.
     */
    @Override
    public boolean isReadyForPullStart() {
        Log.d(getClass().getSimpleName(), "isReadyForPullStart = " + (headerOffSetSize == 0));
        return headerOffSetSize == 0;
    }

    /**
     * Zoom progress and end are logged only; the coordinator layout does the scaling.
     */
    @Override
    public void onPullZooming(int newScrollValue) {
        Log.d(getClass().getSimpleName(), "onPullZooming - newScrollValue = " + newScrollValue);
    }

    @Override
    public void onPullZoomEnd() {
        Log.d(getClass().getSimpleName(), "onPullZoomEnd");
    }

    /**
     * Renders one item: header pictures or a solid toolbar, owner-specific options, price,
     * description, favourite colour, phone buttons and map, then wires listeners.
     */
    private void displayPost(Item item) {
        // Must come first: isMine, isPhoneAvailable, setListeners and displayMapData all read
        // currentItem.
        currentItem = item;
        if (!CollectionUtils.isEmpty(item.getPicsHashes())) {
            showPostImages(item);
            setActionBarTransparent();
        } else {
            // Without pictures the toolbar starts opaque; the pager and fullscreen arrow become
            // INVISIBLE so the header keeps its layout space.
            setActionBarVisible();
            rootView.findViewById(R.id.displayadv2_postimages).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.displayadv2_images_fullscreen_image).setVisibility(View.INVISIBLE);
            NotifyingParallaxScrollView scrollView = (NotifyingParallaxScrollView) rootView.findViewById(R.id.displayad_scrollview);
            // setActionBarVisible attaches the scroll listener at its end; clearing it here keeps
            // the toolbar opaque, so this must stay after that call.
            scrollView.setOnScrollChangedListener(null);
        }

        //Ocultar toolbar según usuario
        if (isMine(item)) {
            // The owner's view swaps the heart for an edit icon, hides chat, like and report, and
            // shows edit, delete and share options.
            rootView.findViewById(R.id.toolbar_item_chat).setVisibility(View.GONE);
            rootView.findViewById(R.id.toolbar_item_like).setVisibility(View.GONE);
            rootView.findViewById(R.id.toolbar_item_report).setVisibility(View.GONE);
            ((ImageView)rootView.findViewById(R.id.btn_like_edit)).setImageResource(R.drawable.outline_edit_white_36);

            rootView.findViewById(R.id.option_edit).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.option_delete).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.option_share).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.option_favourite).setVisibility(View.GONE);
            rootView.findViewById(R.id.option_report).setVisibility(View.GONE);
        } else {
            ((ImageView)rootView.findViewById(R.id.btn_like_edit)).setImageResource(R.drawable.outline_favorite_border_white_36);
            ((ImageView)rootView.findViewById(R.id.btn_like_edit)).setColorFilter(R.color.light_gray, PorterDuff.Mode.SRC_ATOP);
        }
        // Phone icon follows whether the seller has a number; the same check drives the FAB and
        // footer call button below.
        if(isPhoneAvailable()){
            rootView.findViewById(R.id.toolbar_item_phone).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.toolbar_item_phone).setVisibility(View.GONE);

        }

        // Logged on every displayPost, including refetches; trackPostView logs a fuller view_item
        // only once per fragment.
        Bundle params = new Bundle();
        params.putString("item_id", String.valueOf(currentItem.getShortID()));
        params.putString("item_location_id", currentItem.getLocationName());
        FirebaseAnalytics.getInstance(getActivity()).logEvent("view_item", params);

        displayItemData();

        //Fav
        boolean isFav = isFav(item.getLongID());
        // Colours reflect the stored favourite sets; setFavColor leaves the owner's icons alone.
        setFavColor(isFav);

        //Item Nuevo
        if (currentItem.isNewItem()) {
            // Banner shown only for items flagged new; hidden otherwise so a refetch can clear it.
            rootView.findViewById(R.id.post_new_item_banner).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.post_new_item_banner).setVisibility(View.GONE);
        }


        //Call FAB
        if(isPhoneAvailable()) {
            // Both call entry points share the phone check so neither opens the call panel without
            // a number.
            rootView.findViewById(R.id.fab_call).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_call).setVisibility(View.VISIBLE);

        }else{
            rootView.findViewById(R.id.fab_call).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_call).setVisibility(View.GONE);
        }

        //MiretraID
        ((TextView) rootView.findViewById(R.id.post_id)).setText(getResources().getString(R.string.MKSRLI) + " " + String.valueOf(currentItem.getShortID()));

        // Listeners are wired after the visibility above so each handler sees the final owner
        // state.
        setListeners();
        displayMapData();
    }

    /**
     * Opposite starting state to setActionBarTransparent, for listings without pictures:
     * backgrounds and icons fully opaque, back arrow tinted black, back bubble invisible.
     */
    private void setActionBarVisible() {
        if (rootView.findViewById(R.id.displayad_scrollview) == null) {
            return;
        }
        mActionBarBackgroundDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.displayad_actionbarbackground);
        mActionBarBackgroundDrawable.setAlpha(0xFF);
        mStatusBarBackgroundDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.displayad_statusbarbackground);
        mStatusBarBackgroundDrawable.setAlpha(0xFF);

        Drawable stripsDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.displayad_statusbarbackground);

        View separator = rootView.findViewById(R.id.line_separator);
        ImageView phoneIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_phone);
        ImageView chatIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_chat);
        ImageView likeIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_like);
        ImageView reportIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_report);
        ImageView shareIcon = (ImageView) rootView.findViewById(R.id.toolbar_item_share);
        ImageView backBubble = (ImageView) rootView.findViewById(R.id.btn_back_bubble);
        // A black tint is needed because there is no picture behind the back arrow.
        ImageView backIcon = (ImageView)rootView.findViewById(R.id.btn_back);
        backIcon.setColorFilter(getContext().getResources().getColor(R.color.black));

        separator.setAlpha(1.0f);
        shareIcon.setImageAlpha(0xFF);

        backBubble.setImageAlpha(0x00);

        phoneIcon.setImageAlpha(0xFF);
        chatIcon.setImageAlpha(0xFF);
        likeIcon.setImageAlpha(0xFF);
        reportIcon.setImageAlpha(0xFF);

        shareIcon.setVisibility(View.VISIBLE);

        // Instant apps show the icons here since no scroll fade will reveal them.
        if (InstantApps.isInstantApp(getActivity())) {
            phoneIcon.setVisibility(View.VISIBLE);
            chatIcon.setVisibility(View.VISIBLE);
            likeIcon.setVisibility(View.VISIBLE);
            reportIcon.setVisibility(View.VISIBLE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.findViewById(R.id.upper_buttons_layout).setBackground(mActionBarBackgroundDrawable);
            rootView.findViewById(R.id.fake_status_bar).setBackground(mStatusBarBackgroundDrawable);
        } else {
            //noinspection deprecation
            rootView.findViewById(R.id.upper_buttons_layout).setBackgroundDrawable(mActionBarBackgroundDrawable);
            //noinspection deprecation
            rootView.findViewById(R.id.fake_status_bar).setBackgroundDrawable(mStatusBarBackgroundDrawable);
        }

        ((NotifyingParallaxScrollView) rootView.findViewById(R.id.displayad_scrollview)).setOnScrollChangedListener(mOnScrollChangedListener);
    }

    /**
     * Fills title, price, category path, description, vertical tags and the relative creation time
     * from currentItem; does nothing when it is null.
     */
    private void displayItemData() {
        if (currentItem == null) {
            return;
        }

        // Title and description are parsed as HTML, so markup in them renders rather than showing
        // as text.
        if (currentItem.getTitle() != null) {
            ((TextView) rootView.findViewById(R.id.post_title)).setText(Html.fromHtml(currentItem.getTitle()));
        }
        ((TextView) rootView.findViewById(R.id.post_price)).setText(currentItem.getFormattedPrice());

        TextView taxonomy = (TextView) rootView.findViewById(R.id.item_taxonomy);

        //AlgoliaItem como Miretra item
        if (currentItem instanceof AlgoliaItem) {
            // Items of this type carry a base taxonomy as a string plus level ids 1 to 4, which
            // are joined into one label.
            AlgoliaItem algoliaItem = (AlgoliaItem) currentItem;
            // getTaxonomy() must be a numeric string; Integer.valueOf throws otherwise.
            Taxonomy taxObject = TaxonomiesManager.getInstance().findTaxonomy(Integer.valueOf(algoliaItem.getTaxonomy()));
            if (taxObject == null || TextUtils.isEmpty(taxObject.getNameString())) {
                taxonomy.setVisibility(View.GONE);
            } else {
                String stringTax = taxObject.getNameString();
                // Level ids above 1 are appended with " - ", level 1 only when it differs from the
                // base; e.g. base "A" with level 2 "B" and level 3 "C" gives "A - B - C". Each
                // such id must resolve in TaxonomiesManager.
                if (algoliaItem.getTaxonomyID1() > 1 && !algoliaItem.getTaxonomyID1().equals(taxObject.getID())) {
                    stringTax += " - " + TaxonomiesManager.getInstance().findTaxonomy(algoliaItem.getTaxonomyID1()).getNameString();
                }
                if (algoliaItem.getTaxonomyID2() > 1) {
                    stringTax += " - " + TaxonomiesManager.getInstance().findTaxonomy(algoliaItem.getTaxonomyID2()).getNameString();
                }
                if (algoliaItem.getTaxonomyID3() > 1) {
                    stringTax += "" +
                            " - " + TaxonomiesManager.getInstance().findTaxonomy(algoliaItem.getTaxonomyID3()).getNameString();
                }
                if(algoliaItem.getTaxonomyID4() > 1) {
                    stringTax += "" +
                            " - " + TaxonomiesManager.getInstance().findTaxonomy(algoliaItem.getTaxonomyID4()).getNameString();
                }
                taxonomy.setText(stringTax);
            }
        } else if (currentItem.getTaxonomyID1() != null) {
            // Other items show only the level 1 category name, or hide the label when it is
            // unknown or empty.
            Taxonomy taxObject = TaxonomiesManager.getInstance().findTaxonomy(currentItem.getTaxonomyID1());
            if (taxObject == null || TextUtils.isEmpty(taxObject.getNameString())) {
                taxonomy.setVisibility(View.GONE);
            } else {
                taxonomy.setText(taxObject.getNameString());
            }
        } else {
            taxonomy.setVisibility(View.GONE);
        }


        View descriptionLayout = rootView.findViewById(R.id.description_layout);
        TextView description = (TextView) rootView.findViewById(R.id.post_description);

        // Empty or null description removes the whole block; otherwise the text view scrolls on
        // its own.
        if (TextUtils.isEmpty(currentItem.getDescription())) {
            descriptionLayout.setVisibility(View.GONE);
        } else {
            descriptionLayout.setVisibility(View.VISIBLE);
            description.setText(Html.fromHtml(currentItem.getDescription()));
            // ScrollingMovementMethod lets the description view scroll its own text.
            description.setMovementMethod(new ScrollingMovementMethod());
        }


        // Tags are shown only when present; otherwise the view keeps its layout visibility.
        if (!CollectionUtils.isEmpty(currentItem.getShowVerticalsFieldsTags())) {
            TagGroup tags = (TagGroup) rootView.findViewById(R.id.post_verticals_tag_group);
            tags.setVisibility(View.VISIBLE);
            tags.setTags(currentItem.getShowVerticalsFieldsTags());
        }

        // getMonthsDifference may return null, which hides the row like an old date does.
        Date date = new Date(currentItem.getCreationDateTimestamp());
        Integer diff = DateUtils.getMonthsDifference(date, new Date());

        // Shown only within MAX_NUMBER_OF_MONTHS_TO_SHOW months and for a non-zero timestamp, e.g.
        // 2 months old shows, 4 months old hides; 0 would be the epoch and is excluded explicitly.
        if (diff != null && diff <= MAX_NUMBER_OF_MONTHS_TO_SHOW && currentItem.getCreationDateTimestamp() != 0) {
            PrettyTime prettyTime = new PrettyTime();
            String lastUpdated = StringUtils.capitalize(prettyTime.format(date));
            TextView postLastUpdated = (TextView) rootView.findViewById(R.id.post_lastupdated);
            postLastUpdated.setText(lastUpdated);
        } else {
            ((LinearLayout) rootView.findViewById(R.id.post_lastupdated_layout)).setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the picture pager, its page indicator, the pull-zoom header, the cache prefetch and,
     * for several pictures, the vertical strip. rootView null is reported to Crashlytics and
     * skipped.
     */
    private void showPostImages(Item item) {
        if (null == rootView) {
            Crashlytics.log("DisplayAd - showPostImages - rootView es null");
            return;
        }

        ViewPager photoGallery = (ViewPager) rootView.findViewById(R.id.displayadv2_postimages);
        photoGallery.setVisibility(View.VISIBLE);

        // Child fragment manager, because the adapter's page fragments belong to this fragment.
        ViewPagerOfferDownImageAdapter photoGalleryAdapter = new ViewPagerOfferDownImageAdapter(getChildFragmentManager(), item.getPicsHashes());
        try {
            photoGallery.setAdapter(photoGalleryAdapter);
            // Keeps one page on each side of the current one alive.
            photoGallery.setOffscreenPageLimit(1);

            PageIndicator pageIndicator = (PageIndicator) rootView.findViewById(R.id.displayadv2_images_indicator);
            // A single picture has nothing to page through, so the indicator is INVISIBLE and
            // keeps its space.
            if (photoGalleryAdapter.getCount() <= 1) {
                ((View) pageIndicator).setVisibility(View.INVISIBLE);

            } else {
                pageIndicator.setViewPager(photoGallery, 0);
            }
        } catch (java.lang.IllegalStateException e) {
            // IllegalStateException while attaching the adapter is printed; the header and strip
            // setup below still run.
            e.printStackTrace();
        }

        ZoomHeaderCoordinatorLayout coordinatorLayout = (ZoomHeaderCoordinatorLayout) rootView.findViewById(R.id.coordinator_layout);

        View title = rootView.findViewById(R.id.displayadv2_header_container);
        int fullHeight = getMainPicContainerHeightInPixels();

        // The header rests at the picture height and can be pulled to 200 dp taller, e.g. 1350 px
        // rests and stretches to 1350 + dpToPx(200).
        coordinatorLayout.setPullZoom(title, fullHeight, UnitConverter.dpToPx(200) + fullHeight, this);

        // The caller already checked the picture list is non-empty.
        prefetchGalleryImages(item);
        // Strip list is only added for two or more pictures.
        if (item.getPicsHashes().size() > 1) {
            setImageList();
        }
    }

    /**
     * Vertical list of all pictures below the listing data, using currentItem.
     */
    private void setImageList() {
        RecyclerView imageList = (RecyclerView) rootView.findViewById(R.id.photos_down_list);
        imageList.setAdapter(getImageListAdapter());
        imageList.setLayoutManager(new LinearLayoutManager(getContext()));
        imageList.setVisibility(View.VISIBLE);
    }

    /**
     * Adapter built from currentItem, which displayPost set before showPostImages ran.
     */
    private DisplayAdPhotoStripAdapter getImageListAdapter() {
        DisplayAdPhotoStripAdapter adapter = new DisplayAdPhotoStripAdapter(getContext(), currentItem);
        return adapter;
    }

    /**
     * Shows the call panel and hides the message panel; both must exist from setupQuickPanels.
     */
    private void callUser() {
        callUserPanelFragment.setItem(currentItem);
        // Custom animations apply to operations added after them, so only the show is animated,
        // not the hide.
        getChildFragmentManager().beginTransaction().hide(sendMessagePanelFragment).setCustomAnimations(R.anim.bottom_panel_slide_in, R.anim.bottom_panel_slide_in).show(callUserPanelFragment).commit();
        callUserPanelFragment.show();
    }

    /**
     * Guests are tracked in the message funnel and still get the panel; logged-in owners get a
     * toast and no panel.
     */
    private void sendMessage() {
        if (!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            Map<String, String> evtData = new HashMap<>();
            evtData.put("type", "sendMessage");
            TrackersManager.INSTANCE.trackEvent("messageFunnel1Button", evtData);
        } else {
            // Owners cannot message their own listing.
            if (isMine(currentItem)) {
                Toast.makeText(getContext(), R.string.MXO8E3, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Event code 6 is sent for every opening that reaches this point, guests included.
        LikesManager.getInstance().sendLikeEvent(6, currentItem);
        openSendMessageActivity();
    }

    /**
     * Shows the message panel and hides the call panel; the panel's own show() runs only while
     * attached to an activity.
     */
    private void openSendMessageActivity() {
        getChildFragmentManager().beginTransaction().hide(callUserPanelFragment).setCustomAnimations(R.anim.bottom_panel_slide_in, R.anim.bottom_panel_slide_in).show(sendMessagePanelFragment).commit();
        if (getActivity() != null) {
            sendMessagePanelFragment.show();
        }
    }

    /**
     * Large and extra-large screens follow the sensor; every other size class, including
     * undefined, is locked to portrait.
     */
    private void disableLandscapeOnSmallScreens(Activity activity) {
        final int screenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            }
            default: {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }
        }
    }

    /**
     * True when the long id is in "favourites" or in the provisional set; the union is built in a
     * new set so the stored sets are not modified.
     */
    private boolean isFav(String longId) {
        // Missing keys default to empty sets, so a fresh install reports nothing as a favourite.
        Set<String> favouritesLongIds = new HashSet<>(PreferencesManager.INSTANCE.read().getStringSet("favourites", new HashSet<String>()));
        favouritesLongIds.addAll(PreferencesManager.INSTANCE.read().getStringSet(DisplayAdFragment.PREF_PROVISORY_FAVS, new HashSet<String>()));// Leer favoritos provisorios
        return favouritesLongIds.contains(longId);
    }

    /**
     * Toggles the current item's favourite state. Offline shows a toast; a guest goes to login
     * with a callback that sets pendingMarkAsFavourite, so onResume retries after the login
     * activity finishes.
     */
    private void favUnfav() {
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(getActivity(), InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }
        if (currentItem == null) {
            return;
        }

        // The callback only sets the flag; the toggle itself happens later in onResume.
        OnLoginCompletedCallback callBack = new OnLoginCompletedCallback() {

            @Override
            public void call(Context context) {
                pendingMarkAsFavourite = true;
                ((Activity) context).finish();
            }
        };

        MiretraLoginManager loginManager = BaseApplication.getApplication().getLoginManager();
        if (!loginManager.isUserLogged()) {
            loginManager.setOnLoginCompletedCallback(callBack);
            startActivity(new Intent(getActivity(), MiretraLoginActivity.class));
            return;
        }

        // Cleared before toggling so a later resume does not toggle again.
        pendingMarkAsFavourite = false;
        boolean isFav = isFav(currentItem.getLongID());
        favItem(!isFav);
    }

    /**
     * Applies the state: updates icon colours first, then rewrites the preference sets. Offline
     * and logged-out checks repeat those in favUnfav.
     */
    private void favItem(boolean fav) {
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(getActivity(), InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }
        if (!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            startActivity(new Intent(getActivity(), MiretraLoginActivity.class));
            return;
        }
        // Icons change before the writes, which are queued with apply().
        setFavColor(fav);

        Set<String> favouritesLongIds = new HashSet<>(PreferencesManager.INSTANCE.read().getStringSet("favourites", new HashSet<String>()));
        Set<String> onceFaved = new HashSet<>(PreferencesManager.INSTANCE.read().getStringSet("onceFaved", new HashSet<String>()));
        Set<String> myItems = new HashSet<>(PreferencesManager.INSTANCE.read().getStringSet(PREF_PROVISORY_FAVS, new HashSet<String>()));
        // Favouriting adds the id to "favourites", "onceFaved" and the provisional set, each
        // copied into a new HashSet before changing it.
        if (fav) {
            favouritesLongIds.add(currentItem.getLongID());
            PreferencesManager.INSTANCE.edit().putStringSet("favourites", favouritesLongIds).apply();

            onceFaved.add(currentItem.getLongID());
            PreferencesManager.INSTANCE.edit().putStringSet("onceFaved", onceFaved).apply();

            myItems.add(currentItem.getLongID());
            PreferencesManager.INSTANCE.edit().putStringSet(PREF_PROVISORY_FAVS, myItems).apply();

        } else {
            // Unfavouriting removes from "favourites" and the provisional set but leaves
            // "onceFaved", which keeps every id ever favourited.
            favouritesLongIds.remove(currentItem.getLongID());
            PreferencesManager.INSTANCE.edit().putStringSet("favourites", favouritesLongIds).apply();

            myItems.remove(currentItem.getLongID());
            PreferencesManager.INSTANCE.edit().putStringSet(PREF_PROVISORY_FAVS, myItems).apply();
        }
    }

    /**
     * Tints the toolbar heart, the heart/edit button and the favourite option; the owner's icons
     * stay as displayPost set them.
     */
    private void setFavColor(boolean fav) {
        if(isMine(currentItem)){
            return;
        }
        // Favourite uses pink on all three; otherwise light gray on the button and darker gray on
        // the other two.
        if(fav) {
            ((ImageView) rootView.findViewById(R.id.toolbar_item_like)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.pink_fluo));
            ((ImageView) rootView.findViewById(R.id.btn_like_edit)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.pink_fluo));
            ((ImageView) rootView.findViewById(R.id.option_favourite_image)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.pink_fluo));
        } else {
            ((ImageView) rootView.findViewById(R.id.btn_like_edit)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.light_gray));
            ((ImageView) rootView.findViewById(R.id.toolbar_item_like)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.darker_gray));
            ((ImageView) rootView.findViewById(R.id.option_favourite_image)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.darker_gray));
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog still showing before super.onDestroy; this requires onCreateView to
        // have created it.
        if(mConnectionProgressDialog.isShowing()){
            mConnectionProgressDialog.cancel();
        }
        super.onDestroy();
        // Drops view and item references so the request listeners, which hold this fragment
        // weakly, find nothing to update.
        currentItem = null;
        rootView = null;
        mConnectionProgressDialog = null;

        mActionBarBackgroundDrawable = null;
        mStatusBarBackgroundDrawable = null;
        fbCallbackManager = null;
        // A fetch still in flight is cancelled so its listener does not run after destruction.
        if (itemRequest != null) {
            itemRequest.cancel();
            itemRequest = null;
        }

        headerContainer = null;
        fakeToolbar = null;
        fakeHomeButton = null;
        mArgbEvaluator = null;
        // Stops the timed like event, whose task reads currentItem and getActivity().
        if(scheduledLikeEvent!=null){
            scheduledLikeEvent.cancel(true);
            scheduledLikeEvent = null;
        }
        sendMessagePanelFragment = null;
        callUserPanelFragment = null;
    }

    /**
     * Shareable callbacks used by ShareHelper; the Facebook manager is the one onActivityResult
     * also feeds.
     */
    @Override
    public CallbackManager getFacebookCallbackManager() {
        return fbCallbackManager;
    }

    @Override
    public Activity getSharingActivity() {
        return getActivity();
    }

    /**
     * No custom Facebook or Twitter text; both return null.
     */
    @Override
    public String getFacebookShareMessage(@Nullable String itemUrl) {
        return null;
    }

    @Override
    public String getTwitterShareMessage(@Nullable String itemUrl) {
        return null;
    }

    /**
     * Builds share text from a template: the owner uses ":1 - :2", others a string resource
     * holding the same placeholders. :1 becomes the title and :2 the listing URL, e.g. title
     * "Bike" and URL U give "Bike - U".
     */
    @Override
    public String getShareMessage() {
        // Requires currentItem to be set; getTitle() must be non-null for replace.
        String messageBody = isMine(currentItem) ? ":1 - :2" : getResources().getString(R.string.M5HYF2);
        String message = messageBody.replace(":1", currentItem.getTitle());
        String itemUrl = ShareHelper.getInstance().getMiretraItemShareUrl(currentItem);
        message = message.replace(":2", itemUrl);
        return message;
    }

    /**
     * Like getShareMessage, but :2 is replaced only when the given URL is non-empty; otherwise the
     * placeholder text remains.
     */
    @Override
    public String getMessengerShareMessage(@Nullable String itemUrl) {
        String messageBody = isMine(currentItem) ? ":1 - :2" : getResources().getString(R.string.M5HYF2);
        String message = messageBody.replace(":1", currentItem.getTitle());
        if (!TextUtils.isEmpty(itemUrl)) {
            message = message.replace(":2", itemUrl);
        }
        return message;
    }

    /**
     * Here only null skips the replacement; an empty URL replaces :2 with nothing.
     */
    @Override
    public String getWhatsappShareMessage(@Nullable String itemUrl) {
        String messageBody = isMine(currentItem) ? ":1 - :2" : getResources().getString(R.string.M5HYF2);
        String message = messageBody.replace(":1", currentItem.getTitle());
        if (itemUrl != null) {
            message = message.replace(":2", itemUrl);
        }
        return message;
    }

    /**
     * Subject from a resource template with only the title substituted for :1.
     */
    @Override
    public String getEmailShareMessageSubject(@Nullable String itemUrl) {
        return getResources().getString(R.string.M7NNMP).replace(":1", currentItem.getTitle());
    }

    /**
     * Same rules as the Messenger text: :2 is replaced only for a non-empty URL.
     */
    @Override
    public String getEmailShareMessageBody(@Nullable String itemUrl) {
        String messageBody = isMine(currentItem) ? ":1 - :2" : getResources().getString(R.string.M5HYF2);
        String message = messageBody.replace(":1", currentItem.getTitle());
        if (!TextUtils.isEmpty(itemUrl)) {
            message = message.replace(":2", itemUrl);
        }
        return message;
    }

    /**
     * Always false here; onBackPressed asks it to decide whether the host activity handles back.
     */
    public boolean isFromSavedSearches(TrackedActivity activity) {
        return false;
    }

    /**
     * Forwards every result to the Facebook manager first, then tracks shares by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // fbCallbackManager is cleared in onDestroy, so this relies on results arriving before
        // destruction.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // WhatsApp shares are tracked whatever resultCode comes back.
            case WHATSAPP_SHARE_REQ_CODE:
                Log.d("whatsapp", "RES: " + resultCode + " REQ: " + requestCode);
                ShareHelper.getInstance().trackItemShare(this, currentItem, "Whatsapp");
                break;

            case TWITTER_SHARE_REQ_CODE:
                // Twitter shares are tracked only when resultCode is exactly 2.
                if (resultCode == 2) {
                    ShareHelper.getInstance().trackItemShare(this, currentItem, "Twitter");
                }
                break;
        }
    }

    /**
     * An OutOfMemoryError during start is printed and recorded in the static oom flag instead of
     * being rethrown.
     */
    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            oom = true;
        }
    }

    /**
     * Records the view once per fragment: the visit queue, a server POST for logged-in users, two
     * postView tracker events with category levels, a Firebase view_item with price and the
     * Facebook content-view event.
     */
    private void trackPostView() {
        if (alreadyTracked) {
            return;
        }
        if (currentItem == null) {
            return;
        }
        // Set before any work, so a failure below is not retried on a later setupDisplay.
        alreadyTracked = true;
        // registerVisit has its own once-per-instance flag.
        if (!visitAlreadyRegistered) {
            registerVisit(currentItem);
            visitAlreadyRegistered = true;
        }

        // Only logged-in users send the view POST with the short id; failures are logged by Volley
        // and nothing is retried.
        if (BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("postID", String.valueOf(currentItem.getShortID()));


            RequestBuilder rb = new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getPostViewTrackUrl(), postData, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    VolleyLog.e("DisplayAd", error);
                }
            });
            rb.enqueue();

        }

        // Two maps with different key names: evtData for the postView event, itemDataForAmplitude
        // for the Amplitude copy.
        Map<String, String> evtData = new HashMap<>();
        Map<String, String> itemDataForAmplitude = new HashMap<>();
        evtData.put("itemID", String.valueOf(currentItem.getShortID()));
        itemDataForAmplitude.put("postId", String.valueOf(currentItem.getShortID()));
        evtData.put("itemName", currentItem.getTitle());
        List<String> photoHashes = currentItem.getPicsHashes();
        if (!CollectionUtils.isEmpty(photoHashes)) {
            evtData.put("itemPhotoHash", photoHashes.get(0));
        }

        evtData.put("itemPrice", currentItem.getPrice());
        itemDataForAmplitude.put("price", currentItem.getPrice());

        // getTaxonomy() must be a numeric string here as well.
        if (currentItem.getTaxonomy() != null) {
            Taxonomy tax = TaxonomiesManager.getInstance().findTaxonomy(Integer.valueOf(currentItem.getTaxonomy()));
            if (tax != null) {
                // The leaf category is also counted toward the user's top categories.
                TopUserCategoriesManager.getInstance().trackCategory(tax);
                // Walks from the leaf up through parents, one key per level, e.g. a level 3 leaf
                // with parents at 2 and 1 yields itemCategory3, itemCategory2 and itemCategory1.
                while (tax != null) {
                    evtData.put("itemCategory" + tax.getLevel(), String.valueOf(tax.getID()));
                    itemDataForAmplitude.put("category" + tax.getLevel(), String.valueOf(tax.getID()));
                    tax = tax.getFather();
                }
            }
        }

        // Category name is tracked in English
        Integer taxIdForLocale = currentItem.getTaxonomyID1();
        // An id of null or 0 skips the English name.
        if (taxIdForLocale != null && taxIdForLocale != 0) {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            // Switches the shared Resources to English only for the name lookup below; the saved
            // locale is restored right after.
            Locale savedLocale = conf.locale;
            conf.locale = Locale.ENGLISH;
            res.updateConfiguration(conf, null);

            Taxonomy tax = TaxonomiesManager.getInstance().findTaxonomy(taxIdForLocale);
            if (tax != null) {
                evtData.put("catName", tax.getNameString());
                itemDataForAmplitude.put("catName", tax.getNameString());
            }

            // Restoring matters because updateConfiguration changes these Resources for every
            // later string lookup.
            conf.locale = savedLocale;
            res.updateConfiguration(conf, null);
        }


        // Distance is added only when the geolocation manager can compute one.
        Float distanceToItem = GeolocationManager.INSTANCE.getDistanceToItemInMeters(currentItem);
        if (distanceToItem != null) {
            itemDataForAmplitude.put("distance", distanceToItem.toString());
        }
        itemDataForAmplitude.put("currency", currentItem.getCurrency());
        // Both events share the item's short id and price but use different key names.
        TrackersManager.INSTANCE.trackEvent("postView", evtData);
        TrackersManager.INSTANCE.trackEvent("postView [Amplitude]", itemDataForAmplitude);

        // Firebase also takes item_name and item_category, which the shorter event in displayPost
        // lacks.
        Bundle params = new Bundle();
        params.putString("item_id", String.valueOf(currentItem.getShortID()));
        params.putString("item_name", currentItem.getTitle());
        params.putString("item_category", currentItem.getTaxonomy());
        // A price that does not parse as a number is left out of the event.
        try {
            params.putDouble("price", Double.valueOf(currentItem.getPrice()));
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }
        params.putString("currency", currentItem.getCurrency());
        FirebaseAnalytics.getInstance(getContext()).logEvent("view_item", params);

        // Standard Facebook app event name for viewing content.
        FacebookTracker.getLogger().logEvent("fb_mobile_content_view");
    }

    /**
     * Handles a successful bump-up: marks the item object not bumpable, then, if the fragment is
     * still usable, hides the host's loading indicator and closes the screen.
     */
    private static class BumpUpItemListener implements Response.Listener<JSONObject> {

        private final WeakReference<Fragment> fragmentWeakReference;
        private ApiItem item;

        BumpUpItemListener(Fragment fragment, ApiItem mItem) {
            this.fragmentWeakReference = new WeakReference<Fragment>(fragment);
            this.item = mItem;
        }

        @Override
        public void onResponse(JSONObject response) {
            DisplayAdFragment fragment = (DisplayAdFragment) fragmentWeakReference.get();
            // Runs before the fragment check, so the shared item object is updated even after the
            // screen is gone.
            item.setBumpeable(false);
            if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
                return;
            }

            TrackedActivity activity = (TrackedActivity) fragment.getActivity();
            if (activity != null) {
                activity.hideLoading();
            }

            fragment.onBackPressed();
        }
    }

    /**
     * Shows a static map image with a distance bubble, or a message instead when Google Play
     * services is missing or older than the version code checked below.
     */
    private void displayMapData() {

        View mapContainer = rootView.findViewById(R.id.map_display);
        PackageManager pm = getActivity().getPackageManager();
        PackageInfo info;

        // The map needs a recent enough Google Play services
        Integer version = null;
        // The finally block runs after the lookup whether or not the package was found, and its
        // return stops the method, so code below runs only with a new enough version.
        try {
            try {
                info = pm.getPackageInfo("com.google.android.gms", 0);
                version = info.versionCode;
                Log.i("playservices", "Version instalada: " + version);
            } catch (PackageManager.NameNotFoundException e) {
                Log.i("playservices", "Excepción");
                e.printStackTrace();
            }
        } finally {
            // A missing package leaves version null, which is treated like a version below the
            // threshold.
            if (version == null || version < 10298000) {
                rootView.findViewById(R.id.google_map_container_fragment).setVisibility(View.GONE);
                rootView.findViewById(R.id.map_message).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.map_message)).setText(R.string.MI2S2R);
                return;
            }
        }

        // Listings with an empty latitude or longitude hide the map container entirely.
        if (currentItem == null || TextUtils.isEmpty(currentItem.getLat()) || TextUtils.isEmpty(currentItem.getLong())) {
            mapContainer.setVisibility(View.GONE);
            Log.e(DisplayAdActivity.class.getName(), "No se pudo obtener las coordenadas del aviso para mostrar el mapa");
            return;
        }
        mapContainer.setVisibility(View.VISIBLE);

        StaticGoogleMapImageUtils mapView = new StaticGoogleMapImageUtils(getActivity());

        // Owners do not see the distance bubble on their own listing.
        View mapBubble = rootView.findViewById(R.id.google_map_distance_bubble);
        if (isMine(currentItem)) {
            mapBubble.setVisibility(View.GONE);
        } else {
            mapBubble.setVisibility(View.VISIBLE);
        }

        ImageView image = (ImageView) rootView.findViewById(R.id.google_map_image_view);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Map image spans the full screen width at a fixed 285 dp height; the click listener comes
        // from getMapClickListener, null by default.
        mapView.setStaticMap(currentItem, image, mapBubble, width, UnitConverter.dpToPx(285));
        mapView.setOnMapClickListener(getMapClickListener());

    }

    /**
     * Empty override: nothing is written to the bundle here, and a recreated fragment rebuilds
     * from its arguments in onCreateView.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
    }

    /*
       REQUEST CALLBACKS
     */
    private static class BumpUpItemErrorListener implements Response.ErrorListener {

        /**
         * Bump-up failure handler, held weakly like the other listeners; it hides the loading
         * indicator and leaves the screen open.
         */
        private final WeakReference<Fragment> fragmentWeakReference;

        BumpUpItemErrorListener(Fragment fragment) {
            this.fragmentWeakReference = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The error is logged even when the fragment is already gone.
            VolleyLog.d(DisplayAdFragment.class.getSimpleName(), "Error: " + error.getMessage());

            DisplayAdFragment fragment = (DisplayAdFragment) fragmentWeakReference.get();
            if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
                return;
            }

            // hideLoading runs only while an activity is attached.
            TrackedActivity activity = (TrackedActivity) fragment.getActivity();
            if (activity != null) {
                activity.hideLoading();
            }
        }
    }

    /**
     * Turns the fetched JSON into an ApiItem and renders it through the same steps as the preload
     * path, then closes the progress dialog.
     */
    private static class ItemResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Fragment> fragmentWeakReference;

        public ItemResponseListener(Fragment fragment) {
            this.fragmentWeakReference = new WeakReference<Fragment>(fragment);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onResponse(JSONObject response) {
            DisplayAdFragment fragment = (DisplayAdFragment) fragmentWeakReference.get();

            // A cleared, detached or removing fragment drops the response without touching views.
            if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
                return;
            }
            // Volley's JSONObject is reserialized to a string and reparsed by Gson.
            JsonElement postsJSON = new JsonParser().parse(response.toString());
            Item item = new Gson().fromJson(postsJSON, ApiItem.class);
            fragment.setupDisplay(item);
            fragment.saveItemViewFirebase(item);
            // Dismissing a dialog whose window is gone can throw; both exception types are printed
            // and ignored.
            try {
                fragment.mConnectionProgressDialog.dismiss();
            } catch (IllegalStateException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetch failure closes the progress dialog and then the screen, since nothing can be shown.
     */
    private static class ItemErrorListener implements Response.ErrorListener {

        private final WeakReference<Fragment> fragmentWeakReference;

        public ItemErrorListener(Fragment fragment) {
            this.fragmentWeakReference = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Logs the message, or "Error" when it is empty or null.
            Log.e(DisplayAdFragment.class.getSimpleName(), TextUtils.isEmpty(error.getMessage()) ? "Error" : error.getMessage());

            DisplayAdFragment fragment = (DisplayAdFragment) fragmentWeakReference.get();
            if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
                return;
            }
            // Dismiss and back share one try; if dismiss throws, onBackPressed does not run.
            try {
                fragment.mConnectionProgressDialog.dismiss();
                fragment.onBackPressed();
            } catch (IllegalStateException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Successful delete: a toast while the activity is alive, a refresh of the user's saved data,
     * a MyAdsUpdateEvent for the deleted id, then the screen closes.
     */
    private static class ItemDeleteResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Fragment> fragmentWeakReference;

        ItemDeleteResponseListener(Fragment fragment) {
            this.fragmentWeakReference = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void onResponse(JSONObject response) {
            DisplayAdFragment fragment = (DisplayAdFragment) fragmentWeakReference.get();
            if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
                return;
            }

            TrackedActivity activity = (TrackedActivity) fragment.getActivity();
            // A finishing activity gets neither hideLoading nor the toast.
            if (activity != null && !activity.isFinishing()) {
                activity.hideLoading();
                Toast.makeText(activity, R.string.MGBH4B, Toast.LENGTH_SHORT).show();
            }
            // Reloads and saves the logged-in user's data after the delete.
            BaseApplication.getApplication().getLoginManager().getUserAndSave();
            // currentItem is null after onDestroy, in which case no update event is posted.
            if (fragment.currentItem != null) {
                EventBus.getDefault().post(new MyAdsUpdateEvent(fragment.currentItem.getLongID()));
            }
            // Closes the screen the same way a back press does.
            fragment.onBackPressed();
        }
    }

    /**
     * Holds the fragment weakly, so a failed delete logs the error and hides the loading indicator.
     */
    private static class ItemDeleteErrorListener implements Response.ErrorListener {

        private final WeakReference<Fragment> fragmentWeakReference;

        ItemDeleteErrorListener(Fragment fragment) {
            this.fragmentWeakReference = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The error is logged even when the fragment is already gone; the screen stays open
            // after a failed delete.
            VolleyLog.d(DisplayAdFragment.class.getSimpleName(), "Error: " + error.getMessage());

            DisplayAdFragment fragment = (DisplayAdFragment) fragmentWeakReference.get();
            if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
                return;
            }

            TrackedActivity activity = (TrackedActivity) fragment.getActivity();
            // A finishing activity is left alone.
            if (activity != null && !activity.isFinishing()) {
                activity.hideLoading();
            }
        }
    }
}
