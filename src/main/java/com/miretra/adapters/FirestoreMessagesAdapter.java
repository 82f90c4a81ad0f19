/*
 * Backs a RecyclerView list of conversation threads, narrowing them by a short filter code and
 * filling each row from two JSON maps kept in preferences: one keyed by item id, one keyed by the
 * other user's id. onBindViewHolder reads both maps; on a miss it clears the row's fields and
 * enqueues a network request. The response binds the row only if the holder still shows the same
 * thread, then adds the result to the map and writes the whole map back. A row's click listener,
 * which opens the chat screen or first asks for identity verification, is attached only once both
 * maps hold entries for that thread. setList replaces the source list and reruns the filter, whose
 * publishResults swaps filteredList, the list that every adapter position refers to.
 */
package com.miretra.adapters;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.FirestoreChatActivity;
import com.miretra.fragments.FirestoreMessagesFragment;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.ApiItem;
import com.miretra.models.MessageThread;
import com.miretra.models.PostCachedData;
import com.miretra.models.User;
import com.miretra.models.UserCachedData;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.StringUtils;
import com.miretra.viewholders.MessageThreadViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class FirestoreMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
   /**
    * The rows actually shown. It starts as the same object as messageList and is replaced by each
    * filter run, so adapter positions, the row tag and isBoundTo all index into it.
    */
   private List<MessageThread> filteredList;
   /**
    * Unfiltered source list; the filter reads it and setList replaces it.
    */
   private List<MessageThread> messageList;

   /**
    * Number of checked threads; resetMessagesSelectionState sets it back to zero.
    */
   private int checkedCount = 0;
   private boolean isActionModeShowing;
   private boolean showItemTitle;

   protected Fragment fragment;
   /**
    * Intent built by the last row click. The click handler stores it before deciding whether to
    * ask for verification instead, so openChat() can start it later.
    */
   private Intent openChat;

   /**
    * Name and picture per user, keyed by the other user's id as a string. It is loaded from the
    * usersCache_ preference and rewritten there in full after each user fetch.
    */
   private Map<String, UserCachedData> usersCache;
   /**
    * Title and picture hash per item, keyed by item id as a string, persisted under postsCache_
    * the same way as usersCache.
    */
   private Map<String, PostCachedData> postsCache;

   private Gson gson;

   /**
    * Logged-in user, read here and read again in onBindViewHolder while it is still null.
    */
   private User loginManagerUser;

   /**
    * @param messageList the messages to show or ultimately hide
    */
   public FirestoreMessagesAdapter(Fragment fragment, List<MessageThread> messageList, boolean showItemTitle) {
            this.fragment = fragment;
            this.messageList = messageList;
            // Both fields point to one list object, so the unfiltered list shows until a filter
            // run replaces filteredList.
            this.filteredList = messageList;
            gson = new Gson();

            // A missing preference falls back to "{}", which Gson parses into an empty map, so
            // later get and containsKey calls always have a map to work on.
            String postsCacheJson = PreferencesManager.INSTANCE.read().getString("postsCache_", "{}");
            Crashlytics.log("postsCache: " + postsCacheJson);
            // The anonymous TypeToken subclass keeps the full generic type, so map values come
            // back as PostCachedData objects.
            postsCache = gson.fromJson(postsCacheJson, new TypeToken<Map<String, PostCachedData>>(){}.getType());

            String usersCacheJson = PreferencesManager.INSTANCE.read().getString("usersCache_", "{}");
            Crashlytics.log("usersCache: " + usersCacheJson);
            usersCache = gson.fromJson(usersCacheJson, new TypeToken<Map<String, UserCachedData>>(){}.getType());

            isActionModeShowing = false;

            this.showItemTitle = showItemTitle;

            loginManagerUser = BaseApplication.getApplication().getLoginManager().getUser();
   }

   @NonNull
   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
       return new MessageThreadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item_row, parent, false));
   }

   @Override
   public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      // position indexes filteredList, the filtered view, not messageList.
      final MessageThread currentMessage = filteredList.get(position);
      final MessageThreadViewHolder messageHolder = (MessageThreadViewHolder) holder;

      if (loginManagerUser == null) {
         loginManagerUser = BaseApplication.getApplication().getLoginManager().getUser();
      }

      // The lookups pass null to getOtherUserId, while the fetch URL below passes the logged-in
      // user.
      PostCachedData postCache = postsCache.get(currentMessage.getItemId().toString());
      UserCachedData userCache = usersCache.get(currentMessage.getOtherUserId(null).toString());

      // A cached user counts only if it has a name or a picture URL; an entry with both empty is
      // fetched again.
      if (userCache != null && (!TextUtils.isEmpty(userCache.getUserName()) || !TextUtils.isEmpty(userCache.getUserPicUrl()))) {
         bindUserName(messageHolder, userCache.getUserName());
         bindUserPicture(messageHolder, userCache.getUserPicUrl(), userCache.getUserName());

         // getIntent returns null unless both maps have entries, so the listener is attached only
         // when both are present. This branch checks the item map, the item branch below checks
         // the user map, and whichever side is filled last attaches it.
         if (postsCache.containsKey(currentMessage.getItemId().toString())) {
            messageHolder.itemView.setOnClickListener(getClickListener(messageHolder.getUserPhoto()));
         }
      } else {
            // Recycled holders can still show another thread's data, so the fields are cleared
            // before the fetch.
            if (messageHolder.getUserPhoto() != null) {
               messageHolder.getUserPhoto().setImageDrawable(null);
            }

            if (messageHolder.getUserName() != null) {
               messageHolder.getUserName().setText("");
            }

            // Fetch user information
            final String url = ApiUrls.INSTANCE.getUserUrl(currentMessage.getOtherUserId(loginManagerUser).toString());


            RequestBuilder getUserData = new RequestBuilder(0, url,
                    new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
               // Each ".jpg" in the response text gets a query suffix with the current millisecond
               // count, so the picture URL differs on every fetch. For example, a.jpg becomes
               // a.jpg?date= followed by that count, and a URL-keyed image cache loads it afresh.
               String responseString = response.toString().replace(".jpg", ".jpg?date=" + String.valueOf(System.currentTimeMillis()));
                    User user = new Gson().fromJson(responseString, User.class);

                    // isBoundTo keeps a late response from painting a row that has since been
                    // recycled for another thread; the map is updated either way.
                    if (isBoundTo(messageHolder, currentMessage)) {
                    bindUserName(messageHolder, user.getName());
                    bindUserPicture(messageHolder, user.getSmallPhotoUrl(), user.getName());
                    }
                    // The key comes from the fetched user's id, not from the thread. The whole map
                    // is then serialised and saved with apply, which writes asynchronously.
                    usersCache.put(user.getUserNumericID(), new UserCachedData(user));
                    PreferencesManager.INSTANCE.edit().putString("usersCache_", gson.toJson(usersCache)).apply();

                    if (postsCache.containsKey(currentMessage.getItemId().toString()) && isBoundTo(messageHolder, currentMessage)) {
                        messageHolder.itemView.setOnClickListener(getClickListener(messageHolder.getUserPhoto()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only logged. The row keeps its cleared fields, and the next
                    // bind of this thread, still without a map entry, requests again.
                    if (!TextUtils.isEmpty(error.getMessage())) {
                        Log.e(FirestoreMessagesAdapter.class.getSimpleName(), error.getMessage());
                    } else {
                        Log.e(FirestoreMessagesAdapter.class.getSimpleName(), "error");
                     }
                }
            });
            getUserData.enqueue();
      }

      // Same rule as for users: an item entry counts only with a title or a picture hash.
      if (postCache != null && (!TextUtils.isEmpty(postCache.getPostTitle()) || !TextUtils.isEmpty(postCache.getPostPicHash()))) {
         bindItemTitle(messageHolder, postCache.getPostTitle());
         bindItemPicture(messageHolder, postCache.getPostPicHash());

         if (usersCache.containsKey(currentMessage.getOtherUserId(null).toString())) {
             messageHolder.itemView.setOnClickListener(getClickListener(messageHolder.getUserPhoto()));
         }
     } else {
            messageHolder.getAdPhoto().setImageDrawable(null);

            // The user's text line is cleared only when the user branch above also missed. With
            // showItemTitle off the user name sits in text3; otherwise it sits in the userName
            // view.
            if (userCache == null || (TextUtils.isEmpty(userCache.getUserName()) && TextUtils.isEmpty(userCache.getUserPicUrl()))) {
            if (!showItemTitle) {
               messageHolder.getText3().setText("");
            } else {
               messageHolder.getUserName().setText("");
            }
            }

            // bindItemTitle writes the item title to title when showItemTitle is on and to
            // userName otherwise, so that view is cleared here.
            if (showItemTitle) {
               messageHolder.getTitle().setText("");
            } else {
               if (messageHolder.getUserName() != null) {
                  messageHolder.getUserName().setText("");
               }
            }
            //fetch ad info
            final String urlItem = ApiUrls.INSTANCE.getItemsUrl(currentMessage.getItemId().toString());
            RequestBuilder getItem = new RequestBuilder(0, urlItem, new Response.Listener<JSONObject> () {
                @Override
                public void onResponse(JSONObject response) {
                    ApiItem item = new Gson().fromJson(new JsonParser().parse(response.toString()), ApiItem.class);
                    if (isBoundTo(messageHolder, currentMessage)) {
                    bindItemTitle(messageHolder, item.getTitle());
                    // Only the first picture hash is shown. An empty or null list gives null,
                    // which bindItemPicture skips.
                    String itemPicHash = !CollectionUtils.isEmpty(item.getPicsHashes()) ? item.getPicsHashes().get(0) : null;
                    bindItemPicture(messageHolder, itemPicHash);
                    }
                    // Keyed by the item's short id as a string; later lookups hit only if this
                    // equals getItemId().toString() for the thread.
                    postsCache.put(String.valueOf(item.getShortID()), new PostCachedData(item));
                    PreferencesManager.INSTANCE.edit().putString("postsCache_", gson.toJson(postsCache)).apply();
                    if (usersCache.containsKey(currentMessage.getOtherUserId(null).toString()) && isBoundTo(messageHolder, currentMessage)) {
                        messageHolder.itemView.setOnClickListener(getClickListener(messageHolder.getUserPhoto()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!TextUtils.isEmpty(error.getMessage())) {
                        Log.e(FirestoreMessagesAdapter.class.getSimpleName(), error.getMessage());
                    } else {
                        Log.e(FirestoreMessagesAdapter.class.getSimpleName(), "error");
                    }
                }
            });

            getItem.enqueue();
        }

      messageHolder.getLastMessage().setText(currentMessage.getBodyLastMessage());

      if (messageHolder.getBtnFav() != null) {
         // The star icon and its tint follow the thread's isFavourite flag at bind time.
         if (currentMessage.isFavourite()) {
            messageHolder.getBtnFav().setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.baseline_star_rate_white_36));
            messageHolder.getBtnFav().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.orange_dark), android.graphics.PorterDuff.Mode.SRC_ATOP);
         } else {
            messageHolder.getBtnFav().setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.outline_star_border_white_36));
            messageHolder.getBtnFav().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.lighter_gray), android.graphics.PorterDuff.Mode.SRC_ATOP);
         }

         messageHolder.getBtnFav().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               favUnfav(currentMessage, messageHolder);
            }
         });
      }

      // The last response time is read as epoch milliseconds; PrettyTime turns it into a relative
      // phrase such as "3 minutes ago".
      Date date = new Date(currentMessage.getDateLastResponse());
      String relativeDate = new PrettyTime().format(date);
      messageHolder.getDate().setText(relativeDate);
      // getIntent parses this tag back into an index into filteredList, so it is set on every bind
      // as positions change.
      messageHolder.itemView.setTag("" + position);

      View menuBtn = messageHolder.getMenuIcon();
      if (menuBtn != null) {
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(fragment.getContext(), menuBtn);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_my_offers_item, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the delete entry has a case; every menu click is reported as
                        // handled.
                        switch(item.getItemId()) {
                            case R.id.action_delete:
                                delete(currentMessage);
                                return true;
                        } // switch
                        return true;
                    }
                });

                popup.show();
            } // onClick
        }); // OnClickListener
      }
   }

   /**
    * True only when the holder still has a position, that position lies inside filteredList, and
    * the thread there is the same object by reference. For example, if a filter run shrinks the
    * list to 3 rows, a holder at position 5 gives false.
    */
   private boolean isBoundTo(MessageThreadViewHolder messageHolder, MessageThread message) {
      int position = messageHolder.getAdapterPosition();
      return position != RecyclerView.NO_POSITION && position < filteredList.size() && filteredList.get(position) == message;
   }

   /**
    * Loads the URL with Glide unless it is empty or equals the fixed default-picture URL.
    * Otherwise, if a name exists, it shows a square tile with the name's initials, coloured by
    * ColorGenerator from the name, so the same name always gets the same colour. With neither a
    * picture nor a name, the image is left as it was.
    */
   private void bindUserPicture(MessageThreadViewHolder messageHolder, String userPicUrl, String name) {
      if (messageHolder.getUserPhoto() != null) {
         if (!TextUtils.isEmpty(userPicUrl) && !userPicUrl.equals("https://staticcdn.miretra.com/adoos-static/img/user_default.png")) {
            Glide.with(fragment).load(userPicUrl).into(messageHolder.getUserPhoto());
         } else if (!TextUtils.isEmpty(name)) {
            TextDrawable drawable = TextDrawable.builder().beginConfig().endConfig().rect().build(
                  StringUtils.getNameInitials(name), ColorGenerator.MATERIAL.getColor(name));

                  messageHolder.getUserPhoto().setImageDrawable(drawable);
         }
      }
   }

   /**
    * An empty hash leaves the image untouched, which is why callers clear it first. An
    * OutOfMemoryError or NullPointerException from the load is printed and swallowed, so binding
    * continues.
    */
   private void bindItemPicture(MessageThreadViewHolder messageHolder, String picHash) {
      if (!TextUtils.isEmpty(picHash)) {
         try {
            Glide.with(fragment).load(getItemPicUrl(picHash)).placeholder(R.drawable.placeholder_img).into(messageHolder.getAdPhoto());
         } catch (OutOfMemoryError | NullPointerException e) {
             e.printStackTrace();
         }
      }
   }

   /**
    * Protected and non-final, so a subclass can change how a hash becomes a URL.
    */
   protected String getItemPicUrl(String picHash) {
       return MiretraPicURLBuilder.genericThumbnail(picHash);
   }

   /**
    * A null or empty title leaves the chosen view unchanged.
    */
   private void bindItemTitle(MessageThreadViewHolder messageHolder, String title){
         TextView textTitle;
         if (showItemTitle) {
            textTitle = messageHolder.getTitle(); 
         } else {
            textTitle = messageHolder.getUserName();
         }

         if (textTitle != null && !TextUtils.isEmpty(title)) { 
            textTitle.setText(title); 
         }
   }

   private void bindUserName(MessageThreadViewHolder messageHolder, String userName) {

      // With showItemTitle off the name goes into text3, which is made visible. With it on, the
      // name goes into userName, shortened to the integer resource limit by lengthCheck, and a
      // null name writes the string resource instead.
      if (!showItemTitle) {
         // user name goes in the secondary line
         if (userName != null && messageHolder.getText3() != null) { 
            messageHolder.getText3().setVisibility(View.VISIBLE);
            messageHolder.getText3().setText(userName);
            
         } 
      } else {
         // user name goes in the name field, shortened
         if (messageHolder.getUserName() != null && userName != null) { 
            messageHolder.getUserName().setText(lengthCheck(userName, messageHolder.itemView.getResources().getInteger(R.integer.message_user_name_max_characters)));
         }
         else { 
            messageHolder.getUserName().setText(R.string.MFTXJH); 
         }
      }
   }

   /**
    * The icon and tint switch as soon as the request is enqueued, without waiting for the server's
    * answer.
    */
   private void favUnfav(final MessageThread message, MessageThreadViewHolder messageHolder) {
      if (message.isFavourite()) {
         RequestBuilder unstar = new RequestBuilder(2, ApiUrls.INSTANCE.getUnstarConversationUrl(message.getConversationId()), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                
         unstar.enqueue();
         messageHolder.getBtnFav().setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.outline_star_border_white_36));
         messageHolder.getBtnFav().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.lighter_gray), android.graphics.PorterDuff.Mode.SRC_ATOP);
      } else {
         RequestBuilder star = new RequestBuilder(2, ApiUrls.INSTANCE.getStarConversationUrl(message.getConversationId()), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
         }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

             }
            });
         star.enqueue();
         messageHolder.getBtnFav().setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.baseline_star_rate_white_36));
         messageHolder.getBtnFav().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.orange_dark), android.graphics.PorterDuff.Mode.SRC_ATOP);
      }
   }

   @Override
   public int getItemCount() {
            // Counts filtered rows, so the list shrinks with the filter.
            return filteredList.size();
   }

   private View.OnClickListener getClickListener(final ImageView userPhoto) {
      return new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // getIntent returns null when either map entry is missing. The result is stored in the
            // field so openChat() can reuse it.
            FirestoreMessagesAdapter.this.openChat = getIntent(view);

            // The cast requires the adapter to have been created with a FirestoreMessagesFragment;
            // any other fragment makes a click throw ClassCastException.
            Integer firstChatForceIdLevel = ((FirestoreMessagesFragment)FirestoreMessagesAdapter.this.fragment).getForceIdLevel();

            // When verification is required the chat is not started here; the stored intent stays
            // available to openChat().
            if (BaseApplication.getApplication().getIdVerificationManager().shouldAskVerification(firstChatForceIdLevel)) {
                BaseApplication.getApplication().getIdVerificationManager().startVerificationForResult(FirestoreMessagesAdapter.this.fragment, firstChatForceIdLevel);
            } else if (openChat != null) {
                FirestoreMessagesAdapter.this.fragment.startActivity(openChat);
            }
         }
      };
   }

   @Nullable
   protected Intent getIntent(View view) {
      // Sets the thread's unread count to 0 and rebinds its row before the map check, so the count
      // is cleared even when null is returned.
      Intent intent = new Intent(fragment.getContext(), FirestoreChatActivity.class);

      int position = Integer.parseInt(view.getTag().toString());
      MessageThread message = filteredList.get(position);

      message.setUnreadMessagesCount(0);
      notifyItemChanged(position);

      String conversationId = message.getConversationId();
      Boolean blocked = message.getBlocked();

      intent.putExtra("conversation_id", conversationId);
      intent.putExtra("user_blocked", blocked);

      PostCachedData postCache = postsCache.get(message.getItemId().toString());
      UserCachedData userCache = usersCache.get(message.getOtherUserId(null).toString());

      // The chat screen gets the conversation id, the blocked flag and both cached objects as
      // extras; without both map entries no intent is returned.
      if (postCache != null && userCache != null) {
         intent.putExtra("cachedPost", postCache);
         intent.putExtra("cachedUser", userCache);
      } else {
         return null;
      }

      return intent;

   }

      public void openChat() {
         if (openChat != null) {
            fragment.startActivity(openChat);
         }
      }

   private String lengthCheck(String text, int limit) {
      // Cuts to limit characters and appends "...", so the result can be limit + 3 long. For
      // example, limit 5 turns "abcdefghij" into "abcde...".
      if (text.length() > limit) { text = text.substring(0, limit) + "..."; }
      return text;
   }

   /**
    * Moves checkedCount with the thread's checked flag and never takes it below zero.
    */
   private void setCount(MessageThread item) {
      if (item.isChecked()) {
         checkedCount++;
      } else {
         if (checkedCount != 0) { checkedCount--; }
      }
   }

   private void delete(MessageThread message) {
   }

   /**
    * Clears the checked flag only on threads in filteredList; threads filtered out keep theirs.
    */
   public void resetMessagesSelectionState() {
      checkedCount = 0;
      isActionModeShowing = false;
      for (MessageThread item: filteredList) {
         item.setIsChecked(false);
      }
      notifyDataSetChanged();
   }

   /**
    * The email argument becomes the filter code, which getFilter understands as "", "0", "1", "2"
    * or "3".
    */
   public void setList(List<MessageThread> newMessageList, String email) {
            messageList = newMessageList;
        // The rows shown are the new list through the filter in use.
        getFilter().filter(email);
   }

   @Override
   public Filter getFilter() {
      // Each call builds a new Filter. Android runs performFiltering on a worker thread and
      // publishResults on the main thread.
      return new Filter() {
         @Override
         protected FilterResults performFiltering(CharSequence charSequence) {
            List<MessageThread> filterList = new ArrayList<>();

            final String charString = charSequence.toString();

            // Empty or "0" reuses messageList itself rather than a copy, so filteredList and
            // messageList become the same object again.
            if (TextUtils.isEmpty(charString) || charString.equals("0")) {
               filterList = messageList;
            } else {
               // Any other code matches no case and leaves filterList empty, so no rows are shown.
               switch (charString) {
                  case "1":
                     // favourites only
                     for (MessageThread conversation: messageList) {
                        if (conversation.isFavourite()) { filterList.add(conversation); }
                     }
                     break;
                  case "2":
                     for (MessageThread conversation: messageList) {
                        // getSender is checked for null first, so the comparison with an int
                        // unboxes a non-null value; "2" keeps sender 1 and "3" keeps sender 0.
                        if (conversation.getSender() != null && conversation.getSender() == 1) { filterList.add(conversation); }
                     } 
                     break;
                  case "3":
                     for (MessageThread conversation: messageList) {
                        if (conversation.getSender() != null && conversation.getSender() == 0) { filterList.add(conversation); }
                     }
                     break;
               }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = filterList;
            filterResults.count = filterList.size();
            return filterResults;
         }

         @Override
         @SuppressWarnings("unchecked")
         protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // performFiltering always stores a List<MessageThread> in values. notifyDataSetChanged
            // then rebinds every row, refreshing the position tags.
            filteredList = (List<MessageThread>) filterResults.values;
            notifyDataSetChanged();
         }
      };
   }
}
