/*
 * Keeps the app's signed-in user in one lazily created instance and runs the sign-in and sign-out
 * steps. Each provider method puts its own ids and tokens into a parameter map. loadCommonParams
 * adds location, country and language, and signInRequests posts the map to the login URL. The
 * reply is stored as JSON under the user preference, and its firebase_token signs in to Firebase
 * Auth. On success, onLoginCompleted runs the pending callback, sends the messaging token to the
 * backend and starts a Firestore listener on the user's document; the user and isUserLogged fields
 * are shared by these steps, by the profile refreshes and by logOut.
 */
package com.miretra.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.login.LoginManager;
import com.github.pwittchen.networkevents.library.BusWrapper;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miretra.BaseApplication;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.analytics.FacebookTracker;
import com.miretra.analytics.TrackersManager;
import com.miretra.base.R;
import com.miretra.events.LoggingEvent;
import com.miretra.events.UserDataUpdateEvent;
import com.miretra.fragments.LoadingProgressDialog;
import com.miretra.helpers.GoogleLoginHelper;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.Address;
import com.miretra.models.User;
import com.miretra.services.MiretraFirebaseMessagingService;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The singleton class which handles user login operations
 * That includes handling user info, user log in, user log out and login functions for several login providers (FB)
 */
public class MiretraLoginManager {
    /**
     * Public preference keys; logOut restores the values under PREF_ONCE_FAVED_LIST and
     * FOOTER_LAST_TOOLTIP_TIME after it clears preferences.
     */
    public static final String PREF_FACEBOOK_ID = "facebookId";
    public static final String PREF_ONCE_FAVED_LIST = "onceFaved";
    public static final String PREF_USER_FAV_LIST = "favourites";
    public static final String FOOTER_LAST_TOOLTIP_TIME = "lastTooltipTime";
    public static final String PREF_LOCATION_PERMISSION_WAS_REJECTED = "locationPermissionRejected";
    /**
     * Hours between automatic lookups of the user's location
     */
    private static final double GEOGOOGLE_REQUEST_HOURS = 0.5;
    protected static final String TAG = "LoginManager";
    private static final String PREF_LOGGED_USER = "user";
    private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
    /**
     * Content provider read by getAttributionId; it only answers when the app that owns that
     * authority is installed.
     */
    private static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    /**
     * Backend status that signInRequests answers with the login dialog instead of a Facebook
     * logout.
     */
    private static final int NONEXISTENT_USER_STATUS_CODE = 500;
    private static final String MESSAGE_LIST_CACHE = "messageListCache";
    private static final String FILTERS_NUMBER_OF_RESULTS = "numberOfResults";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    protected static MiretraLoginManager _instance;
    private final Context appContext;
    private OnLoginCompletedCallback loginCallback;

    /**
     * The logged user, is null if not loggedin
     */
    private User user;
    private boolean isUserLogged;

    private ListenerRegistration userStatusListener;
    /**
     * Set by onLoginCompleted just before the listener is registered, so the first snapshot after
     * a login cannot force a logout.
     */
    private boolean justLoggedIn;

    /**
     * Only the most recent dialog is kept; showProgressDialog cancels the previous one before
     * replacing it.
     */
    private LoadingProgressDialog mConnectionProgressDialog;

    private BusWrapper busWrapper;
    /**
     * In-memory only: nothing here reads or writes it to preferences, so the list starts empty for
     * each new instance.
     */
    List<Address> addresses = new ArrayList<>();

    /**
     * Builds the instance on first use; its constructor loads the stored user and may register the
     * Firestore status listener.
     */
    public static MiretraLoginManager getInstance() {
        if (_instance == null) {
            _instance = new MiretraLoginManager();
        }
        return _instance;
    }

    /**
     * getUser runs while the isUserLogged field still has its default false, so getUserAndSave
     * returns at once and no profile request is sent here. The flag is then set true, which leaves
     * isUserLogged() depending only on whether the stored user has an ID.
     */
    protected MiretraLoginManager() {
        this.appContext = BaseApplication.getContext();
        // Initialize from saved state.
        this.user = this.getUser();
        TrackersManager.INSTANCE.identifyUser(user);
        this.isUserLogged = true;
        busWrapper = EventBusBuilder.INSTANCE.getBusWrapper();

        // Registers nothing when no stored user ID exists, so a fresh install starts without a
        // listener.
        initUserStatusListener();
    }

    /**
     * The field alone is not enough, because the constructor sets it true even when no user is
     * stored; an empty or null ID counts as logged out.
     */
    public Boolean isUserLogged() {
        return (this.isUserLogged && this.user != null && !TextUtils.isEmpty(this.user.getUserID()));
    }

    /**
     * Returns the cached user when it has an ID; otherwise it parses the stored JSON, and an
     * absent preference parses from "{}" into a User with no ID.
     */
    public User getUser() {
        if (user != null && user.getUserID() != null) {
            return user;
        }
        try {
            Gson gson = new Gson();
            user = gson.fromJson(PreferencesManager.INSTANCE.read().getString(PREF_LOGGED_USER, "{}"), User.class);
            // A parsed user without an ID asks for a profile refresh, which only happens when the
            // isUserLogged field is already true.
            if (user.getUserID() == null) {
                getUserAndSave();
            }
        } catch (JsonSyntaxException e1) {
            // Malformed stored JSON is replaced with a User built from an empty string, which
            // isUserLogged() treats as not logged in.
            getUserAndSave();
            user = new User("");
        } catch (Throwable throwable) {
            // Catch-all
        }
        return user;
    }


    /**
     * Returns when no user is logged, so the Firestore document path always has a non-empty user
     * ID behind it.
     */
    private void initUserStatusListener() {
        if (!isUserLogged()) {
            return;
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .build();
        db.setFirestoreSettings(settings);

        // The watched document is "users/" plus the numeric ID, for example "users/42" for numeric
        // ID "42".
        DocumentReference user = db.document("users/" + getUserNumericID());


        userStatusListener = user.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e);
                    return;
                }

                if (snapshot == null) {
                    Log.w(TAG, "snapshot nulo");
                    return;
                }

                // Firestore returns integer fields as Long, which is why the status is cast to
                // Long and compared with 8L and 9L.
                Long newStatus = (Long) snapshot.get("UserStatus");

                // Statuses 8 and 9 force a logout
                if (newStatus != null && !justLoggedIn && (newStatus == 8L || newStatus == 9L)) {
                    goToHomeAndLogout();
                }
                // Cleared after every event, error-free or not, so only the first snapshot after a
                // login is exempt from the status check.
                justLoggedIn = false;
            }
        });
    }

    /**
     * Sends the user to the main activity with triggerLogout set; this class does not log out
     * itself here.
     */
    private void goToHomeAndLogout() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miretra", "com.miretra.activities.MainActivityWithFooter"));
        intent.putExtra("triggerLogout", true);
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getApplication().startActivity(intent);
    }

    /**
     * Falls back to getUser when the field is null, which also caches the loaded user in the
     * field.
     */
    public String getUserLongID() {
        if (user != null) {
            return user.getUserID();
        } else {
            user = this.getUser();
            if (user != null) {
                return user.getUserID();
            } else {
                return null;
            }
        }
    }

    /**
     * Same lookup as getUserLongID but returns the numeric ID used for the Firestore path and for
     * tracking.
     */
    public String getUserNumericID() {
        if (user != null) {
            return user.getUserNumericID();
        } else {
            user = this.getUser();
            if (user != null) {
                return user.getUserNumericID();
            } else {
                return null;
            }
        }
    }

    /**
     * Sends the numeric ID to Crashlytics and the full user to the trackers; user must not be
     * null.
     */
    public void identifyUser(User user) {
        Crashlytics.setUserIdentifier(user.getUserNumericID());
        TrackersManager.INSTANCE.identifyUser(user);


    }

    /**
     * optString returns an empty string for a missing field, so id, first_name and last_name are
     * always present in the map, possibly empty.
     */
    public void facebookLogInAdoos(JSONObject jsonObject, Context context) {
        final Map<String, String> params = new HashMap<>();
        Log.d("facebookID", jsonObject.optString("id"));
        params.put("facebookID", jsonObject.optString("id"));
        if (AccessToken.getCurrentAccessToken() != null) {
            params.put("facebookToken", AccessToken.getCurrentAccessToken().getToken());
        } else {
            Log.d("facebookToken", "null");
        }
        params.put("name", jsonObject.optString("first_name"));
        params.put("surname", jsonObject.optString("last_name"));
        loadCommonParams(params, context);

        TrackersManager.INSTANCE.trackEvent("facebook_login", null);

        signInRequests(params, context);
    }

    /**
     * Google sign-in sends only the id and token plus the common fields.
     */
    public void googleLogInAdoos(String googleId, String googleToken, Context context) {
        final Map<String, String> params = new HashMap<>();
        params.put("googleID", googleId);
        params.put("googleToken", googleToken);

        loadCommonParams(params, context);
        TrackersManager.INSTANCE.trackEvent("google_login", null);
        signInRequests(params, context);
    }

    /**
     * Sends the token together with a fixed nonce value in csrfNonce, then the common fields.
     */
    public void accountKitLoginAdoos(String token, Context context){
        final Map<String, String> params = new HashMap<>();
        params.put("accountKitToken",token);
        params.put("csrfNonce","seliononce");
        loadCommonParams(params,context);
        TrackersManager.INSTANCE.trackEvent("accountkit_login", null);
        signInRequests(params, context);
    }

    /**
     * Latitude and longitude are added only when a current location is known, and country only
     * when telephony reports one.
     */
    private void loadCommonParams(Map<String, String> params, Context context) {
        Location location = GeolocationManager.INSTANCE.getActualLocation();
        if (location != null) {
            params.put("latitude", Double.toString(location.getLatitude()));
            params.put("longitude", Double.toString(location.getLongitude()));
        }
        String country = getUserCountry(context);
        if (country != null) {
            params.put("country", country);
        }
        // Locale.toString gives language and country joined by an underscore, for example "es_AR".
        params.put("language", Locale.getDefault().toString());
    }

    /**
     * Logs out from miretra and providers (FB)
     */
    public void logOut(Context context) {
        // A logged-out user only sees a message; nothing is cleared.
        if (!isUserLogged()) {
            Toast.makeText(context, R.string.MENXCX, Toast.LENGTH_LONG).show();
            return;
        }

        final String userNumericId;
        // This local copy shadows the field and is taken before the field is set to null further
        // down, so the numeric ID is still available for the "Log Out" event.
        User user = getUser();

        // These values are read before the clear so they survive logout; every other preference is
        // lost.
        boolean tutorialMain = PreferencesManager.INSTANCE.read().getBoolean("tutorialMain", true);
        boolean tutorialAd = PreferencesManager.INSTANCE.read().getBoolean("tutorialAd", true);
        Set<String> favedSet = PreferencesManager.INSTANCE.read().getStringSet(MiretraLoginManager.PREF_ONCE_FAVED_LIST, new HashSet<String>());
        String visitedItems = PreferencesManager.INSTANCE.read().getString("visitedItems", null);
        int numberOfResults = PreferencesManager.INSTANCE.read().getInt("numberOfResults", -1);
        long lastTooltipTime = PreferencesManager.INSTANCE.read().getLong(FOOTER_LAST_TOOLTIP_TIME, 0);
        boolean apiProd = PreferencesManager.INSTANCE.read().getBoolean("apiProd", true);
        String lastLocationSearches = PreferencesManager.INSTANCE.read().getString("lastLocationSearches", "[]");
        boolean showOnboard = PreferencesManager.INSTANCE.read().getBoolean("showOnboard", false);
        String ipwapa = PreferencesManager.INSTANCE.read().getString("ipwapa", null);

        // commit writes the clear synchronously, so the kept values written next cannot be erased
        // by it.
        PreferencesManager.INSTANCE.edit().clear().commit();

        // Kept values are written back through a SecurePreferences editor; welcome and showcase
        // are reset to false and the message list cache to an empty array.
        new SecurePreferences(BaseApplication.getContext())
                .edit()
                .putBoolean("welcome", false)
                .putBoolean("showcase", false)
                .putBoolean("tutorialMain", tutorialMain)
                .putBoolean("tutorialAd", tutorialAd)
                .putString(MESSAGE_LIST_CACHE, "[]")
                .putStringSet(MiretraLoginManager.PREF_ONCE_FAVED_LIST, favedSet)
                .putString("visitedItems", visitedItems)
                .putInt(FILTERS_NUMBER_OF_RESULTS, numberOfResults)
                .putLong(FOOTER_LAST_TOOLTIP_TIME, lastTooltipTime)
                .putBoolean("apiProd", apiProd)
                .putString("lastLocationSearches", lastLocationSearches)
                .putBoolean("showOnboard", showOnboard)
                .putString("ipwapa", ipwapa)
                .commit();


        LoginManager.getInstance().logOut();
        isUserLogged = false;
        this.user = null;
        TrackersManager.INSTANCE.trackEvent("user_logout", null);
        Map<String, String> params = null;
        if (user != null && !TextUtils.isEmpty(user.getUserNumericID())) {
            userNumericId = user.getUserNumericID();
            params = new HashMap<>();
            params.put("user_numeric_id", userNumericId);
        }
        TrackersManager.INSTANCE.trackEvent("Log Out", params);


        Toast.makeText(context, R.string.MLPF2D, Toast.LENGTH_LONG).show();
        busWrapper.post(new LoggingEvent(LoggingEvent.LoggingAction.LOG_OUT));
        // Removing the registration stops the status listener from reacting to the old user's
        // document.
        if (userStatusListener != null) {
            userStatusListener.remove();
        }
        // deleteInstanceId blocks on network I/O, so it runs on its own thread; an IOException is
        // only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        FirebaseAuth.getInstance().signOut();
        // The context is cast to Activity here, so logOut must be given an Activity.
        GoogleLoginHelper googleLoginHelper = new GoogleLoginHelper((Activity) context);
        googleLoginHelper.logOut();
        TrackersManager.INSTANCE.tearDownTrackers();
        Crashlytics.setUserIdentifier("");

    }

    /**
     * Every outcome sends one apiSignInRequest event with a status; the context must be an
     * Activity because it is cast before the null check.
     */
    private void signInRequests(final Map<String, String> params, final Context context) {
        final Map<String, String> signInTrackerParams = new HashMap<>();

        // Without a connection the message is shown only if the activity is still running; a
        // finishing activity falls through to the next check and is reported as finished instead.
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            if (!((Activity) context).isFinishing()) {
                Toast.makeText(context, InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
                signInTrackerParams.put("status", "error: no connection");
                TrackersManager.INSTANCE.trackEvent("apiSignInRequest", signInTrackerParams);

                return;
            }
        }
        if (context == null || ((Activity) context).isFinishing()) {
            Log.e(TAG, "Error: la actividad dejó de existir, no se puede seguir con el login");
            signInTrackerParams.put("status", "error: finished activity");
            TrackersManager.INSTANCE.trackEvent("apiSignInRequest", signInTrackerParams);
            return;
        }

        ((BaseApplication) ((Activity) context).getApplication()).getFirebaseTraceHelper().startSignInTrace();
        // The dialog stays open until the Firebase sign-in finishes or the request fails.
        showProgressDialog(context);
        saveUserCurrentPlace();

        new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getUserLoginUrl(), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                signInTrackerParams.put("status", "success");
                TrackersManager.INSTANCE.trackEvent("apiSignInRequest", signInTrackerParams);

                try {
                    // If firebase_token or adoos_session is missing, the catch only tracks a local
                    // error; the user below is still parsed, stored and marked logged in, but
                    // onLoginCompleted never runs because firebaseAuth was not started.
                    final String firebaseToken = response.getString("firebase_token");
                    firebaseAuth(firebaseToken, context);
                    // Save adoos session key
                    final String adoosSession = response.getString("adoos_session");
                    PreferencesManager.INSTANCE.edit().putString("adoos_session_key",adoosSession).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                    signInTrackerParams.put("status", "local error");
                    TrackersManager.INSTANCE.trackEvent("apiSignInRequest", signInTrackerParams);

                }
                // The whole response is the user JSON, both for the field and for the stored
                // preference read later by getUser.
                user = new Gson().fromJson(response.toString(), User.class);

                PreferencesManager.INSTANCE.edit().putString(PREF_LOGGED_USER, response.toString()).apply();
                isUserLogged = true;
                TrackersManager.INSTANCE.identifyUser(getUser());
                ((BaseApplication) ((Activity) context).getApplication()).getFirebaseTraceHelper().stopSignInTrace();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error");
                if (error != null && error.networkResponse != null) {
                    signInTrackerParams.put("status", "error: api request returned with status code " + error.networkResponse.statusCode);
                    if (!TextUtils.isEmpty(error.getMessage())) {
                        signInTrackerParams.put("details", error.getMessage());
                    }
                    Log.e(TAG, "ErrorN°: " + error.networkResponse.statusCode);
                    // Only this status code opens the login dialog, and only while a
                    // MiretraLoginActivity is alive; every other failure logs out of Facebook when a
                    // Facebook token exists.
                    if (error.networkResponse.statusCode == NONEXISTENT_USER_STATUS_CODE) {
                        signInTrackerParams.put("details", "se informa al usuario que el email es requerido");
                        MiretraAlertDialog alertDialog = new MiretraAlertDialog();
                        if (context instanceof MiretraLoginActivity && !((MiretraLoginActivity) context).isFinishing()) {
                            alertDialog.createDialog(context, ((Activity) context).getLayoutInflater(), ((MiretraLoginActivity) context).getLoginDialog());
                        }
                        hideProgressDialog();
                    } else {
                        if (AccessToken.getCurrentAccessToken() != null) {
                            LoginManager.getInstance().logOut();
                            Log.e(TAG, "Error en logIn de la app, entonces se hace logOut de Facebook.");
                        }
                        hideProgressDialog();
                    }
                } else {
                    signInTrackerParams.put("status", "error: api request returned with unknown error");
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        Log.e(TAG, "Error en logIn de la app, entonces se hace logOut de Facebook.");
                    }
                    hideProgressDialog();
                }
                // Every request parameter except the tokens is copied into the tracking event; a parameter named
                // "status" or "details" would replace the values set above. The "<empty>"
                // placeholder depends on the key being empty, not the value.
                for (final String key : params.keySet()) {
                    if (TextUtils.isEmpty(key)) {
                        signInTrackerParams.put(key, "<empty>");
                    } else if (!key.endsWith("Token")) {
                        signInTrackerParams.put(key, params.get(key));
                    }
                }
                TrackersManager.INSTANCE.trackEvent("apiSignInRequest", signInTrackerParams);
                ((BaseApplication) ((Activity) context).getApplication()).getFirebaseTraceHelper().stopSignInTrace();

            }
        }).enqueue();

    }

    /**
     * The title text is set on the dialog's login_progress_title view; any failure while showing
     * is printed and the login continues without a dialog.
     */
    private void showProgressDialog(Context context) {
        try {
            if (mConnectionProgressDialog != null) {
                mConnectionProgressDialog.cancel();
            }
            mConnectionProgressDialog = LoadingProgressDialog.Dark.show(context, null, null, true, false);
            TextView titleText = mConnectionProgressDialog.findViewById(R.id.login_progress_title);
            titleText.setText(BaseApplication.getContext().getString(R.string.MOG956) + "...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only IllegalArgumentException is caught, for a dialog whose window is no longer attached.
     */
    private void hideProgressDialog() {
        try {
            if (mConnectionProgressDialog != null) {
                mConnectionProgressDialog.cancel();
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The dialog is hidden on both outcomes; a failed Firebase sign-in undoes the backend login
     * through logOut.
     */
    private void firebaseAuth(String customToken, final Context context) {
        Task<AuthResult> task = FirebaseAuth.getInstance().signInWithCustomToken(customToken);
        task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                hideProgressDialog();
                if (task.isSuccessful()) {
                    Log.d(TAG, "signInWithCustomToken:success");
                    onLoginCompleted(context);
                } else {
                    Log.w(TAG, "signInWithCustomToken:failure", task.getException());
                    logOut(context);
                    Toast.makeText(context, R.string.MYSQ1F, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A stored callback takes priority over the default result code, and runCallback clears it so
     * it runs once.
     */
    private void onLoginCompleted(Context context) {
        TrackersManager.INSTANCE.trackEvent("signIn", null);
        FacebookTracker.getLogger().logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);

        busWrapper.post(new LoggingEvent(LoggingEvent.LoggingAction.LOG_IN));
        if (loginCallback != null) {
            runCallback(context);
        } else {
            runDefaultCallback(context);
        }

        // getFirebaseToken
        sendFirebaseTokenToBackend();
        // Set before registering so the first snapshot, which reports the document's current
        // state, is ignored for the logout check.
        justLoggedIn = true;
        initUserStatusListener();
    }

    /**
     * Asks Firebase for the instance token and sends it with a PUT to the user/me URL.
     */
    public void sendFirebaseTokenToBackend() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "FirebaseInstanceId getInstanceId() failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String firebaseToken = task.getResult().getToken();

                        if (TextUtils.isEmpty(firebaseToken)) {
                            Log.d(TAG, "token de firebase nulo");
                            return;
                        }

                        // The raw token is wrapped by MiretraFirebaseMessagingService before the
                        // PUT. An empty token stops here, and failures of the PUT are ignored.
                        firebaseToken = MiretraFirebaseMessagingService.getTokenJsonParameter(appContext, firebaseToken);

                        Map<String, String> firebasePostData = new HashMap<>();
                        firebasePostData.put("firebaseToken", firebaseToken);
                        new RequestBuilder(Request.Method.PUT, ApiUrls.INSTANCE.getUserMe(), firebasePostData, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d(TAG, response.toString());
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        }).enqueue();
                    }
                });
    }

    /**
     * Refreshes the stored user from user/me and posts UserDataUpdateEvent on busWrapper.
     */
    public void updateUserLocalData() {
        if (!isUserLogged()){
            return;
        }
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getUserMe(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Every ".jpg" in the JSON text gets a time query appended, for example
                // "photo.jpg" becomes "photo.jpg?date=" followed by the current milliseconds, so
                // image URLs change on each refresh.
                String userString = response.toString().replace(".jpg", ".jpg?date=" + System.currentTimeMillis());
                PreferencesManager.INSTANCE.edit().putString("user", userString).apply();
                user = new Gson().fromJson(userString, User.class);
                Log.d(TAG, "Datos de usuario actualizados");
                busWrapper.post(new UserDataUpdateEvent(getUser()));
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Log.e(TAG, error.getMessage());
                }
            }
        }).enqueue();
    }

    /**
     * Signs in to Firebase Auth without touching the dialog or callbacks; the outcome is only
     * logged.
     */
    private void firebaseAccountLogin(String customToken) {
        Task<AuthResult> task = FirebaseAuth.getInstance().signInWithCustomToken(customToken);
        task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "signInWithCustomToken:success");
                    FirebaseAuth.getInstance().getCurrentUser();
                } else {
                    Log.w(TAG, "signInWithCustomToken:failure", task.getException());
                }
            }
        });
    }


    /**
     * The SIM country is preferred; the network country is used only on non-CDMA phones. Both must
     * be two letters and are lowercased, for example "AR" becomes "ar". Any exception, such as a
     * missing telephony service, gives null.
     */
    private String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // sim country code is available
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Unlike updateUserLocalData, this checks the raw field, commits synchronously, posts on the
     * default EventBus and also signs in to Firebase with the response's firebase_token.
     * saveUserCurrentPlace runs right after the request is queued, whatever its result.
     */
    public void getUserAndSave() {
        if (!isUserLogged) {
            return;
        }
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getUserMe(), new Response.Listener<JSONObject>() {

            @SuppressLint("CommitPrefEdits")
            @Override
            public void onResponse(JSONObject response) {
                String userString = response.toString().replace(".jpg", ".jpg?date=" + System.currentTimeMillis());
                PreferencesManager.INSTANCE.edit().putString(PREF_LOGGED_USER, userString).commit();
                user = new Gson().fromJson(userString, User.class);
                EventBus.getDefault().post(new UserDataUpdateEvent(getUser()));
                try {
                    firebaseAccountLogin(response.getString("firebase_token"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Log.e(TAG, error.getMessage());
                }
            }
        }).enqueue();
        //Solicito la ubicación del usuario cada determinado tiempo
        saveUserCurrentPlace();
    }


    /**
     * Stores country code, locality and sub-locality from the geocoder at most once per
     * GEOGOOGLE_REQUEST_HOURS.
     */
    public void saveUserCurrentPlace() {
        // Despite its name, this holds the milliseconds since the last stored update; it is the
        // full current time when no update is stored.
        long hours = System.currentTimeMillis() - PreferencesManager.INSTANCE.read().getLong("geoGoogleLastUpdate", 0);
        // The limit is 3600000 × 0.5 = 1800000 ms; an update 20 minutes ago gives 1200000, which
        // is below it, so the method returns.
        if (hours < (1000 * 60 * 60) * GEOGOOGLE_REQUEST_HOURS) {
            //Si no pasó el intervalo desde la última vez, corto.
            return;
        }
        if (GeolocationManager.INSTANCE.getActualLocation() == null) {
            return;
        }
        Geocoder gCoder = new Geocoder(BaseApplication.getContext());
        try {
            List<android.location.Address> addresses = gCoder.getFromLocation(GeolocationManager.INSTANCE.getActualLocation().getLatitude(),
                    GeolocationManager.INSTANCE.getActualLocation().getLongitude(), 1);
            if (!CollectionUtils.isEmpty(addresses)) {
                // The timestamp is written only when an address came back, so an empty result or
                // an IOException lets the next call try again.
                PreferencesManager.INSTANCE.edit().putLong("geoGoogleLastUpdate",
                        System.currentTimeMillis()).putString("currentCountry",
                        addresses.get(0).getCountryCode()).putString("locality",
                        addresses.get(0).getLocality()).putString("neighborhood",
                        addresses.get(0).getSubLocality()).apply();
            } else {
                Log.e(TAG, "Error al guardar ubicación del usuario: ubicación vacía");
            }
        } catch (IOException e) {
            Log.e(TAG, "Error al guardar ubicación del usuario: IOException");
            e.printStackTrace();
        }
    }

    public void removePendingMessage(String threadId, String messageId) {

    }

    public void setLeanplumUserAttributes(final Map<String, Object> requestData) {
        //No se ejecuta esto
        Log.w(TAG, "No debería ejecutarse esto");
    }

    protected void logAnswersLogin(String loginMethod) {
        //No se ejecuta esto
        Log.w(TAG, "No debería ejecutarse esto");
    }

    /**
     * Returns "EUR" when the lookup throws, for example when no currency exists for the country.
     */
    public String getUserCurrency() {
        String currency = "EUR";
        try {
            // Pairs the device language with the stored currentCountry, or the device country when
            // none is stored; language "es" with country "AR" gives "ARS".
            Currency c = Currency.getInstance(new Locale(Locale.getDefault().getLanguage(),
                    PreferencesManager.INSTANCE.read().getString("currentCountry",
                            Locale.getDefault().getCountry().toUpperCase()).toUpperCase()));
            currency = c.getCurrencyCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currency;
    }

    /*
    Cuando se termina un login disparado desde un activity en particular, si el usuario vuelve de usar el wizard de login ejecuta su callback.
    Si el login se disparó desde otro lado, y no se tiene un "result listener" para continuar con la navegación del usuario, se
    ejecuta un comportamiento default que disparará nuevamente el ejecutarse el onResume de la activity. Desde ahí se debe verificar que el
    login haya sido completado correctamente.
     */
    public void setOnLoginCompletedCallback(OnLoginCompletedCallback callback) {
        loginCallback = callback;
    }

    /**
     * Clears the callback after calling it, so a later login without a new callback uses the
     * default result.
     */
    private void runCallback(Context context) {
        Log.d(TAG, "Llamo al callback post-login");
        loginCallback.call(context);
        loginCallback = null;
    }

    /**
     * Sets result code 100 on the activity; the context must be an Activity.
     */
    private void runDefaultCallback(Context context) {
        ((Activity) context).setResult(100);
    }

    /**
     * Returns null when the provider is absent or has no row; the cursor is closed on both paths.
     */
    public String getAttributionId(ContentResolver contentResolver) {
        String[] projection = {ATTRIBUTION_ID_COLUMN_NAME};

        Cursor c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            return null;
        }
        // Reads only the first row.
        String attributionId = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
        c.close();
        return attributionId;
    }

    /**
     * When the list is empty, one Address with the user's name and fixed street fields is added
     * first, so the returned list is never empty. The live list is returned, so callers' changes
     * affect later calls.
     */
    public List<Address> getAddresses() {
        if (addresses.isEmpty()) {
            Address address = new Address();
            address.setName(getUser().getName());
            address.setSurname(getUser().getSurname());
            address.setStreet("100 E 14th St");
            address.setSuitApartment("#3");
            address.setCity("Brooklyn");
            address.setState("New York");
            address.setZipCode("90210");
            addresses.add(address);
        }
        return addresses;
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addAddress(Address newAddress) {
        addresses.add(newAddress);
    }
}
