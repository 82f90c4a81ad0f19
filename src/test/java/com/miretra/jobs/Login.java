package com.miretra.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.miretra.AppHost;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.fragments.LoadingProgressDialog;
import com.miretra.utils.MiretraLoginManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging in for the job tests, the way the app does it: on its sign-in screen through the
 * Account Kit stand-in, or through the app's login manager with the code the Account Kit
 * stand-in hands out ("ak:" + the e-mail or phone), which the local API's user/login accepts
 * (an unknown e-mail or phone signs up a new user).
 */
public final class Login {

    private static final long WAIT_MILLIS = 10000;

    private Login() {
    }

    /** The app's login manager. */
    public static MiretraLoginManager manager() {
        return BaseApplication.getApplication().getLoginManager();
    }

    /** Whether the app holds a logged-in user. */
    public static boolean isLogged() {
        return manager().isUserLogged();
    }

    /**
     * On the sign-in screen (MiretraLoginActivity showing the login dialog): taps the e-mail
     * button, types {@code email} into the Account Kit screen, confirms it, hands its result back
     * and waits until the API has answered (and, on a login, the sign-in screen has closed). Gives
     * whether the app is logged in.
     */
    public static boolean throughAccountKit(MiretraLoginActivity screen, String email) throws Exception {
        View dialog = screen.getLoginDialog().getDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.email_button_account_kit).performClick();
        ShadowActivity.IntentForResult started = AccountHost.takeStarted(screen, AccountKitActivity.class.getName());
        if (started == null) {
            throw new AssertionError("The e-mail button did not open the Account Kit screen");
        }
        answerAccountKit(screen, started.intent, email);
        // The login manager's progress dialog closes when user/login has answered (and the
        // Firebase sign-in is done); the sign-in screen then closes on a login.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoadingProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing(), WAIT_MILLIS);
        AppHost.waitFor(() -> !isLogged() || screen.isFinishing(), WAIT_MILLIS);
        return isLogged();
    }

    /**
     * Types {@code value} into the Account Kit screen started by {@code caller} with {@code intent}
     * and confirms it (a null value presses back instead), then hands the screen's result back to
     * {@code caller}.
     */
    public static void answerAccountKit(Activity caller, Intent intent, String value) {
        ActivityController<AccountKitActivity> controller = Robolectric.buildActivity(AccountKitActivity.class, intent).setup();
        AccountKitActivity accountKit = controller.get();
        ViewGroup content = (ViewGroup) ((ViewGroup) accountKit.findViewById(android.R.id.content)).getChildAt(0);
        if (value == null) {
            accountKit.onBackPressed();
        }
        for (int i = 0; value != null && i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof EditText) {
                ((EditText) content.getChildAt(i)).setText(value);
            }
        }
        for (int i = 0; value != null && i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Button) {
                content.getChildAt(i).performClick();
            }
        }
        if (!accountKit.isFinishing()) {
            throw new AssertionError("The Account Kit screen did not take " + value);
        }
        shadowOf(caller).receiveResult(intent, shadowOf(accountKit).getResultCode(), shadowOf(accountKit).getResultIntent());
        controller.pause().stop().destroy();
    }

    /**
     * Logs in without the sign-in screen: the app's login manager sends the Account Kit code of
     * {@code email} to user/login, as the login dialog does when Account Kit answers, from
     * {@code activity} (the one on top). Gives whether the app is logged in.
     */
    public static boolean as(Activity activity, String email) throws Exception {
        manager().accountKitLoginAdoos("ak:" + email, activity);
        AppHost.waitFor(() -> isLogged() && FirebaseAuth.getInstance().getCurrentUser() != null, WAIT_MILLIS);
        // The login completes once the Firebase sign-in's listener has run.
        AppHost.idle(100);
        return isLogged();
    }

    /**
     * Logs out through the app's login manager when a user is logged in (the tests share one
     * process, so a login may be left from an earlier test).
     */
    public static void out(Activity activity) {
        if (isLogged()) {
            manager().logOut(activity);
        }
    }
}
