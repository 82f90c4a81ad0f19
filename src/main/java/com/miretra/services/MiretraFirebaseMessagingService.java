/*
 * Handles Firebase Cloud Messaging callbacks: incoming messages are only logged, and each new
 * registration token is sent to the logged-in user's profile. sendTokenToServer wraps the token in
 * the JSON string from getTokenJsonParameter and PUTs it to the users/me endpoint. On success,
 * TokenUpdateResponseListener has the shared login manager fetch and save the user and identify
 * that user again, while errors are only logged.
 */
package com.miretra.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.MiretraLoginManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MiretraFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = "FirebaseMessaging";

    public MiretraFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        } else {
            Log.d(TAG, "Message data payload: NONE");
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "newToken: "+token);

        sendTokenToServer(token);
    }

    /**
     * Static nested listeners keep no reference to the service instance, so a late response does
     * not hold the service in memory.
     */
    private static class TokenUpdateResponseListener implements Response.Listener<JSONObject>{
        @Override
        public void onResponse(JSONObject response) {
            MiretraLoginManager loginManager = MiretraLoginManager.getInstance();
            MiretraLoginManager.getInstance().getUserAndSave();

            loginManager.identifyUser(loginManager.getUser());

            Log.d(TAG,response.toString());

        }
    }

    private static class TokenUpdateErrorListener implements Response.ErrorListener{
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG,"Error: " + error.getMessage());
        }
    }

    private void sendTokenToServer(String binariedToken) {
        Map<String, String> params = new HashMap<>();
        // The whole device description travels as one form field whose value is a JSON string,
        // rather than as separate fields.
        params.put("firebaseToken", getTokenJsonParameter(this, binariedToken));

        Log.d(TAG,"Params: "+params.toString());

        //Si estoy logueado llamo a usersMe.
        if (MiretraLoginManager.getInstance().isUserLogged()) {
            // Reached only when a user is logged in; otherwise this class sends the new token
            // nowhere.
            RequestBuilder jsObjRequest = new RequestBuilder(Request.Method.PUT, ApiUrls.INSTANCE.getUserMe(), params, new TokenUpdateResponseListener(), new TokenUpdateErrorListener());
            jsObjRequest.enqueue();
        }
    }

    /**
     * Public and static so the same payload can be built elsewhere. A failed package lookup leaves
     * the version as an empty string inside the quotes. sysName carries the OS release text and
     * sysVersion the numeric API level, written without quotes.
     */
    public static String getTokenJsonParameter(Context context, String token) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "{\"platform\": \"AND\", \"version\": \"" + versionName + "\", \"token\": \"" + token + "\", \"sysName\": \"" + android.os.Build.VERSION.RELEASE + "\", \"sysVersion\":" + Build.VERSION.SDK_INT + "}";
    }
}
