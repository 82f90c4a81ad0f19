package com.miretra.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.adapters.BaseItemsAdapter;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;
import com.miretra.sync.HTTPRequester;
import com.miretra.sync.PersistentCookieStore;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.PreferencesManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps the item and people job tests share: a fresh install, the start from the launcher, the
 * sign-in through the app's login screen and the Account Kit stand-in, a session kept from an
 * earlier sign-in, and finding the views a user would tap.
 */
final class ItemPeopleSteps {

    private ItemPeopleSteps() {
    }

    /**
     * A freshly installed app in a new process: starts the backend stand-in with an empty store
     * and drops what the app kept from the previous test (see {@link #leaveNoTrace()}).
     */
    static void freshInstall() throws Exception {
        leaveNoTrace();
        AppHost.startBackend();
    }

    /**
     * The test JVM keeps the app's singletons between tests: the previous test's requests are
     * dropped (so no late answer writes into the next test's preferences), the request queue and
     * its cookie handler are made again on first use, and the stored preferences, the login
     * manager, the Firebase sign-in and the backend's data are emptied.
     */
    static void leaveNoTrace() throws Exception {
        Field queue = HTTPRequester.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        RequestQueue previous = (RequestQueue) queue.get(HTTPRequester.INSTANCE);
        if (previous != null) {
            previous.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            previous.stop();
            queue.set(HTTPRequester.INSTANCE, null);
        }
        CookieHandler.setDefault(null);
        LocalBackend.store().clear();
        PreferencesManager.INSTANCE.edit().clear().commit();
        AppHost.setStatic(MiretraLoginManager.class, "_instance", null);
        FirebaseAuth.getInstance().signOut();
    }

    /** The device has Google Play services (the item page shows its map only then). */
    static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.versionCode = 12451000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * A session kept from an earlier sign-in, as the app finds it when it starts again: the
     * login answer stored under "user", the session key under "adoos_session_key", the session
     * cookie kept by the app's cookie store and the Firebase sign-in with the user's custom token.
     */
    static void keepSessionOf(BackendStore.StoredUser user) throws Exception {
        String session = LocalBackend.store().newSession(user);
        String me = get("users/me?adoos_session=" + session);
        PreferencesManager.INSTANCE.edit().putString("user", me)
                .putString("adoos_session_key", session).commit();
        HttpCookie cookie = new HttpCookie("adoos_session", session);
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        cookie.setVersion(0);
        new PersistentCookieStore().add(URI.create(System.getProperty(LocalBackend.API_URL_PROPERTY)), cookie);
        FirebaseAuth.getInstance().signInWithCustomToken(String.valueOf(user.idNum));
    }

    /** GET on the API stand-in, the answer's text. */
    static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty(LocalBackend.API_URL_PROPERTY) + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Starts the app from the launcher, closes the first-run onboarding and waits until the home
     * screen lists the item with this title.
     */
    static MainActivityWithFooter home(final String title) throws Exception {
        final MainActivityWithFooter home = AppHost.startHome();
        if (!AppHost.waitFor(() -> findText(home, title) != null, 10000)) {
            throw new AssertionError("The home screen doesn't list " + title + ": " + AppHost.texts(home));
        }
        return home;
    }

    /** The card of the list that shows this text (the row the user taps). */
    static View card(Activity activity, String text) {
        View view = findText(activity, text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        if (view == null) {
            throw new AssertionError("No card shows " + text);
        }
        return view;
    }

    /** The item a list card shows, as its adapter holds it. */
    static Object itemOfCard(Activity activity, String title) throws Exception {
        View card = card(activity, title);
        RecyclerView list = (RecyclerView) card.getParent();
        Field items = BaseItemsAdapter.class.getDeclaredField("postList");
        items.setAccessible(true);
        return ((List<?>) items.get(list.getAdapter())).get(list.getChildAdapterPosition(card));
    }

    /** The view of the shown fragment of this type, searched through the child fragments. */
    static View shownFragmentView(FragmentManager manager, Class<?> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return fragment.getView();
            }
            if (fragment.isAdded()) {
                View found = shownFragmentView(fragment.getChildFragmentManager(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown TextView whose text is exactly this, or null. */
    static TextView findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The views of this type under root, in order (hidden ones included). */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /** All texts of a view tree that is shown. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) {
            if (view.isShown() && view.getText().toString().trim().length() > 0) {
                texts.add(view.getText().toString().trim());
            }
        }
        return texts;
    }

    /**
     * Signs in on the login screen that a gated action opened: the e-mail button of the login
     * dialog opens the Account Kit stand-in, where the address is typed and confirmed; its result
     * goes back to the login screen, which signs in with the API and closes. Gives the activity
     * shown after that.
     */
    static Activity signIn(Activity from, String email) throws Exception {
        Activity top = from instanceof MiretraLoginActivity ? from : AppHost.follow(from);
        if (!(top instanceof MiretraLoginActivity)) {
            throw new AssertionError("The login screen didn't open, on top: " + top);
        }
        final MiretraLoginActivity login = (MiretraLoginActivity) top;
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("loginDialog");
        dialog.getDialog().findViewById(R.id.email_button_account_kit).performClick();
        Intent started = shadowOf(login).peekNextStartedActivityForResult().intent;
        Activity accountKit = AppHost.follow(login);
        if (!(accountKit instanceof AccountKitActivity)) {
            throw new AssertionError("The Account Kit screen didn't open: " + accountKit);
        }
        views(accountKit.getWindow().getDecorView(), EditText.class).get(0).setText(email);
        views(accountKit.getWindow().getDecorView(), Button.class).get(0).performClick();
        int code = shadowOf(accountKit).getResultCode();
        Intent data = shadowOf(accountKit).getResultIntent();
        AppHost.back();
        shadowOf(login).receiveResult(started, code, data);
        AppHost.waitFor(() -> login.isFinishing(), 10000);
        if (!login.isFinishing()) {
            throw new AssertionError("The login screen stayed open");
        }
        return AppHost.back();
    }

    /** An item of the options menu the activity makes itself, as the toolbar shows it. */
    static MenuItem optionsItem(Activity activity, int id) {
        PopupMenu menu = new PopupMenu(activity, activity.getWindow().getDecorView());
        activity.onCreateOptionsMenu(menu.getMenu());
        return menu.getMenu().findItem(id);
    }
}
