/*
 * Drives the profile screens end to end under Robolectric against a local in-memory backend store.
 * Each test seeds users, items or likes into the store, starts the home screen as a guest or as a
 * signed-in user, and acts through real views. AppHost.follow moves on to the activity a click
 * started, and AppHost.waitFor polls until asynchronous work lands. Checks cover the screen text,
 * the store's records and the preferences on disk. The private helpers only read the store or the
 * file system.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.android.material.tabs.TabLayout;
import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.AppSettingsActivity;
import com.miretra.activities.EditProfileActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.activities.PhoneVerificationActivity;
import com.miretra.activities.WebViewActivity;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The profile tab, my likes, the settings, edit profile and the legacy phone verification screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileJobsTest {

    /**
     * Every test reaches the seeded data through this single backend store, so records added here
     * are what the app's requests see.
     */
    private static BackendStore store() {
        return LocalBackend.store();
    }

    /** The drawer's settings entry of the home screen, followed to the settings screen. */
    private static AppSettingsActivity openSettings(MainActivityWithFooter home) {
        // The result of AppHost.follow is cast, so the click must start the settings screen; any
        // other activity fails the cast.
        home.findViewById(R.id.settings_layout).performClick();
        return (AppSettingsActivity) AppHost.follow(home);
    }

    /**
     * A linear scan of every like in the store, keeping those whose userId equals the user's
     * idNum, in the store's order. It gives an empty list when the user has no likes.
     */
    private static List<BackendStore.StoredLike> likesOf(BackendStore.StoredUser user) {
        List<BackendStore.StoredLike> likes = new ArrayList<>();
        for (BackendStore.StoredLike like : store().likes()) {
            if (like.userId == user.idNum) {
                likes.add(like);
            }
        }
        return likes;
    }

    private static File newestFile(File dir) {
        File newest = null;
        for (File file : dir.listFiles()) {
            // With >=, a later-listed file wins a tie in modification time. An empty directory
            // gives null.
            if (newest == null || file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }

    /**
     * As a guest the profile tab offers sign-in and help. After signing in, a new home screen
     * shows the user's own published items.
     */
    @Test
    public void profileTabOffersSignInThenShowsTheUsersItems() throws Exception {
        BackendStore.StoredUser rui = store().addUser("Rui", "Costa", "rui.costa@example.com");
        store().addItem(rui, "Vintage lamp", "25", "EUR", 38.72, -9.14, 1611);
        store().addItem(rui, "Oak bookshelf", "80", "EUR", 38.72, -9.14, 1611);
        MainActivityWithFooter home = AccountHost.startHome();

        home.findViewById(R.id.action_profile).performClick();
        AppHost.idle(200);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_signin).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_help).getVisibility());

        home.findViewById(R.id.btn_signin).performClick();
        assertTrue(Login.throughAccountKit((MiretraLoginActivity) AppHost.follow(home), "rui.costa@example.com"));
        // Signing in starts a fresh home activity, so later lookups use this one rather than the
        // guest home. It is final because the polling lambda below reads it.
        final MainActivityWithFooter again = (MainActivityWithFooter) AppHost.follow(home);
        again.findViewById(R.id.action_profile).performClick();

        // The published items' count stays once the likes have come in too.
        assertTrue(AppHost.waitFor(() -> again.findViewById(R.id.profile_tabs) != null
                && PreferencesManager.INSTANCE.read().getString("LikesCache", null) != null, 10000));
        AppHost.idle(200);
        // The first tab's label ends with the number of items seeded for this user, two here. The
        // second tab carries no count.
        assertEquals("MFE0M4 (2)", ((TabLayout) again.findViewById(R.id.profile_tabs)).getTabAt(0).getText());
        assertEquals("MQHY3F", ((TabLayout) again.findViewById(R.id.profile_tabs)).getTabAt(1).getText());
        List<String> texts = AppHost.texts(again);
        assertTrue(texts.toString(), texts.contains("Vintage lamp") && texts.contains("Oak bookshelf"));
    }

    @Test
    public void myLikesListsTheLikedItemsAndDeletesOne() throws Exception {
        // The seller has no email, so only the buyer can sign in. The buyer likes the bike first
        // and the desk second.
        BackendStore.StoredUser seller = store().addUser("Ana", "Seller", null);
        BackendStore.StoredItem bike = store().addItem(seller, "City bike", "150", "EUR", 38.72, -9.14, 1711);
        BackendStore.StoredItem desk = store().addItem(seller, "Standing desk", "220", "EUR", 38.72, -9.14, 1611);
        BackendStore.StoredUser buyer = store().addUser("Bea", "Buyer", "bea.buyer@example.com");
        store().addLike(buyer, bike);
        store().addLike(buyer, desk);
        final MainActivityWithFooter home = AccountHost.startHomeAs("bea.buyer@example.com");

        home.findViewById(R.id.action_profile).performClick();
        // This wait is not asserted; the tab lookup on the next line fails on its own if the tabs
        // never appear.
        AppHost.waitFor(() -> home.findViewById(R.id.profile_tabs) != null, 10000);
        ((TabLayout) home.findViewById(R.id.profile_tabs)).getTabAt(1).select();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains("City bike")
                && AppHost.texts(home).contains("Standing desk"), 10000));

        // Newest first: the desk's row is the first; its delete button removes that like.
        RecyclerView list = home.findViewById(R.id.listview);
        // The row at adapter position 0 must already be laid out, which the wait above makes sure
        // of by finding both titles on screen.
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Standing desk", ((TextView) first.findViewById(R.id.item_title)).getText().toString());
        first.findViewById(R.id.btn_delete).performClick();
        // The deletion is checked in the store, because removing the like goes through the backend
        // and not only the list.
        assertTrue(AppHost.waitFor(() -> likesOf(buyer).size() == 1, 10000));
        assertEquals(bike.postId, likesOf(buyer).get(0).postId);
        AppHost.idle(200);
        // The short idle lets the list drop the deleted row before its text is checked.
        assertFalse(AppHost.texts(home).contains("Standing desk"));
    }

    @Test
    public void settingsKeepTheDistanceUnitAndSendTheNotificationSwitch() throws Exception {
        // The user is read from the store after the home screen starts, since this test never adds
        // the user itself.
        MainActivityWithFooter home = AccountHost.startHomeAs("cris.unit@example.com");
        BackendStore.StoredUser user = store().findUserByEmailOrPhone("cris.unit@example.com");
        AppSettingsActivity settings = openSettings(home);

        // 0 kilometres, 1 miles: the row shows the unit picked.
        settings.findViewById(R.id.settings_unit).performClick();
        // The unit picker is the most recently shown dialog, so each click on the unit row must be
        // followed by its radio choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.distance_unit_radio_kilometers).performClick();
        AppHost.idle(100);
        assertEquals("MC1FXW", ((TextView) settings.findViewById(R.id.settings_unit_value)).getText().toString());
        settings.findViewById(R.id.settings_unit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.distance_unit_radio_miles).performClick();
        AppHost.idle(100);
        assertEquals("MLL9FT", ((TextView) settings.findViewById(R.id.settings_unit_value)).getText().toString());

        SwitchCompat sound = settings.findViewById(R.id.settings_notification_sound);
        // Notification sound starts switched on, so one click turns it off.
        assertTrue(sound.isChecked());
        sound.performClick();
        // The switch is checked in the store's user record, where 0 means sound off.
        assertTrue(AppHost.waitFor(() -> user.notificationSoundOn == 0, 10000));

        // Kept: the settings store on disk holds the unit, a new settings screen shows both.
        assertEquals(1, new SecurePreferences(RuntimeEnvironment.getApplication()).getInt("MetricSystem", 0));
        // Settings is closed and opened again from home, so the new screen must load both values
        // rather than keep them in memory.
        AppHost.back();
        AppSettingsActivity reopened = openSettings(home);
        assertEquals("MLL9FT", ((TextView) reopened.findViewById(R.id.settings_unit_value)).getText().toString());
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.settings_notification_sound)).isChecked());
    }

    @Test
    public void appPagesEntryUnlocksOnTheFifthLogoTap() throws Exception {
        // The settings screen is launched on its own here, without going through the home screen.
        AccountHost.prepare("dan.logo@example.com");
        AppSettingsActivity settings = AppHost.launch(AppSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppSettingsActivity.class));
        // Four taps are not enough; the app pages entry stays hidden until the fifth.
        for (int tap = 0; tap < 4; tap++) {
            settings.findViewById(R.id.settings_logo).performClick();
        }
        assertEquals(View.GONE, settings.findViewById(R.id.settings_app_pages_layout).getVisibility());
        settings.findViewById(R.id.settings_logo).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_app_pages_layout).getVisibility());
        // The unlock is also stored in preferences; with a default of false, a missing key would
        // fail this check.
        assertTrue(PreferencesManager.INSTANCE.read().getBoolean("appPages", false));
    }

    @Test
    public void editProfileShowsTheUserAndUploadsACameraAvatar() throws Exception {
        store().addUser("Marta", "Sousa", "marta.sousa@example.com");
        // Camera permission is granted up front, so choosing the camera option starts the capture
        // intent without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivityWithFooter home = AccountHost.startHomeAs("marta.sousa@example.com");
        BackendStore.StoredUser user = store().findUserByEmailOrPhone("marta.sousa@example.com");
        AppSettingsActivity settings = openSettings(home);
        settings.findViewById(R.id.settings_editprofile).performClick();
        EditProfileActivity edit = (EditProfileActivity) AppHost.follow(settings);
        assertEquals("Marta", ((TextView) edit.findViewById(R.id.editprofile_editname)).getText().toString());
        assertEquals("Sousa", ((TextView) edit.findViewById(R.id.editprofile_editname2)).getText().toString());

        edit.findViewById(R.id.editprofile_layoutphoto).performClick();
        AppHost.idle(100);
        // The upload choices come from a dialog fragment found by its "uploadOptions" tag.
        Dialog options = ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("uploadOptions")).getDialog();
        options.findViewById(R.id.chat_send_camera_layout).performClick();
        ShadowActivity.IntentForResult camera = AccountHost.takeStarted(edit, MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture intent must name an output location, because the test writes the photo into
        // that file instead of returning it in the result.
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera app writes its photo into the file the intent's URI names and answers OK.
        File output = newestFile(edit.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        // A 64 by 48 solid-colour bitmap is saved as a JPEG at quality 90, enough for the upload
        // to have real image data.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        try (OutputStream out = new FileOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, as a camera that wrote to EXTRA_OUTPUT returns no data, so
        // the app must read the file.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // Two waits: the upload first sets the photo on the store's user, and then the cached
        // "user" preference must contain that same photo value.
        assertTrue(AppHost.waitFor(() -> user.photo != null, 10000));
        assertTrue(AppHost.waitFor(() -> PreferencesManager.INSTANCE.read().getString("user", "").contains(user.photo), 10000));

        // The rest of the profile is edited on the web, with the session.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        WebViewActivity web = (WebViewActivity) AppHost.follow(edit);
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The session key is read back from preferences after the web screen opens, and the
        // expected URL is built from it.
        String session = PreferencesManager.INSTANCE.read().getString("adoos_session_key", null);
        assertNotNull(session);
        assertEquals("https://www.marketplace.example/editProfile?session=" + session + "&platform=android&webview=true", url);
    }

    @Test
    public void phoneVerificationScreenSendsTheShowPhoneSwitchAndAsksAccountKit() throws Exception {
        AccountHost.prepare("pia.phone@example.com");
        BackendStore.StoredUser user = store().findUserByEmailOrPhone("pia.phone@example.com");
        // These permissions are granted so the verification screen opens without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE);
        PhoneVerificationActivity screen = AppHost.launch(PhoneVerificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhoneVerificationActivity.class));

        View showPhone = screen.findViewById(R.id.btn_show_phone);
        // Each click sends the opposite show-phone value: the first turns it on in the store, the
        // second turns it off again.
        showPhone.performClick();
        assertTrue(AppHost.waitFor(() -> user.showPhone, 10000));
        showPhone.performClick();
        assertTrue(AppHost.waitFor(() -> !user.showPhone, 10000));

        screen.findViewById(R.id.btn_verify).performClick();
        // The Account Kit screen is found among started activities by class name, and it must have
        // been started with the screen's own request code.
        ShadowActivity.IntentForResult accountKit = AccountHost.takeStarted(screen, AccountKitActivity.class.getName());
        assertEquals(PhoneVerificationActivity.ACCOUNT_KIT_REQUEST_CODE, accountKit.requestCode);
        Login.answerAccountKit(screen, accountKit.intent, "+351 912 345 678");
        // The code came back: the screen stays, waiting.
        assertFalse(screen.isFinishing());
    }
}
