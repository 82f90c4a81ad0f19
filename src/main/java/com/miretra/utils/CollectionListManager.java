/*
 * Downloads the collection list with a Volley GET, keeps only the entries whose mobile banner
 * photo is non-empty in an in-memory list, and then calls the listener's onDataRetrieved. Callers
 * pass a listener to retrieveCollectionsList and read getCollectionsList once it fires. The list
 * is never cleared, so each successful retrieval appends to what earlier ones added.
 */
package com.miretra.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.miretra.models.Collection;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionListManager {

    /**
     * Set on each retrieveCollectionsList call; the response callback reads this field rather than
     * the parameter, so overlapping requests both notify the latest listener.
     */
    private OnDataRetrievedListener mListener;

    private List<Collection> listCollections = new ArrayList<>();

    public static CollectionListManager newInstance() {
        return new CollectionListManager();
    }


    public void retrieveCollectionsList(Context context, final OnDataRetrievedListener listener) {
        String url = ApiUrls.INSTANCE.getCollectionsUrl();
        mListener = listener;

        Log.e("Post request Url", url);

        RequestBuilder req = new RequestBuilder(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int count;
                try {
                    JsonParser parser = new JsonParser();
                    // The org.json array is turned back into a string and parsed with Gson; a
                    // missing "collections" key throws JSONException and returns without notifying
                    // the listener.
                    JsonArray arr = (JsonArray) parser.parse(response.getJSONArray("collections").toString());
                    count = arr.size();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                Log.d("Collections", "Hay " + Integer.toString(count) + " collections." );
                for( int i = 0; i < count; i++) {
                    Collection c = null;
                    try {
                        c = new Gson().fromJson( ((JsonArray)(new JsonParser().parse(response.getJSONArray("collections").toString()))).get(i), Collection.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The logged count includes entries dropped here for an empty banner.
                    if( !c.getPhotoBannerMobile().equals("")) {
                        addCollection(c);
                    }
                }
                mListener.onDataRetrieved();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the listener is not called.
                Log.e("Volley", "Ocurrio un error en la request de collections para el sliding banner.");
            }
        });

        req.enqueue();
    }

    /**
     * Returns the live list, so callers see later additions.
     */
    public List<Collection> getCollectionsList() {
        return listCollections;
    }

    public void addCollection(Collection c) {
        listCollections.add(c);
    }

    public interface OnDataRetrievedListener {
        public void onDataRetrieved();
    }
}
