package com.miretra.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.miretra.R;
import com.miretra.analytics.TrackersManager;
import com.miretra.models.FacebookGroup;

import java.text.NumberFormat;
import java.util.HashMap;

/**
 * Shown for a Facebook group the item could not be posted to because the user is not a member
 * ("group" extra, with the "postId" of the item). The join button opens the group in the Facebook
 * app, or on the web when the app is not installed, so the user can join and share again.
 */
public class NotMemberActivity extends TrackedActivity {

    private FacebookGroup group;
    private long postId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_member);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        group = (FacebookGroup) getIntent().getSerializableExtra("group");
        // The adapter puts a Long; a missing extra leaves 0.
        Object postIdExtra = getIntent().getSerializableExtra("postId");
        if (postIdExtra instanceof Number) {
            postId = ((Number) postIdExtra).longValue();
        } else if (postIdExtra != null) {
            try {
                postId = Long.parseLong(postIdExtra.toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (group == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.group_name)).setText(group.getName());
        // The ":1" placeholder takes the formatted member count, as in the groups list.
        String members = getString(R.string.MEGZG8).replace(":1", NumberFormat.getInstance().format(group.getMembers()));
        ((TextView) findViewById(R.id.group_members)).setText(members);

        findViewById(R.id.group_join_btn_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(newFacebookGroupIntent());
                finish();
            }
        });
    }

    private Intent newFacebookGroupIntent() {
        HashMap<String, String> trackParams = new HashMap<>();
        trackParams.put("platform", "Android");
        trackParams.put("groupid", group.getId());
        trackParams.put("groupname", group.getName());
        trackParams.put("postid", String.valueOf(postId));
        TrackersManager.INSTANCE.trackEvent("joinGroup", trackParams);

        try {
            // Throws when the Facebook app is not installed.
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/" + group.getId()));
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(group.getUrl()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }
}
