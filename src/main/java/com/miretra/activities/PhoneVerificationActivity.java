/*
 * Phone verification screen that runs an Account Kit phone login and lets the user toggle whether
 * their phone is shown. The verify button first checks two permissions. If they are missing it
 * explains why and asks for them. Verification is launched whether or not they are granted. The
 * Account Kit result comes back through onActivityResult, which either shows loading on an
 * authorization code or records an "smsCode" event and finishes. The show-phone switch sends each
 * change to the user endpoint and reverts itself if the request fails.
 */
package com.miretra.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.analytics.TrackersManager;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

@Deprecated
public class PhoneVerificationActivity extends TrackedActivity {

    public static int ACCOUNT_KIT_REQUEST_CODE;

    static {
        // Request code that onActivityResult matches to recognise the Account Kit result.
        PhoneVerificationActivity.ACCOUNT_KIT_REQUEST_CODE = 99;
    }

    private Toolbar toolbar;
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_phone_verification);
        this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        ((TextView)this.toolbar.findViewById(R.id.toolbar_title)).setText(R.string.MIXXYT);
        ((TextView)this.toolbar.findViewById(R.id.btn_close)).setText(R.string.M64QSG);
        this.setSupportActionBar(this.toolbar);
        this.setListeners();
    }

    private void checkPermissions() {
        // Both permissions must be granted (0 is PERMISSION_GRANTED); if either is missing the
        // explanation dialog is shown.
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECEIVE_SMS") == 0 && ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == 0) {
            this.accountKitVerification();
        }
        else {
            new AlertDialog.Builder(this).setCancelable(true).setTitle("Marketly").setMessage(R.string.MWBJ5J).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    PhoneVerificationActivity.this.requestVerificationPermissions();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialogInterface) {
                    // Dismissing the dialog skips the permission request but still starts
                    // verification.
                    PhoneVerificationActivity.this.accountKitVerification();
                }
            }).create().show();
        }
    }

    private void requestVerificationPermissions() {
        // Requests RECEIVE_SMS and READ_PHONE_STATE. The 23453 code is not checked in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.RECEIVE_SMS", "android.permission.READ_PHONE_STATE" }, 23453);
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Hides the default up arrow and title; the toolbar's own title text and close button are
        // used instead.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }

    private void setListeners() {
        this.toolbar.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                PhoneVerificationActivity.this.finish();
            }
        });
        this.findViewById(R.id.btn_verify).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                TrackersManager.INSTANCE.trackEvent("smsButton", null);
                PhoneVerificationActivity.this.checkPermissions();
            }
        });
        final Switch showPhoneSwitch = (Switch)this.findViewById(R.id.btn_show_phone);
        // Detached before setChecked so loading the user's stored value does not fire a server
        // update.
        showPhoneSwitch.setOnCheckedChangeListener(null);
        // Assumes the login manager has a current user.
        showPhoneSwitch.setChecked(((BaseApplication)this.getApplication()).getLoginManager().getUser().getShowPhone());
        showPhoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                final Map<String, String> hashMap = new HashMap<String, String>();
                String value;
                if (isChecked) {
                    value = "1";
                }
                else {
                    value = "0";
                }
                hashMap.put("showPhone", value);
                // Runs asynchronously. On failure the error is logged and the switch returns to
                // its previous state.
                final CompoundButton.OnCheckedChangeListener listener = this;
                // Sends {"showPhone": "1"} or {"showPhone": "0"} to the current user's endpoint.
                // The error listener subclass calls super first so the failure is still logged.
                new RequestBuilder(2, ApiUrls.INSTANCE.getUserMe(), hashMap, new UserEditionResponseListener(isChecked), new UserEditionErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError volleyError) {
                        super.onErrorResponse(volleyError);
                        // Detaching the listener while reverting stops the revert from sending a
                        // second, opposite request.
                        compoundButton.setOnCheckedChangeListener(null);
                        compoundButton.setChecked(!isChecked);
                        compoundButton.setOnCheckedChangeListener(listener);
                    }
                }).enqueue();
            }
        });
    }

    private void accountKitVerification() {
        Intent intent = new Intent(this, AccountKitActivity.class);
        final AccountKitConfiguration.AccountKitConfigurationBuilder accountKitConfigurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.CODE);
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, accountKitConfigurationBuilder.build());
        this.startActivityForResult(intent, PhoneVerificationActivity.ACCOUNT_KIT_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int n, @NonNull String[] strings, @NonNull int[] intArray) {
        super.onRequestPermissionsResult(n, strings, intArray);
        // Runs for any permission result, granted or denied, because verification does not depend
        // on the permissions.
        this.accountKitVerification();
    }

    @Override
    public void onActivityResult(final int n, final int n2, final Intent intent) {
        super.onActivityResult(n, n2, intent);
        // A null intent, as when the login screen is closed without a result, is ignored and the
        // activity stays open.
        if (n == PhoneVerificationActivity.ACCOUNT_KIT_REQUEST_CODE && intent != null) {
            final AtomicInteger atomicInteger = new AtomicInteger();
            final Map<String, String> hashMap = new HashMap<String, String>();
            final AccountKitLoginResult accountKitLoginResult = (AccountKitLoginResult) intent.getParcelableExtra("account_kit_log_in_result");
            // An Account Kit error shows its message, records result "error-accountkit", returns
            // result 0 (RESULT_CANCELED) and closes.
            if (accountKitLoginResult.getError() != null) {
                atomicInteger.set(0);
                hashMap.put("result", "error-accountkit");
                Toast.makeText(this, accountKitLoginResult.getError().getErrorType().getMessage(), 1).show();
                TrackersManager.INSTANCE.trackEvent("smsCode", hashMap);
                this.setResult(atomicInteger.get());
                this.finish();
            }
            else if (accountKitLoginResult.getAuthorizationCode() != null) {
                // On an authorization code only the loading state is shown; the activity stays
                // open.
                this.showLoading();
            }
            else {
                // Neither an error nor a code: records "error-noauthcode" and closes with result
                // 0.
                atomicInteger.set(0);
                hashMap.put("result", "error-noauthcode");
                TrackersManager.INSTANCE.trackEvent("smsCode", hashMap);
                this.setResult(atomicInteger.get());
                this.finish();
            }
        }
    }

    /**
     * Logs Volley failures for the show-phone update; the switch listener subclasses it to also
     * revert the switch.
     */
    private static class UserEditionErrorListener implements Response.ErrorListener {
        public void onErrorResponse(final VolleyError volleyError) {
            VolleyLog.e(PhoneVerificationActivity.class.getSimpleName(), volleyError);
        }
    }

    /**
     * Keeps the value that was sent so the success log can report what showPhone was set to.
     */
    private static class UserEditionResponseListener implements Response.Listener<JSONObject> {
        private boolean isShowPhoneChecked;

        public UserEditionResponseListener(final boolean isShowPhoneChecked) {
            this.isShowPhoneChecked = isShowPhoneChecked;
        }

        public void onResponse(final JSONObject jsonObject) {
            Log.i(PhoneVerificationActivity.class.getSimpleName(), "Atributo de usuario 'showPhone' pasó a " + this.isShowPhoneChecked);
        }
    }
}
