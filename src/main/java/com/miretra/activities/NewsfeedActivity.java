/*
 * Shows the Leanplum inbox as a vertical list, with the toolbar's up arrow closing the screen.
 * onCreate builds the list once from all inbox messages, which are copied in reverse order into a
 * stack that is handed to the adapter. An optional inbox-change callback adds later unread
 * messages to that same stack and adapter, and onDestroy unregisters it.
 */
package com.miretra.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumInboxMessage;
import com.leanplum.callbacks.InboxChangedCallback;
import com.miretra.R;
import com.miretra.adapters.LeanplumInboxAdapter;

import java.util.List;
import java.util.Stack;

public class NewsfeedActivity extends AppCompatActivity{
    private RecyclerView recyclerView;
    /**
     * Filled only through add(), which appends at the end, so list order is the order
     * popMessagesToNewsfeedStack appends in, not stack pop order.
     */
    private Stack<LeanplumInboxMessage> inboxMessages = new Stack<>();
    private LeanplumInboxAdapter inboxAdapter;
    private InboxChangedCallback inboxChangedCallback;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeed);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        populateNewsfeed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(inboxChangedCallback != null)
            Leanplum.getInbox().removeChangedHandler(inboxChangedCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the up arrow; its clicks arrive as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void populateNewsfeed(){
        // The stack is filled before the adapter is created, so the first layout already has every
        // message.
        popMessagesToNewsfeedStack(Leanplum.getInbox().allMessages());
        recyclerView = findViewById(R.id.newsfeed_list);
        inboxAdapter = new LeanplumInboxAdapter(this, inboxMessages);
        recyclerView.setAdapter(inboxAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * On each inbox change, appends the unread messages in reverse to the shared stack and also
     * passes the same list to the adapter. onDestroy removes this handler.
     */
    protected void setOnUpdateListener(){
        inboxChangedCallback = new InboxChangedCallback() {
            @Override
            public void inboxChanged() {
                List<LeanplumInboxMessage> messages = Leanplum.getInbox().unreadMessages();
                popMessagesToNewsfeedStack(messages);
                inboxAdapter.addLeanplumInboxMessages(messages);
            }
        };
        Leanplum.getInbox().addChangedHandler(inboxChangedCallback);
    }

    private void popMessagesToNewsfeedStack(List<LeanplumInboxMessage> messages) {
        // Walks the list from the end, so [a, b, c] is appended as c, b, a and the newest-last
        // input is shown newest first.
        for (int i = messages.size() - 1; i >= 0; i--) {
            inboxMessages.add(messages.get(i));
        }
    }
}
