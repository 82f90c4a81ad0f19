/*
 * Fills a list of recommended users, one row per user, with an avatar, a name, an optional email,
 * a follow button and up to six post thumbnails. getView binds each row and wires its clicks: the
 * avatar or user area opens the public profile, a thumbnail opens that post, and the button
 * toggles following. The toggle flips the User's following flag before follow() sends the request,
 * so the flags on the User objects in the list are what the rows show, and the error listener
 * flips the flag back. When nobody is logged in, the toggle waits in a callback handed to the
 * login manager.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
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
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.activities.PublicProfileActivity;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.ApiItem;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.HTTPRequester;
import com.miretra.sync.MiretraJsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Deprecated
public class RecommendedUsersAdapter extends BaseAdapter {

    /**
     * The list is stored by reference, so changes the caller makes to it appear after
     * notifyDataSetChanged. The click handlers also write following flags back into these User
     * objects.
     */
    private final Activity activity;
    private final ArrayList<User> users;

    public RecommendedUsersAdapter(Activity activity, ArrayList<User> users) {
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
        // The row position doubles as the id, so ids shift when users are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when the user's first six items all have picture hashes.
        // Otherwise a new row is inflated, because loadPostsImages and setImageItem set only the
        // slots they fill and would leave thumbnails from an earlier user in the others.
        if (convertView == null || !fillsAllSlots(users.get(position)))
            convertView = ((LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.recommended_user_row_layout,
                            parent, false);

        final User currentUser = users.get(position);

        Glide.with(activity).load(currentUser.getPhotoUrl())
                .placeholder(R.drawable.user_default_avatar)
                .into((ImageView) convertView.findViewById(R.id.recommended_users_row_image));
        ((TextView) convertView.findViewById(R.id.recommended_users_row_name)).setText(currentUser.getName());

        // When the email is empty, the text is cleared and the view set to GONE, so a recycled row
        // does not show another user's address or keep a blank line.
        TextView email = convertView.findViewById(R.id.recommended_users_row_email);
        if (!TextUtils.isEmpty(currentUser.getEmail())){
            email.setVisibility(View.VISIBLE);
            email.setText(currentUser.getEmail());
        } else {
            email.setText(null);
            email.setVisibility(View.GONE);
        }
        final Button button = convertView
                .findViewById(R.id.recommended_users_row_button);
        setButtonStyle(button, currentUser.amIFollowing());

        // One listener serves both the user area and the avatar, and it opens the profile with the
        // user's id under the "user_id" extra.
        final View.OnClickListener onUserImageClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity,
                        PublicProfileActivity.class);
                intent.putExtra("user_id", currentUser.getUserID());
                activity.startActivity(intent);
            }
        };

        convertView.findViewById(R.id.recommended_users_row_user_layout).setOnClickListener(onUserImageClickListener);
        convertView.findViewById(R.id.recommended_users_row_image).setOnClickListener(onUserImageClickListener);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The callback is built on every click but registered only when nobody is logged
                // in. Its context is cast to an Activity and finished after the request is sent
                // and the button restyled.
                OnLoginCompletedCallback onLoginCompletedCallback = new OnLoginCompletedCallback() {
                    @Override
                    public void call(Context context) {
                        //cuando hace login directamente follow de una
                        currentUser.setFollowing(!currentUser.amIFollowing());
                        follow(currentUser, true);
                        setButtonStyle(button, currentUser.amIFollowing());
                        notifyDataSetChanged();
                        ((Activity)context).finish();
                    }
                };

                // Login is checked on each click, not when the row is bound, so a user who logs in
                // while the list is open can follow without the list being rebound.
                if(!((BaseApplication) activity.getApplication()).getLoginManager().isUserLogged()){
                    ((BaseApplication) activity.getApplication()).getLoginManager().setOnLoginCompletedCallback(onLoginCompletedCallback);
                    activity.startActivity(new Intent(activity, MiretraLoginActivity.class));
                } else {
                    // The flag is flipped first, so follow() gets the new state: true sends follow
                    // and false sends unfollow. The button changes before the server answers, and
                    // a failed request flips the flag back.
                    currentUser.setFollowing(!currentUser.amIFollowing());
                    follow(currentUser, currentUser.amIFollowing());
                    setButtonStyle(button, currentUser.amIFollowing());
                    notifyDataSetChanged();
                }
            }
        });
        loadPostsImages(currentUser, convertView);
        return convertView;
    }

    /**
     * Returns true only when the user has at least six items and each of the first six has a
     * non-empty picture hash list. A null list counts as false. Example: with seven items, where
     * the fourth has no hashes, it returns false, so getView inflates a fresh row.
     */
    private boolean fillsAllSlots(User user) {
        List<ApiItem> items = user.getItems();
        if (items == null || items.size() < 6) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (CollectionUtils.isEmpty(items.get(i).getPicsHashes())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The switch falls through on purpose: it enters at the case for the item count and fills that
     * slot and each lower one. Example: three items enter at case 3 and fill slots 3, 2 and 1.
     * Seven items enter at default, fill all six slots and ignore the seventh. Zero items or a
     * null list fill nothing.
     */
    private void loadPostsImages(final User currentUser, View convertView) {
        List<ApiItem> items = currentUser.getItems();
        if (items != null) {
            switch (items.size()) {
                case 0:
                    break;
                default:
                    setImageItem((ImageView) convertView.findViewById(R.id.recommended_users_item_6), items.get(5));
                case 5:
                    setImageItem((ImageView) convertView.findViewById(R.id.recommended_users_item_5), items.get(4));
                case 4:
                    setImageItem((ImageView) convertView.findViewById(R.id.recommended_users_item_4), items.get(3));
                case 3:
                    setImageItem((ImageView) convertView.findViewById(R.id.recommended_users_item_3), items.get(2));
                case 2:
                    setImageItem((ImageView) convertView.findViewById(R.id.recommended_users_item_2), items.get(1));
                case 1:
                    setImageItem((ImageView) convertView.findViewById(R.id.recommended_users_item_1), items.get(0));
            }
        }
    }

    /**
     * Only the item's first picture hash is turned into a thumbnail URL. The slot is made visible
     * and clickable, opening the post by its long id under "postId". With no hashes, the slot is
     * left as it was.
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
        }
    }

    /**
     * A followed user gets the MSMRNW text on light gray, and anyone else gets the MY7LY7 text on
     * the blue color. getView and both click paths call this, so the button tracks the flag.
     */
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
    protected void follow(final User currentUser, final boolean bindToUser) {
        // For an unfollow, the map holds _method=DELETE, which goes into the JSON body. For a
        // follow, the map is still empty when it is passed to loadParams.
        Map<String, String> params = new HashMap<>();

        if (!bindToUser) {
            params.put("_method", "DELETE");
        }

        final String url =
            bindToUser ? ApiUrls.INSTANCE.loadParams(ApiUrls.INSTANCE.getFollowUrl(currentUser.getUserID()),params) :
                ApiUrls.INSTANCE.getUnfollowUrl(currentUser.getUserID()) ;

        JSONObject paramsJSON = new JSONObject(params);
        // Uses POST to follow and DELETE to unfollow. On success the stored logged-in user is
        // reloaded. On error the following flag is flipped back and the list redrawn.
        MiretraJsonObjectRequest jsonRequest = new MiretraJsonObjectRequest(
                bindToUser ? Request.Method.POST : Request.Method.DELETE, url, paramsJSON,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Refresca el usuario guardado
                        ((BaseApplication) activity.getApplication()).getLoginManager().getUserAndSave();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The flag is flipped from whatever it holds now, which reverses the click
                // handler's flip as long as nothing changed the flag in between.
                Log.d("USERID", "Error: " + error.getMessage());
                currentUser.setFollowing(!currentUser.amIFollowing());
                notifyDataSetChanged();
            }
        });

        HTTPRequester.INSTANCE.addToRequestQueue(jsonRequest);
    }
}
