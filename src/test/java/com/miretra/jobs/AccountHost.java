package com.miretra.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.miretra.AppHost;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.SecurePreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The start of the account job tests: the app from its launcher to the home screen, logged out
 * or logged in as a user, and the activities started for a result. The tests share one process,
 * so what an earlier test left (a login, the settings store, the FileProvider's folders) is
 * undone first.
 */
final class AccountHost {

    private static final long WAIT_MILLIS = 10000;

    private AccountHost() {
    }

    /** Starts the backend and the app, logged out, to its home screen (closing the onboarding). */
    static MainActivityWithFooter startHome() throws Exception {
        prepare(null);
        return AppHost.startHome();
    }

    /**
     * Starts the backend, logs in with the Account Kit code of {@code email} through the app's
     * login manager (signing the user up when the e-mail is new), then starts the app to its home
     * screen.
     */
    static MainActivityWithFooter startHomeAs(String email) throws Exception {
        prepare(email);
        return AppHost.startHome();
    }

    /**
     * Starts the backend with a logged-out app and a fresh settings store, then logs in with the
     * Account Kit code of {@code email} unless it is null; {@link #AppHost.startHome()} follows.
     */
    static void prepare(String email) throws Exception {
        // The FileProvider keeps the folders of the first application it served in this process.
        Field fileProviderPaths = FileProvider.class.getDeclaredField("sCache");
        fileProviderPaths.setAccessible(true);
        ((Map<?, ?>) fileProviderPaths.get(null)).clear();
        AppHost.startBackend();
        Activity outside = Robolectric.buildActivity(Activity.class).setup().get();
        Login.out(outside);
        freshSettingsStore();
        if (email != null && !Login.as(outside, email)) {
            throw new AssertionError("Login of " + email + " failed");
        }
    }

    /**
     * The app's settings store (PreferencesManager) was built over the application of the first
     * test in this process; each test has its own application, so the store is built again over
     * this test's one, as a new process would.
     */
    static void freshSettingsStore() throws Exception {
        Field preferences = PreferencesManager.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(PreferencesManager.INSTANCE, new SecurePreferences(RuntimeEnvironment.getApplication()));
    }

    /**
     * Takes the start of the activity class or action {@code wanted} from what the activities have
     * started (Robolectric keeps one list of started intents and one of the same starts with their
     * request codes; both are read up to that start), or null.
     */
    static ShadowActivity.IntentForResult takeStarted(Activity any, String wanted) {
        ShadowActivity shadow = shadowOf(any);
        ShadowActivity.IntentForResult found = null;
        ShadowActivity.IntentForResult next;
        while (found == null && (next = shadow.getNextStartedActivityForResult()) != null) {
            if (wanted.equals(next.intent.getAction()) || (next.intent.getComponent() != null
                    && wanted.equals(next.intent.getComponent().getClassName()))) {
                found = next;
            }
        }
        Intent intent;
        while (found != null && (intent = shadow.getNextStartedActivity()) != null && intent != found.intent) {
            // Starts already followed or left to other apps.
        }
        return found;
    }

    /**
     * Waits (the main looper running) until {@code wanted} (an activity class or action) has been
     * started and takes that start.
     */
    static ShadowActivity.IntentForResult waitForStart(Activity any, String wanted) throws Exception {
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        AppHost.waitFor(() -> (found[0] = takeStarted(any, wanted)) != null, WAIT_MILLIS);
        if (found[0] == null) {
            throw new AssertionError("No " + wanted + " was started");
        }
        return found[0];
    }

    /** Launches the activity of class {@code expected} once it has been started (for a result). */
    static <T extends Activity> T launchStarted(Activity caller, Class<T> expected) throws Exception {
        return AppHost.launch(expected, waitForStart(caller, expected.getName()).intent);
    }

    /**
     * {@code callee}, on top, has finished: it is closed, {@code caller} comes back and gets the
     * result of the request that started {@code callee}.
     */
    static void returnResult(Activity callee, Activity caller) {
        if (!callee.isFinishing()) {
            throw new AssertionError(callee.getClass().getSimpleName() + " has not finished");
        }
        AppHost.back();
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
        AppHost.idle(200);
    }
}
