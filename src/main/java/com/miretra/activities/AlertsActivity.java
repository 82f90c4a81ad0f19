/*
 * Shows five tabs of alert lists in a ViewPager, each an AlertFragment built from a fixed tab
 * name. It also hosts three bottom panels (send message, call user, make offer) that the
 * IQuickMessage methods open and close. The panels share one frame: onCreate adds each one already
 * hidden, and each show method hides the other two before showing its own. On recreation the
 * fragments restored by the fragment manager are picked back up instead of being added again, and
 * back closes an open panel before leaving.
 */
package com.miretra.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.miretra.R;
import com.miretra.fragments.AlertFragment;
import com.miretra.fragments.CallUserPanelFragment;
import com.miretra.fragments.MakeOfferPanelFragment;
import com.miretra.fragments.SendMessagePanelFragment;
import com.miretra.interfaces.IQuickMessage;
import com.miretra.models.Item;

public class AlertsActivity extends TrackedActivity implements IQuickMessage {
    /**
     * Created or recovered in onCreate; the show and close methods dereference these without
     * checks, so they must not be called before onCreate has run.
     */
    private SendMessagePanelFragment sendMessagePanelFragment;
    private CallUserPanelFragment callUserPanelFragment;
    private MakeOfferPanelFragment makeOfferPanelFragment;

    private static final int NUMBER_OF_TABS = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupTabs();

        // After a configuration change the fragment manager has already restored the panels, and
        // reusing them avoids stacking duplicates in the frame. Setup stops here only when all
        // three are found; otherwise fresh instances are created and added.
        if (savedInstanceState != null) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof SendMessagePanelFragment) {
                    sendMessagePanelFragment = (SendMessagePanelFragment) f;
                } else if (f instanceof CallUserPanelFragment) {
                    callUserPanelFragment = (CallUserPanelFragment) f;
                } else if (f instanceof MakeOfferPanelFragment) {
                    makeOfferPanelFragment = (MakeOfferPanelFragment) f;
                }
            }
            if (sendMessagePanelFragment != null && callUserPanelFragment != null && makeOfferPanelFragment != null) {
                return;
            }
        }

        sendMessagePanelFragment = new SendMessagePanelFragment();
        callUserPanelFragment = new CallUserPanelFragment();
        makeOfferPanelFragment = new MakeOfferPanelFragment();

        // Each panel is added to the shared frame and hidden in the same transaction, so none is
        // visible at start.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.bottom_panel_slide_in,
                R.anim.bottom_panel_slide_in).add(R.id.panel_frame_msg, sendMessagePanelFragment).hide(sendMessagePanelFragment).commit();
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.bottom_panel_slide_in,
                R.anim.bottom_panel_slide_in).add(R.id.panel_frame_msg, callUserPanelFragment).hide(callUserPanelFragment).commit();
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.bottom_panel_slide_in,
                R.anim.bottom_panel_slide_in).add(R.id.panel_frame_msg, makeOfferPanelFragment).hide(makeOfferPanelFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hides the toolbar title and routes the close button inside the toolbar layout to
        // onBackPressed, so it follows the same panel-closing order.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        findViewById(R.id.tool_layout).findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        return true;
    }

    @Override
    public void onBackPressed() {
        // All three open checks read the same frame's visibility, so whenever the frame is visible
        // this first branch runs and closeMessagePanel is called.
        if (isMessagePanelOpen()) {
            closeMessagePanel();
        } else if (isCallUserPanelOpen()) {
            closeCallUserPanel();
        } else {
            super.onBackPressed();
        }
    }

    private void setupTabs() {
        ViewPager vPages = (ViewPager) findViewById(R.id.viewpager);
        // Keep every tab's page alive at once.
        vPages.setOffscreenPageLimit(NUMBER_OF_TABS);
        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
        vPages.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(vPages);
    }

    /**
     * Tab titles and fragment arguments both come from TABS, so the page count and the titles stay
     * in step.
     */
    private static class TabAdapter extends FragmentPagerAdapter {

        private static final String[] TABS = new String[]{"Iphone", "Samsung", "Ford", "Reloj", "Guitarra"};

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TABS.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TABS[position];
        }

        /**
         * Position 2, for example, builds AlertFragment.newInstance("Ford"); any position outside
         * 0–4 falls back to the first tab's name.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return AlertFragment.newInstance(TABS[0]);
                case 1:
                    return AlertFragment.newInstance(TABS[1]);
                case 2:
                    return AlertFragment.newInstance(TABS[2]);
                case 3:
                    return AlertFragment.newInstance(TABS[3]);
                case 4:
                    return AlertFragment.newInstance(TABS[4]);
                default:
                    return AlertFragment.newInstance(TABS[0]);

            }
        }
    }

    /**
     * Sets the item first, then hides the other two panels and shows this one in a single
     * transaction, before calling the fragment's own show().
     */
    @Override
    public void showCallUserPanel(Item item) {
        callUserPanelFragment.setItem(item);
        getSupportFragmentManager().beginTransaction().hide(sendMessagePanelFragment).hide(makeOfferPanelFragment).show(callUserPanelFragment).commit();
        callUserPanelFragment.show();
    }

    @Override
    public void showMessagePanel(Item item) {
        sendMessagePanelFragment.setItem(item);
        getSupportFragmentManager().beginTransaction().hide(callUserPanelFragment).hide(makeOfferPanelFragment).show(sendMessagePanelFragment).commit();
        sendMessagePanelFragment.show();
    }

    @Override
    public void showMakeOfferPanel(Item item) {

        makeOfferPanelFragment.setItem(item);
        getSupportFragmentManager().beginTransaction().hide(sendMessagePanelFragment).hide(callUserPanelFragment).show(makeOfferPanelFragment).commit();
        makeOfferPanelFragment.show();

    }

    /**
     * The fragment null check only matters before onCreate; visibility comes from the shared
     * frame, not from this particular panel.
     */
    @Override
    public boolean isMessagePanelOpen() {
        return sendMessagePanelFragment != null && findViewById(R.id.panel_frame_msg).getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isCallUserPanelOpen() {
        return callUserPanelFragment != null && findViewById(R.id.panel_frame_msg).getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isMakeOfferPanelOpen() {
        return makeOfferPanelFragment != null && findViewById(R.id.panel_frame_msg).getVisibility() == View.VISIBLE;
    }

    @Override
    public void closeMessagePanel() {
        sendMessagePanelFragment.hidePanel();
    }

    @Override
    public void closeCallUserPanel() {
        callUserPanelFragment.hidePanel();
    }

    @Override
    public void closeMakeOfferPanel() {
        makeOfferPanelFragment.hidePanel();
    }
}
