/*
 * Handles a tap on the upload notification. It cancels the PostAdActivity notification and reopens
 * PostAdActivity with the saved post bundle under "retry data". It then finishes without ever
 * showing its own layout.
 */
package com.miretra.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class RetryPostUploadActivity extends AppCompatActivity {

    /**
     * Extra key the notification's intent must use for the post bundle being retried.
     */
    public static final String POST_DATA = "post data";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PostAdActivity.NOTIF_ID);

        Intent i = new Intent(RetryPostUploadActivity.this, PostAdActivity.class);
        i.putExtra("retry data", getIntent().getBundleExtra(POST_DATA));
        startActivity(i);

        finish();
    }
}
