/*
 * Backs a ListView of users. Tapping a row's user area opens PublicProfileActivity for that user.
 * When the adapter is built with following set, each row also shows a bell that toggles the user's
 * closeFriend flag: the icon, tag and model change first, then follow() sends the request. A
 * failed request restores the flag and redraws the rows.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.PublicProfileActivity;
import com.miretra.interfaces.OnEmptiedListListener;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.HTTPRequester;
import com.miretra.sync.MiretraJsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UsersListAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, load images with Glide and start the profile screen. When follow()
     * empties the list, the activity is cast to OnEmptiedListListener, so in that case it must
     * implement that interface.
     */
    private final Activity activity;

    private List<User> userList;
    /**
     * Fixed for the adapter's lifetime; it decides whether any row shows the bell.
     */
    private boolean following;

    public UsersListAdapter(Activity activity, List<User> userList, Boolean following) {
        super();

        this.activity = activity;
        this.following = following;
        this.userList = userList;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View viewElement = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewElement = inflater.inflate(R.layout.show_users_row, parent, false);
        }

        final User currentUser = userList.get(position);

        // The default avatar shows while the photo loads, or stays if it does not load.
        Glide.with(activity)
                .load(currentUser.getPhotoUrl())
                .placeholder(R.drawable.user_default_avatar)
                .into((ImageView) viewElement.findViewById(R.id.show_user_row_image));

        ((TextView) viewElement.findViewById(R.id.profile_username)).setText(currentUser.getName());

        // Only the user_data area opens the profile, so a tap on the bell does not also start the
        // activity.
        viewElement.findViewById(R.id.user_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(activity, PublicProfileActivity.class);
                profileIntent.putExtra("user_id", currentUser.getUserID());
                activity.startActivity(profileIntent);
            }
        });

        final ImageView alerts = (ImageView) viewElement.findViewById(R.id.alert_button);

        //Checking if it's following page
        alerts.setVisibility(View.GONE);
        // The bell is hidden first so that every row starts hidden and only becomes visible in
        // following mode.
        if (following) {
            alerts.setVisibility(View.VISIBLE);
            // The tag mirrors the close-friend state: true with a blue tint, false with gray.
            if (currentUser.isCloseFriend()) {

                alerts.setTag(true);
                alerts.setImageResource(R.drawable.ic_bell2);
                alerts.setColorFilter(ContextCompat.getColor(activity, R.color.widgets_blue));

            } else {

                alerts.setTag(false);
                alerts.setImageResource(R.drawable.ic_bell2);
                alerts.setColorFilter(Color.GRAY);

            }

            alerts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click reads the model's current flag and flips it. For example, a close
                    // friend turns gray, gets the tag false and is sent with closeFriend false.
                    // The follow argument is true in both branches.
                    if (currentUser.isCloseFriend()) {
                        view.setTag(false);
                        alerts.setImageResource(R.drawable.ic_bell2);
                        alerts.setColorFilter(Color.GRAY);
                        currentUser.setCloseFriend(false);
                        follow(currentUser, true, false);

                    } else {
                        view.setTag(true);
                        alerts.setImageResource(R.drawable.ic_bell2);
                        follow(currentUser, true, true);
                        currentUser.setCloseFriend(true);
                        alerts.setColorFilter(ContextCompat.getColor(activity, R.color.widgets_blue));

                    }
                }
            });
        }
        return viewElement;
    }

    /**
     * Sends closeFriend as "1" or "0" and sets the model's flag before the request is sent. When
     * follow is false, the user is removed from the list at once and the activity is told if the
     * list became empty. The request is a POST to the follow URL, with the params added by
     * loadParams and also sent as the JSON body, or a DELETE to the unfollow URL.
     */
    private void follow(final User user, final boolean follow, final boolean closeFriend) {
        Map<String, String> params = new HashMap<>();
        params.put("closeFriend", closeFriend ? "1" : "0");

        user.setCloseFriend(closeFriend);

        if (!follow) {
            userList.remove(user);
            if (userList.isEmpty()) {
                ((OnEmptiedListListener) activity).onEmptiedList();
            }
            notifyDataSetChanged();
        }

        Response.Listener<JSONObject> successResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On success the rows are redrawn and the logged-in user is fetched and saved
                // again. On error the closeFriend flag is restored and the rows are redrawn.
                notifyDataSetChanged();
                ((BaseApplication) activity.getApplication()).getLoginManager().getUserAndSave();
            }
        };

        Response.ErrorListener errorResponse = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("USERID", "Error: " + error.getMessage());
                // Only a failed follow is undone, and the flag goes back to the opposite of the
                // one requested. For example, a failed request for closeFriend true leaves the
                // user with false and redraws the rows. A failed unfollow leaves the user removed.
                if (follow) {
                    user.setCloseFriend(!closeFriend);
                    notifyDataSetChanged();
                }
            }
        };

        HTTPRequester.INSTANCE.addToRequestQueue(new MiretraJsonObjectRequest(
                (follow ? Request.Method.POST : Request.Method.DELETE),
                (follow ?
                        ApiUrls.INSTANCE.loadParams(ApiUrls.INSTANCE.getFollowUrl(user.getUserID()), params) :
                        ApiUrls.INSTANCE.getUnfollowUrl(user.getUserID())),
                new JSONObject(params),
                successResponse, errorResponse));
    }
}
