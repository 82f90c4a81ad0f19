/*
 * Asks the user to verify their identity and reports the outcome to its caller through setResult.
 * Get started launches OnfidoActivity for a result. Only RESULT_OK from it gives RESULT_OK here,
 * after a toast and a refresh of local user data; the later button, back and any other result all
 * end with RESULT_CANCELED.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.miretra.utils.MiretraLoginManager;
import com.miretra.verification.R;

public class AskVerifyIdentityActivity extends TrackedActivity {
    public static final int REQUEST_CODE = 655;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_verify_identity);
        setListeners();
    }

    private void setListeners() {
        (findViewById(R.id.btn_get_started)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AskVerifyIdentityActivity.this, OnfidoActivity.class);
                startActivityForResult(i, REQUEST_CODE);
            }
        });

        (findViewById(R.id.btn_later)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("forceIdentity", "CANCELED (close)");
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d("forceIdentity", "CANCELED (back)");
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Results with other request codes are ignored and leave this screen open; for REQUEST_CODE
     * the activity finishes either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE){
            if (resultCode == RESULT_OK){
                Toast.makeText(this, com.miretra.base.R.string.MKZB6V, Toast.LENGTH_SHORT).show();
                MiretraLoginManager.getInstance().updateUserLocalData();
                setResult(RESULT_OK);
            } else {
                Log.d("forceIdentity", "CANCELED (onActRes)");
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
