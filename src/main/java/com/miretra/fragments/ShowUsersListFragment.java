/*
 * Loads a list of users from the URL in the fragment's arguments once the view exists and shows it
 * in the list view. The GET response's "users" array is parsed with Gson into User objects and
 * given to UsersListAdapter together with the "following" flag. The list view field is shared
 * between view creation, the response listener and onDestroyView, which clears it so a late
 * response is dropped. Failures are only logged.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.R;
import com.miretra.adapters.UsersListAdapter;
import com.miretra.models.User;
import com.miretra.sync.RequestBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.List;

/**
 * List of the users the logged-in user follows, or of their followers. Arguments: "followersUrl",
 * the URL to load (used for both lists), and "following", true for the followings list, whose rows
 * also get the close-friend bell.
 */
public class ShowUsersListFragment extends Fragment {

    private static final String TAG = ShowUsersListFragment.class.getSimpleName();

    private ListView listView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requested_users, container, false);
        listView = (ListView) view.findViewById(R.id.searched_users_listview);
        // The request starts each time the view is created, so a recreated view loads the list
        // again.
        loadUsers();
        return view;
    }

    private void loadUsers() {
        Bundle args = getArguments();
        // Without arguments or a URL nothing is requested and the list stays empty.
        if (args == null || args.getString("followersUrl") == null) {
            return;
        }
        // Defaults to false, the followers list, when the argument is absent.
        final boolean following = args.getBoolean("following", false);

        RequestBuilder builder = new RequestBuilder(Request.Method.GET, args.getString("followersUrl"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The view may be gone by the time the list arrives.
                        if (getActivity() == null || listView == null) {
                            return;
                        }
                        JSONArray users;
                        try {
                            // A response without a "users" array leaves the list as it was.
                            users = response.getJSONArray("users");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        Type listType = new TypeToken<List<User>>() {
                        }.getType();
                        // The TypeToken keeps the generic List<User> type, which erasure would
                        // otherwise lose, so Gson builds User objects rather than maps.
                        List<User> userList = new Gson().fromJson(new JsonParser().parse(users.toString()), listType);
                        // Unfollowing the last user tells the activity, which must implement
                        // OnEmptiedListListener (see UsersListAdapter).
                        listView.setAdapter(new UsersListAdapter(getActivity(), userList, following));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // There is no message for the user, so a failed load shows an empty list.
                        Log.d(TAG, "Error loading users: " + error.getMessage());
                    }
                });
        builder.enqueue();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the null check in onResponse ignore responses that arrive after the view is gone.
        listView = null;
    }
}
