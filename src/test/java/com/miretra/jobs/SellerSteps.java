package com.miretra.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.miretra.AppHost;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.PhotosPostAdManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.TaxonomiesManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/**
 * The steps the selling jobs' tests share: a fresh app process started from the launcher, the
 * seller's login through the app's login manager, results handed back to the screen that asked
 * for them, and lookups of views and texts on the screens reached.
 */
final class SellerSteps {

    private SellerSteps() {
    }

    /**
     * Drops the singletons a previous test left in this JVM, as a new app process would, then
     * starts the backend on an empty store.
     */
    static void freshProcess() throws Exception {
        AccountHost.freshSettingsStore();
        AppHost.setStatic(MiretraLoginManager.class, "_instance", null);
        AppHost.setStatic(PhotosPostAdManager.class, "_instance", null);
        AppHost.setStatic(TaxonomiesManager.class, "_instance", null);
        AppHost.setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        AppHost.setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        AppHost.startBackend();
        LocalBackend.store().clear();
    }

    /** Launches the app from the launcher, closes the onboarding and gives the home screen. */
    static MainActivityWithFooter startApp() throws Exception {
        Activity top = AppHost.startFromLauncher();
        while (!(top instanceof MainActivityWithFooter)) {
            top = AppHost.back();
        }
        return (MainActivityWithFooter) top;
    }

    /**
     * Logs in on the home screen with the Account Kit code the stand-in gives for the phone, as
     * the login dialog does, and gives the stored user.
     */
    static BackendStore.StoredUser logIn(final Activity home, String phone) throws Exception {
        final MiretraLoginManager loginManager = ((BaseApplication) home.getApplication()).getLoginManager();
        loginManager.accountKitLoginAdoos("ak:" + phone, home);
        if (!AppHost.waitFor(() -> loginManager.isUserLogged()
                && PreferencesManager.INSTANCE.read().getString("adoos_session_key", null) != null, 20000)) {
            throw new AssertionError("The login did not complete");
        }
        AppHost.idle(300);
        return LocalBackend.store().findUserByEmailOrPhone(phone);
    }

    /** Taps a tab of the footer. */
    static void selectTab(Activity home, int tabId) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(tabId);
        AppHost.idle(300);
    }

    /**
     * The activity on top has finished with a result: it is closed, and the result goes to the
     * one below, which asked for it. Gives the one below.
     */
    static Activity returnResult(Activity finished) {
        int code = shadowOf(finished).getResultCode();
        Intent data = shadowOf(finished).getResultIntent();
        Activity below = AppHost.back();
        shadowOf(below).receiveResult(finished.getIntent(), code, data);
        AppHost.idle(300);
        return below;
    }

    /** Clicks the row of a list whose texts include {@code text}, after laying the list out. */
    static void clickRow(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppHost.texts(row).contains(text)) {
                row.performClick();
                AppHost.idle(200);
                return;
            }
        }
        throw new AssertionError("No row with " + text + " in " + AppHost.texts(list));
    }

    /** Starts the services the app has asked to start, as Android would. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Intent intent;
        android.app.Application app = RuntimeEnvironment.getApplication();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
            if (service != null && app.getPackageName().equals(service.serviceInfo.packageName)) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.serviceInfo.name);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The activity's options menu, as it inflates it. */
    static Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Clicks the item of a list view whose row shows {@code text}. */
    static void clickListItem(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppHost.idle(200);
                return;
            }
        }
        throw new AssertionError("No item " + text + " in the list");
    }

    /**
     * The row of a list on the screen that shows {@code text} (laid out first, so all rows are
     * there), or null.
     */
    static View rowWith(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return rowWith(decor, text);
    }

    private static View rowWith(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++) {
                View row = ((RecyclerView) view).getChildAt(i);
                if (AppHost.texts(row).contains(text)) {
                    return row;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowWith(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
