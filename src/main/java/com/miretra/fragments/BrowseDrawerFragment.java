/*
 * Navigation drawer content showing the user summary, shortcut rows and a list of searches.
 * SetupAdapterAsyncTask builds the searches adapter off the main thread from
 * BrowseDrawerListHelper, then attaches it to the RecyclerView. After that it refreshes the
 * adapter whenever the helper reports a built list. Search save and delete, last-search and login
 * events ask the helper to rebuild. The item-selected listener may arrive before or after the
 * adapter exists, so both paths share the fragment's lock.
 */
package com.miretra.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.BaseApplication;
import com.miretra.activities.SavedSearchesActivity;
import com.miretra.adapters.BrowseDrawerAdapter;
import com.miretra.constants.WebUrls;
import com.miretra.events.GoToPostAdFooterEvent;
import com.miretra.events.HomeDrawerItemListenerSetEvent;
import com.miretra.events.LastSearchesUpdateEvent;
import com.miretra.events.LoggingEvent;
import com.miretra.events.SavedSearchDeletedEvent;
import com.miretra.events.SearchSavedEvent;
import com.miretra.events.UserDataUpdateEvent;
import com.miretra.helpers.BrowseDrawerListHelper;
import com.miretra.home.R;
import com.miretra.interfaces.DrawerContent;
import com.miretra.interfaces.OnHomeDrawerItemSelectedListener;
import com.miretra.interfaces.OnSearchesListBuiltListener;
import com.miretra.models.User;
import com.miretra.models.WrappedQuery;
import com.miretra.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrowseDrawerFragment extends BaseFragment implements DrawerContent{


	/**
	 * Holds the fragment only through a WeakReference, so a pending task does not keep a destroyed
	 * fragment alive; each step re-reads the reference and stops on null.
	 */
	private static class SetupAdapterAsyncTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<BrowseDrawerFragment> fragmentWeakReference;
		SetupAdapterAsyncTask(BrowseDrawerFragment fragment){
			fragmentWeakReference = new WeakReference<>(fragment);
		}
		@Override
		protected Void doInBackground(Void... voids) {
			List<WrappedQuery> list =
					BrowseDrawerListHelper.INSTANCE.getSearchesList();
			BrowseDrawerFragment fragment = fragmentWeakReference.get();
			if(fragment!=null) {
				// Locks the same monitor as the synchronized onItemListenerSet. Either the
				// listener was stored first and is applied here, or the adapter already exists
				// when the event arrives, so the listener is never lost.
				synchronized (fragment) {
				fragment.adapter = new BrowseDrawerAdapter(fragment.getContext(), list);
				if (fragment.itemListener != null) {
					fragment.adapter.setOnItemSelectedListener(fragment.itemListener);
				}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			//The fragment may have been destroyed meanwhile
			final BrowseDrawerFragment fragment = fragmentWeakReference.get();
			if(fragment == null) return;

			// rootView is set in onCreateView before the task starts, so it is already present
			// when this runs on the UI thread.
			RecyclerView recyclerView = fragment.rootView
					.findViewById(R.id.searches_recycler);
			recyclerView.setLayoutManager(new LinearLayoutManager(fragment.getContext
					()));
			recyclerView.setAdapter(fragment.adapter);
			// The callback also goes through the weak reference, so the shared singleton helper
			// never refreshes a fragment that has been collected.
			BrowseDrawerListHelper.INSTANCE
					.setSearchListBuiltListener(new OnSearchesListBuiltListener() {
						@Override
						public void onSearchesListBuilt() {
							BrowseDrawerFragment current = fragmentWeakReference.get();
							if (current != null) current.adapter.notifyDataSetChanged();
						}
					});
		}
	}
	private View rootView;

	private DrawerLayout drawer;

	private OnHomeDrawerItemSelectedListener itemListener;
	/**
	 * The adapter used for the list
	 */
	private BrowseDrawerAdapter adapter;




	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_browse_drawer, container, false);

		// adapter stays null until doInBackground finishes, which is why onResume and
		// onItemListenerSet check it for null.
		new SetupAdapterAsyncTask(this).execute();

		// The user section is filled right away and does not wait for the searches list.
		setupUserDataLayout(BaseApplication.getApplication().getLoginManager().isUserLogged());
		setListeners();

		return rootView;

	}

	@Override
	public void onResume() {
		super.onResume();
		//Probably a bit heavy handed
		if (adapter != null) adapter.notifyDataSetChanged();

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSearchSaved(SearchSavedEvent searchSavedEvent){
		// Saving and deleting a search trigger the same rebuild of the shared searches list.
		BrowseDrawerListHelper.INSTANCE.buildList();
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSearchDeleted(SavedSearchDeletedEvent searchSavedEvent){
		BrowseDrawerListHelper.INSTANCE.buildList();
	}


	/**
	 * Every row closes the drawer first, but only if setDrawerLayout supplied one; drawer may
	 * still be null.
	 */
	private void setListeners() {
		rootView.findViewById(R.id.user_data_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (drawer != null) {
					drawer.closeDrawers();

				}
				((BaseApplication) BaseApplication.getApplication()).openInProfileTab(getContext());
				// When the drawer lives inside SavedSearchesActivity, that activity is finished
				// after the profile tab is opened.
				if (getActivity() instanceof SavedSearchesActivity) {
					getActivity().finish();
				}
			}
		});

		rootView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (drawer != null) {
					drawer.closeDrawers();
				}
			}
		});
		rootView.findViewById(R.id.post_ad_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (drawer != null) {
					drawer.closeDrawers();
				}
				busWrapper.post(new GoToPostAdFooterEvent());

			}
		});
		rootView.findViewById(R.id.feedback_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (drawer != null) {
					drawer.closeDrawers();
				}
				new FeedbackDialog(getContext()).show();

			}
		});

		rootView.findViewById(R.id.settings_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (drawer != null) {
					drawer.closeDrawers();
				}

				startActivity(((BaseApplication) BaseApplication.getApplication()).getSettingsActivityIntent(getActivity()));
			}
		});

		rootView.findViewById(R.id.help_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (drawer != null) {
					drawer.closeDrawers();
				}
				WebUrls.showHelpPage(getContext());
			}
		});
	}

	@Override
	public void setDrawerLayout(DrawerLayout drawer) {
		this.drawer = drawer;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLastSearchesUpdate(LastSearchesUpdateEvent lastSearchesUpdateEvent) {
		BrowseDrawerListHelper.INSTANCE.buildList();

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoginEvent(LoggingEvent loggingEvent) {
		BrowseDrawerListHelper.INSTANCE.buildList();
		// LOG_IN shows the logged-in layout; any other action shows the logged-out one.
		if(loggingEvent.loggingAction.equals(LoggingEvent.LoggingAction.LOG_IN)) {
			setupUserDataLayout(true);
		} else {
			setupUserDataLayout(false);
		}
	}

	@Subscribe
	public synchronized void onItemListenerSet(HomeDrawerItemListenerSetEvent homeDrawerItemListenerSetEvent){
		itemListener = homeDrawerItemListenerSetEvent.listener;
		if(adapter!=null){
			adapter.setOnItemSelectedListener(homeDrawerItemListenerSetEvent.listener);
		}
	}

	/**
	 * Feedback, settings and the item count are shown only to a logged-in user; a logged-out user
	 * gets the default avatar and name text.
	 */
	private void setupUserDataLayout(boolean isLogged){
		if (isLogged) {
			User user = ((BaseApplication) BaseApplication.getApplication()).getLoginManager().getUser();
			user.loadUserImage(((ImageView) rootView.findViewById(R.id.user_avatar)));
			((TextView) rootView.findViewById(R.id.user_name)).setText(user.getName());
			TextView countTextView = ((TextView) rootView.findViewById(R.id.user_items_count));
			// The ":1" placeholder in the string is replaced with the count; with 7 items, ":1"
			// becomes "7".
			countTextView.setText(getString(com.miretra.base.R.string.MIK64O).replace(":1", String.valueOf
					(user.getItemsCount())));
			countTextView.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.feedback_layout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.settings_layout).setVisibility(View.VISIBLE);
		} else {
			((RoundedImageView) rootView.findViewById(R.id.user_avatar)).setImageDrawable
					(ContextCompat.getDrawable
							(getContext(), com.miretra.base.R.drawable.user_profile));
			((TextView) rootView.findViewById(R.id.user_name)).setText(com.miretra.base.R.string.MT69YM);
			rootView.findViewById(R.id.user_items_count).setVisibility(View.GONE);

			rootView.findViewById(R.id.feedback_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.settings_layout).setVisibility(View.GONE);
		}
	}


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdate(UserDataUpdateEvent userDataUpdateEvent) {
    	// Updates only while someone is logged in, using the event's user. It shows
    	// getCompleteName rather than getName, and leaves the item count unchanged.
    	if (((BaseApplication) BaseApplication.getApplication()).getLoginManager()
			    .isUserLogged()) {
			User user = userDataUpdateEvent.getUser();
			user.loadUserImage(((ImageView) rootView.findViewById(R.id.user_avatar)));
			((TextView) rootView.findViewById(R.id.user_name)).setText(user.getCompleteName());
		}
    }
}
