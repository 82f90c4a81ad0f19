/*
 * Fills a view pager with a single messages fragment.
 */
package com.miretra.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.miretra.fragments.FirestoreMessagesFragment;

public class MessagesLikesTabsAdapter extends FragmentPagerAdapter {

  private String[] tabs;

  public MessagesLikesTabsAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public Fragment getItem(int position) {
    // Builds a new FirestoreMessagesFragment for any position. With a count of one, only position
    // zero is asked for.
    return new FirestoreMessagesFragment();
  }

  @Override
  public int getCount() {
    return 1;
  }
}
