/*
 * Stand-in for Facebook Account Kit's sign-in activity (not served in a usable form; the service
 * is not rebuilt). It shows one field for the phone number or e-mail address (as the
 * configuration's login type says) and a button. A valid entry finishes with RESULT_OK and an
 * AccountKitLoginResult under AccountKitLoginResult.RESULT_KEY whose authorization code is
 * "ak:" + the phone number (spaces, dashes, dots and brackets removed) or "ak:" + the lower-cased
 * e-mail address; the local API stand-in accepts that code at user/login. Back gives a cancelled
 * result; a missing configuration an error result.
 */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Sign-in screen started for result with the configuration under
 * {@link #ACCOUNT_KIT_ACTIVITY_CONFIGURATION}.
 */
public class AccountKitActivity extends Activity {

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    /** Prefix of every authorization code this stand-in hands out. */
    private static final String CODE_PREFIX = "ak:";
    private static final Pattern PHONE_PATTERN = Pattern.compile("\\+?[0-9]{6,15}");

    /** What the sign-in hands back; only authorization codes here. */
    public enum ResponseType {
        CODE
    }

    private LoginType loginType;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountKitConfiguration configuration =
                getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        if (configuration == null) {
            AccountKitError.Type type = AccountKitError.Type.ARGUMENT_ERROR;
            finishWith(RESULT_CANCELED, new AccountKitLoginResult(null,
                    new AccountKitError(type, type.getMessage()), false));
            return;
        }
        loginType = configuration.getLoginType();

        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        input = new EditText(this);
        input.setId(View.generateViewId());
        input.setSingleLine(true);
        if (loginType == LoginType.PHONE) {
            input.setHint("Phone number");
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            input.setHint("E-mail");
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        layout.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button button = new Button(this);
        button.setId(View.generateViewId());
        button.setText(android.R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        layout.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    /**
     * An invalid entry is marked on the field and the screen stays open.
     */
    private void submit() {
        String typed = input.getText().toString().trim();
        String value;
        if (loginType == LoginType.PHONE) {
            value = typed.replaceAll("[\\s\\-.()]", "");
            if (!PHONE_PATTERN.matcher(value).matches()) {
                input.setError("Enter a phone number");
                return;
            }
        } else {
            value = typed.toLowerCase(Locale.ROOT);
            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                input.setError("Enter an e-mail address");
                return;
            }
        }
        finishWith(RESULT_OK, new AccountKitLoginResult(CODE_PREFIX + value, null, false));
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, new AccountKitLoginResult(null, null, true));
    }

    private void finishWith(int resultCode, AccountKitLoginResult result) {
        Intent data = new Intent();
        data.putExtra(AccountKitLoginResult.RESULT_KEY, result);
        setResult(resultCode, data);
        finish();
    }
}
