/*
 * Lists the items the logged-in user viewed, newest first, read from that user's node under
 * user-itemViewed in Firebase Realtime Database. reload runs a one-time query for the last
 * listViewSize children ordered by viewDate and replaces the adapter's list. It runs on creation,
 * on pull-to-refresh, whenever a child is added or changed, and when the list is scrolled to its
 * end, where the query window first grows by ten. Tapping a row opens DisplayAdActivity for that
 * item's id, and onDestroyView removes the child listener.
 */
package com.miretra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.adapters.MyViewsAdapter;
import com.miretra.models.FirebaseItem;
import com.miretra.models.Item;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class MyViewsFirebaseFragment extends Fragment {

    private SwipeRefreshLayout swipeContainer;
    private List<Item> itemsViews = new ArrayList<>();
    private ListView listView;
    private MyViewsAdapter adapter;
    private DatabaseReference myRef;
    private View rootView;
    private ChildEventListener childListener;

    /**
     * Growth of the query window per scroll to the end; for example, 15 becomes 25, then 35.
     */
    private static final int ITEMS_TO_FETCH_ON_SCROLL = 10;
    private static final int ITEMS_AT_START = 15;
    /**
     * Current query limit; reset to ITEMS_AT_START on each onCreateView and only grows after that.
     */
    private int listViewSize;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_myviews_firebase, container, false);
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        listView = rootView.findViewById(R.id.myviews_list);
        listViewSize = ITEMS_AT_START;

        myRef = FirebaseDatabase.getInstance().getReference("/user-itemViewed/" + BaseApplication.getApplication().getLoginManager().getUserNumericID() + "/");
        adapter = new MyViewsAdapter(getActivity(), itemsViews);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), DisplayAdActivity.class);
                // Uses itemsViews, which reload swaps for the same list it gives the adapter, so
                // positions match the displayed rows.
                intent.putExtra("postId", itemsViews.get(position).getLongID());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
            }
        });
        listView.setOnScrollListener(new MyViewsListOnScrollListener());

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        swipeContainer.setRefreshing(true);
        // Initial load; the child listener below can trigger further reloads.
        reload();

        // Recargar cuando se agregan o cambian hijos en la base de datos
        childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Firebase also fires this once for each existing child right after the listener
                // is attached, so the first display may reload several times.
                reload();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                reload();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        myRef.addChildEventListener(childListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the child listener so database changes stop calling reload once the view is
        // gone.
        if (myRef != null && childListener != null) {
            myRef.removeEventListener(childListener);
            childListener = null;
        }
    }

    public void reload() {
        if (myRef != null) {
            // Keeps the last listViewSize children by viewDate, i.e. the most recent views; does
            // nothing if myRef is null.
            myRef.limitToLast(listViewSize).orderByChild("viewDate").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A new list each time, so the result replaces what is shown rather than
                    // adding to it.
                    itemsViews = new ArrayList<>();
                    for (DataSnapshot viewsReceived : dataSnapshot.getChildren()) {
                        // Children arrive in ascending viewDate order; inserting at 0 reverses
                        // them, so dates 1, 2, 3 show as 3, 2, 1.
                        itemsViews.add(0, viewsReceived.getValue(FirebaseItem.class));
                    }
                    adapter.setList(itemsViews);
                    swipeContainer.setRefreshing(false);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Failed to read value
                    swipeContainer.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Records the latest onScroll values and loads more when scrolling stops at the bottom.
     */
    private class MyViewsListOnScrollListener implements AbsListView.OnScrollListener {
        private int currentFirstVisibleItem;
        private int currentVisibleItemCount;
        private int totalItem;
        private int currentScrollState;

        @Override

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.currentScrollState = scrollState;
            this.isScrollCompleted();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.currentFirstVisibleItem = firstVisibleItem;
            this.currentVisibleItemCount = visibleItemCount;
            this.totalItem = totalItemCount;
        }

        private void isScrollCompleted() {
            // True when the last item is visible; for example, 15 items with the first visible at
            // 10 and 5 visible gives 15 - 10 = 5.
            if (((totalItem - currentFirstVisibleItem) == currentVisibleItemCount)) {
                // Checked only when scrolling comes to rest, not while touching or flinging.
                if (currentScrollState == SCROLL_STATE_IDLE) {
                    listViewSize += ITEMS_TO_FETCH_ON_SCROLL;
                    reload();
                }
            }
        }
    }

}
