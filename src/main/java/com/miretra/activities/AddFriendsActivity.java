package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.miretra.R;

/**
 * Ways to find people to follow: search by name or e-mail, friends from the address book, the
 * people the app recommends, and inviting friends through Facebook or any other app.
 */
public class AddFriendsActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.search_users_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddFriendsActivity.this, SearchUsersActivity.class));
            }
        });

        findViewById(R.id.btn_find_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddFriendsActivity.this, SearchFriendsActivity.class));
            }
        });

        findViewById(R.id.btn_follow_recommended).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddFriendsActivity.this, RecommendedUsersActivity.class));
            }
        });

        // The "command" extra picks the InviteActivity flow: 1 Facebook, 0 the chooser of apps.
        findViewById(R.id.btn_invite_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendsActivity.this, InviteActivity.class);
                intent.putExtra("command", 1);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_invite_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendsActivity.this, InviteActivity.class);
                intent.putExtra("command", 0);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }
}
