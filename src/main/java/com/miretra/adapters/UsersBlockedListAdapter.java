/*
 * Backs a ListView of blocked users, each row with a photo, a name and an unblock button. Pressing
 * the button sends a POST to the unblock URL for that user and removes the row at once. A success
 * shows a toast with the user's name.
 */
package com.miretra.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miretra.R;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.util.List;

import org.json.JSONObject;

public class UsersBlockedListAdapter extends BaseAdapter {

    /**
     * Used both to inflate rows and to build the toast text.
     */
    private Context context;
    /**
     * The caller's list; rows are removed from it and re-added to it directly.
     */
    private List<User> users;

    public UsersBlockedListAdapter(Context c, List<User> users) {
        super();

        this.context = c;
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
    public long getItemId(int pos) {
        return pos;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A recycled row view is reused as is; only a missing one is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.show_users_blocked_row, parent, false);
        }

        final User currentUser = users.get(position);

        // The User loads its own picture into the row's ImageView.
        currentUser.loadUserImage((ImageView) v.findViewById(R.id.show_user_row_image));

        TextView name = (TextView) v.findViewById(R.id.show_user_row_name);
        name.setText(currentUser.getName());

        v.findViewById(R.id.show_user_row_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed and the list refreshed at once, before the server answers. A
                // failed request is logged and the user is put back in the list.
                unblockUser(currentUser);
                users.remove(position);
                notifyDataSetChanged();
            }
        });

        return v;
    }

    /**
     * Builds the success and error listeners for one user and queues a POST request through
     * RequestBuilder.
     */
    private void unblockUser(final User user) {

        Response.Listener<JSONObject> successResponse = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // The ":1" placeholder in the R.string.MALCAC text is replaced with the user's
                // name before the toast is shown.
                Toast.makeText(context,
                        context.getString(R.string.MALCAC).replace(":1", user.getName()),
                        Toast.LENGTH_LONG).show();
            }
        };

        Response.ErrorListener errorResponse = new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("USERID", "Error: " + error.getMessage());
                // The contains check keeps the user from being added twice. The user is re-added
                // at the end of the list, not at the old position.
                if (!users.contains(user)) {
                    users.add(user);
                    notifyDataSetChanged();
                }
            }
        };

        RequestBuilder request = new RequestBuilder(
                Request.Method.POST,
                ApiUrls.INSTANCE.getUserUnblockUrl(user.getUserID()),
                successResponse,
                errorResponse);
        request.enqueue();
    }
}
