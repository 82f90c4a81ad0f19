package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.LocationSelectActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.SelectLocationOnMapActivity;
import com.miretra.services.FetchAddressIntentService;
import com.miretra.standin.LocalBackend;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the app takes the user's position from (the device with the location permission, the
 * IP address without it); the location chosen in LocationSelectActivity; the reverse
 * geocoding service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostGeocoder.class, BackgroundFilterShadow.class})
public class LocationJobsTest {

    private static final String PORTO_ITEM = "Porto kayak";
    private String[] known;

    @Before
    public void setUp() throws Exception {
        DiscoveryHost.freshInstall();
        String[] titles = AppHost.seedItems();
        LocalBackend.store().addItem(DiscoveryHost.seller(), PORTO_ITEM, "90", "EUR",
                DiscoveryHost.PORTO_LAT + 0.01, DiscoveryHost.PORTO_LNG, 1);
        known = new String[]{titles[0], titles[1], titles[2], PORTO_ITEM};
    }

    /**
     * Granted at the start, the device's first fix (Porto) replaces the IP's position (Lisbon)
     * as the list's centre.
     */
    @Test
    public void grantedPermissionListsItemsAroundTheDevice() throws Exception {
        final MainActivityWithFooter home = DiscoveryHost.openHome("Road bike carbon");
        assertEquals(Arrays.asList("Road bike carbon", "Grey corner sofa", "Blue smartphone 64GB"),
                DiscoveryHost.listedTitles(home, known));

        DiscoveryHost.answerPermissionRequest(home, true, true);
        // The grant reloads the list, and the list takes no new position while a load is under
        // way (AlgoliaItemsFragment.onRefresh): the fix comes once that load and the pages after
        // it have come.
        DiscoveryHost.settle(home);
        DiscoveryHost.deviceAt(DiscoveryHost.PORTO_LAT, DiscoveryHost.PORTO_LNG);
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).equals(Arrays.asList(PORTO_ITEM)), 10000);
        assertEquals(Arrays.asList(PORTO_ITEM), DiscoveryHost.listedTitles(home, known));
        assertEquals(View.GONE, barOf(home).getVisibility());
    }

    /**
     * Refused: the position comes from the IP lookup (here Porto), the bar asks again, and a
     * second "never ask again" opens the app's system settings page.
     */
    @Test
    public void refusedPermissionFallsBackToTheIpPositionAndLeadsToSettings() throws Exception {
        LocalBackend.store().setPosition(DiscoveryHost.PORTO_LAT, DiscoveryHost.PORTO_LNG);
        final MainActivityWithFooter home = DiscoveryHost.openHome(null);
        DiscoveryHost.answerPermissionRequest(home, false, false);
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).equals(Arrays.asList(PORTO_ITEM)), 10000);

        assertEquals(Arrays.asList(PORTO_ITEM), DiscoveryHost.listedTitles(home, known));
        assertEquals(DiscoveryHost.PORTO_LAT, PreferencesManager.INSTANCE.read().getFloat("ip2location_latitude", 0f), 0.001);
        assertEquals(View.VISIBLE, barOf(home).getVisibility());
        assertTrue(PreferencesManager.INSTANCE.read().getBoolean("neverAskLocationAgain", false));

        barOf(home).performClick();
        AppHost.idle(200);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the permission dialog asked for again
        }
        DiscoveryHost.answerPermissionRequest(home, false, false);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.miretra", settings.getDataString());
    }

    /**
     * The user picks a typed place in LocationSelectActivity (from the filters drawer) and the
     * list moves there; "my location" brings it back to the device's position.
     */
    @Test
    public void locationChosenInLocationSelectMovesTheList() throws Exception {
        DiscoveryHost.grantLocation();
        DiscoveryHost.deviceAt(DiscoveryHost.PORTO_LAT, DiscoveryHost.PORTO_LNG);
        final MainActivityWithFooter home = DiscoveryHost.openHome(PORTO_ITEM);

        LocationSelectActivity select = openLocationSelect(home);
        final EditText typed = select.findViewById(R.id.edit_text_location);
        typed.setText("Lisb");
        final RecyclerView suggestions = select.findViewById(R.id.list_locations_autocomplete);
        AppHost.waitFor(() -> suggestions.getChildCount() > 0, 10000);
        assertEquals("Lisbon, Portugal", ((TextView) suggestions.getChildAt(0).findViewById(R.id.row_location_item_text)).getText().toString());
        suggestions.getChildAt(0).performClick();
        assertTrue(AppHost.waitFor(select::isFinishing, 10000));
        DiscoveryHost.finishWithResult(home, select);

        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).equals(
                Arrays.asList("Road bike carbon", "Grey corner sofa", "Blue smartphone 64GB")), 10000);
        assertEquals(Arrays.asList("Road bike carbon", "Grey corner sofa", "Blue smartphone 64GB"),
                DiscoveryHost.listedTitles(home, known));
        assertEquals("Lisboa", ((TextView) home.findViewById(R.id.layout_change_location_text)).getText().toString());

        select = openLocationSelect(home);
        select.findViewById(R.id.btn_current_location).performClick();
        DiscoveryHost.finishWithResult(home, select);
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home, known).equals(Arrays.asList(PORTO_ITEM)), 10000);
        assertEquals(Arrays.asList(PORTO_ITEM), DiscoveryHost.listedTitles(home, known));
        assertFalse(PreferencesManager.INSTANCE.read().getBoolean("is_mock_location", true));

        select = openLocationSelect(home);
        select.findViewById(R.id.btn_select_on_map).performClick();
        // The map screen opens; its map (Play services) does not come up on this host.
        assertTrue(AppHost.follow(select) instanceof SelectLocationOnMapActivity);
    }

    /**
     * Started with the permission granted, GPS off and network location on, the app asks the
     * network provider for position updates (not the passive one, which only relays the fixes
     * other apps ask for).
     */
    @Test
    public void networkLocationIsListenedToWhenGpsIsOff() throws Exception {
        DiscoveryHost.grantLocation();
        LocationManager locationManager = DiscoveryHost.locationManager();
        boolean gpsWasOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkWasOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        ShadowLocationManager device = shadowOf(locationManager);
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        try {
            buildLocationManagerAsANewProcess();
            MainActivityWithFooter home = DiscoveryHost.openHome("Road bike carbon");

            List<String> listened = new ArrayList<>();
            for (String provider : locationManager.getAllProviders()) {
                if (!device.getLocationUpdateListeners(provider).isEmpty()) {
                    listened.add(provider);
                }
            }
            assertEquals(Arrays.asList(LocationManager.NETWORK_PROVIDER), listened);
            assertEquals(View.GONE, barOf(home).getVisibility());
        } finally {
            // Later tests find the manager not listening and the device's providers as they were.
            GeolocationManager.INSTANCE.stopListeningForLocationUpdates();
            device.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsWasOn);
            device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, networkWasOn);
        }
    }

    /**
     * The location manager as a process started with the permission already granted builds it:
     * it picks its provider with the permission, and the app's first position request starts the
     * listening there. The enum is built once per test JVM (by the set-up, before any grant), so
     * its construction is done again: what it listened to is dropped and the provider picked anew.
     */
    private static void buildLocationManagerAsANewProcess() throws Exception {
        GeolocationManager manager = GeolocationManager.INSTANCE;
        manager.stopListeningForLocationUpdates();
        Method bestProvider = GeolocationManager.class.getDeclaredMethod("getBestProvider");
        bestProvider.setAccessible(true);
        Field provider = GeolocationManager.class.getDeclaredField("provider");
        provider.setAccessible(true);
        provider.set(manager, bestProvider.invoke(manager));
    }

    private static LocationSelectActivity openLocationSelect(MainActivityWithFooter home) throws Exception {
        DiscoveryHost.settle(home);
        DiscoveryHost.openFilters(home);
        home.findViewById(R.id.layout_change_location).performClick();
        return (LocationSelectActivity) AppHost.follow(home);
    }

    /**
     * The post form's geocoding job gives "street, locality, admin area, country" for a known
     * position (code 0) and "error" (code 1) where no address is found.
     */
    @Test
    public void reverseGeocodingServiceAnswersTheAddressOrAnError() throws Exception {
        assertEquals(Arrays.asList("0", "Rua Augusta, Lisboa, Lisboa, Portugal"),
                geocode(DiscoveryHost.LISBON_LAT, DiscoveryHost.LISBON_LNG));
        assertEquals(Arrays.asList("1", "error"), geocode(0.5, -30.0));
    }

    /** Runs the service's job as JobIntentService does for one enqueued work item. */
    private static List<String> geocode(double latitude, double longitude) throws Exception {
        final List<String> answer = new ArrayList<>();
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        Intent work = new Intent();
        work.putExtra("location", location);
        work.putExtra("receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer.add(String.valueOf(resultCode));
                answer.add(resultData.getString("result"));
            }
        });
        FetchAddressIntentService service = Robolectric.buildService(FetchAddressIntentService.class).create().get();
        Method onHandleWork = FetchAddressIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);
        AppHost.waitFor(() -> !answer.isEmpty(), 10000);
        return answer;
    }

    private static View barOf(Activity home) {
        return home.findViewById(R.id.location_permissions_alert_bar);
    }
}
