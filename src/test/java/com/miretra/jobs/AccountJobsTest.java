package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.AppSettingsActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;
import com.miretra.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.json.JSONObject;

/**
 * Sign in, sign out, the forced logout of a suspended account and Smart Lock at the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {

    /** The home screen's profile tab, logged out: its sign-in button opens the sign-in screen. */
    private static MiretraLoginActivity openSignIn(MainActivityWithFooter home) {
        home.findViewById(R.id.action_profile).performClick();
        // Lets the main looper run so the profile tab's content is in place before its sign-in
        // button is looked up.
        AppHost.idle(200);
        home.findViewById(R.id.btn_signin).performClick();
        // follow launches what the click started and gives the last activity launched; the cast
        // holds only when that is the sign-in screen.
        return (MiretraLoginActivity) AppHost.follow(home);
    }

    private static View dialogView(MiretraLoginActivity screen, int id) {
        // The sign-in buttons live in the login dialog's own view, so they are found through the
        // dialog rather than the activity.
        return screen.getLoginDialog().getDialog().findViewById(id);
    }

    @Test
    public void signsInWithEmailFromTheProfileTabAndGoesOn() throws Exception {
        MainActivityWithFooter home = AccountHost.startHome();
        MiretraLoginActivity screen = openSignIn(home);

        assertTrue(Login.throughAccountKit(screen, "Nora.Vale@example.com"));

        BackendStore.StoredUser user = LocalBackend.store().findUserByEmailOrPhone("nora.vale@example.com");
        assertNotNull(user);
        // The backend's numeric id is expected as a string in both the app's user ID and
        // Firebase's uid, e.g. idNum 7 gives "7".
        assertEquals(String.valueOf(user.idNum), Login.manager().getUserNumericID());
        assertEquals(String.valueOf(user.idNum), FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The default is "", so a missing session key fails the isEmpty check instead of throwing
        // on null.
        assertFalse(PreferencesManager.INSTANCE.read().getString("adoos_session_key", "").isEmpty());
        // The profile tab's pending action goes on: the main screen again, the old one closed.
        assertNotNull(AccountHost.takeStarted(home, MainActivityWithFooter.class.getName()));
        assertTrue(home.isFinishing());
    }

    @Test
    public void facebookAndGoogleButtonsReachTheirSignInCalls() throws Exception {
        MiretraLoginActivity screen = openSignIn(AccountHost.startHome());

        // takeStarted matches this name against the started intent's component class name or its
        // action, and clears the started lists up to that start.
        dialogView(screen, R.id.adoos_facebook_signin).performClick();
        assertNotNull(AccountHost.takeStarted(screen, "com.facebook.FacebookActivity"));

        dialogView(screen, R.id.adoos_gmail_signin).performClick();
        ShadowActivity.IntentForResult google = AccountHost.takeStarted(screen,
                "com.google.android.gms.auth.api.signin.internal.SignInHubActivity");
        assertNotNull(google);
        // The Google sign-in comes back without an account: no login, the dialog stays.
        shadowOf(screen).receiveResult(google.intent, Activity.RESULT_CANCELED, new Intent());
        // Lets the result handling run on the main looper before the state is checked.
        AppHost.idle(200);
        assertFalse(Login.isLogged());
        assertFalse(screen.isFinishing());
        assertTrue(screen.getLoginDialog().getDialog().isShowing());
    }

    @Test
    public void refusedOrCancelledLoginLeavesTheSignInScreenOpen() throws Exception {
        BackendStore store = LocalBackend.store();
        MiretraLoginActivity screen = openSignIn(AccountHost.startHome());
        BackendStore.StoredUser suspended = store.addUser("Sam", "Stone", "sam.stone@example.com");
        // The status is set in the backend store before the login below, so the API answer for
        // this user reflects it.
        store.setUserStatus(suspended, 9);

        // The API refuses a suspended account: no login, the sign-in screen stays for another try.
        Login.throughAccountKit(screen, "sam.stone@example.com");
        // The outcome is judged by the state after the attempt, not by what the login call
        // returns.
        assertFalse(Login.isLogged());
        assertFalse(screen.isFinishing());
        assertTrue(screen.getLoginDialog().getDialog().isShowing());

        // Account Kit closed with back: nothing is sent.
        int users = store.users().size();
        dialogView(screen, R.id.email_button_account_kit).performClick();
        Intent accountKit = AccountHost.takeStarted(screen, AccountKitActivity.class.getName()).intent;
        // The intent is taken but never launched; only the answer to the sign-in screen is
        // simulated.
        Login.answerAccountKit(screen, accountKit, null);
        AppHost.idle(300);
        assertFalse(Login.isLogged());
        // An unchanged user count shows the cancelled login added no user to the backend.
        assertEquals(users, store.users().size());

        // A new Facebook account whose profile came without an e-mail: the API answers 500 and the
        // screen shows the e-mail alert, whose retry asks Facebook again.
        JSONObject profile = new JSONObject().put("id", "fb-4711").put("first_name", "Tomas").put("last_name", "Reis");
        // The profile has an id and names but no e-mail key, which is the case the following steps
        // check.
        Login.manager().facebookLogInAdoos(profile, screen);
        // Waits up to 5 s for the latest dialog to be a shown AlertDialog, since the API answer
        // arrives asynchronously.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alert's message is compared with this exact string.
        assertEquals("M9OAUT", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitForStart itself throws after 10 s with no matching start; the assertion only guards
        // its result.
        assertNotNull(AccountHost.waitForStart(screen, "com.facebook.FacebookActivity"));
        assertFalse(Login.isLogged());
        assertEquals(users, store.users().size());
    }

    @Test
    public void logsOutFromTheSettings() throws Exception {
        MainActivityWithFooter home = AccountHost.startHomeAs("lea.moss@example.com");
        // Stored before the logout so the check at the end can show which keys the logout keeps.
        PreferencesManager.INSTANCE.edit().putString("visitedItems", "[\"12\"]").apply();

        home.findViewById(R.id.settings_layout).performClick();
        // follow gives the settings screen that the click started.
        AppSettingsActivity settings = (AppSettingsActivity) AppHost.follow(home);
        settings.findViewById(R.id.settings_logout).performClick();
        AppHost.idle(200);

        assertFalse(Login.isLogged());
        assertTrue(settings.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Null defaults make these assertions pass only when the keys are gone from the store.
        assertNull(PreferencesManager.INSTANCE.read().getString("adoos_session_key", null));
        assertNull(PreferencesManager.INSTANCE.read().getString("user", null));
        // The keep-list outlives the logout.
        assertEquals("[\"12\"]", PreferencesManager.INSTANCE.read().getString("visitedItems", null));
        // The main screen reloads logged out: its profile tab offers the sign-in.
        MainActivityWithFooter reloaded = (MainActivityWithFooter) AppHost.follow(home);
        reloaded.findViewById(R.id.action_profile).performClick();
        AppHost.idle(200);
        // Logged out, the profile tab shows the sign-in button again.
        assertEquals(View.VISIBLE, reloaded.findViewById(R.id.btn_signin).getVisibility());
    }

    @Test
    public void suspendedAccountIsLoggedOut() throws Exception {
        MainActivityWithFooter home = AccountHost.startHomeAs("ivo.reed@example.com");
        BackendStore.StoredUser user = LocalBackend.store().findUserByEmailOrPhone("ivo.reed@example.com");

        // The status changes in the backend only; the 300 ms idle is the time the app has to react
        // before the start is checked.
        LocalBackend.store().setUserStatus(user, 8);
        AppHost.idle(300);

        // The app restarts the main screen with triggerLogout; launching that intent is what
        // performs the logout checked below.
        Intent next = AccountHost.takeStarted(home, MainActivityWithFooter.class.getName()).intent;
        assertTrue(next.getBooleanExtra("triggerLogout", false));
        AppHost.launch(MainActivityWithFooter.class, next);
        assertFalse(Login.isLogged());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** Google Play services' own error dialog, shown on the screen whose client asked it. */
    private static boolean playServicesDialogShown(MainActivityWithFooter home) {
        // The dialog is found by its fragment tag in the home screen's fragment manager; null
        // means it was not shown.
        return home.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog") != null;
    }

    @Test
    public void smartLockAsksTheSavedCredentialsAtTheStart() throws Exception {
        // Granted before the app starts, so the start flow can get past the location step to Smart
        // Lock.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivityWithFooter home = AccountHost.startHome();

        // After the location step a logged-out user's saved credentials are asked from Google Play
        // services (served client); this host has no Play services, which answer with their own
        // error dialog, and the step stays open.
        assertTrue(AppHost.waitFor(() -> playServicesDialogShown(home), 10000));
        // The flag stays unset while the step waits on the error dialog.
        assertFalse(PreferencesManager.INSTANCE.read().getBoolean("smartlockPassed", false));
        assertFalse(Login.isLogged());
    }

    @Test
    public void smartLockIsSkippedOnceRejected() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // prepare rather than startHome, so the flag can be written into this test's fresh
        // settings store before the app starts and reads it.
        AccountHost.prepare(null);
        PreferencesManager.INSTANCE.edit().putBoolean("smartlockRejected", true).apply();
        MainActivityWithFooter home = AppHost.startHome();
        AppHost.idle(300);

        // With the rejected flag set, the step is marked passed and Play services are never asked.
        assertTrue(PreferencesManager.INSTANCE.read().getBoolean("smartlockPassed", false));
        assertFalse(playServicesDialogShown(home));
    }
}
