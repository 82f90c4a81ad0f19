/*
 * Home state shown while offline. It swaps the main frame container's content for a
 * NoInternetFragment and forwards that fragment's connection-restored callback to the hosting
 * HomeFragment. It leaves the search and toolbar setup untouched, counts as a root state, has no
 * taxonomy ID, and its goBack returns true without doing anything else.
 */
package com.miretra.homestates;

import androidx.fragment.app.Fragment;

import com.miretra.activities.AbstractHomeActivity;
import com.miretra.fragments.HomeFragment;
import com.miretra.fragments.NoInternetFragment;
import com.miretra.home.R;
import com.miretra.listeners.OnConnectionRestoredListener;

public class Disconnected extends HomeState {
	
	public Disconnected(AbstractHomeActivity main, HomeState previousState) {
		super(main, previousState);
	}

	@Override
	public void loadView(final AbstractHomeActivity main) {
		try {
			NoInternetFragment disconnectedFragment = new NoInternetFragment();
			// The callback casts main to HomeFragment, so the host passed to loadView must be one
			// for the restored connection to reach it.
			disconnectedFragment.setOnConnectionRestoredListener(new OnConnectionRestoredListener() {
				@Override
				public void onConnectionRestored() {
					((HomeFragment) main).onConnectionRestored();
				}
			});
			((Fragment) main).getChildFragmentManager().beginTransaction().replace(R.id.main_frame_container, disconnectedFragment,
					"noInternet").commit();

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deploySearchConfiguration(AbstractHomeActivity main) {
	}

	@Override
	public void deployToolbarConfiguration(AbstractHomeActivity main) {
	}

	@Override
	public boolean goBack(AbstractHomeActivity main) {
		return true;
	}

	@Override
	public boolean isRootState() {
		return true;
	}

	@Override
	public String getTaxonomyID() {
		return null;
	}
}
