/*
 * While a user is logged in, adds a leading tab ahead of the BrowseTabAdapter tabs. The
 * constructor inserts its title and an empty subtitle at index 0, getTabsOffset reports the extra
 * tab, and getItem returns a FollowingFragment for position 0; logged out, every call goes to the
 * parent.
 */
package com.miretra.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.fragments.FollowingFragment;
import com.miretra.models.WrappedQuery;
import com.miretra.utils.AppLoginManager;

import java.util.List;

public class BrowseAppTabAdapter extends BrowseTabAdapter {

    public BrowseAppTabAdapter(FragmentManager fm, List<WrappedQuery> allTabs) {
        super(fm, allTabs);
        if (AppLoginManager.getInstance().isUserLogged()) {
            tabsTitles.add(0, BaseApplication.getApplication().getString(R.string.MYUEGH));
            tabsSubtitles.add(0, "");
        }
    }

    @Override
    public int getTabsOffset() {
        // Login state is read on each call rather than stored.
        return AppLoginManager.getInstance().isUserLogged() ? 1 : 0;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0 && AppLoginManager.getInstance().isUserLogged()) {
            return new FollowingFragment();
        }
        return super.getItem(position);
    }

}
