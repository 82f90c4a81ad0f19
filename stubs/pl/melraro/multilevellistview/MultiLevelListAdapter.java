/*
 * Stand-in for the multilevellistview library's MultiLevelListAdapter (not served by any
 * registry): the app's adapters say here which objects expand, what their sub-objects are and how
 * each row looks; MultiLevelListView lays them out by level.
 */
package pl.melraro.multilevellistview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the top-level objects of a MultiLevelListView. Sub-objects are asked for when a row is
 * expanded.
 */
public abstract class MultiLevelListAdapter {

    private List<?> dataItems = new ArrayList<>();
    private MultiLevelListView view;

    protected abstract boolean isExpandable(Object object);

    protected abstract List<?> getSubObjects(Object object);

    protected abstract View getViewForObject(Object object, View convertView, ItemInfo itemInfo);

    /**
     * Replaces the top-level objects; the list shows them all collapsed.
     */
    public void setDataItems(List<?> dataItems) {
        this.dataItems = dataItems == null ? new ArrayList<>() : dataItems;
        if (view != null) {
            view.rebuild();
        }
    }

    List<?> getDataItems() {
        return dataItems;
    }

    void setView(MultiLevelListView view) {
        this.view = view;
    }
}
