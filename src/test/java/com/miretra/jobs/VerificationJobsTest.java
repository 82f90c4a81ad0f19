/*
 * Drives the verification gates end to end under Robolectric. Each test seeds a user in the
 * backend store, signs in with AccountHost.prepare and starts the app. It then clicks through real
 * activities, picking up each activity that was started with AccountHost.launchStarted and
 * carrying results back by hand with AccountHost.returnResult. Forced levels are reached from the
 * profile tab, the forced phone flag at launch, and identity verification from the edit-profile
 * screen.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.AskVerifyIdentityActivity;
import com.miretra.activities.EditProfileActivity;
import com.miretra.activities.FirebasePhoneVerificationActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.OnfidoActivity;
import com.miretra.activities.PreIdVerificationActivity;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The verification gates: the forced phone / identity level that the backend sets for a user
 * before the profile or selling, the forced phone flag at the start, and identity verification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VerificationJobsTest {

    /**
     * Every test seeds and inspects users through this one accessor, so the assertions read the
     * same StoredUser objects the app code writes to.
     */
    private static BackendStore store() {
        return LocalBackend.store();
    }

    /** Taps the profile tab and launches the gate it opens for a forced level. */
    private static PreIdVerificationActivity openGateFromProfile(MainActivityWithFooter home) throws Exception {
        // For a user with a forced level, the profile tab starts the gate instead of showing the
        // profile; launchStarted returns that started gate so the test can drive it.
        home.findViewById(R.id.action_profile).performClick();
        return AccountHost.launchStarted(home, PreIdVerificationActivity.class);
    }

    @Test
    public void forcedPhoneLevelGatesTheProfileUntilThePhoneIsVerified() throws Exception {
        BackendStore.StoredUser user = store().addUser("Gil", "Mota", "gil.mota@example.com");
        store().setForceIdentity(user, 1);
        AccountHost.prepare("gil.mota@example.com");
        MainActivityWithFooter home = AppHost.startHome();

        PreIdVerificationActivity gate = openGateFromProfile(home);
        assertEquals("MK46OQ", ((TextView) gate.findViewById(R.id.verification_title)).getText().toString());
        gate.findViewById(R.id.btn_verify).performClick();
        final FirebasePhoneVerificationActivity phone = AccountHost.launchStarted(gate, FirebasePhoneVerificationActivity.class);

        ((EditText) phone.findViewById(R.id.phone_number_input)).setText("+351 912 345 678");
        phone.findViewById(R.id.btn_verify).performClick();
        // Sending the number is asynchronous, so the test waits up to 10000 ms for the code field
        // to appear before typing into it.
        assertTrue(AppHost.waitFor(() -> phone.findViewById(R.id.verification_code_layout).getVisibility() == View.VISIBLE, 10000));
        // A wrong code is refused by the Firebase phone check: a message, the screen stays.
        ((EditText) phone.findViewById(R.id.verification_code_input)).setText("000000");
        phone.findViewById(R.id.btn_confirm_code).performClick();
        // The short idle lets the refusal toast post before it is read.
        AppHost.idle(200);
        assertEquals("MYSQ1F", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.isFinishing());
        // A refused code must leave the stored phone unset, not just keep the screen open.
        assertNull(user.phone);
        ((EditText) phone.findViewById(R.id.verification_code_input)).setText("345678");
        phone.findViewById(R.id.btn_confirm_code).performClick();
        assertTrue(AppHost.waitFor(phone::isFinishing, 10000));
        // The number is stored without spaces: "+351 912 345 678" becomes "+351912345678".
        assertEquals("+351912345678", user.phone);

        // The phone screen's OK passes through the gate to the main screen, which opens the profile.
        AccountHost.returnResult(phone, gate);
        AccountHost.returnResult(gate, home);
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        // profile_tabs can be null until the profile has been shown, so it is null-checked before
        // isShown().
        assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.profile_tabs) != null
                && home.findViewById(R.id.profile_tabs).isShown(), 3000));
    }

    @Test
    public void gatePostponedShowsHomeAndGateLogoutLogsOut() throws Exception {
        BackendStore.StoredUser user = store().addUser("Eva", "Lobo", "eva.lobo@example.com");
        store().setForceIdentity(user, 2);
        AccountHost.prepare("eva.lobo@example.com");
        MainActivityWithFooter home = AppHost.startHome();

        // Later: the profile stays closed, the main screen goes back to its home tab with a message.
        PreIdVerificationActivity gate = openGateFromProfile(home);
        gate.findViewById(R.id.btn_later).performClick();
        AccountHost.returnResult(gate, home);
        // Postponing must drop the selection back to the home tab, not leave it on profile.
        assertEquals(R.id.action_home, ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals("MAKDWQ", ShadowToast.getTextOfLatestToast());
        // Either outcome counts as closed: the tabs were never inflated, or they are hidden.
        assertTrue(home.findViewById(R.id.profile_tabs) == null || !home.findViewById(R.id.profile_tabs).isShown());

        // Log out from the gate.
        gate = openGateFromProfile(home);
        gate.findViewById(R.id.btn_logout).performClick();
        assertTrue(gate.isFinishing());
        // Logging out both finishes the gate and clears the signed-in state.
        assertFalse(Login.isLogged());
    }

    @Test
    public void forcedPhoneFlagOpensPhoneVerificationAtTheStart() throws Exception {
        BackendStore.StoredUser user = store().addUser("Hugo", "Sena", "hugo.sena@example.com");
        AccountHost.prepare("hugo.sena@example.com");
        // The flag is set after sign-in and before the launcher start, so the main screen finds it
        // as it opens.
        store().setForcePhone(user, true);
        // The main screen reads the flag as it opens and starts the phone verification over it.
        assertTrue(AppHost.startFromLauncher() instanceof FirebasePhoneVerificationActivity);
    }

    @Test
    public void identityVerificationFromEditProfileEndsCancelledWithoutTheCheck() throws Exception {
        AccountHost.prepare("ines.id@example.com");
        EditProfileActivity edit = AppHost.launch(EditProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class));
        edit.findViewById(R.id.editprofile_verify_identity_layout).performClick();
        AskVerifyIdentityActivity ask = AccountHost.launchStarted(edit, AskVerifyIdentityActivity.class);
        ask.findViewById(R.id.btn_get_started).performClick();
        OnfidoActivity onfido = AccountHost.launchStarted(ask, OnfidoActivity.class);
        // Backing out of OnfidoActivity hands a cancel back through AskVerifyIdentityActivity,
        // which must finish with RESULT_CANCELED.
        onfido.onBackPressed();
        AccountHost.returnResult(onfido, ask);
        assertTrue(ask.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ask).getResultCode());
    }
}
