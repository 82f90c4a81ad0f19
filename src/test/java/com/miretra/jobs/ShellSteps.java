package com.miretra.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miretra.AppHost;
import com.miretra.BaseApplication;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;
import com.miretra.utils.MiretraLoginManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * The host's part for the shell jobs (onboarding, footer, offline, analytics, instant app, lists,
 * test screens): a new install on an empty backend, the launcher's start, the device's
 * connectivity as the system reports it, and time passing on the main thread's clock.
 */
final class ShellSteps {

    private ShellSteps() {
    }

    /** As a new install in a new process (DiscoveryHost.freshInstall), on an online device. */
    static void freshInstall() throws Exception {
        DiscoveryHost.freshInstall();
        setOnline(true);
    }

    /** Seeds {@code count} items of one seller near the place the backend reports; gives the seller. */
    static BackendStore.StoredUser seedItems(String prefix, int count) {
        BackendStore store = LocalBackend.store();
        BackendStore.StoredUser seller = store.addUser("Ana", "Seller", null);
        for (int i = 1; i <= count; i++) {
            store.addItem(seller, prefix + " " + i, String.valueOf(10 * i), "EUR",
                    38.7230 + i * 0.0005, -9.1400, 1511);
        }
        return seller;
    }

    /**
     * The device gains or loses its (mobile) connection, as ConnectivityManager reports it; no
     * broadcast is sent.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Logs in through the app's login manager with the code the Account Kit stand-in hands out
     * for {@code email} (as the login dialog does when Account Kit answers); gives whether the app
     * is logged in.
     */
    static boolean logIn(Activity activity, String email) throws Exception {
        final MiretraLoginManager manager = BaseApplication.getApplication().getLoginManager();
        manager.accountKitLoginAdoos("ak:" + email, activity);
        return AppHost.waitFor(manager::isUserLogged, 10000);
    }

    /** The system announces the connectivity change to the receivers registered for it. */
    static void broadcastConnectivity() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle(200);
    }

    /** Lets {@code millis} ms pass on the main thread's clock, running what was posted for then. */
    static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.idle(100);
    }

    /** The fragment of {@code activity} with that tag, if it is on screen; else null. */
    static Fragment shown(Activity activity, String tag) {
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible() ? fragment : null;
    }
}
