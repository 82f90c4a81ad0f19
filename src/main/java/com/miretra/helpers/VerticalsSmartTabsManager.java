/*
 * Holds a second lazily created, process-wide list of vertical attribute holders. It is kept apart
 * from VerticalsManager's list but handled the same way: replaced whole, cleared, or updated per
 * holder. A holder with the same attribute locale as an existing one replaces it; any other holder
 * is appended.
 */
package com.miretra.helpers;

import android.util.Log;

import com.miretra.models.VerticalAttribute;

import java.util.ArrayList;
import java.util.List;

public class VerticalsSmartTabsManager {

    private static VerticalsSmartTabsManager _instance;

    private List<VerticalAttribute.Holder> verticals = new ArrayList<>();

    public static VerticalsSmartTabsManager getInstance() {
        if (_instance == null) {
            _instance = new VerticalsSmartTabsManager();
        }
        return _instance;
    }

    /**
     * Stores the given list reference as it is; a null list makes hasVerticals return false.
     */
    public void setVerticals(List<VerticalAttribute.Holder> verticalAttributes) {
        this.verticals = verticalAttributes;
        if (verticalAttributes == null) return;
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
