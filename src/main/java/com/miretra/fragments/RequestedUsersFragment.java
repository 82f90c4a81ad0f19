/*
 * Shows a given list of users in a ListView through a SearchUsersAdapter. The list is bound only
 * in onCreateView, so setUsers must be called before the view is created to take effect.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.miretra.R;
import com.miretra.adapters.SearchUsersAdapter;
import com.miretra.models.User;

import java.util.ArrayList;

@Deprecated
public class RequestedUsersFragment extends Fragment {
    private ArrayList<User> requestedUsers = new ArrayList<>();

    public void setUsers(ArrayList<User> u) {
        requestedUsers = u;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requested_users, container, false);
        // If setUsers was given null, the ListView is left without an adapter and shows nothing.
        if(requestedUsers != null){
            ListView lv = (ListView) view.findViewById(R.id.searched_users_listview);
            lv.setAdapter(new SearchUsersAdapter(getActivity(), requestedUsers));
        }
        return view;
    }
}
