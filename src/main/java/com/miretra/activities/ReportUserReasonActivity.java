/*
 * Second step of reporting a user. It reads the user id, name, picture, chosen report index and
 * message id forwarded by ReportUserActivity. Send or skip posts the report and closes the screen
 * at once. The reason sent is the entry of ReportConstants' report types for the chosen index, and
 * the notes are the typed text, or empty when skipping.
 */
package com.miretra.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miretra.R;
import com.miretra.constants.ReportConstants;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.util.HashMap;

import org.json.JSONObject;

public class ReportUserReasonActivity extends TrackedActivity {

    private Long userId;
    private String userName;
    private String userPicUrl;
    private int reportId;
    private String messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_user_reason);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 0 when absent, and turned into the id path segment of the report URL.
        userId = getIntent().getLongExtra(ReportUserActivity.USER_ID, 0);
        userName = getIntent().getStringExtra(ReportUserActivity.USER_NAME);
        userPicUrl = getIntent().getStringExtra(ReportUserActivity.USER_PIC_URL);
        // -1 when the extra is missing, and passed unchanged to the reason lookup in sendReport.
        reportId = getIntent().getIntExtra(ReportUserActivity.REPORT_ID, -1);
        messageId = getIntent().getStringExtra(ReportUserActivity.MESSAGE_ID);

        // Debug trace of who is reported and with which index.
        Log.d("report", userName + " " + reportId);
        setListeners();
    }

    private void setListeners() {

        findViewById(R.id.report_user_reason_send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String notes = ((EditText) findViewById(R.id.report_user_reason_edittext)).getText().toString();

                sendReport(notes);

                // The screen closes right after the request is queued, before any reply comes
                // back.
                finish();
                hideKeyboard();
            }
        });

        findViewById(R.id.report_user_reason_skip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Skipping still files the report, only with empty notes.
                sendReport("");

                finish();
                hideKeyboard();
            }
        });
    }

    private void sendReport(String reason) {

        HashMap<String, String> params = new HashMap<>();
        // For example, option index 2 sends the report type stored at entry 2.
        params.put("reason", ReportConstants.getReportUserTypes().get(reportId));
        params.put("notes", reason);
        // Null if the report was started without a message id extra.
        params.put("conversationID", messageId);

        String url = ApiUrls.INSTANCE.getUserReportUrl(userId.toString());

        // The confirmation is shown only once the server accepts the report; errors are logged.
        RequestBuilder request = new RequestBuilder(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Uses the application context because this activity has usually finished
                        // by the time the reply arrives.
                        Toast.makeText(getApplicationContext(), getString(R.string.MJ04OD), Toast.LENGTH_LONG).show();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("report", "Report request failed", error);
            }
        });
        request.enqueue();

        // The toast is shown from the response listener once the reply arrives.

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
