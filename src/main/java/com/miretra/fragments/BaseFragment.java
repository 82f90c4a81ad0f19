/*
 * Base fragment that joins the shared event bus and the network-event monitor in onCreate and
 * leaves both in onDestroy. That way subclasses' @Subscribe methods get events for the fragment's
 * whole lifetime. It keeps the last known connectivity in isConnected and turns
 * ConnectivityChanged events into onConnectionLost or onConnectionRestored calls, but only when
 * the state actually changes. It also offers the instant-app install prompt.
 */
package com.miretra.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.pwittchen.networkevents.library.BusWrapper;
import com.github.pwittchen.networkevents.library.NetworkEvents;
import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;
import com.google.android.instantapps.InstantApps;
import com.miretra.utils.EventBusBuilder;
import com.miretra.utils.InternetConnectionManager;

import org.greenrobot.eventbus.Subscribe;

public class BaseFragment extends Fragment {

	protected BusWrapper busWrapper;
	protected NetworkEvents networkEvents;

	/**
	 * Seeded from InternetConnectionManager in onCreate; onEvent compares every status against it
	 * so each hook fires once per transition.
	 */
	private boolean isConnected;

	
	 @Override
	    public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	        busWrapper = EventBusBuilder.INSTANCE.getBusWrapper();

		 networkEvents = EventBusBuilder.INSTANCE.getNetworkEvents(getActivity()
				        .getApplicationContext(),
				        EventBusBuilder.NetworkEventsSettings.INTERNET_CHECK);

		 // Registering this on the bus also registers subclass @Subscribe methods, such as the
		 // ones in the drawer and browse fragments.
		 busWrapper.register(this);
		 networkEvents.register();
		 isConnected = InternetConnectionManager.INSTANCE.isThereConnection();
	    }
	 
	 @Override
	public void onDestroy() {

		Log.d("BusWrapper", "unregister");
			busWrapper.unregister(this);
			networkEvents.unregister();

		 // An OutOfMemoryError thrown by the framework's onDestroy is caught and printed instead
		 // of crashing; the bus and network monitor are already unregistered by then.
		 try{
			 super.onDestroy();
		 }catch (OutOfMemoryError e){
			 e.printStackTrace();
		 }
	}

	@Subscribe
	public final void onEvent(ConnectivityChanged event) {

		// Example: while connected, WIFI_CONNECTED_HAS_NO_INTERNET calls onConnectionLost and
		// clears the flag; a later OFFLINE then does nothing. Any status not listed is treated as
		// lost as well.
		switch (event.getConnectivityStatus()) {
			case WIFI_CONNECTED:
			case WIFI_CONNECTED_HAS_INTERNET:
			case MOBILE_CONNECTED:
				if (!isConnected) {
					onConnectionRestored();
					isConnected = true;
				}
				break;
			case OFFLINE:
			case WIFI_CONNECTED_HAS_NO_INTERNET:
				if (isConnected) {
					onConnectionLost();
					isConnected = false;
				}
				break;
			default:
				if (isConnected) {
					onConnectionLost();
					isConnected = false;
				}
				break;
		}

	}
	/**
	 * Both hooks are empty here; subclasses override them to react to connectivity changes.
	 */
	public void onConnectionLost() {

	}
	public void onConnectionRestored() {

	}

	/**
	 * Shows the dynamic features install prompt, needed from instant apps
	 */
	protected void showInstallPrompt(){
		Intent intent = new Intent();
		/*Target a different main activity depending on whether this is an instant app*/
		if (InstantApps.isInstantApp(getContext())) {
			intent.setComponent(new ComponentName("com.miretra",
					"com.miretra.activities.MainActivity"));
		} else {
			intent.setComponent(new ComponentName("com.miretra",
					"com.miretra.activities.MainActivityWithFooter"));
		}
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		InstantApps.showInstallPrompt(getActivity(), intent, 53710, "home");

	}
}
