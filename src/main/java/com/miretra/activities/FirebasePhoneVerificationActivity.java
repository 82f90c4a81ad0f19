package com.miretra.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.Gson;
import com.miretra.R;
import com.miretra.analytics.TrackersManager;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.PreferencesManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Verifies the user's phone number with Firebase phone authentication: the number typed gets an
 * SMS code, the code (or an instant verification) gives a phone credential that is linked to the
 * signed-in Firebase user, and the verified number is then sent to the server. The result is
 * RESULT_OK once the server has taken the number, RESULT_CANCELED otherwise.
 */
public class FirebasePhoneVerificationActivity extends TrackedActivity {

    private static final String TAG = "FirebasePhoneVerif";
    private static final long SMS_TIMEOUT_SECONDS = 60;

    private Toolbar toolbar;
    private String phoneNumber;
    private String verificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_phone_verification);

        toolbar = findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.MIXXYT);
        ((TextView) toolbar.findViewById(R.id.btn_close)).setText(R.string.M64QSG);
        setSupportActionBar(toolbar);

        // The code step appears once a code has been sent.
        findViewById(R.id.verification_code_layout).setVisibility(View.GONE);
        setResult(RESULT_CANCELED);

        setListeners();
    }

    private void setListeners() {
        toolbar.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackersManager.INSTANCE.trackEvent("smsButton", null);
                sendVerificationCode();
            }
        });

        findViewById(R.id.btn_confirm_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCode();
            }
        });
    }

    private void sendVerificationCode() {
        EditText phoneInput = findViewById(R.id.phone_number_input);
        String typed = phoneInput.getText().toString().replaceAll("[\\s-]", "");
        if (TextUtils.isEmpty(typed)) {
            phoneInput.requestFocus();
            return;
        }
        phoneNumber = typed;
        hideKeyboard();
        showLoading();
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, SMS_TIMEOUT_SECONDS, TimeUnit.SECONDS, this,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(String sentVerificationId, PhoneAuthProvider.ForceResendingToken token) {
                        hideLoading();
                        verificationId = sentVerificationId;
                        findViewById(R.id.verification_code_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.verification_code_input).requestFocus();
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        // The number was verified without typing the code.
                        linkPhoneToUser(credential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        hideLoading();
                        Log.e(TAG, "verification failed", e);
                        trackCodeResult("error-firebase");
                        Toast.makeText(FirebasePhoneVerificationActivity.this, R.string.MYSQ1F, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void confirmCode() {
        EditText codeInput = findViewById(R.id.verification_code_input);
        String code = codeInput.getText().toString().trim();
        // No code can be checked before one was sent.
        if (verificationId == null || TextUtils.isEmpty(code)) {
            codeInput.requestFocus();
            return;
        }
        hideKeyboard();
        linkPhoneToUser(PhoneAuthProvider.getCredential(verificationId, code));
    }

    /**
     * The phone becomes part of the Firebase account the app signed in with at login.
     */
    private void linkPhoneToUser(PhoneAuthCredential credential) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            hideLoading();
            trackCodeResult("error-nouser");
            Toast.makeText(this, R.string.MYSQ1F, Toast.LENGTH_LONG).show();
            return;
        }
        showLoading();
        firebaseUser.updatePhoneNumber(credential).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    sendPhoneToApi();
                } else {
                    hideLoading();
                    Log.e(TAG, "wrong code", task.getException());
                    trackCodeResult("error-code");
                    Toast.makeText(FirebasePhoneVerificationActivity.this, R.string.MYSQ1F, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void sendPhoneToApi() {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phoneNumber);
        new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getValidatePhoneFirebase(), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideLoading();
                trackCodeResult("success");
                saveVerifiedPhone();
                setResult(RESULT_OK);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                Log.e(TAG, "phone not saved: " + error.getMessage());
                trackCodeResult("error-api");
                Toast.makeText(FirebasePhoneVerificationActivity.this, R.string.MYSQ1F, Toast.LENGTH_LONG).show();
            }
        }).enqueue();
    }

    /**
     * The stored user gets the number at once, so the verification checks pass before the user is
     * read again from the server.
     */
    private void saveVerifiedPhone() {
        if (!getLoginManager().isUserLogged()) {
            return;
        }
        User user = getLoginManager().getUser();
        user.setPhone(phoneNumber);
        PreferencesManager.INSTANCE.edit().putString("user", new Gson().toJson(user)).apply();
        getLoginManager().getUserAndSave();
    }

    private void trackCodeResult(String result) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("result", result);
        TrackersManager.INSTANCE.trackEvent("smsCode", attributes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }
}
