/*
 * Shows a personalized welcome to someone who arrived through another user's referral. It reads
 * the referring user's numeric id and an optional item id from the launching intent, fetches that
 * user from the API, and fills in the picture and greeting once the reply arrives. onCreate sets
 * the layout from getContentView before calling loadData, because both the button wiring and the
 * response callback look up views in that layout. The hooks and fields are protected, so a
 * subclass can swap the layout or reuse the parsed user and ids.
 */
package com.miretra.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.miretra.R;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.ColorGenerator;
import com.miretra.utils.LetterAvatar;

import org.json.JSONObject;

public class ReferredSignedUpActivity extends TrackedActivity {

    /**
     * Intent extra keys the launching code must use; both values are read as ints.
     */
    public static final String USER_NUMERIC_ID = "userNumericId";
    public static final String ITEM_SHORT_ID = "itemShortId";
    public static final String TAG = "PersonalizedWelcome";
    /**
     * Stays null until the GET reply has been parsed in onResponse.
     */
    protected User currentUser;
    protected int itemId;
    protected int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        loadData();
    }

    protected void loadData() {

        // A missing extra gives 0, and the request below is still sent, for user "0".
        userId = getIntent().getIntExtra(USER_NUMERIC_ID, 0);
        // 0 means no item was shared, and it selects the generic greeting below.
        itemId = getIntent().getIntExtra(ITEM_SHORT_ID, 0);

        String url = ApiUrls.INSTANCE.getUserUrl(String.valueOf(userId));

        RequestBuilder request = new RequestBuilder(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Glide refuses a load for a destroyed activity, as after continue is pressed.
                if (isDestroyed()) {
                    return;
                }

                // The reply is turned into a JSON tree and then mapped onto User by Gson.
                currentUser = new Gson().fromJson(new JsonParser().parse(response.toString()), User.class);

                RequestOptions requestOptions = new RequestOptions() ;

                // Letter avatar when the user has no photo, plain gray while the photo loads otherwise
                requestOptions.placeholder(
                        currentUser.getPhotoUrl() == null ?
                                new LetterAvatar(ReferredSignedUpActivity.this, ColorGenerator.DEFAULT.getColor(currentUser.getUserID()), currentUser.getInitials(), 25) :
                                new ColorDrawable(ContextCompat.getColor(ReferredSignedUpActivity.this, R.color.light_gray))) ;

                // The user's photo goes into the picture view, with the placeholder chosen above.
                Glide.with(ReferredSignedUpActivity.this).load(currentUser.getPhotoUrl()).apply(requestOptions)
                        .into((ImageView) findViewById(R.id.personalized_user_pic));

                // For example, itemId 0 gives the "already using" text, and any other value gives
                // the shared-item text.
                if (itemId != 0) {

                    ((TextView) findViewById(R.id.personalized_user_text))
                            .setText(currentUser.getName() + " compartió este item contigo*:");


                }
                else {
                    ((TextView) findViewById(R.id.personalized_user_text))
                            .setText(currentUser.getName() + " ya está usando Miretra!*");
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so the picture and text keep their layout defaults.
                Log.d(TAG, "Error: " + error.getMessage());

            }
        });
        // The request runs asynchronously, so the buttons are wired at once and work before any
        // reply arrives.
        request.enqueue();
        setButtonListeners();
    }

    protected void setButtonListeners() {

        findViewById(R.id.personalized_button_continue).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Closing here can happen before the reply, which is why onResponse checks
                // isDestroyed.
                finish();
            }
        });

        findViewById(R.id.personalized_button_look_ads).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent i = new Intent(ReferredSignedUpActivity.this, PublicProfileActivity.class);

                // The profile screen receives the id as a string under "user_id", not as the int
                // read above.
                i.putExtra("user_id", String.valueOf(userId));

                startActivity(i);
            }
        });

        findViewById(R.id.personalized_button_invite_other_friends).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent i = new Intent(ReferredSignedUpActivity.this, InviteActivity.class);

                i.putExtra("command", 0);

                startActivity(i);
            }
        });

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

    /**
     * Layout hook called from onCreate, which subclasses can override to supply another layout.
     */
    protected int getContentView() {
        return R.layout.activity_referred_signed_up;
    }


}
