/*
 * Shows another user's public profile, taking the user id from the launching intent or, when
 * present, from the last segment of an app link. The id drives an HTTP fetch whose parsed result
 * fills the header, follow button, collapsing toolbar and report menu, and it also drives the item
 * list, which switches between a user-items fragment and a no-internet fragment as connectivity
 * changes. Message, offer and call panels share one frame, and back presses close an open panel
 * before leaving. Follow and unfollow update the button before the request completes and roll it
 * back on error, while reports go through a two-step dialog.
 */
package com.miretra.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.miretra.BaseApplication;
import com.miretra.analytics.TrackersManager;
import com.miretra.base.R;
import com.miretra.constants.ReportConstants;
import com.miretra.events.FollowingsUpdateEvent;
import com.miretra.events.PublicUserItemsRetrievedEvent;
import com.miretra.fragments.AlgoliaItemsFragment;
import com.miretra.fragments.AlgoliaUserItemsFragment;
import com.miretra.fragments.CallUserPanelFragment;
import com.miretra.fragments.MakeOfferPanelFragment;
import com.miretra.fragments.NoInternetFragment;
import com.miretra.fragments.SendMessagePanelFragment;
import com.miretra.interfaces.IQuickMessage;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.Item;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.MiretraLoginManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class PublicProfileActivity extends TrackedActivity implements IQuickMessage {

    /**
     * Log tag used by onResume.
     */
    public static final String TAG = "publicProfile";
    /**
     * Stays null until the user request succeeds; reportUser returns early and the follow click
     * listener is not attached until this is set.
     */
    private User currentUser;
    private String userID;
    private Toolbar mainToolbar;
    /**
     * Created with the activity so the first onCreate can add them; on recreation these instances
     * are replaced by the restored fragments.
     */
    private SendMessagePanelFragment sendMessagePanelFragment = new SendMessagePanelFragment();
    private MakeOfferPanelFragment makeOfferPanelFragment = new MakeOfferPanelFragment();
    private CallUserPanelFragment callUserPanelFragment = new CallUserPanelFragment();

    /**
     * Points at the current user-items fragment while online and is set to null by
     * onConnectionLost.
     */
    private AlgoliaItemsFragment itemsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicprofile_alt);

        // This id can be numeric or long-form. chechAppLinkData may replace it.
        this.userID = this.getIntent().getStringExtra("user_id");
        // Must run before the own-profile check, onConnectionRestored and requestUser, because all
        // of them read userID.
        chechAppLinkData();
        Log.e("USERID", "id recuperado: " + userID);

        // ocultar botón follow si es mi usuario
        MiretraLoginManager loginManager = ((BaseApplication) getApplication()).getLoginManager();
        // Compares against both id forms because userID may hold either one. This runs after
        // chechAppLinkData, so it also sees the app link id.
        if (loginManager.isUserLogged() && userID != null && (userID.equals(loginManager.getUserNumericID()) || userID.equals(loginManager.getUserLongID()))) {
            this.findViewById(R.id.publicprofile_followbutton_layout).setVisibility(View.GONE);
        }

        // The list fragment is chosen only on first creation; after recreation the fragment
        // manager restores whichever one was in the container.
        if (savedInstanceState == null) {
            if (InternetConnectionManager.INSTANCE.isThereConnection()) {
                onConnectionRestored();
            } else {
                onConnectionLost();
            }
        }

        // mainToolbar must be assigned before a user response arrives, because the collapse
        // listener set up in populateProfile switches the action bar back to it.
        mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        // Runs on every creation, including recreation, since currentUser is not kept in saved
        // state.
        requestUser(this.userID);

        // All three panels are added hidden to the same frame. The show methods hide the other two
        // by reference, so all three must already be added. On recreation the restored ones are used.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction().add(R.id.panel_frame_msg, sendMessagePanelFragment, SendMessagePanelFragment.class.getSimpleName())
                    .hide(sendMessagePanelFragment)
                    .commit();
            getSupportFragmentManager()
                    .beginTransaction().add(R.id.panel_frame_msg, callUserPanelFragment, CallUserPanelFragment.class.getSimpleName())
                    .hide(callUserPanelFragment)
                    .commit();
            getSupportFragmentManager()
                    .beginTransaction().add(R.id.panel_frame_msg, makeOfferPanelFragment, MakeOfferPanelFragment.class.getSimpleName())
                    .hide(makeOfferPanelFragment)
                    .commit();
        } else {
            sendMessagePanelFragment = (SendMessagePanelFragment) getSupportFragmentManager().findFragmentByTag(SendMessagePanelFragment.class.getSimpleName());
            callUserPanelFragment = (CallUserPanelFragment) getSupportFragmentManager().findFragmentByTag(CallUserPanelFragment.class.getSimpleName());
            makeOfferPanelFragment = (MakeOfferPanelFragment) getSupportFragmentManager().findFragmentByTag(MakeOfferPanelFragment.class.getSimpleName());
        }

    }

    // el último segmento del enlace de la app es el id del usuario
    private void chechAppLinkData() {
        // Only an intent carrying a data URI overrides the extra; for a link ending in "/abc123"
        // the id becomes "abc123".
        Uri uriData = getIntent().getData();
        if (uriData != null) {
            userID = uriData.getLastPathSegment();
        }
    }

    /**
     * The button is switched before the request is sent. FollowErrorListener restores the previous
     * button and following state on failure.
     */
    private void follow(User user, boolean follow, boolean act_friend) {

        // The same closeFriend map goes into the request body for both methods, and for a follow
        // it is also appended to the URL through loadParams.
        Map<String, String> params = new HashMap<>();
        params.put("closeFriend", act_friend ? "1" : "0"); //1=true, 0=false

        // The button changes before the request is sent, so the UI shows the new state even if the
        // request later fails.
        setFollowButton(follow, act_friend);

        int method = follow ? Request.Method.POST : Request.Method.DELETE;
        String url = follow ? ApiUrls.INSTANCE.loadParams(ApiUrls.INSTANCE.getFollowUrl(user.getUserID()), params) : ApiUrls.INSTANCE.getUnfollowUrl(user.getUserID());
        // amIFollowing and isCloseFriend still hold the old state here, because the click handler
        // flips the following flag only after followAction returns; this is the state the error
        // listener restores.
        RequestBuilder request = new RequestBuilder(method, url, params, new FollowResponseListener(this, user, follow), new FollowErrorListener(this, user, user.amIFollowing(), user.isCloseFriend()));
        request.enqueue();

    }

    @Override
    public void showMessagePanel(Item item) {
        // The item is handed to the panel before the transaction that makes it visible.
        sendMessagePanelFragment.setItem(item);
        // commitAllowingStateLoss lets the switch go through even after state has been saved,
        // without throwing.
        getSupportFragmentManager()
                .beginTransaction()
                .hide(callUserPanelFragment)
                .hide(makeOfferPanelFragment)
                .show(sendMessagePanelFragment)
                .commitAllowingStateLoss();
        sendMessagePanelFragment.show();
    }

    @Override
    public void showMakeOfferPanel(Item item) {
        makeOfferPanelFragment.setItem(item);
        getSupportFragmentManager()
                .beginTransaction()
                .hide(callUserPanelFragment)
                .hide(sendMessagePanelFragment)
                .show(makeOfferPanelFragment)
                .commitAllowingStateLoss();
        makeOfferPanelFragment.show();
    }

    @Override
    public void showCallUserPanel(Item item) {
        callUserPanelFragment.setItem(item);
        getSupportFragmentManager()
                .beginTransaction()
                .hide(sendMessagePanelFragment)
                .hide(makeOfferPanelFragment)
                .show(callUserPanelFragment)
                .commitAllowingStateLoss();
        callUserPanelFragment.show();
    }

    @Override
    public boolean isMessagePanelOpen() {
        // All three checks read the shared frame's visibility, so none of them can tell which
        // panel is showing. The field is set at construction, or to the restored panel on
        // recreation, so the null test is always true.
        return sendMessagePanelFragment != null &&
                findViewById(R.id.panel_frame_msg).getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isMakeOfferPanelOpen() {
        return makeOfferPanelFragment != null &&
                findViewById(R.id.panel_frame_msg).getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isCallUserPanelOpen() {
        return callUserPanelFragment != null &&
                findViewById(R.id.panel_frame_msg).getVisibility() == View.VISIBLE;
    }

    @Override
    public void closeMessagePanel() {
        // Hiding is delegated to the panel's hidePanel; no fragment transaction is made here.
        sendMessagePanelFragment.hidePanel();
    }

    @Override
    public void closeMakeOfferPanel() {
        makeOfferPanelFragment.hidePanel();
    }

    @Override
    public void closeCallUserPanel() {
        callUserPanelFragment.hidePanel();
    }

    /**
     * Static and holding only a weak reference, so a pending request does not keep a finished
     * activity alive; the response is ignored once the activity has been collected.
     */
    static private class FollowResponseListener implements Response.Listener<JSONObject> {
        private final WeakReference<Activity> activityWeakReference;
        private User currentUser;
        private boolean follow;

        FollowResponseListener(Activity activity, User currentUser, boolean follow) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.currentUser = currentUser;
            this.follow = follow;
        }

        @Override
        public void onResponse(JSONObject response) {
            PublicProfileActivity activity = (PublicProfileActivity) activityWeakReference.get();

            if (activity == null) {
                return;
            }

            // Refreshes the stored logged-in user so that its data reflects the new follow state,
            // then notifies subscribers through the event bus.
            BaseApplication.getApplication().getLoginManager().getUserAndSave();
            EventBus.getDefault().post(new FollowingsUpdateEvent(currentUser, follow));

            Map<String, String> map = new HashMap<>();
            // The follow date uses the device's default time zone and a year-month-day pattern.
            map.put("date_follow_user", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            map.put("user_name_followed_last", currentUser.getName());
            TrackersManager.INSTANCE.trackEvent("follow_user", map);
            TrackersManager.INSTANCE.trackEvent("follow", null);

        }
    }

    /**
     * Holds the state captured before the request so that a failure can put both the user flag and
     * the button back.
     */
    static private class FollowErrorListener implements Response.ErrorListener {
        private final WeakReference<Activity> activityWeakReference;
        private final User user;
        private final boolean wasFollowing;
        private final boolean wasCloseFriend;

        FollowErrorListener(Activity activity, User user, boolean wasFollowing, boolean wasCloseFriend) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.user = user;
            this.wasFollowing = wasFollowing;
            this.wasCloseFriend = wasCloseFriend;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("USERID", "Error: " + error.getMessage());
            // The user flag is restored even if the activity is gone, because the user object is
            // held strongly.
            user.setFollowing(wasFollowing);
            PublicProfileActivity activity = (PublicProfileActivity) activityWeakReference.get();
            if (activity != null) {
                activity.setFollowButton(wasFollowing, wasCloseFriend);
            }
        }
    }

    /**
     * A following state gets the unfollow background and a label chosen by act_friend; a
     * non-following state gets the follow background and a single label.
     */
    protected void setFollowButton(Boolean following, Boolean act_friend) {
        View btn_view = this.findViewById(R.id.publicprofile_followbutton_layout);
        TextView followText = (TextView) this.findViewById(R.id.publicprofile_followbutton_text);

        if (following) {
            btn_view.setBackgroundResource(R.drawable.button_unfollow_user);
            if (act_friend) {
                followText.setText(getString(R.string.MFLOSG));
            } else {
                followText.setText(getResources().getText(R.string.MIZ8S4));
            }
        } else {
            btn_view.setBackgroundResource(R.drawable.button_follow_user);
            followText.setText(getString(R.string.MY7LY7));
        }

    }

    /**
     * With a null id no request is made and the profile fields keep their layout defaults.
     */
    private void requestUser(String userID) {
        if (userID != null) {
            Log.e("USERID", "id recibido: " + userID);
            String url = ApiUrls.INSTANCE.getUserUrl(userID);
            RequestBuilder request = new RequestBuilder(Request.Method.GET, url, new UserRequestResponseListener(this), new UserRequestErrorListener());
            request.enqueue();
        } else {
            Log.e("USERID", "userId nulo, se muestran datos de prueba");
        }
    }

    private static class UserRequestResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Activity> activityWeakReference;

        UserRequestResponseListener(Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(JSONObject response) {
            final PublicProfileActivity activity = (PublicProfileActivity) activityWeakReference.get();

            // Skips the update when the activity has been collected or is finishing, so views of a
            // closing screen are not touched.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Parsed through a JSON string and Gson into User; currentUser must be set before the
            // two calls below, since both read it.
            activity.currentUser = new Gson().fromJson(new JsonParser().parse(response.toString()), User.class);
            activity.populateProfile();
            activity.trackUserView();

        }
    }

    private static class UserRequestErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("USERID", "Error: " + error.getMessage());
        }
    }

    /**
     * On success this only logs the reported id; the user already saw a toast when the report was
     * sent.
     */
    private static class UserFlagResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Activity> activityWeakReference;

        UserFlagResponseListener(Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(JSONObject response) {
            final PublicProfileActivity activity = (PublicProfileActivity) activityWeakReference.get();
            if (activity == null) {
                return;
            }
            Log.d("USERID", "Usuario " + activity.userID + " reportado");
        }
    }

    private static class UserFlagErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("USERID", "Error: " + error.getMessage());
        }
    }

    private void populateProfile() {
        TextView nameTextView = (TextView) this.findViewById(R.id.username);
        nameTextView.setText(currentUser.getName());

        TextView nameTextView2 = (TextView) this.findViewById(R.id.username2);
        nameTextView2.setText(currentUser.getName());

        TextView memberSinceTextView = (TextView) this.findViewById(R.id.member_since);
        // Only the text before the first comma of the formatted date is kept: "X, Y" is shown as
        // the prefix string followed by " X".
        memberSinceTextView.setText(getString(R.string.MUJX42) + " " + currentUser.getFormattedMemberSince().split(",")[0]);

        // An empty or null bio leaves the biography view as the layout set it.
        if (!TextUtils.isEmpty(currentUser.getBio())) {
            TextView bioTextView = (TextView) this.findViewById(R.id.public_profile_biography);
            bioTextView.setText(currentUser.getBio());
        }

        currentUser.loadUserImage((ImageView) this.findViewById(R.id.publicprofile_pic));
        currentUser.loadUserImage((ImageView) this.findViewById(R.id.publicprofile_pic2));

        // The button is only changed when following; otherwise it keeps its layout default.
        if (currentUser.amIFollowing()) {
            setFollowButton(currentUser.amIFollowing(), currentUser.isCloseFriend());
        }

        // Attached only once the user has loaded, so the click handler can read currentUser
        // without a null check.
        setFollowButtonMenuPopUp();

        final Toolbar miniLayoutView = (Toolbar) findViewById(R.id.profile_toolbar_collapse);
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar);
        // Swaps the action bar between the full and compact toolbars as the app bar collapses;
        // COLLAPSING and IDLE leave the current one in place.
        appBar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                Log.d(PublicProfileActivity.class.getSimpleName(), state.name());
                if (state == State.COLLAPSED) {
                    mainToolbar.setVisibility(View.GONE);
                    miniLayoutView.setVisibility(View.VISIBLE);
                    setSupportActionBar(miniLayoutView);
                } else if (state == State.EXPANDED || state == State.EXPANDING) {
                    miniLayoutView.setVisibility(View.GONE);
                    mainToolbar.setVisibility(View.VISIBLE);
                    setSupportActionBar(mainToolbar);
                }
            }
        });
    }

    /**
     * Delivered on the main thread, so the view can be updated directly; the count is shown with a
     * trailing space.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserItemsRetrieved(PublicUserItemsRetrievedEvent event) {
        TextView itemCountTextView = (TextView) this.findViewById(R.id.item_count);
        itemCountTextView.setText("" + event.resultsCount + " ");


    }

    protected void trackUserView() {
        HashMap<String, String> props = new HashMap<>();
        props.put("userId", currentUser.getUserID());
        TrackersManager.INSTANCE.trackEvent("userView", props);
    }

    protected void setFollowButtonMenuPopUp() {

        this.findViewById(R.id.publicprofile_followbutton_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // se crea el callback de login completado
                OnLoginCompletedCallback onLoginCompletedCallback = new OnLoginCompletedCallback() {
                    @Override
                    public void call(Context context) {
                        ((Activity) context).finish();
                    }
                };

                MiretraLoginManager miretraLoginManager = ((BaseApplication) getApplication()).getLoginManager();

                // se comprueba si el usuario está logado
                if (!miretraLoginManager.isUserLogged()) {
                    // se asigna el listener callback
                    miretraLoginManager.setOnLoginCompletedCallback(onLoginCompletedCallback);
                    // se lanza la activity del flujo de login
                    startActivity(new Intent(PublicProfileActivity.this, MiretraLoginActivity.class));
                } else {
                    // The local flag is flipped after followAction so that follow() captures the
                    // previous state for rollback.
                    if (currentUser.amIFollowing()) {
                        followAction(3);
                        currentUser.setFollowing(false);
                    } else {
                        followAction(1);
                        currentUser.setFollowing(true);
                    }
                }
            }
        });

    }

    private void followAction(int option) {
        // se comprueba que opción se ha seleccionado
        switch (option) {
            case 1:// seguir
                // Option 1 also runs when the user is a close friend, which sends a plain follow
                // with closeFriend "0".
                if (!currentUser.amIFollowing() || currentUser.isCloseFriend())
                    follow(currentUser, true, false);
                break;
            case 2:// amigo cercano
                if (!currentUser.isCloseFriend())
                    follow(currentUser, true, true);
                break;
            case 3:// dejar de seguir
                // Unfollowing is sent only when currently following, so a repeated tap does not
                // send a second DELETE.
                if (currentUser.amIFollowing())
                    follow(currentUser, false, false);
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        // Add support to the up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }


    @Override
    public void onResume() {
        Log.d(TAG, "OnResume");
        // Only a loss of connection is handled here; restoring the list is left to
        // onConnectionRestored.
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            onConnectionLost();
        }
        super.onResume();
    }

    @Override
    public void onConnectionRestored() {
        // A new fragment replaces whatever the container holds, including the no-internet
        // fragment.
        itemsFragment = new AlgoliaUserItemsFragment();
        Bundle itemsFragmentArguments = new Bundle();


        //aqui se determina si el flujo de perfil público tiene el userNumericID o el userStringID
        itemsFragmentArguments.putString("user_id", userID);
        // Ids shorter than 10 characters are flagged as numeric: "48213" gives true, while a
        // 24-character id gives false.
        itemsFragmentArguments.putBoolean("user_id_num", userID.length() < 10);
        itemsFragment.setArguments(itemsFragmentArguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.items_frame_container, itemsFragment, AlgoliaUserItemsFragment.class.getSimpleName()).commit();
    }


    @Override
    public void onConnectionLost() {
        itemsFragment = null;
        // commitAllowingStateLoss avoids an exception if this is called after state has been
        // saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.items_frame_container, new NoInternetFragment(), "noInternet").commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (isMessagePanelOpen()) {
            closeMessagePanel();
        } else if (isCallUserPanelOpen()) {
            closeCallUserPanel();
        } else if (isMakeOfferPanelOpen()) {
            closeMakeOfferPanel();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Turns raw app-bar offsets into states and calls onStateChanged only when the state differs
     * from the last one.
     */
    private abstract static class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

        public enum State {
            EXPANDING,
            EXPANDED,
            COLLAPSING,
            COLLAPSED,
            IDLE
        }

        /**
         * Starting at IDLE means the first offset of 0 reports EXPANDED.
         */
        private State mCurrentState = State.IDLE;
        private int mPreviousOffset = 0;


        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int i) {
            Log.d(getClass().getSimpleName(), "i = " + i + ", currentState: " + mCurrentState);

            // With a scroll range of 300, an offset of 0 is EXPANDED and -300 is COLLAPSED; -120
            // after -80 is COLLAPSING and -80 after -120 is EXPANDING; an unchanged offset between
            // the two ends gives IDLE.
            if (i == 0) {
                if (mCurrentState != State.EXPANDED) {
                    onStateChanged(appBarLayout, State.EXPANDED);
                }
                mCurrentState = State.EXPANDED;
            } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {

                if (mCurrentState != State.COLLAPSED) {
                    onStateChanged(appBarLayout, State.COLLAPSED);
                }
                mCurrentState = State.COLLAPSED;
            } else {
                if (i > mPreviousOffset) {
                    if (mCurrentState != State.EXPANDING) {
                        onStateChanged(appBarLayout, State.EXPANDING);
                    }
                    mCurrentState = State.EXPANDING;
                } else if (i < mPreviousOffset) {
                    if (mCurrentState != State.COLLAPSING) {
                        onStateChanged(appBarLayout, State.COLLAPSING);
                    }
                    mCurrentState = State.COLLAPSING;
                } else {
                    if (mCurrentState != State.IDLE) {
                        onStateChanged(appBarLayout, State.IDLE);
                    }
                    mCurrentState = State.IDLE;
                }
            }
            // Updated on every call, so the direction checks always compare against the offset
            // just before.
            mPreviousOffset = i;
        }

        public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Routing Up through onBackPressed means it closes an open panel before leaving.
            onBackPressed();
            return true;
        }

        // The report item still falls through to the superclass handler after the dialog opens.
        if (id == R.id.action_report) {
            reportUser();
        }
        return super.onOptionsItemSelected(item);
    }

    private void reportUser() {
        // Reporting does nothing before the user has loaded, since the request needs the user's
        // numeric id.
        if (currentUser == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // The index of the chosen label is used to look up the reason in
        // ReportConstants.getReportUserTypes(), so this order must match that list.
        CharSequence[] gridViewItems = {getResources().getString(R.string.M0UG7V),
                getResources().getString(R.string.MHOL65),
                getResources().getString(R.string.M4NIW3),
                getResources().getString(R.string.MXA0ZL),
                getResources().getString(R.string.M5HCO0),
                getResources().getString(R.string.MP7AQI),
                getResources().getString(R.string.M3M33O)};

        dialog.setItems(gridViewItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {

                final String textDialog = getString(R.string.MJ04OD);
                final EditText input = new EditText(PublicProfileActivity.this);
                new AlertDialog.Builder(PublicProfileActivity.this)
                        .setTitle(getString(R.string.M5EUDU))
                        .setMessage(getString(R.string.M87PDQ))
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Handle Save
                                String notesForReport = input.getText().toString();

                                Map<String, String> params = new HashMap<>();
                                // which is the option picked in the first dialog, captured by the
                                // nested listener.
                                params.put("reason", ReportConstants.getReportUserTypes().get(which));
                                params.put("notes", notesForReport);

                                // The numeric id of the loaded user is used here, whichever id
                                // form opened the profile.
                                RequestBuilder request = new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getUserReportUrl(currentUser.getUserNumericID()), params, new UserFlagResponseListener(PublicProfileActivity.this), new UserFlagErrorListener());
                                request.enqueue();
                                // The confirmation toast shows as soon as the request is queued,
                                // before any response arrives.
                                Toast.makeText(PublicProfileActivity.this, textDialog, Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();// Handle Cancel
                            }
                        })
                        .show();
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }
}
