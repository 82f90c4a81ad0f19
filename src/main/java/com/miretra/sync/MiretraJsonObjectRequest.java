/*
 * Volley JSON request that logs its method, URL and body when built, turns the response bytes into
 * a JSONObject, and adds app-wide headers each time it is sent. Volley calls parseNetworkResponse,
 * then deliverResponse or deliverError; deliverResponse passes the parsed object to the listener
 * the constructor stored. Headers from addHeader are kept per instance and merged into the
 * defaults on every getHeaders call, so they must be added before the request is sent.
 */
package com.miretra.sync;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonParser;
import com.miretra.BaseApplication;
import com.miretra.utils.PreferencesManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MiretraJsonObjectRequest extends JsonObjectRequest {

    private boolean userHasBeenRelogged = false;
    private Map<String, String> extraHeaders = new HashMap<>();
    private Response.Listener<JSONObject> listener;

    public MiretraJsonObjectRequest(int method, String uri, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, uri, jsonRequest, listener, errorListener);
        String methodDescription;
        // A PUT is logged as the bare word. Every other method logs its label plus the URL, and
        // any method code other than DELETE or POST is labelled GET.
        if(method == Request.Method.PUT) {
            methodDescription = "PUT";
        } else {
            String prefix = "GET";
            if(method == Request.Method.DELETE) {
                prefix = "DELETE";
            } else if (method == Request.Method.POST){
                prefix = "POST";
            }
            methodDescription = prefix + " URL: " + uri;
        }
        Log.d("JsonRequest", methodDescription);
        if(jsonRequest != null) {
            // Turning a large body into a string can exhaust memory; catching the error means the
            // request is still built, only without this log line.
            try {
                Log.d("JsonRequest", "Json Params:" + jsonRequest.toString());
            } catch (OutOfMemoryError e) {
                Log.e("MiretraJsonObjectRequest", "No se pudo loggear la response por falta de memoria.");
            }
        }
        this.listener = listener;
        // Sets a 30000 ms timeout, 0 retries and a backoff multiplier of 1.0, so a request that
        // times out fails after a single attempt and is not resent.
        setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
    }
    public MiretraJsonObjectRequest(int method, String uri, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(method, uri, null, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d("JsonRequest Response:", (getUrl() != null ? getUrl() + "\n" : "") + jsonString);
            try {
                // The Gson round trip requires a top-level object. For a top-level array or
                // primitive, getAsJsonObject throws IllegalStateException, the body becomes {} and
                // the listener gets an empty object rather than an error. Malformed text throws a
                // different exception and reaches the outer catch.
                jsonString = new JsonParser().parse(jsonString).getAsJsonObject().toString();
            } catch (IllegalStateException jseException) {
                jsonString = "{}";
            }
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
            // Any other parse failure, including a JSONException from the JSONObject constructor,
            // is reported as an error that carries the raw response.
            return Response.error(new VolleyError(response));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        Log.e("AdoosJsonObject", "deliverError");
        // A null networkResponse means no HTTP response arrived, such as on a timeout, so there is
        // no status or body to inspect.
        if (error.networkResponse != null) {
            try {
                Log.e("ErrorResponse", new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On the first 401 or 400 on this request instance the flag is set and the stored
            // Google data is logged before the error reaches the listener. A later one reaches the
            // listener directly.
            if ((error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST)
                    && !userHasBeenRelogged) {
                // Sesión de usuario inválida: solo se registran los datos de Google guardados.
                userHasBeenRelogged = true;
                String googleId = PreferencesManager.INSTANCE.read().getString("googleID", null);
                String googleToken = PreferencesManager.INSTANCE.read().getString("googleToken", null);
                // Only whether the token exists is logged, not its value. The ID is logged as read
                // and may print null.
                Log.e("google", "token leído: " + (googleToken != null ? "presente" : "null"));
                Log.e("google", "ID leído: " + googleId);
                getErrorListener().onErrorResponse(error);
            } else {
                getErrorListener().onErrorResponse(error);
            }
        }
        else {
            getErrorListener().onErrorResponse(error);
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    public void addHeader(String name, String value) {
        extraHeaders.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call. Extra headers are added last, so one with the same name
        // replaces a default: addHeader("platform", "web") sends platform: web.
        Map<String, String> params = new HashMap<>();
        params.put("Accept-Language", Locale.getDefault().getLanguage());
        params.put("platform", "android");
        params.put("X-Miretra-platform", "AND");
        params.put("X-Miretra-version", BaseApplication.getApplication().getVersionName());
        params.putAll(extraHeaders);
        return params;
    }

}
