/*
 * Pass-through screen for incoming links. On resume it first asks Firebase Dynamic Links for a
 * link in the launching intent; if there is none or the lookup fails, it falls back to a plain
 * ACTION_VIEW URI in the intent. DeepLinksHandler turns a found link into an Intent, which is
 * started, or the activity finishes when none results. The loaded flag records that handling is
 * done, so the next resume closes the activity instead of handling again.
 */
package com.miretra.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.miretra.R;
import com.miretra.utils.DeepLinksHandler;

public class HandleUriActivity extends TrackedActivity {

	private final String TAG = "DeepLink";
	/**
	 * Set once a link has been handled or found absent, and read in onResume; while false, each
	 * resume starts a new lookup.
	 */
	private boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_empty);
		// Hands this activity to AppsFlyer's deep-link reporting before any link handling happens
		// in onResume.
		AppsFlyerLib.getInstance().sendDeepLinkData(this);

		activeActivities = 0;
	}

	private void receiveDeepLink() {
		FirebaseDynamicLinks.getInstance()
				.getDynamicLink(getIntent())
				.addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
						Uri deepLink;
						// A successful lookup with null data means the intent carried no dynamic
						// link, so the plain intent URI is tried instead.
						if (pendingDynamicLinkData != null) {
							Log.d(TAG, "Recibido dynamic link de firebase");
							deepLink = pendingDynamicLinkData.getLink();
							handleDeepLink(deepLink);
						} else {
							Log.d(TAG, "dynamic link de firebase nulo, chequeo deeplink en el intent");
							handleDeepLinkFromIntent();
						}
					}
				})
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						Log.w(TAG, "getDynamicLink:onFailure", e);
						Log.d(TAG, "fallo en dynamic link de firebase, chequeo deeplink en el intent");
						handleDeepLinkFromIntent();
					}
				});
	}

	private void handleDeepLinkFromIntent() {
		Log.d(TAG, "handleDeepLinkFromIntent");

		// Only a VIEW intent with a data URI counts. Anything else just marks the work done, and
		// the activity then stays until its next onResume calls finish.
		if (getIntent() != null && getIntent().getData() != null && Intent.ACTION_VIEW
				.equals(getIntent().getAction())) {
			Uri uri = Uri.parse(getIntent().getData().toString());
			handleDeepLink(uri);
		} else {
			loaded = true;
		}
	}

	private void handleDeepLink(Uri uri) {
		Log.d(TAG, "handleDeepLink (" + uri + ")");
		DeepLinksHandler deepLinksHandler = new DeepLinksHandler(HandleUriActivity.this);
		Intent startApp = deepLinksHandler.getIntentFromURI(uri);

		// A null intent means the handler produced no target for this URI, so the activity
		// finishes straight away.
		if (startApp != null) {
			Log.d(TAG, "startApp != null");
			startActivity(startApp);
		} else {

			finish();
		}
		// Set whichever branch ran, so returning from the started activity finishes this one in
		// onResume.
		loaded = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Once a link has been handled, coming back here just closes the activity
		if (loaded) {
			finish();
		} else {
			receiveDeepLink();
		}
	}


}
