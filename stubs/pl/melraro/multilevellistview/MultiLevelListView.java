/*
 * Stand-in for the multilevellistview library's MultiLevelListView (not served by any registry):
 * a FrameLayout holding a ListView that shows the adapter's objects by level; tapping an
 * expandable row shows its sub-objects below it, tapping it again hides them.
 */
package pl.melraro.multilevellistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list over a MultiLevelListAdapter. Several rows may be expanded at once; collapsing
 * a row also collapses every row below it.
 */
public class MultiLevelListView extends FrameLayout {

    private final ListView listView;
    private final List<Node> visibleNodes = new ArrayList<>();
    private final RowsAdapter rowsAdapter = new RowsAdapter();
    private MultiLevelListAdapter adapter;

    public MultiLevelListView(Context context) {
        this(context, null);
    }

    public MultiLevelListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiLevelListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listView.setAdapter(rowsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(position);
            }
        });
    }

    public void setAdapter(MultiLevelListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.setView(null);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setView(this);
        }
        rebuild();
    }

    /**
     * Shows the adapter's top-level objects, all collapsed.
     */
    void rebuild() {
        visibleNodes.clear();
        if (adapter != null) {
            visibleNodes.addAll(createNodes(adapter.getDataItems(), 0));
        }
        rowsAdapter.notifyDataSetChanged();
    }

    private List<Node> createNodes(List<?> objects, int level) {
        List<Node> nodes = new ArrayList<>();
        if (objects == null) {
            return nodes;
        }
        for (int i = 0; i < objects.size(); i++) {
            Object object = objects.get(i);
            nodes.add(new Node(object, new ItemInfo(level, i, adapter.isExpandable(object))));
        }
        return nodes;
    }

    private void toggle(int position) {
        Node node = visibleNodes.get(position);
        if (!node.info.isExpandable()) {
            return;
        }
        if (node.info.isExpanded()) {
            int level = node.info.getLevel();
            while (position + 1 < visibleNodes.size()
                    && visibleNodes.get(position + 1).info.getLevel() > level) {
                visibleNodes.remove(position + 1);
            }
            node.info.setExpanded(false);
        } else {
            List<Node> children = createNodes(adapter.getSubObjects(node.object), node.info.getLevel() + 1);
            visibleNodes.addAll(position + 1, children);
            node.info.setExpanded(true);
        }
        rowsAdapter.notifyDataSetChanged();
    }

    /** One visible row: the adapter's object and its place in the tree. */
    private static class Node {
        final Object object;
        final ItemInfo info;

        Node(Object object, ItemInfo info) {
            this.object = object;
            this.info = info;
        }
    }

    /** Feeds the visible rows to the ListView, each drawn by the MultiLevelListAdapter. */
    private class RowsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return visibleNodes.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleNodes.get(position).object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Node node = visibleNodes.get(position);
            return adapter.getViewForObject(node.object, convertView, node.info);
        }
    }
}
