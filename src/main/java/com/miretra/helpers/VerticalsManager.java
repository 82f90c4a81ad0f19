/*
 * Holds one process-wide list of vertical attribute holders, created lazily on the first
 * getInstance call. The list can be replaced whole, cleared to empty, or updated one holder at a
 * time. A holder whose attribute locale equals an existing holder's replaces it in place; any
 * other holder is appended.
 */
package com.miretra.helpers;

import android.util.Log;

import com.miretra.models.VerticalAttribute;

import java.util.ArrayList;
import java.util.List;

public class VerticalsManager {

    private static VerticalsManager _instance;

    private List<VerticalAttribute.Holder> verticals = new ArrayList<>();

    public static VerticalsManager getInstance() {
        if (_instance == null) {
            _instance = new VerticalsManager();
        }
        return _instance;
    }

    /**
     * Keeps the caller's list object itself, which may be null; in that case hasVerticals reports
     * false.
     */
    public void setVerticals(List<VerticalAttribute.Holder> verticalAttributes) {
        this.verticals = verticalAttributes;
        if (verticals == null) return;
        for (VerticalAttribute.Holder v : verticals) {
            Log.d("verticals", v.toString());
        }
    }

    public void setVerticals(VerticalAttribute.Holder verticalAttributes){
        Log.d("verticals", "set: " + verticalAttributes);
        for (int i = 0; i < verticals.size(); i++) {
            VerticalAttribute.Holder v = verticals.get(i);
            // Only the first holder with an equal locale is replaced, and the method then returns
            // without logging the list.
            if(v.getAttribute().getLocale().equals(verticalAttributes.getAttribute().getLocale())) {
                verticals.set(i, verticalAttributes);
                return;
            }
        }
        verticals.add(verticalAttributes);
        for (VerticalAttribute.Holder v : verticals) {
            Log.d("verticals", v.toString());
        }
    }


    public List<VerticalAttribute.Holder> getVerticals() {
        return this.verticals;
    }

    public boolean hasVerticals(){
        Log.d("verticals", "hasVerticals: " + (verticals != null && !verticals.isEmpty()));
        return verticals != null && !verticals.isEmpty();
    }
    public void clear(){
        verticals = new ArrayList<>();
    }
}
