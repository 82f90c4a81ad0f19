/*
 * Handles text typed into a notification's inline reply field and posts it to a conversation
 * endpoint. onReceive sends only when the reply text is non-blank. sendMessage then calls the
 * layer step, which is empty, and the API step, which reads the reply again. The POST carries the
 * reply body, fixed type and sent flags, and a JSON string of device details. The conversation
 * comes from the intent's "messageId" extra, and the outcome is only logged.
 */
package com.miretra.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.RemoteInput;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.miretra.BaseApplication;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.PreferencesManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.N)
public class DirectReplyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A reply without text sends nothing.
		if (getReplyMessage(intent) != null) {
			sendMessage(intent);
		}
	}

	/**
	 * The text typed into the notification's reply field (its one RemoteInput, whatever its key),
	 * or null when there is none.
	 */
	@Nullable
	private String getReplyMessage(Intent intent) {
		// RemoteInput returns null when the intent carries no reply results.
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		Log.d("notifid", "remInput:");
		if (remoteInput == null) {
			return null;
		}
		printBundle(remoteInput);
		// Returns the first value under any key that is non-blank after trimming; whitespace-only
		// replies count as none.
		for (String key : remoteInput.keySet()) {
			CharSequence reply = remoteInput.getCharSequence(key);
			if (reply != null && reply.toString().trim().length() > 0) {
				return reply.toString();
			}
		}
		return null;
	}

	private void printBundle(Bundle bundle) {
		Iterator it = bundle.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next().toString();
			Log.d("notifid", key + " = " + bundle.getString(key));
		}
	}

	private void sendMessage(Intent intent) {
		// Layer step first, then the API; only the API step does any work.
		sendMessageToLayer(intent);
		sendMessageToApi(intent);
	}

	private void sendMessageToLayer(Intent intent) {
	}

	private void sendMessageToApi(Intent intent) {
		Log.d(getClass().getSimpleName(), "Sending message to api");
		HashMap<String, String> params = new HashMap<>();
		// Not null here, because onReceive already checked the same intent.
		params.put("body", getReplyMessage(intent));
		params.put("messageType", "1");
		params.put("messageSent", "1");
		Gson gson = new Gson();
		// The device details are nested as one JSON string inside the form parameters, e.g.
		// "{\"source\":\"AND\",...}".
		String messageData = gson.toJson(getMessageDataParam());
		params.put("messageData", messageData);
		// The target conversation URL is built from the "messageId" extra of the reply intent.
		RequestBuilder messageRequestBuilder = new RequestBuilder(Request.Method.POST,
																	ApiUrls.INSTANCE.getConversationUrl(intent.getStringExtra("messageId")),
																	params,
																	new Response.Listener<JSONObject>() {
																		@Override
																		public void onResponse(JSONObject jsonObject) {
																			Log.d("USERID", "Mensaje enviado");
																		}
																	},
																	new Response.ErrorListener() {
																		@Override
																		public void onErrorResponse(VolleyError volleyError) {
																			if (volleyError != null) {
																				Log.d("USERID", "Error: " + volleyError.getMessage());
																			}
																		}
																	});
		messageRequestBuilder.enqueue();
	}

	/**
	 * Each lookup that fails falls back to an empty string, so the map always has all six keys.
	 */
	private Map<String, String> getMessageDataParam() {
		Map<String, String> messageData = new HashMap<>();
		messageData.put("source", "AND");
		//timezone
		TimeZone tz = TimeZone.getDefault();
		// Short zone name followed by the zone ID, e.g. "PST America/Los_Angeles".
		String timezone = tz.getDisplayName(false, TimeZone.SHORT) + " "+ tz.getID();
		messageData.put("timeZone", timezone);
		//device id
		try {
			String androidId = Settings.Secure.getString(BaseApplication.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
			messageData.put("deviceID", androidId);
		} catch (Exception e) {
			e.printStackTrace();
			messageData.put("deviceID", "");
		}
		//adv id
		messageData.put("advertisingID", PreferencesManager.INSTANCE.read().getString("advID", ""));
		//locale
		messageData.put("locale", Locale.getDefault().toString());
		//app version
		try {
			PackageManager manager = BaseApplication.getApplication().getPackageManager();
			PackageInfo packageInfo = manager.getPackageInfo(BaseApplication.getApplication().getPackageName(), 0);
			messageData.put("version", packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			messageData.put("version", "");
		}

		return messageData;
	}

	public HashMap<String, String> getLayerPushData(String message, String messageType) {
		return new HashMap<>();
	}
}
