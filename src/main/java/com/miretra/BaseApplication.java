/*
 * Serves as the shared Android Application base. onCreate stores the instance in a static field,
 * starts Amplitude tracking and picks the distance unit. Subclasses call setupABTestingManager to
 * register A/B tests, and each chosen alternative is sent to Amplitude as a user property. The
 * other methods are factory hooks that return default managers, dialogs, fragments and intents, or
 * do nothing; subclasses override them to supply their own. Other code reaches the running
 * instance through the static getApplication and getContext, which work only after onCreate has
 * assigned it.
 */
package com.miretra;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.facebook.share.model.ShareLinkContent;
import com.miretra.activities.SettingsActivity;
import com.miretra.fragments.AbstractLoginDialog;
import com.miretra.fragments.DisplayAdFragment;
import com.miretra.fragments.SimpleLoginDialog;
import com.miretra.helpers.BaseFirebaseTraceHelper;
import com.miretra.models.Item;
import com.miretra.utils.ABTestingManager;
import com.miretra.utils.BaseIdVerificationManager;
import com.miretra.utils.BaseOnfidoManager;
import com.miretra.utils.BaseVerificationManager;
import com.miretra.utils.DistanceManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;

import java.util.Locale;

public abstract class BaseApplication extends Application {

    public static final String ADV_ID = "advID";
    /**
     * Assigned in onCreate, and again by subclasses. Until then getApplication returns null and
     * getContext throws a NullPointerException.
     */
    protected static BaseApplication sApplication;
    protected static BaseApplication _instance;

    /**
     * Written by setForceIdentityLevel. The base getForceIdentityLevel ignores it and returns 0,
     * while a subclass may return it.
     */
    protected int forceIdentityLevel;

    public static BaseApplication getApplication() {
        return sApplication;
    }

    public static Context getContext() {
        return getApplication().getApplicationContext();
    }

    protected BaseApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate, so the static accessors point at this instance before
        // any later setup step runs.
        sApplication = this;
        Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(this);
        initDistanceManager();

        Amplitude.getInstance().setLogLevel(3);
    }

    protected void setupABTestingManager() {
        // Each test's weights add up to 1: four times 0.25, or three times 1 / 3D. The D suffix
        // forces double division, since the int expression 1 / 3 would be 0.
        ABTestingManager.initialize();
        // Registered before any test is added. Each selected alternative becomes an Amplitude user
        // property named "[ABTests] " plus the test name, for example "[ABTests] ViewMode" set to
        // "view_mode_wallapop".
        ABTestingManager.addListener(new ABTestingManager.ABSetListener() {
            @Override
            public void setTestData(ABTestingManager.ABTest abTest) {
                Log.d("ABTestingManager", "setTestData: " + abTest.getName() + " = " + abTest.getSelectedAlternative());

                Identify identify = new Identify().set("[ABTests] " + abTest.getName(), abTest.getSelectedAlternative().getName());
                Amplitude.getInstance().identify(identify);
            }
        });

        //PostRoute_and
        ABTestingManager.addTest(new ABTestingManager.ABTest("PostRoute_and",
                new ABTestingManager.ABAlternative("category_always", 0.25),
                new ABTestingManager.ABAlternative("category_initial", 0.25),
                new ABTestingManager.ABAlternative("photo_always", 0.25),
                new ABTestingManager.ABAlternative("photo_initial", 0.25)));

        //ViewMode
        ABTestingManager.addTest(new ABTestingManager.ABTest("ViewMode",
                new ABTestingManager.ABAlternative("view_mode_pinterest", 1 / 3D),
                new ABTestingManager.ABAlternative("view_mode_milanuncios", 1 / 3D),
                new ABTestingManager.ABAlternative("view_mode_wallapop", 1 / 3D)));

        //DistanceDefault
        ABTestingManager.addTest(new ABTestingManager.ABTest("DistanceDefault",
                new ABTestingManager.ABAlternative("distance_50km", 1 / 3D),
                new ABTestingManager.ABAlternative("distance_20km", 1 / 3D),
                new ABTestingManager.ABAlternative("distance_10km", 1 / 3D)));
    }

    public DisplayAdFragment getDisplayAdOfferDownFragment(){
        return new DisplayAdFragment();
    }

    /**
     * A stored "MetricSystem" preference always wins over the locale. Only when none is stored
     * does the country pick the value: 1 for "US", "UK" or "GB", 0 for any other country.
     */
    private void initDistanceManager() {
        if (PreferencesManager.INSTANCE.read().contains("MetricSystem")) {
            // The stored int is passed on unchanged. The default 0 is never used here, because
            // contains was checked first.
            DistanceManager.setMetricSystem(PreferencesManager.INSTANCE.read().getInt("MetricSystem", 0));
        } else {
            switch (Locale.getDefault().getCountry()) {
                case "US":
                case "UK":
                case "GB":
                    DistanceManager.setMetricSystem(1);
                    break;
                default:
                    DistanceManager.setMetricSystem(0);
                    break;
            }
        }
    }

    /**
     * Reads versionName for this package with no extra flags. If the package lookup fails, it
     * prints the stack trace and returns an empty string instead.
     */
    public String getVersionName() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }


    public MiretraLoginManager getLoginManager() {
        return MiretraLoginManager.getInstance();
    }

    public BaseVerificationManager getVerificationManager() {
        return BaseVerificationManager.getInstance();
    }

    public BaseIdVerificationManager getIdVerificationManager(){
        return new BaseIdVerificationManager();
    }

    public BaseOnfidoManager getOnfidoManager(){ return BaseOnfidoManager.getInstance(); }

    public AbstractLoginDialog getLoginDialog() {
        return new SimpleLoginDialog();
    }

    public Intent getSettingsActivityIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }


    /**
     * The base version always reports no unread messages, boxed as a Long.
     */
    public Long getUnreadMessagesCount(){
        return 0L;
    }

    public BaseFirebaseTraceHelper getFirebaseTraceHelper() {
        return BaseFirebaseTraceHelper.getInstance();
    }

    public void backgroundPostToFacebook(ShareLinkContent shareLinkContent) {
    }

    public void setForceIdentityLevel(int level) {
        this.forceIdentityLevel = level;
    }
    public int getForceIdentityLevel(){ return 0; }


    /**
     * The base version has no messages screen and returns null, so callers must check the result
     * before starting an activity with it.
     */
    @Nullable
    public Intent getMessagesActivityIntent(Context context) {
        return null;
    }

    public void openInPostAdTab(Context context){}

    public void saveItemViewToFirebase(Item item) {
    }

    public void openInProfileTab(Context context){}
}
