/*
 * Fills a list of searched users, one row per user, with an avatar, a name, a follow button and up
 * to six post thumbnails. getView binds each row, tags the button with its User and starts a GET
 * of the logged-in user's followings. When that answers, the button is styled and given a listener
 * for the next action, provided the tag still holds that user. A click restyles the button at
 * once, rebinds it for the opposite action and sends the request through follow(), or defers it to
 * a login callback when nobody is logged in. A successful request updates the User, posts a
 * FollowingsUpdateEvent and records tracker events.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.activities.PublicProfileActivity;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.events.FollowingsUpdateEvent;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.ApiItem;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class SearchUsersAdapter extends BaseAdapter {

    private final Activity activity;
    /**
     * The list is stored by reference. follow() writes the following and closeFriend flags back
     * into these User objects.
     */
    private final ArrayList<User> users;
    // verifica que el boton muestre bien si está siguiendo a algún usuario de la lista
    private boolean isFollowed;

    public SearchUsersAdapter(Activity activity, ArrayList<User> users) {
        this.activity = activity;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        // The isFollowed field is reset for each row, but every row's following check and click
        // handler also write to it, so it holds whichever row wrote last.
        isFollowed = false;

        // getItems() must not be null here. A user with fewer than six items gets a fresh row,
        // because loadPostsImages sets only the first n slots. With six or more items, all six
        // slots are rewritten, so a recycled row is safe to reuse.
        if (convertView == null
                || users.get(position).getItems().size() < 6)

            convertView = ((LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.searched_user_row_layout,
                            parent, false);

        final User currentUser = users.get(position);

        final Button followButton = convertView
                .findViewById(R.id.searched_users_row_button);
        // The tag lets the asynchronous following check notice that the row was recycled. The
        // listener is cleared so a recycled button cannot act for the previous user before the
        // check answers.
        followButton.setTag(currentUser);
        followButton.setOnClickListener(null);

        Glide.with(activity).load(currentUser.getPhotoUrl())
                .placeholder(R.drawable.user_default_avatar)
                .into((ImageView) convertView.findViewById(R.id.searched_users_row_image));
        ((TextView) convertView.findViewById(R.id.searched_users_row_name)).setText(currentUser.getName());

        // getUser() must return the logged-in user here, and the two ids are compared with equals.
        if (currentUser.getUserID().equals(((BaseApplication) activity.getApplication()).getLoginManager().getUser().getUserID())) {
            followButton.setVisibility(View.GONE);
            // Es el propio usuario: pulsar no hace nada
            final View.OnClickListener ownProfileClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            };

            convertView.findViewById(R.id.searched_users_row_user_layout).setOnClickListener(ownProfileClickListener);
            convertView.findViewById(R.id.searched_users_row_image).setOnClickListener(ownProfileClickListener);
        } else {
            followButton.setVisibility(View.VISIBLE);
            final View.OnClickListener openUserProfile = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity,
                            PublicProfileActivity.class);
                    intent.putExtra("user_id", currentUser.getUserID());
                    activity.startActivity(intent);
                }
            };

            convertView.findViewById(R.id.searched_users_row_user_layout).setOnClickListener(openUserProfile);
            convertView.findViewById(R.id.searched_users_row_image).setOnClickListener(openUserProfile);

            // Each bound row makes its own request, and each request fetches the whole following
            // list.
            isFollowed(currentUser, followButton);
        }
        loadPostsImages(currentUser, convertView);
        return convertView;
    }


    private void setIsFollowed(boolean isFollow) {
        isFollowed = isFollow;
    }

    /**
     * The isFollowed argument is the action this click performs: true follows and false unfollows.
     * The click restyles the button to that state and rebinds it with the opposite value, so
     * consecutive clicks alternate. The restyle and rebind happen before the login check.
     */
    private void setFollowButtonClickListener(final User user, final Button button, final boolean isFollowed) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setIsFollowed(isFollowed);
                setButtonStyle(button, isFollowed);

                setFollowButtonClickListener(user, button, !isFollowed);

                OnLoginCompletedCallback onLoginCompletedCallback = new OnLoginCompletedCallback() {
                    @Override
                    public void call(Context context) {
                        // After login, the state captured when the button was clicked is used.
                        // The same value is sent as both follow and closeFriend.
                        follow(user, isFollowed, isFollowed);
                        setButtonStyle(button, isFollowed);
                        ((Activity)context).finish();
                    }
                };

                if(!((BaseApplication) activity.getApplication()).getLoginManager().isUserLogged()){
                    ((BaseApplication) activity.getApplication()).getLoginManager().setOnLoginCompletedCallback(onLoginCompletedCallback);
                    activity.startActivity(new Intent(activity, MiretraLoginActivity.class));
                } else {
                    follow(user, isFollowed, isFollowed);
                }
            }
        });
    }

    /**
     * Parses the "users" array into User objects with Gson and marks the row followed when any id
     * matches. A JSONException leaves the row unfollowed. Example: a user with id 42, checked
     * against followings [7, 42], is followed, so the button gets the followed style and a
     * listener that will unfollow.
     */
    private void isFollowed(final User user, final Button button) {
        new RequestBuilder(Request.Method.GET,
            ApiUrls.INSTANCE.getFollowingUrl(),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    boolean isFollowed = false;
                    try {
                        JSONArray jsonArray = response.getJSONArray("users");
                        TypeToken<List<User>> itemCollection = new TypeToken<List<User>>() {
                        };
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();
                        List<User> mUsers = gson.fromJson(parser.parse(jsonArray.toString()), itemCollection.getType());
                        // The loop bound comes from the JSON array and indexes the list Gson built
                        // from that same array, so the two lengths match.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (user.getUserID().equals(mUsers.get(i).getUserID())) {
                                isFollowed = true;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This is a reference comparison: if the row was rebound to another user while
                    // the request was in flight, the answer is dropped.
                    if (button.getTag() != user) {
                        return;
                    }
                    setIsFollowed(isFollowed);
                    setButtonStyle(button, isFollowed);
                    if (isFollowed) {
                        Log.d("SearchUsers", "Estoy siguiendo al usuario.");
                        button.setVisibility(View.VISIBLE);
                        // The listener gets the opposite of the current state: a followed user is
                        // unfollowed on click, and anyone else is followed.
                        setFollowButtonClickListener(user, button,  false);
                    } else {
                        Log.d("SearchUsers", "No estoy siguiendo al usuario.");
                        button.setVisibility(View.VISIBLE);
                        setFollowButtonClickListener(user, button, true);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    Log.e("SearchUsers", "No se pudo recuperar la lista de usuarios a los que sigo. Error: " + e.getMessage());
                    // On failure, the row falls back to the unfollowed style with a follow
                    // listener.
                    if (button.getTag() != user) {
                        return;
                    }
                    setIsFollowed(false);
                    setButtonStyle(button, isFollowed);
                    button.setVisibility(View.VISIBLE);
                    setFollowButtonClickListener(user, button, true);
                }
            }).enqueue();

    }

    /**
     * The switch falls through, as in a fill by count: n items enter at case n and fill slots n
     * down to 1, and six or more enter at default. Example: two items fill slots 2 and 1. items
     * must be non-null, because size() is called directly.
     */
    private void loadPostsImages(final User currentUser, View convertView) {
        List<ApiItem> items = currentUser.getItems();

        switch (items.size()) {
            case 0:
                break;
            default:
                setImageItem((ImageView) convertView.findViewById(R.id.searched_users_item_6), items.get(5));
            case 5:
                setImageItem((ImageView) convertView.findViewById(R.id.searched_users_item_5), items.get(4));
            case 4:
                setImageItem((ImageView) convertView.findViewById(R.id.searched_users_item_4), items.get(3));
            case 3:
                setImageItem((ImageView) convertView.findViewById(R.id.searched_users_item_3), items.get(2));
            case 2:
                setImageItem((ImageView) convertView.findViewById(R.id.searched_users_item_2), items.get(1));
            case 1:
                setImageItem((ImageView) convertView.findViewById(R.id.searched_users_item_1), items.get(0));
        }
    }

    /**
     * A slot whose item has no picture hash is set to INVISIBLE, which keeps its space, and loses
     * its click listener, so a reused row shows no stale thumbnail.
     */
    private void setImageItem(ImageView item, final ApiItem itemTo) {
        final List<String> picsHashes = itemTo.getPicsHashes();

        if (!CollectionUtils.isEmpty(picsHashes)) {
            String hash = picsHashes.get(0);
            String url = MiretraPicURLBuilder.genericThumbnail(hash);

            Glide.with(activity)
                    .load(url)
                    .into(item);
            item.setVisibility(View.VISIBLE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, DisplayAdActivity.class);
                    intent.putExtra("postId", itemTo.getLongID());
                    activity.startActivity(intent);
                }
            });
        } else {
            item.setVisibility(View.INVISIBLE);
            item.setOnClickListener(null);
        }
    }

    private void setButtonStyle(Button button, boolean isFollowed) {
        button.setText(isFollowed
                ? activity.getResources().getString(R.string.MSMRNW)
                : activity.getResources().getString(R.string.MY7LY7));

        button.setBackgroundColor(activity.getResources().getColor(
                isFollowed ? R.color.light_gray : R.color.com_facebook_blue));
    }

    /**
     * Notifica al servidor que se sigue o se deja de seguir al usuario.
     */
    protected void follow(final User currentUser, final boolean follow, final boolean isCloseFriend) {
        // closeFriend is sent as "1" or "0". The request is a POST to the follow URL or a DELETE
        // to the unfollow URL.
        Map<String, String> params = new HashMap<>();

        params.put("closeFriend", isCloseFriend ? "1" : "0");
        final String url = follow ?
                ApiUrls.INSTANCE.getFollowUrl(currentUser.getUserID()) :
                ApiUrls.INSTANCE.getUnfollowUrl(currentUser.getUserID());

        new RequestBuilder(
            follow ? Request.Method.POST : Request.Method.DELETE,
            url,
            params,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                // Refresca el usuario guardado
                ((BaseApplication) activity.getApplication()).getLoginManager().getUserAndSave();
                // The model is updated only after the server accepts the request, and the event
                // carries the user and the new follow state.
                currentUser.setFollowing(follow);
                currentUser.setCloseFriend(isCloseFriend);
                EventBus.getDefault().post(new FollowingsUpdateEvent(currentUser, follow));
                // Registra el evento de seguimiento
                Map<String, String> eventParams = new HashMap<>();
                // The date is formatted as year-month-day in the device's default time zone. Both
                // tracker events are sent after every successful request, whether it was a follow
                // or an unfollow.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();
                eventParams.put("date_follow_user", dateFormat.format(date));
                eventParams.put("user_name_followed_last", currentUser.getName());
                TrackersManager.INSTANCE.trackEvent("follow_user", eventParams);

                TrackersManager.INSTANCE.trackEvent("follow", null);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error is only logged. The User, the isFollowed field and the already
                    // restyled button keep their new state.
                    Log.e("USERID", "Error: " + error.getMessage());
                }
            }
        ).enqueue();
    }
}
