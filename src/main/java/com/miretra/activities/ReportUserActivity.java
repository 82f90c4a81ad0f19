/*
 * First step of reporting a user. It shows the user's name and picture, taken from intent extras,
 * and offers seven option views. Tapping an option forwards the chosen index and the same extras
 * to ReportUserReasonActivity, then closes this screen. The fields only keep the extras so that
 * openReasonActivity can pass them on.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.miretra.R;
import com.miretra.utils.StringUtils;

public class ReportUserActivity extends TrackedActivity {

    /**
     * Keys shared with ReportUserReasonActivity, which reads the forwarded values back under the
     * same names.
     */
    public final static String USER_ID = "user_id";
    public final static String USER_NAME = "user_name";
    public final static String USER_PIC_URL = "user_pic";
    public final static String REPORT_ID = "report_id";
    public final static String MESSAGE_ID = "message_id";

    /**
     * Boxed, and filled from getLongExtra, which gives 0 when the extra is absent.
     */
    private Long userId;
    private String userName;
    private String userPicUrl;
    private String messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setListeners();
        loadUser();
    }

    private void loadUser() {

        userId = getIntent().getLongExtra(USER_ID, 0);
        userName = getIntent().getStringExtra(USER_NAME);
        userPicUrl = getIntent().getStringExtra(USER_PIC_URL);
        messageId = getIntent().getStringExtra(MESSAGE_ID);

        // This local shadows the field, so the text is set from this.userName.
        TextView userName = findViewById(R.id.report_user_name);
        userName.setText(this.userName);

        ImageView userImage = findViewById(R.id.report_user_image);

        // No picture or the default one: show the user's initials instead
        if (userPicUrl == null || userPicUrl.equals("https://cdn.example/static/img/user_default.png"))
        {
            // Builds a rectangle showing the name's initials, with a color derived from the name,
            // so the same name always gets the same color.
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .endConfig()
                    .rect()
                    .build(StringUtils.getNameInitials(this.userName), ColorGenerator.MATERIAL.getColor(this.userName));

            userImage.setImageDrawable(drawable);
        }
        else {

            Glide.with(this)
                    .load(userPicUrl)
                    .into(userImage);
        }
    }

    private void setListeners() {

        // Each option view carries its report index as a string tag
        View.OnClickListener onRatingSelected = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The tag must be a numeric string, for example "3" gives index 3; a missing or
                // non-numeric tag makes parseInt throw.
                int id = Integer.parseInt((String) v.getTag());
                openReasonActivity(id);
            }
        };

        // All seven options share one listener and differ only by their tags.
        findViewById(R.id.report_user_option_0).setOnClickListener(onRatingSelected);
        findViewById(R.id.report_user_option_1).setOnClickListener(onRatingSelected);
        findViewById(R.id.report_user_option_2).setOnClickListener(onRatingSelected);
        findViewById(R.id.report_user_option_3).setOnClickListener(onRatingSelected);
        findViewById(R.id.report_user_option_4).setOnClickListener(onRatingSelected);
        findViewById(R.id.report_user_option_5).setOnClickListener(onRatingSelected);
        findViewById(R.id.report_user_option_6).setOnClickListener(onRatingSelected);

    }

    protected void openReasonActivity(int id) {

        Intent i = new Intent(ReportUserActivity.this, ReportUserReasonActivity.class);

        // Every extra received is passed on unchanged, with the chosen index added under
        // REPORT_ID.
        i.putExtra(USER_ID, userId);
        i.putExtra(USER_NAME, userName);
        i.putExtra(USER_PIC_URL, userPicUrl);
        i.putExtra(REPORT_ID, id);
        i.putExtra(MESSAGE_ID, messageId);

        startActivity(i);


        // Finishing means that going back from the reason screen skips this option list.
        finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
