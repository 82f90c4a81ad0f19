/*
 * Sets up the full app build on top of the base application. Once per instance, it starts app
 * indexing, Crashlytics, Leanplum with its push channel and look, Firebase Database without disk
 * persistence, Account Kit and the shared A/B tests. It then reads the advertising ID and Firebase
 * Remote Config on background threads. It overrides the base factory hooks to return the app's own
 * login, verification, Onfido and trace managers, login dialog, ad fragment and activity intents.
 * The Leanplum push customizers share the channel ID created here, and getResources wraps every
 * resource lookup with Leanplum.
 */
package com.miretra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.accountkit.AccountKit;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.LeanplumResources;
import com.leanplum.annotations.Parser;
import com.miretra.activities.AppSettingsActivity;
import com.miretra.activities.FirebasePhoneVerificationActivity;
import com.miretra.activities.FirestoreMessagesActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.analytics.FacebookTracker;
import com.miretra.fragments.AbstractLoginDialog;
import com.miretra.fragments.AppDisplayAdFragment;
import com.miretra.fragments.DisplayAdFragment;
import com.miretra.fragments.LoginDialog;
import com.miretra.helpers.BaseFirebaseTraceHelper;
import com.miretra.helpers.FirebaseTraceHelper;
import com.miretra.models.Item;
import com.miretra.utils.AppLoginManager;
import com.miretra.utils.BaseIdVerificationManager;
import com.miretra.utils.BaseOnfidoManager;
import com.miretra.utils.BaseVerificationManager;
import com.miretra.utils.FirebaseAppIndexingManagerImpl;
import com.miretra.utils.IdVerificationManager;
import com.miretra.utils.OnfidoManager;
import com.miretra.utils.PhoneVerificationManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class MiretraApplication extends BaseApplication {

    /* Defines a custom Notification Channel for Android O in Java. */
    // Name of Notifications Channel. This name is visible to the device user.
    public static final String ANDROID_CHANNEL_NAME = "LEANPLUM CHANNEL";
    /**
     * Used both when the channel is created and by both push customizers. The values must match,
     * because on Android O and later a notification posted to a channel that was never created is
     * not shown.
     */
    public static final String ANDROID_CHANNEL_ID = "com.miretra.channel.LEANPLUM";
    private static final int MIN_BATTERY_LEVEL_FOR_SERVICES = 20;
    /**
     * Set to true before any setup step runs, so a second call returns at once, even if a step in
     * the first call threw.
     */
    private boolean loaded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so sApplication, Amplitude and the distance unit are already
        // in place when the libraries start.
        this.loadExternalLibsAndComponents();
    }

    @Override
    public MiretraLoginManager getLoginManager() {
        // Each of these overrides swaps the base default for the app's own manager, so callers of
        // getLoginManager and the others get the full app behaviour.
        return AppLoginManager.getInstance();
    }

    @Override
    public BaseVerificationManager getVerificationManager() {
        return PhoneVerificationManager.getInstance();
    }

    @Override
    public BaseIdVerificationManager getIdVerificationManager() {
        return new IdVerificationManager();
    }

    @Override
    public BaseOnfidoManager getOnfidoManager() {
        return OnfidoManager.getInstance();
    }

    public void loadExternalLibsAndComponents() {

        if (loaded) {
            return;
        }

        loaded = true;

        FirebaseAppIndexingManagerImpl.setup();

        Fabric.with(this, new Crashlytics());

        initializeLeanplum();



        // Firebase requires persistence to be set before the database instance is used for
        // anything else, so this call comes before any reference is read, including those in
        // initializeFirebaseDatabaseConfigVariables.
        FirebaseDatabase.getInstance().setPersistenceEnabled(false);

        // The completion callback is empty, so nothing here waits on Account Kit being ready.
        AccountKit.initialize(this, new AccountKit.InitializeCallback() {
            @Override
            public void onInitialized() {

            }
        });

        // setupABTestingManager runs on the calling thread. getAdvId and
        // initializeFirebaseRemoteConfig hand their work to background tasks and return at once.
        setupABTestingManager();
        getAdvId();
        initializeFirebaseRemoteConfig();
    }

    /**
     * Does nothing for a logged-out user. Otherwise it reads the user's forcePhone flag once, for
     * example "/user/42/config/forcePhone" for numeric ID 42, and if that is true, opens phone
     * verification.
     */
    public void initializeFirebaseDatabaseConfigVariables() {
        if (getLoginManager().isUserLogged()) {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference reference = firebaseDatabase.getReference("/user/"+getLoginManager().getUserNumericID()+"/config/forcePhone");
            reference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Log.d("FirebaseVars", String.valueOf(dataSnapshot.getValue()));
                    // The instanceof check keeps a missing (null) or non-boolean value from
                    // reaching the unboxing cast. The login state is checked again because the
                    // answer arrives asynchronously and the user may have logged out in between.
                    if (dataSnapshot.getValue() instanceof Boolean && (boolean) dataSnapshot.getValue() && getLoginManager().isUserLogged() && !getLoginManager().getUser().getIsPhoneVerified()) {
                        Intent intent = new Intent(getApplicationContext(), FirebasePhoneVerificationActivity.class);
                        // NEW_TASK is needed because the activity is started from the application
                        // context rather than from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    private void initializeFirebaseRemoteConfig() {
        Log.d("RemoteConfig", "initializeFirebaseRemoteConfig");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A cache expiration of 0 makes every launch ask the server rather than reuse
                // cached values. A listener added without an executor runs on the main thread.
                FirebaseRemoteConfig.getInstance().fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Fetched values only become visible to getBoolean after they are
                            // activated, so this must come before the three reads below.
                            FirebaseRemoteConfig.getInstance().activateFetched();


                            // Each of the three flags, when true, logs one matching Facebook
                            // event. All three are read and logged independently, so several
                            // events can fire in one launch.
                            boolean predictToPost = FirebaseRemoteConfig.getInstance().getBoolean("predictToPost");
                            Log.d("RemoteConfig", "predictToPost " + predictToPost);
                            if (predictToPost)
                                FacebookTracker.getLogger().logEvent("PredictToPost");

                            boolean predictToMessage = FirebaseRemoteConfig.getInstance().getBoolean("predictToMessage");
                            Log.d("RemoteConfig", "predictToMessage " + predictToMessage);
                            if (predictToMessage)
                                FacebookTracker.getLogger().logEvent("PredictToMessage");

                            boolean predictToChurn = FirebaseRemoteConfig.getInstance().getBoolean("predictToChurn");
                            Log.d("RemoteConfig", "predictToChurn " + predictToChurn);
                            if (predictToChurn)
                                FacebookTracker.getLogger().logEvent("PredictToChurn");

                        } else {
                            // On failure, only a log line is written. Previously activated values
                            // stay in effect and no events are logged.
                            if (task.getException() != null)
                                Log.e("RemoteConfig", "task unsuccesfull: " + task.getException().getMessage());
                            else Log.e("RemoteConfig", "task unsuccesfull");
                        }
                    }
                });
            }
        });

    }


    /**
     * getAdvertisingIdInfo blocks and may not be called on the main thread, hence the background
     * task. The ID, or null when no info is returned, is stored under ADV_ID. Any listed exception
     * leaves the stored value as it was.
     */
    private void getAdvId() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MiretraApplication.this);
                    String advId = adInfo != null ? adInfo.getId() : null;
                    PreferencesManager.INSTANCE.
                            edit().
                            putString(ADV_ID, advId).
                            apply();
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                }
            }
        });
    }

    private void initializeLeanplum() {
        // NotificationChannel exists only from API 26, so older devices skip channel creation and
        // the customizers rely on builder defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
            NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, importance);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.RED);

            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The context, variable parsing, lifecycle callbacks, credentials and push customizer are
        // all configured before Leanplum.start, which comes last so the session starts with
        // everything in place.
        Leanplum.setApplicationContext(this);
        Parser.parseVariables(this);
        LeanplumActivityHelper.enableLifecycleCallbacks(this);
        Leanplum.setAppIdForProductionMode("YOUR_LEANPLUM_APP_ID", "YOUR_LEANPLUM_PRODUCTION_KEY");

        // The two overloads style the compat and framework builders the same way: app icon, red
        // light on 100 ms and off 1900 ms, and default sound and vibration. If the payload has an
        // "img1" URL, the image is downloaded synchronously and shown as a big picture.
        LeanplumPushService.setCustomizer(new LeanplumPushNotificationCustomizer() {
            @Override
            public void customize(NotificationCompat.Builder builder, Bundle bundle) {
                builder.setSmallIcon(R.drawable.logo_adoos_negativo)
                        .setLights(getResources().getColor(R.color.red), 100, 1900)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                Log.d("LeanplumPush", "setChannel");

                builder.setChannelId(ANDROID_CHANNEL_ID); // Channel ID

                if (bundle.getString("img1") != null) {
                    String url = bundle.getString("img1");
                    URL finalUrl = null;
                    try {
                        finalUrl = new URL(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return;
                    }
                    Bitmap bmp = null;
                    try {
                        // The connection is instrumented by Firebase Performance, so the download
                        // appears in network traces. try-with-resources closes the stream even
                        // when decoding fails.
                        try (InputStream in = ((URLConnection) FirebasePerfUrlConnection.instrument(finalUrl.openConnection())).getInputStream()) {
                            bmp = BitmapFactory.decodeStream(in);
                        }
                        NotificationCompat.BigPictureStyle s = null;
                        s = new NotificationCompat.BigPictureStyle();
                        s.bigPicture(bmp);
                        builder.setStyle(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void customize(Notification.Builder builder, Bundle bundle, @Nullable Notification.Style style) {
                builder.setSmallIcon(R.drawable.logo_adoos_negativo)
                        .setLights(getResources().getColor(R.color.red), 100, 1900)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                Log.d("LeanplumPush", "setChannel");

                // Unlike the compat builder above, the framework Notification.Builder has
                // setChannelId only from API 26, so the call is guarded here.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(ANDROID_CHANNEL_ID); // Channel ID
                }
                if (bundle.getString("img1") != null) {
                    String url = bundle.getString("img1");
                    URL finalUrl = null;
                    try {
                        finalUrl = new URL(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return;
                    }
                    Bitmap bmp = null;
                    try {
                        try (InputStream in = ((URLConnection) FirebasePerfUrlConnection.instrument(finalUrl.openConnection())).getInputStream()) {
                            bmp = BitmapFactory.decodeStream(in);
                        }
                        Notification.BigPictureStyle s = null;
                        s = new Notification.BigPictureStyle();
                        s.bigPicture(bmp);
                        builder.setStyle(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

        });
        Leanplum.start(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded by any later setup code.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public Resources getResources() {
        // Wraps resources so that Leanplum can serve its own values for them. If the wrapper
        // constructor throws a NullPointerException, the plain resources are returned instead.
        try {
            return new LeanplumResources(super.getResources());
        } catch (NullPointerException e) {
            return super.getResources();
        }
    }

    @Override
    public AbstractLoginDialog getLoginDialog() {
        return new LoginDialog();
    }

    @Override
    public DisplayAdFragment getDisplayAdOfferDownFragment() {
        return new AppDisplayAdFragment();
    }

    @Override
    public Intent getSettingsActivityIntent(Context context) {
        return new Intent(context, AppSettingsActivity.class);
    }

    @Nullable
    public Intent getMessagesActivityIntent(Context context) {
        return new Intent(context, FirestoreMessagesActivity.class);
    }

    @Override
    public void saveItemViewToFirebase(Item item) {
        // Only checks the login state. The result is not used and nothing is written.
        getLoginManager().isUserLogged();
    }

    @Override
    public BaseFirebaseTraceHelper getFirebaseTraceHelper() {
        return FirebaseTraceHelper.getInstance();
    }

    @Override
    public void backgroundPostToFacebook(ShareLinkContent shareLinkContent) {
        Log.d(getClass().getSimpleName(), "Facebook share: Sending post...");
        // ShareApi posts without showing any UI. The result is only logged, so callers learn
        // nothing about success, cancellation or error.
        ShareApi.share(shareLinkContent, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(MiretraApplication.class.getSimpleName(), "Facebook share: Success");
            }

            @Override
            public void onCancel() {
                Log.d(MiretraApplication.class.getSimpleName(), "Facebook share: Cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(MiretraApplication.class.getSimpleName(), error.getMessage());
            }
        });
    }

    @Override
    public int getForceIdentityLevel() {
        // A logged-out user always gets level 0, whatever was stored. Otherwise the value last
        // passed to setForceIdentityLevel is returned.
        if (!MiretraLoginManager.getInstance().isUserLogged()) {
            Log.d("forceIdentity", "getLevel: 0 (no logueado)");
            return 0;
        } else {
            Log.d("forceIdentity", "getLevel: " + forceIdentityLevel);
            return forceIdentityLevel;
        }
    }

    @Override
    public void openInPostAdTab(Context context) {
        // The intent is built with the application context but started from the given context.
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivityWithFooter on the stack is reused
        // and receives the intent in onNewIntent, and the "openInPostAd" extra tells it which tab
        // to show.
        Intent intent = new Intent(getContext(), MainActivityWithFooter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("openInPostAd", true);
        context.startActivity(intent);
    }

    @Override
    public void openInProfileTab(Context context) {
        // Works like openInPostAdTab, except that the "openInProfile" extra asks for the profile
        // tab.
        Intent intent = new Intent(getContext(), MainActivityWithFooter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("openInProfile", true);
        context.startActivity(intent);
    }

}
