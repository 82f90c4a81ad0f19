/*
 * Drives the main activity's bottom navigation by swapping which tab fragment is shown in the
 * content container, and shows a timed tooltip anchored over the bottom bar. setListeners must run
 * before any method that touches bottomNavigationView, since it looks the view up and installs the
 * item-selected listener. Most entry points (checkOpenInTab, refreshHomeTab, onBackPressed, the
 * event handlers) only set the selected item id and let that listener route to showRootFragment.
 * Event-bus subscribers set flags that make the next browse selection rebuild its fragment, and
 * replace the profile fragment after log-in. currentFragments and isHomeVisible are shared state
 * recording which tab fragment is on screen.
 */
package com.miretra.helpers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.MainActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.events.FiltersApplianceEvent;
import com.miretra.events.FiltersChangeLocationEvent;
import com.miretra.events.GoToPostAdFooterEvent;
import com.miretra.events.GoToProfileFooterEvent;
import com.miretra.events.LoggingEvent;
import com.miretra.events.MostVisitedCategoriesUpdatedEvent;
import com.miretra.events.ScrollToTopEvent;
import com.miretra.fragments.BrowseAppFragment;
import com.miretra.fragments.BrowseFragment;
import com.miretra.fragments.HomeFragment;
import com.miretra.fragments.MessagesAndNotificationsFragment;
import com.miretra.fragments.NotLoggedProfileFragment;
import com.miretra.fragments.PostAdInitialFragment;
import com.miretra.fragments.PrivateProfileWithTabsFragment;
import com.miretra.interfaces.IdVerificationListener;
import com.miretra.utils.DateUtils;
import com.miretra.utils.EventBusBuilder;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FooterController {

    /**
     * Minimum whole-day gap between tooltip showings; with the last showing 1 day ago
     * isItTimeToShowTooltip returns false, with 2 days it returns true.
     */
    private static final int TIME_TO_SHOW_TOOLTIP_AGAIN_IN_DAYS = 2;

    /**
     * Tab fragments are created up front and reused through hide and show, so each keeps its state
     * between tab switches; homeFragment, browseFragment and profileFragment are replaced in
     * refreshHomeTab, the browse case and onLoggingEvent.
     */
    private HomeFragment homeFragment = new HomeFragment();
    private BrowseFragment browseFragment = new BrowseAppFragment();
    private MessagesAndNotificationsFragment messagesFragment = new MessagesAndNotificationsFragment();
    private PrivateProfileWithTabsFragment profileFragment = new PrivateProfileWithTabsFragment();
    private NotLoggedProfileFragment notLoggedProfileFragment = new NotLoggedProfileFragment();

    /**
     * Holds the fragment last shown by showRootFragment, at most one entry after a successful
     * call; it lists what to hide before the next tab is shown, and onBackPressed reads its first
     * element.
     */
    private List<Fragment> currentFragments = new ArrayList<>();

    private MainActivity activity;
    private BottomNavigationView bottomNavigationView;

    /**
     * Read only by setListeners, which hands it to checkOpenInTab to choose the starting tab.
     */
    private Intent intent;

    /**
     * Starts true and is recomputed in showRootFragment and in the back-stack listener in
     * setListeners.
     */
    private boolean isHomeVisible = true;
    /**
     * These three flags are set by the event subscribers below and all cleared together when the
     * browse tab rebuilds its fragment.
     */
    private boolean mostVisitedCategoriesUpdated = false;
    private boolean locationUpdated = false;
    private boolean filtersUpdated = false;
    /**
     * Built on the first successful issueTooltipAppearance and reused afterwards.
     */
    private SimpleTooltip tooltip;


    public FooterController(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
        EventBusBuilder.INSTANCE.getBusWrapper().register(this);
    }

    /**
     * Extras are checked in order, so an intent carrying both openInPostAd and openInLogin opens
     * the sell tab; a null intent or one with no matching extra opens home. Setting the selected
     * id fires the listener from setListeners, which shows the fragment.
     */
    public void checkOpenInTab(@Nullable Intent intent){
        if (intent == null){
            bottomNavigationView.setSelectedItemId(R.id.action_home);
        } else {
            if(intent.hasExtra("openInPostAd")){
                bottomNavigationView.setSelectedItemId(R.id.action_sell);
            } else if (intent.hasExtra("openInLogin")){
                bottomNavigationView.setSelectedItemId(R.id.action_profile);
            } else if (intent.hasExtra("openInBrowse")){
                bottomNavigationView.setSelectedItemId(R.id.action_browse);
            } else if (intent.hasExtra("openInProfile")){
                bottomNavigationView.setSelectedItemId(R.id.action_profile);
            } else {
                bottomNavigationView.setSelectedItemId(R.id.action_home);
            }
        }
    }

    /**
     * Arguments are attached before the new fragment is added, which the framework requires;
     * selecting home then shows it through the listener.
     */
    public void refreshHomeTab(@Nullable Bundle bundle) {
        homeFragment = new HomeFragment();
        if (bundle != null) {
            homeFragment.setArguments(bundle);
        }
        bottomNavigationView.setSelectedItemId(R.id.action_home);
    }

    public void setListeners() {
        // Recomputes isHomeVisible after back-stack changes by looking up home by tag; the tag is
        // the class simple name that showRootFragment uses when adding.
        activity.getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        Fragment frag = activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getSimpleName());
                        isHomeVisible = false;
                        if(frag != null && frag.isVisible()) {
                            isHomeVisible = true;
                        }
                    }
                });

        bottomNavigationView = activity.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                MiretraLoginManager loginManager = ((BaseApplication)activity.getApplication()).getLoginManager();
                // Every selection restores the bottom layout, which
                // areTooltipVisibilityConditionsMet also checks.
                activity.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);

                switch (item.getItemId()) {
                    case R.id.action_home: {
                        // While this listener runs, getSelectedItemId still returns the previous
                        // tab, so this branch is a reselection of home: it returns home to its
                        // root state, or if already at root scrolls the list to position 0, and
                        // posts ScrollToTopEvent on the default bus either way.
                        if (bottomNavigationView.getSelectedItemId() == R.id.action_home
                                && homeFragment != null && homeFragment.getHomeState() != null) {
                            if (!homeFragment.getHomeState().isRootState()) {
                                homeFragment.showRootState();
                            } else if (homeFragment.getView() != null){
                                RecyclerView recyclerView = homeFragment.getView().findViewById(R.id.mainv2_postlist_container);
                                if (recyclerView != null) {
                                    recyclerView.smoothScrollToPosition(0);
                                }
                            }
                            EventBus.getDefault().post(new ScrollToTopEvent());
                        } else {
                            // Arriving from another tab shows home and restarts its firebase
                            // action, pairing with the stopFirebaseAction call made when leaving
                            // home.
                            showRootFragment(homeFragment);
                            if(homeFragment != null) {
                                homeFragment.restartFirebaseAction();
                            }
                        }
                    }
                    break;
                    default: {
                        // Leaving home for any other tab stops home's firebase action.
                        if (bottomNavigationView.getSelectedItemId() == R.id.action_home && homeFragment != null) {
                            homeFragment.stopFirebaseAction();
                        }
                        switch (item.getItemId()) {
                            case R.id.action_browse:
                                // When any flag is set, the browse fragment is rebuilt: the old
                                // one is removed synchronously, allowing state loss, so the new
                                // one can be added under the same tag, and dropping it from
                                // currentFragments keeps showRootFragment from hiding a removed
                                // fragment.
                                if(mostVisitedCategoriesUpdated || locationUpdated || filtersUpdated){
                                    Log.d(FooterController.class.getSimpleName(), "mostVisited updated");
                                    BrowseFragment oldBrowseFragment = browseFragment;
                                    browseFragment = new BrowseAppFragment();
                                    if (oldBrowseFragment.isAdded()) {
                                        activity.getSupportFragmentManager().beginTransaction().remove(oldBrowseFragment).commitNowAllowingStateLoss();
                                    }
                                    currentFragments.remove(oldBrowseFragment);
                                    mostVisitedCategoriesUpdated = false;
                                    locationUpdated = false;
                                    filtersUpdated = false;
                                }
                                showRootFragment(browseFragment);
                                break;
                            case R.id.action_sell:
                                // Logged-out users get a new PostAdInitialFragment straight away;
                                // logged-in users first get an identity level, and if verification
                                // is needed a verification screen is started for a result and no
                                // fragment is shown.
                                if (!loginManager.isUserLogged()) {
                                    TrackersManager.INSTANCE.trackEvent("postFunnel1Button", null);
                                    showRootFragment(new PostAdInitialFragment());
                                } else {
                                    ((BaseApplication)activity.getApplication()).getIdVerificationManager().requestForceIdentityLevel(new IdVerificationListener() {
                                        @Override
                                        public void onForceIdLevel(@Nullable Integer level) {
                                            if (BaseApplication.getApplication().getIdVerificationManager().shouldAskVerification(level)) {
                                                BaseApplication.getApplication().getIdVerificationManager().startVerificationForResult(activity, level);
                                            } else {
                                                showRootFragment(new PostAdInitialFragment());
                                                // The callback may arrive after the earlier
                                                // visibility call, so the bottom layout is made
                                                // visible again here.
                                                activity.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });

                                }
                                break;
                            case R.id.action_messages:
                                showRootFragment(messagesFragment);
                                break;
                            case R.id.action_profile:
                                // Same flow as sell, but reusing the single profileFragment and
                                // showing notLoggedProfileFragment to logged-out users.
                                if (!loginManager.isUserLogged()) {
                                    showRootFragment(notLoggedProfileFragment);
                                } else {
                                    ((BaseApplication)activity.getApplication()).getIdVerificationManager().requestForceIdentityLevel(new IdVerificationListener() {
                                        @Override
                                        public void onForceIdLevel(@Nullable Integer level) {
                                            if (BaseApplication.getApplication().getIdVerificationManager().shouldAskVerification(level)) {
                                                BaseApplication.getApplication().getIdVerificationManager().startVerificationForResult(activity, level);
                                            } else {
                                                showRootFragment(profileFragment);
                                                activity.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                                break;
                        }
                    }
                }

                // Runs after every selection: ends the profile action mode, resets home's view
                // translations and drawer, then records a screen view. Returning true lets the
                // view mark the item as selected.
                if (profileFragment != null) {
                    profileFragment.finishActionMode();
                }
                if (homeFragment != null) {
                    homeFragment.resetViewsTranslation();
                    if (homeFragment.getDrawerLayout() != null) {
                        homeFragment.getDrawerLayout().closeDrawers();
                    }
                }
                TrackersManager.INSTANCE.trackScreen(activity, null);

                return true;
            }
        });
        // Called last so the listener is already installed and the starting tab's fragment is
        // shown through it.
        checkOpenInTab(intent);
    }

    public void showHomeFragment() {
        bottomNavigationView.setSelectedItemId(R.id.action_home);
    }

    /**
     * All fragments in currentFragments are hidden in the same transaction that adds or shows the
     * target, and commitNow applies it synchronously so isAdded is accurate on the next call.
     * Example: browse shown, messages selected for the first time: browse is hidden, messages is
     * added with tag "MessagesAndNotificationsFragment", and currentFragments becomes [messages].
     * If commitNow throws, the exception is printed and currentFragments and isHomeVisible keep
     * their old values.
     */
    public void showRootFragment(Fragment fragment) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment1 : currentFragments) {
            Log.d(this.getClass().getSimpleName(), "HIDE " + fragment1.getClass().getSimpleName());
            transaction.hide(fragment1);
        }
        try {
            if (!fragment.isAdded()) {
                loadArguments(fragment);
                // The tag is the class simple name, which the back-stack listener relies on to
                // find home.
                transaction.add(R.id.content_container, fragment, fragment.getClass().getSimpleName()).commitNow();
                Log.d(this.getClass().getSimpleName(), "ADD " + fragment.getClass().getSimpleName());
            } else {
                transaction.show(fragment).commitNow();
                Log.d(this.getClass().getSimpleName(), "SHOW " + fragment.getClass().getSimpleName());
            }
            currentFragments.clear();
            currentFragments.add(fragment);
            isHomeVisible = fragment == homeFragment;
        } catch (NullPointerException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void loadArguments(Fragment fragment) {
        fragment.setArguments(fragment.getArguments());
    }

    /**
     * Handles the back button for the tab fragments.
     *
     * @return false if no tab fragment is shown, else true
     */
    public boolean onBackPressed() {
        // Returns false only before any tab was shown.
        if (!currentFragments.isEmpty()) {
            if (currentFragments.get(0).equals(homeFragment)) {
                homeFragment.onBackPressed();
            } else {
                //Go back to the home tab when the back button is pressed from other tabs
                bottomNavigationView.setSelectedItemId(R.id.action_home);
            }
            // True tells the caller the back press was consumed.
            return true;
        } else {
            return false;
        }
    }

    public int getSelectedItemId() {
        return bottomNavigationView.getSelectedItemId();
    }

    public HomeFragment getHomeFragment() {
        return homeFragment;
    }

    public BrowseFragment getBrowseFragment() {
        return browseFragment;
    }

    public PrivateProfileWithTabsFragment getProfileFragment() {
        return profileFragment;
    }

    /**
     * Returns early until the tooltip interval has passed. On the very first showing the attempt
     * is posted to the window's root view with a 2000 ms delay; later showings are tried at once.
     */
    public void showTooltip() {
        if (!isItTimeToShowTooltip()) {
            return;
        }

        int delay = 0;

        // The tooltip has never been shown:  Show after a short delay
        if(PreferencesManager.INSTANCE.read().getLong("lastTooltipTime", 0) == 0) {
            delay = 2000;
            Runnable r = new Runnable() {
                public void run() {
                    Log.d("tooltip","issue on UI");
                    issueTooltipAppearance();
                }
            };
            activity.getWindow().getDecorView().getRootView().postDelayed(r, delay);

            // The tooltip has been shown before. Can show it now.
        } else {
            Log.d("tooltip","issue");
            issueTooltipAppearance();
        }
    }

    /**
     * Shows the tooltip anchored to tooltip_container only when the visibility conditions hold,
     * stores the show time, and schedules a dismissal 8000 ms later. If the conditions fail or
     * building or showing throws, isTooltipPending is stored as true; the show time is written
     * only after tooltip.show() returns, so a failed attempt does not start the two-day wait.
     */
    private void issueTooltipAppearance() {
        if (areTooltipVisibilityConditionsMet()) {
            try {
                // A missing anchor view returns silently without storing isTooltipPending.
                final View view = activity.findViewById(R.id.tooltip_container);
                if(view == null)
                    return;
                if(tooltip == null) {
                    Log.d("tooltip","new");
                    tooltip = new SimpleTooltip.Builder(activity)
                            .anchorView(view)
                            .contentView(R.layout.layout_tooltip_sell)
                            .animated(true)
                            .animationPadding(7)
                            .animationDuration(650)
                            .gravity(Gravity.TOP)
                            .transparentOverlay(true)
                            .arrowColor(ContextCompat.getColor(activity,R.color.orange))
                            .arrowDirection(3)
                            .dismissOnOutsideTouch(false)
                            .build();
                }
                tooltip.show();
                updateLastTooltipDate();

                // The delayed dismissal catches IllegalArgumentException from dismiss so it does
                // not propagate out of the posted runnable.
                Runnable r = new Runnable() {
                    public void run() {
                        if (tooltip != null) {
                            Log.d("tooltip dismiss", "OK");
                            try {
                                tooltip.dismiss();
                                Log.d("tooltip dismiss", "OK");
                            } catch(IllegalArgumentException e) {
                                Log.d("tooltip dismiss", "exception");
                                e.printStackTrace();
                            }
                        } else {
                            Log.d("tooltip dismiss", "null");
                        }
                    }
                };
                activity.getWindow().getDecorView().getRootView().postDelayed(r, 8000);

            } catch (IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
                PreferencesManager.INSTANCE.edit().putBoolean("isTooltipPending",true).apply();
            }
        } else {
            PreferencesManager.INSTANCE.edit().putBoolean("isTooltipPending",true).apply();
        }
    }

    /**
     * All four must hold: home is visible, the bottom layout is visible, home's items fragment
     * exists, and it reports at least one result.
     */
    private boolean areTooltipVisibilityConditionsMet() {
        boolean result = isHomeVisible && activity.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE && getHomeFragment().getItemsFragment() != null && getHomeFragment().getItemsFragment().getNumberOfResults() > 0;
        Log.d("tooltip", "Conditions met: " + result);
        return result;
    }

    /**
     * Example: a stored time 3 days back gives timeElapsed 3, and 3 >= 2 returns true; a stored 0
     * returns true whatever the difference.
     */
    private boolean isItTimeToShowTooltip() {
        long lastTimeMillis = PreferencesManager.INSTANCE.read().getLong("lastTooltipTime", 0);
        long timeElapsed = DateUtils.getDaysDifference(new Date(lastTimeMillis), new Date());
        Log.d("tooltip", "timeElapsed: " + timeElapsed + ", required time: " + TIME_TO_SHOW_TOOLTIP_AGAIN_IN_DAYS);
        return (lastTimeMillis == 0 || timeElapsed >= TIME_TO_SHOW_TOOLTIP_AGAIN_IN_DAYS);
    }

    private void updateLastTooltipDate() {
        PreferencesManager.INSTANCE.edit().putLong("lastTooltipTime", new Date().getTime()).apply();
    }

    public boolean isShowingTooltip(){
        return (tooltip != null && tooltip.isShowing());
    }

    /**
     * Any RuntimeException from dismiss is caught and printed.
     */
    public void hideTooltip() {
        try {
            if (tooltip != null && tooltip.isShowing()) {
                tooltip.dismiss();
            }
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    /**
     * These three handlers run on the posting thread and only set flags, which the browse case
     * reads on the next browse selection.
     */
    @Subscribe
    public void onEvent(MostVisitedCategoriesUpdatedEvent event) {
        mostVisitedCategoriesUpdated = true;
    }

    @Subscribe
    public void onEvent(FiltersChangeLocationEvent event) {
        locationUpdated = true;
    }

    @Subscribe
    public void onEvent(FiltersApplianceEvent event) {
        filtersUpdated = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggingEvent(final LoggingEvent event) {
        // Only LOG_IN replaces the profile fragment, so the next profile selection adds a fresh
        // instance rather than showing the earlier one.
        if(event.loggingAction.equals(LoggingEvent.LoggingAction.LOG_IN)){
            profileFragment = new PrivateProfileWithTabsFragment();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoToProfileEvent(GoToProfileFooterEvent event) {
        showProfileFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoToPostAdEvent(GoToPostAdFooterEvent event) {
        showPostAdFragment();
    }

    /**
     * Selecting home first means the sell selection always starts from the home tab, so the
     * default branch stops home's firebase action, and the sell flow reruns even if sell was
     * already selected.
     */
    private void showPostAdFragment() {
        bottomNavigationView.setSelectedItemId(R.id.action_home);
        bottomNavigationView.setSelectedItemId(R.id.action_sell);
    }

    /**
     * Same two-step selection as showPostAdFragment, ending on the profile tab.
     */
    private void showProfileFragment() {
        bottomNavigationView.setSelectedItemId(R.id.action_home);
        bottomNavigationView.setSelectedItemId(R.id.action_profile);
    }
}
