/*
 * Shows an intro screen for phone or identity document verification and then chains the
 * verification flows, returning their outcome as this activity's result. The type comes from the
 * intent extra and picks both the text and the flow. For identity verification an unverified phone
 * is verified first, and onActivityResult continues to identity only after that succeeds. Other
 * buttons open the contact page, cancel, or log out and cancel.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.miretra.BaseApplication;
import com.miretra.base.R;
import com.miretra.constants.WebUrls;
import com.miretra.utils.BaseVerificationManager;

public class PreIdVerificationActivity extends TrackedActivity {

    public static final String EXTRA_VERIFICATION_TYPE = "verificationType";

    private int verificationType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pre_id_verification);

        // 1: phone verification, 2: identity document verification
        verificationType = getIntent().getIntExtra(EXTRA_VERIFICATION_TYPE, 1);

        // Every value other than 1 gets the identity document text.
        if (verificationType == 1){
            ((TextView) findViewById(R.id.verification_title)).setText(R.string.MK46OQ);
            ((TextView) findViewById(R.id.verification_description)).setText(R.string.MGU9D9);
        } else {
            ((TextView) findViewById(R.id.verification_title)).setText(R.string.MFOXL0);
            ((TextView) findViewById(R.id.verification_description)).setText(R.string.MFKSL7);
        }

        setListeners();
    }

    private void setListeners(){
        findViewById(R.id.btn_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseVerificationManager verificationManager = ((BaseApplication) getApplication()).getVerificationManager();
                // Request codes: 654 phone verification, 655 identity verification
                switch (verificationType){
                    case 1:
                        verificationManager.forceRequestPhoneVerificationForResult(PreIdVerificationActivity.this, 654);
                        break;
                    case 2:
                        if (verificationManager.isPhoneVerified()){
                            ((BaseApplication) getApplication()).getOnfidoManager().forceRequestIdentificationForResult(PreIdVerificationActivity.this, 655);
                        } else {
                            verificationManager.forceRequestPhoneVerificationForResult(PreIdVerificationActivity.this, 654);
                        }
                        break;
                    // A type other than 1 or 2 has no flow, so the verify button just returns
                    // RESULT_OK.
                    default:
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
            }
        });

        findViewById(R.id.btn_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebUrls.showContactPage(PreIdVerificationActivity.this);
            }
        });

        findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out also ends this screen with RESULT_CANCELED so the caller does not
                // treat verification as done.
                BaseApplication.getApplication().getLoginManager().logOut(PreIdVerificationActivity.this);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each finished flow's resultCode is passed through unchanged; results for any other type
        // and request code pair are ignored and the screen stays open.
        if (verificationType == 1 && requestCode == 654){
            setResult(resultCode);
            finish();
        } else if (verificationType == 2 && requestCode == 655) {
            setResult(resultCode);
            finish();
        } else if (verificationType == 2 && requestCode == 654) {
            // For identity verification a successful phone step goes straight on to the identity
            // step with request 655, while a failed or cancelled phone step ends here with that
            // result.
            if (resultCode == RESULT_OK){
                ((BaseApplication) getApplication()).getOnfidoManager().forceRequestIdentificationForResult(PreIdVerificationActivity.this, 655);
            } else {
                setResult(resultCode);
                finish();
            }
        }
    }
}
