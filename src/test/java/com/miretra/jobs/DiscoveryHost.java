package com.miretra.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;

import com.miretra.AppHost;
import com.miretra.BaseApplication;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.fragments.AlgoliaItemsFragment;
import com.miretra.fragments.HomeFragment;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;
import com.miretra.utils.EventBusBuilder;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.PreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part for the discovery jobs (home feed, search, filters, browse, saved searches,
 * location): a fresh start of the app on an empty backend, the home screen reached from the
 * launcher, the system's answers to permission requests and to activities started for a result,
 * and the item titles a list shows.
 */
final class DiscoveryHost {

    /** The place the backend stand-in reports for any address (ip2location, search "via IP"). */
    static final double LISBON_LAT = 38.7223;
    static final double LISBON_LNG = -9.1393;
    static final double PORTO_LAT = 41.1579;
    static final double PORTO_LNG = -8.6291;

    private DiscoveryHost() {
    }

    /**
     * As a new install in a new process: the backend emptied and placed in Lisbon, the app's
     * settings empty, and the process-wide singletons that a new process would build again
     * (the logged user, the event bus, the location cache and its one IP lookup per process)
     * forgotten.
     */
    static void freshInstall() throws Exception {
        // A new process has no WorkManager yet; its start-up provider builds it again.
        WorkManagerImpl.setDelegate(null);
        AppHost.startBackend();
        LocalBackend.store().clear();
        LocalBackend.store().setPosition(LISBON_LAT, LISBON_LNG);
        PreferencesManager.INSTANCE.edit().clear().commit();
        AppHost.setStatic(MiretraLoginManager.class, "_instance", null);
        // A new event bus, without the screens of earlier tests registered on it.
        AppHost.setStatic(EventBus.class, "defaultInstance", null);
        setField(EventBusBuilder.INSTANCE, "busWrapper", null);
        GeolocationManager.INSTANCE.clearLastActualLocation();
        setField(GeolocationManager.INSTANCE, "IP2LOCATION_REQUESTED", Boolean.FALSE);
    }

    /**
     * Logs in with the app's login manager, with the code the Account Kit screen returns for the
     * e-mail typed; waits until the app holds the user.
     */
    static void logIn(Activity activity, final String email) throws Exception {
        final MiretraLoginManager manager = BaseApplication.getApplication().getLoginManager();
        manager.accountKitLoginAdoos("ak:" + email, activity);
        AppHost.waitFor(() -> manager.isUserLogged() && email.equals(manager.getUser().getEmail()), 10000);
        AppHost.idle(500);
    }

    /** The app's location service, on which the device's position fixes arrive. */
    static LocationManager locationManager() throws Exception {
        Field field = GeolocationManager.class.getDeclaredField("locationManager");
        field.setAccessible(true);
        return (LocationManager) field.get(GeolocationManager.INSTANCE);
    }

    /** The device finds where it is: GPS and network fixes at the place given. */
    static void deviceAt(double latitude, double longitude) throws Exception {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(LocationManager.GPS_PROVIDER.equals(provider) ? 10 : 30);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager()).simulateLocation(fix);
        }
        AppHost.idle(200);
    }

    /** Grants the app the fine location permission, as the user does in the system dialog. */
    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Launches the app from the launcher and closes the first-run onboarding if it shows; gives
     * the home screen once its list shows {@code waitForTitle} (or at once when null).
     */
    static MainActivityWithFooter openHome(final String waitForTitle) throws Exception {
        final MainActivityWithFooter home = AppHost.startHome();
        if (waitForTitle != null) {
            AppHost.waitFor(() -> listedTitles(home).contains(waitForTitle), 10000);
        } else {
            AppHost.idle(500);
        }
        return home;
    }

    static HomeFragment homeFragment(FragmentActivity activity) {
        return ((MainActivityWithFooter) activity).getHomeFragment();
    }

    /**
     * Answers the permission request the activity made last (the system dialog), with the
     * permission granted or refused; with {@code askAgainAllowed} false the refusal carries
     * "don't ask again".
     */
    static void answerPermissionRequest(Activity activity, boolean granted, boolean askAgainAllowed) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        }
        for (String permission : request.requestedPermissions) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !granted && askAgainAllowed);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        AppHost.idle(300);
    }

    /**
     * The activity on top finished with a result: the system brings back the activity below that
     * started it for a result and hands it the result. Gives the one below.
     */
    static Activity finishWithResult(Activity caller, Activity finished) {
        ShadowActivity finishedShadow = shadowOf(finished);
        ShadowActivity.IntentForResult request = null;
        ShadowActivity.IntentForResult candidate;
        while ((candidate = shadowOf(caller).getNextStartedActivityForResult()) != null) {
            if (candidate.intent.getComponent() != null && candidate.intent.getComponent().getClassName()
                    .equals(finished.getClass().getName())) {
                request = candidate;
            }
        }
        Activity below = AppHost.back();
        if (request != null && finishedShadow.getResultCode() != 0) {
            shadowOf(caller).receiveResult(request.intent, finishedShadow.getResultCode(), finishedShadow.getResultIntent());
            AppHost.idle(200);
        }
        return below;
    }

    /**
     * Waits, as a user looking at a listing does, until it has stopped loading: no page of it is
     * on its way and its category facets (the last answer a listing asks for) have come.
     */
    static void settle(Activity home) throws Exception {
        final HomeFragment fragment = homeFragment((FragmentActivity) home);
        Field pending = AlgoliaItemsFragment.class.getDeclaredField("pendingPageRequests");
        pending.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        Object facets;
        boolean loading;
        do {
            facets = fragment.getItemsFragment().getFacetedCategories();
            AppHost.idle(700);
            loading = pending.getInt(fragment.getItemsFragment()) > 0
                    || fragment.getItemsFragment().getFacetedCategories() != facets;
        } while (loading && System.currentTimeMillis() < end);
    }

    /** Opens the browse drawer with the toolbar's navigation button, as in the full listing. */
    static void openDrawer(Activity home) {
        ViewGroup toolbar = home.findViewById(com.miretra.R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        slide(home);
    }

    /** Opens the filters drawer with the toolbar's filters button. */
    static void openFilters(Activity home) {
        home.findViewById(com.miretra.R.id.action_filters).performClick();
        slide(home);
    }

    /** Opens the search sheet with its floating button. */
    static void openSearchSheet(Activity home) {
        home.findViewById(com.miretra.R.id.search_fab).performClick();
        slide(home);
    }

    /**
     * Half a second of frames on the screen, so a drawer or sheet ends its slide: the clock moves
     * a frame at a time and the window is drawn, as the display does.
     */
    static void slide(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
        AppHost.idle(100);
    }

    /** Scrolls the list to the row showing {@code text} and gives it, or null when none does. */
    static View row(RecyclerView list, String text) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppHost.idle(20);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (listedTitles(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The item titles among {@code known} that the list under {@code view} shows, in order. */
    static List<String> listedTitles(View view, String... known) {
        List<String> texts = AppHost.texts(view);
        if (known.length == 0) {
            return texts;
        }
        List<String> titles = new ArrayList<>();
        for (String text : texts) {
            if (Arrays.asList(known).contains(text)) {
                titles.add(text);
            }
        }
        return titles;
    }

    /** The texts the home's current listing (full listing or search results) shows. */
    static List<String> listedTitles(Activity home, String... known) {
        HomeFragment fragment = homeFragment((FragmentActivity) home);
        if (fragment == null || fragment.getItemsFragment() == null || fragment.getItemsFragment().getView() == null) {
            return new ArrayList<>();
        }
        return listedTitles(fragment.getItemsFragment().getView(), known);
    }

    /** A second seller (the seeded items are Ana's), for the items a test adds. */
    static BackendStore.StoredUser seller() {
        return LocalBackend.store().addUser("Rui", "Seller", null);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
