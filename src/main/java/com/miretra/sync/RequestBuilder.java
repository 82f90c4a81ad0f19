/*
 * Prepares a Volley JSON request in the constructor, then exposes it for sending, cancelling or
 * direct access. The constructor makes params non-null and adds a _method override for PUT and
 * DELETE. It then merges params into the body, appends the stored session key to the URL, builds
 * the request and logs the params and body. enqueue passes the request to HTTPRequester.INSTANCE
 * and returns it.
 */
package com.miretra.sync;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.miretra.utils.PreferencesManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one MiretraJsonObjectRequest from a method, URL, optional JSON body and optional params,
 * which are merged into the body.
 */
public class RequestBuilder {

    private MiretraJsonObjectRequest mRequest;

    public RequestBuilder(int method,
                          String endPointUrl,
                          @Nullable JSONObject json,
                          @Nullable Map<String, Object> params,
                          Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {

        // params is never null after this line. A map passed in by the caller has the _method
        // entry written into it.
        params = checkForMethodsDELETEAndPUT(method, params);

        // json is never null from here on. With no body given, the params alone become the body,
        // so a GET with no params is still built with {} as its body.
        json = bundleJSONBody(json, params);
        mRequest = new MiretraJsonObjectRequest(method, appendBackendSessionKeyToUrl(endPointUrl), json, listener, errorListener);

        if(!params.isEmpty()){
            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                Log.d("JsonRequest Params:", entry.getKey() + ": " + entry.getValue());
            }
        }
        if (json != null) {
            Iterator<String> iter = json.keys();
            while(iter.hasNext()){
                String k = iter.next();
                Object v = null;
                try {
                    v = json.get(k);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                Log.d("JsonRequest body", k + " = " + v);
            }
        }
    }
    public RequestBuilder(int method,
                          String endPointUrl,
                          @Nullable JSONObject json,
                          Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        this(method, endPointUrl, json, null, listener, errorListener);
    }
    public RequestBuilder(int method,
                          String endPointUrl,
                          @Nullable Map<String, String> params,
                          Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        // The copy means the _method entry added later goes into the copy, not the caller's map,
        // and the values fit Map<String, Object>.
        this(method, endPointUrl, null, params == null ? null : new HashMap(params), listener, errorListener);
    }
    public RequestBuilder(int method,
                          String endPointUrl,
                          Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener){
        this(method, endPointUrl, null, null, listener, errorListener);
    }


    /**
     * Appends the backend session key to the end of the URL, if user is logged in.
     *
     * @param endPointUrl URL of the request
     * @return URL with the session key appended, or the given URL if there is no session key
     */
    private String appendBackendSessionKeyToUrl(String endPointUrl) {
        // With session key abc, "/items" becomes "/items?adoos_session=abc" and "/items?page=2"
        // becomes "/items?page=2&adoos_session=abc". The key is read from preferences each time a
        // builder is created.
        String sessionKey = PreferencesManager.INSTANCE.read().getString("adoos_session_key", null);
        if (sessionKey != null) {
            String sessionKeyWithStartString = "adoos_session=" + sessionKey;
            if(!endPointUrl.contains("?")){
                return endPointUrl + "?" + sessionKeyWithStartString;
            }
            return endPointUrl + "&" + sessionKeyWithStartString;
        }
        return endPointUrl;
    }

    public RequestBuilder setRetryPolicy(RetryPolicy policy) {
        // Replaces the 30 s, no-retry policy set by the request's constructor, and returns this so
        // calls can be chained before enqueue.
        mRequest.setRetryPolicy(policy);
        return this;
    }

    public MiretraJsonObjectRequest enqueue() {
        HTTPRequester.INSTANCE.addToRequestQueue(mRequest);
        return mRequest;
    }
    public void cancel(){
        mRequest.cancel();
    }
    public MiretraJsonObjectRequest get(){
        return mRequest;
    }

    @NonNull
    private static Map<String, Object> checkForMethodsDELETEAndPUT(int method, @Nullable Map<String, Object> params) {
        // For PUT or DELETE the override travels in the body as _method, and any _method the
        // caller supplied is overwritten.
        if (params == null) {
            params = new HashMap<>();
        }
        if (method == Request.Method.PUT) {
            params.put("_method", "PUT");
        }
        if (method == Request.Method.DELETE) {
            params.put("_method", "DELETE");
        }
        return params;
    }

    @NonNull
    private static JSONObject bundleJSONBody(@Nullable JSONObject jsonBody, Map<String, Object> params) {
        if (jsonBody != null) {
            // Params are written into the caller's JSONObject itself, and a param replaces a body
            // key of the same name: body {"a":1} with params {"a":2} ends as {"a":2}.
            for (String key : params.keySet()) {
                try {
                    jsonBody.put(key, params.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no body given, the params are copied into a new object, so no caller-owned
            // JSONObject is changed.
            jsonBody = new JSONObject(params);
        }
        return jsonBody;
    }
}
