package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.OnboardPostAdActivity;
import com.miretra.fragments.HomeFragment;
import com.miretra.fragments.NoInternetFragment;
import com.miretra.homestates.Disconnected;
import com.miretra.homestates.FullListing;
import com.miretra.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/**
 * Jobs of the app's shell: the first-run onboarding video, the footer tabs and the sell
 * tooltip and the offline handling of the home screen, each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShellJobsTest {

    private static final long WAIT = 10000;
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The first start plays the onboarding video over the home screen; the next does not. */
    @Test
    public void firstStartPlaysTheOnboardingVideoOnce() throws Exception {
        ShellSteps.freshInstall();
        AppHost.seedItems();

        Activity top = AppHost.startFromLauncher();
        assertTrue(top instanceof OnboardPostAdActivity);
        Player player = ((PlayerView) top.findViewById(R.id.video_view)).getPlayer();
        assertNotNull(player);
        assertEquals(Uri.parse(OnboardPostAdActivity.VIDEO_URL), player.getCurrentMediaItem().playbackProperties.uri);
        assertTrue(player.getPlayWhenReady());

        top.findViewById(R.id.btn_skip_bottom).performClick();
        assertTrue(top.isFinishing());
        assertTrue(AppHost.back() instanceof MainActivityWithFooter);

        assertTrue(AppHost.startFromLauncher() instanceof MainActivityWithFooter);
    }

    /**
     * The onboarding warns when the device is offline (and still sets up the video), and its
     * sell button opens the main screen on the Sell tab.
     */
    @Test
    public void onboardingWarnsOfflineAndItsSellButtonOpensTheSellTab() throws Exception {
        ShellSteps.freshInstall();
        ShellSteps.setOnline(false);
        Activity top = AppHost.startFromLauncher();
        assertTrue(top instanceof OnboardPostAdActivity);
        assertEquals(top.getString(R.string.MEKM2D), ShadowToast.getTextOfLatestToast());
        Player player = ((PlayerView) top.findViewById(R.id.video_view)).getPlayer();
        assertEquals(Uri.parse(OnboardPostAdActivity.VIDEO_URL), player.getCurrentMediaItem().playbackProperties.uri);

        ShellSteps.setOnline(true);
        top.findViewById(R.id.btn_postad).performClick();
        assertTrue(top.isFinishing());
        MainActivityWithFooter main = (MainActivityWithFooter) AppHost.follow(top);
        assertEquals(R.id.action_sell, main.getFooterController().getSelectedItemId());
        assertNotNull(ShellSteps.shown(main, "PostAdInitialFragment"));
    }

    /**
     * Each footer tab opens its screen in place of the home list; back from another tab
     * returns to Home.
     */
    @Test
    public void footerTabsOpenTheirScreens() throws Exception {
        ShellSteps.freshInstall();
        PreferencesManager.INSTANCE.edit().putBoolean("showOnboard", false).commit();
        final String[] titles = AppHost.seedItems();
        final MainActivityWithFooter home = (MainActivityWithFooter) AppHost.startFromLauncher();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains(titles[0]), WAIT));

        int[] tabs = {R.id.action_browse, R.id.action_sell, R.id.action_messages, R.id.action_profile};
        String[] screens = {"BrowseAppFragment", "PostAdInitialFragment", "MessagesAndNotificationsFragment",
                "NotLoggedProfileFragment"};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            AppHost.idle(200);
            assertEquals(tabs[i], home.getFooterController().getSelectedItemId());
            assertNotNull(screens[i], ShellSteps.shown(home, screens[i]));
            assertNull(ShellSteps.shown(home, "HomeFragment"));
            assertFalse(AppHost.texts(home).contains(titles[0]));
        }

        assertEquals(home, AppHost.back());
        assertEquals(R.id.action_home, home.getFooterController().getSelectedItemId());
        assertNotNull(ShellSteps.shown(home, "HomeFragment"));
        assertNull(ShellSteps.shown(home, "NotLoggedProfileFragment"));
        assertTrue(AppHost.texts(home).contains(titles[0]));
    }

    /**
     * The sell tooltip waits for results on the home list, shows (after its first delay),
     * closes itself, and shows again on a return to the app only when two days have passed.
     */
    @Test
    public void sellTooltipShowsOverResultsAtMostEveryTwoDays() throws Exception {
        ShellSteps.freshInstall();
        // A user past the first run: location allowed and Smart Lock declined earlier.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferencesManager.INSTANCE.edit().putBoolean("showOnboard", false)
                .putBoolean("smartlockRejected", true).commit();

        // No results: nothing shows, and the tooltip is left pending.
        ActivityController<MainActivityWithFooter> empty = openHome();
        AppHost.idle(1500);
        ShellSteps.passTime(2100);
        assertFalse(empty.get().isShowingTooltip());
        assertTrue(PreferencesManager.INSTANCE.read().getBoolean("isTooltipPending", false));
        assertEquals(0, PreferencesManager.INSTANCE.read().getLong("lastTooltipTime", 0));
        empty.pause().stop().destroy();

        final String[] titles = AppHost.seedItems();
        ActivityController<MainActivityWithFooter> controller = openHome();
        final MainActivityWithFooter home = controller.get();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains(titles[0]), WAIT));
        ShellSteps.passTime(2100);
        assertTrue(home.isShowingTooltip());
        long shownAt = PreferencesManager.INSTANCE.read().getLong("lastTooltipTime", 0);
        assertTrue(Math.abs(new Date().getTime() - shownAt) < 60000);
        ShellSteps.passTime(8000);
        assertFalse(home.isShowingTooltip());

        // The user leaves the app and comes back a day later, then two days later.
        controller.pause().stop();
        PreferencesManager.INSTANCE.edit().putLong("lastTooltipTime", new Date().getTime() - DAY - 1000).commit();
        controller.restart().resume();
        ShellSteps.passTime(2100);
        assertFalse(home.isShowingTooltip());

        controller.pause().stop();
        PreferencesManager.INSTANCE.edit().putLong("lastTooltipTime", new Date().getTime() - 2 * DAY - 1000).commit();
        controller.restart().resume();
        AppHost.idle(100);
        assertTrue(home.isShowingTooltip());
    }

    /**
     * When the connection drops, the home screen shows the no-internet screen in place of the
     * list; when it comes back, the list returns.
     */
    @Test
    public void homeShowsNoInternetWhileOfflineAndTheListWhenBack() throws Exception {
        ShellSteps.freshInstall();
        PreferencesManager.INSTANCE.edit().putBoolean("showOnboard", false).commit();
        final String[] titles = AppHost.seedItems();
        final MainActivityWithFooter home = openHomeWithResults(titles[0]);

        ShellSteps.setOnline(false);
        ShellSteps.broadcastConnectivity();
        HomeFragment homeFragment = home.getFooterController().getHomeFragment();
        assertTrue(homeFragment.getHomeState() instanceof Disconnected);
        assertNotNull(noInternetShown(homeFragment));
        assertFalse(AppHost.texts(home).contains(titles[0]));

        ShellSteps.setOnline(true);
        ShellSteps.broadcastConnectivity();
        assertTrue(homeFragment.getHomeState() instanceof FullListing);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains(titles[0]), WAIT));
        assertNull(noInternetShown(homeFragment));
    }

    /**
     * Started offline, the home screen opens on the no-internet screen; its retry button does
     * nothing while still offline, and brings the list back (with a message) once online.
     */
    @Test
    public void noInternetRetryWorksOnlyOnceOnline() throws Exception {
        ShellSteps.freshInstall();
        PreferencesManager.INSTANCE.edit().putBoolean("showOnboard", false).commit();
        final String[] titles = AppHost.seedItems();
        ShellSteps.setOnline(false);
        final MainActivityWithFooter home = (MainActivityWithFooter) AppHost.startFromLauncher();
        HomeFragment homeFragment = home.getFooterController().getHomeFragment();
        assertTrue(homeFragment.getHomeState() instanceof Disconnected);
        View retry = noInternetShown(homeFragment).getView().findViewById(R.id.retry_btn);

        ShadowToast.reset();
        retry.performClick();
        AppHost.idle(200);
        assertTrue(homeFragment.getHomeState() instanceof Disconnected);
        assertNull(ShadowToast.getLatestToast());

        ShellSteps.setOnline(true);
        retry.performClick();
        assertEquals(home.getString(R.string.MOBI6I), ShadowToast.getTextOfLatestToast());
        assertTrue(homeFragment.getHomeState() instanceof FullListing);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains(titles[0]), WAIT));
    }

    /** Opens the main screen as the splash does, keeping its lifecycle in the test's hands. */
    private static ActivityController<MainActivityWithFooter> openHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityWithFooter.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ActivityController<MainActivityWithFooter> controller =
                Robolectric.buildActivity(MainActivityWithFooter.class, intent).setup();
        AppHost.idle(200);
        return controller;
    }

    private static MainActivityWithFooter openHomeWithResults(final String title) throws Exception {
        final MainActivityWithFooter home = (MainActivityWithFooter) AppHost.startFromLauncher();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains(title), WAIT));
        return home;
    }

    private static NoInternetFragment noInternetShown(HomeFragment homeFragment) {
        AppHost.idle(100);
        NoInternetFragment fragment = (NoInternetFragment) homeFragment.getChildFragmentManager()
                .findFragmentByTag(NoInternetFragment.TAG);
        return fragment != null && fragment.isVisible() ? fragment : null;
    }
}
