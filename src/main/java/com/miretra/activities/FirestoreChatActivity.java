package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.miretra.R;
import com.miretra.adapters.FirestoreChatAdapter;
import com.miretra.fragments.BlockUserDialog;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.ApiItem;
import com.miretra.models.PostCachedData;
import com.miretra.models.User;
import com.miretra.models.UserCachedData;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * One conversation about an item, opened from the inbox ("conversation_id", "user_blocked",
 * "cachedPost", "cachedUser") or from a deep link with the conversation id alone, in which case
 * the item and the other user are read from the user's conversation document and the API.
 * <p>
 * Messages are read live from Firestore, at conversations/{conversationId}/messages, ordered by
 * "dateCreated" (epoch seconds); each one holds "body" and the sender's numeric "userID". They are
 * sent through the API (POST conversations/{id}), which writes them there. Blocked conversations
 * are read-only.
 */
public class FirestoreChatActivity extends TrackedActivity {

    private static final String TAG = "FirestoreChat";

    public static final String CONVERSATION_ID = "conversation_id";
    public static final String USER_BLOCKED = "user_blocked";
    public static final String CACHED_POST = "cachedPost";
    public static final String CACHED_USER = "cachedUser";

    private String conversationId;
    private boolean blocked;
    private PostCachedData cachedPost;
    private UserCachedData cachedUser;

    private FirestoreChatAdapter chatAdapter;
    private ListenerRegistration messagesRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        conversationId = getIntent().getStringExtra(CONVERSATION_ID);
        blocked = getIntent().getBooleanExtra(USER_BLOCKED, false);
        cachedPost = (PostCachedData) getIntent().getSerializableExtra(CACHED_POST);
        cachedUser = (UserCachedData) getIntent().getSerializableExtra(CACHED_USER);

        // Without a conversation or a user there is nothing to show.
        if (TextUtils.isEmpty(conversationId) || !getLoginManager().isUserLogged()) {
            finish();
            return;
        }

        chatAdapter = new FirestoreChatAdapter(this, new ArrayList<FirestoreMessage>());
        ((ListView) findViewById(R.id.listview)).setAdapter(chatAdapter);

        showBlocked(blocked);
        setListeners();

        if (cachedPost != null && cachedUser != null) {
            showHeader();
        } else {
            loadConversationData();
        }
        listenToMessages();
        markAsRead();
    }

    private void setListeners() {
        findViewById(R.id.chat_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        findViewById(R.id.item_info_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cachedPost == null) {
                    return;
                }
                Intent intent = new Intent(FirestoreChatActivity.this, DisplayAdActivity.class);
                intent.putExtra("postId", String.valueOf(cachedPost.getId()));
                startActivity(intent);
            }
        });

        findViewById(R.id.user_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cachedUser == null) {
                    return;
                }
                Intent intent = new Intent(FirestoreChatActivity.this, PublicProfileActivity.class);
                intent.putExtra("user_id", String.valueOf(cachedUser.getId()));
                startActivity(intent);
            }
        });
    }

    private void showBlocked(boolean isBlocked) {
        blocked = isBlocked;
        findViewById(R.id.chat_blocked_view).setVisibility(isBlocked ? View.VISIBLE : View.GONE);
        findViewById(R.id.chat_input_layout).setVisibility(isBlocked ? View.GONE : View.VISIBLE);
    }

    private void showHeader() {
        if (cachedUser != null) {
            setTitle(cachedUser.getUserName());
            // The action bar's own title is hidden; the toolbar shows the name beside the picture.
            ((TextView) findViewById(R.id.toolbar_title)).setText(cachedUser.getUserName());
            Glide.with(this).load(cachedUser.getUserPicUrl()).into((ImageView) findViewById(R.id.user_picture));
        }
        if (cachedPost != null) {
            ((TextView) findViewById(R.id.item_title)).setText(cachedPost.getPostTitle());
            ((TextView) findViewById(R.id.item_price)).setText(cachedPost.getFormattedPrice());
            if (cachedPost.getPostPicHash() != null) {
                Glide.with(this).load(MiretraPicURLBuilder.genericThumbnail(cachedPost.getPostPicHash()))
                        .into((ImageView) findViewById(R.id.item_pic));
            }
        }
    }

    /**
     * Opened by id alone: the user's copy of the conversation gives the item and the other user,
     * and the API gives their details.
     */
    private void loadConversationData() {
        String path = "userConversations/" + getLoginManager().getUserNumericID() + "/conversations/" + conversationId;
        FirebaseFirestore.getInstance().document(path).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (isFinishing() || !task.isSuccessful() || task.getResult() == null || !task.getResult().exists()) {
                    Log.e(TAG, "conversation not found: " + conversationId);
                    return;
                }
                DocumentSnapshot conversation = task.getResult();
                Object blockedField = conversation.get("blocked");
                if (blockedField instanceof Number) {
                    showBlocked(((Number) blockedField).longValue() == 1);
                }
                requestItem(String.valueOf(conversation.get("postID")));
                requestUser(String.valueOf(conversation.get("conversationUserID")));
            }
        });
    }

    private void requestItem(String itemId) {
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getItemsUrl(itemId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ApiItem item = new Gson().fromJson(new JsonParser().parse(response.toString()), ApiItem.class);
                if (item != null && item.getUser() != null && !isFinishing()) {
                    cachedPost = new PostCachedData(item);
                    showHeader();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "item not loaded: " + error.getMessage());
            }
        }).enqueue();
    }

    private void requestUser(String userId) {
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getUserUrl(userId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                User user = new Gson().fromJson(response.toString(), User.class);
                if (user != null && user.getUserNumericID() != null && !isFinishing()) {
                    cachedUser = new UserCachedData(user);
                    showHeader();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "user not loaded: " + error.getMessage());
            }
        }).enqueue();
    }

    private void listenToMessages() {
        messagesRegistration = FirebaseFirestore.getInstance()
                .collection("conversations/" + conversationId + "/messages")
                .orderBy("dateCreated", Query.Direction.ASCENDING)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                        if (e != null || snapshot == null) {
                            Log.e(TAG, "messages not read", e);
                            return;
                        }
                        List<FirestoreMessage> messages = new ArrayList<>();
                        for (QueryDocumentSnapshot document : snapshot) {
                            messages.add(new FirestoreMessage(document));
                        }
                        chatAdapter.setMessages(messages);
                        if (!messages.isEmpty()) {
                            ((ListView) findViewById(R.id.listview)).setSelection(messages.size() - 1);
                        }
                    }
                });
    }

    /**
     * The text is cleared at once; it shows in the list when the API has written it to Firestore.
     */
    private void sendMessage() {
        final EditText input = findViewById(R.id.chat_message_input);
        final String text = input.getText().toString().trim();
        if (text.isEmpty() || blocked) {
            return;
        }
        input.setText("");

        Map<String, String> params = new HashMap<>();
        params.put("body", text);
        params.put("messageType", "1");
        params.put("messageSent", "1");
        params.put("messageData", new Gson().toJson(getMessageData()));
        new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getConversationUrl(conversationId), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "message sent");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "message not sent: " + error.getMessage());
                if (!isFinishing()) {
                    // The text is given back so it can be sent again.
                    input.setText(text);
                    Toast.makeText(FirestoreChatActivity.this, R.string.MYSQ1F, Toast.LENGTH_LONG).show();
                }
            }
        }).enqueue();
    }

    /**
     * Device context sent with every message, as the notification reply does.
     */
    private Map<String, String> getMessageData() {
        Map<String, String> messageData = new HashMap<>();
        messageData.put("source", "AND");
        TimeZone tz = TimeZone.getDefault();
        messageData.put("timeZone", tz.getDisplayName(false, TimeZone.SHORT) + " " + tz.getID());
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        messageData.put("deviceID", androidId == null ? "" : androidId);
        messageData.put("advertisingID", PreferencesManager.INSTANCE.read().getString("advID", ""));
        messageData.put("locale", Locale.getDefault().toString());
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        messageData.put("version", version);
        return messageData;
    }

    private void markAsRead() {
        new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getMarkConversationAsRead(conversationId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "not marked as read: " + error.getMessage());
            }
        }).enqueue();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_report) {
            reportUser();
            return true;
        } else if (item.getItemId() == R.id.action_block) {
            new ChatBlockUserDialog().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reportUser() {
        if (cachedUser == null) {
            return;
        }
        Intent intent = new Intent(this, ReportUserActivity.class);
        intent.putExtra(ReportUserActivity.USER_ID, cachedUser.getId());
        intent.putExtra(ReportUserActivity.USER_NAME, cachedUser.getUserName());
        intent.putExtra(ReportUserActivity.USER_PIC_URL, cachedUser.getUserPicUrl());
        intent.putExtra(ReportUserActivity.MESSAGE_ID, conversationId);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (messagesRegistration != null) {
            messagesRegistration.remove();
        }
        super.onDestroy();
    }

    /**
     * Confirms blocking the other user (POST users/{id}/block); the conversation then turns
     * read-only.
     */
    private class ChatBlockUserDialog extends BlockUserDialog {

        ChatBlockUserDialog() {
            super(FirestoreChatActivity.this);
        }

        @Override
        protected void block() {
            if (cachedUser == null) {
                return;
            }
            new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getUserBlockUrl(String.valueOf(cachedUser.getId())), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!isFinishing()) {
                        showBlocked(true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "user not blocked: " + error.getMessage());
                    if (!isFinishing()) {
                        Toast.makeText(FirestoreChatActivity.this, R.string.MYSQ1F, Toast.LENGTH_LONG).show();
                    }
                }
            }).enqueue();
        }
    }

    /**
     * One chat message, read from its Firestore document. The sender id may be stored as a number
     * or as a string, and the creation date as epoch seconds or as a date.
     */
    public static class FirestoreMessage {

        private final String message;
        private final String userID;
        private final Date dateCreated;

        public FirestoreMessage(DocumentSnapshot document) {
            Object body = document.get("body");
            this.message = body == null ? "" : String.valueOf(body);

            Object sender = document.get("userID");
            this.userID = sender == null ? null : String.valueOf(sender);

            Object created = document.get("dateCreated");
            if (created instanceof Number) {
                this.dateCreated = new Date(((Number) created).longValue() * 1000);
            } else if (created instanceof Date) {
                this.dateCreated = (Date) created;
            } else {
                this.dateCreated = null;
            }
        }

        public String getMessage() {
            return message;
        }

        /**
         * Numeric id of the user who sent the message.
         */
        public String getUserID() {
            return userID;
        }

        @Nullable
        public Date getDateCreated() {
            return dateCreated;
        }
    }
}
