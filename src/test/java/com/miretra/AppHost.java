package com.miretra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.firebase.storage.FirebaseStorage;
import com.miretra.activities.InitialSplashActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.OnboardPostAdActivity;
import com.miretra.models.ApiItem;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Scanner;

/**
 * The host's part of a run under Robolectric, as Android does it: starts the local backend,
 * launches activities from their intents, follows each activity that one starts, lets the main
 * looper run while the app waits for the network, and reads or draws the screen reached.
 */
public final class AppHost {

    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    private AppHost() {
    }

    /**
     * Starts the loopback API and search stand-ins and points the app at them, and installs the
     * content providers that the manifest declares, as Android does before the app runs.
     */
    public static void startBackend() {
        stack.clear();
        if (System.getProperty(FirebaseStorage.STORAGE_DIR_PROPERTY) == null) {
            // The Storage bucket's files (the car brands file) are in stubs/storage.
            System.setProperty(FirebaseStorage.STORAGE_DIR_PROPERTY, new File("stubs/storage").getAbsolutePath());
        }
        LocalBackend.start();
        if (System.getProperty("miretra.log") != null) {
            ShadowLog.stream = System.out;
        }
        installProviders();
        installBillingService(BillingServiceStandIn.class);
    }

    /**
     * Answers the Play Store's billing binding with the given service, as the installed Play Store
     * app would on a device (the stand-in answers unpaid).
     */
    public static void installBillingService(Class<? extends Service> billingService) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Service service = Robolectric.buildService(billingService, bind).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", billingService.getName()), service.onBind(bind));
    }

    private static void installProviders() {
        // Each test is a new process for the app: the SDKs' singletons from an earlier test go.
        WorkManagerImpl.setDelegate(null);
        FirebaseApp.clearInstancesForTest();
        Context context = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                // Robolectric creates a declared provider when it is first asked for.
                ShadowContentResolver.getProvider(Uri.parse("content://" + provider.authority));
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher's intent, followed through the activities the app starts; gives the top one. */
    public static Activity startFromLauncher() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.miretra", InitialSplashActivity.class.getName());
        return follow(launch(InitialSplashActivity.class, launcher));
    }

    /** The launcher's intent, followed to the home screen (the first-run onboarding closed). */
    public static MainActivityWithFooter startHome() {
        Activity top = startFromLauncher();
        if (top instanceof OnboardPostAdActivity) {
            top = back();
        }
        return (MainActivityWithFooter) top;
    }

    /**
     * Creates, starts and resumes the activity of the intent over the one shown, as Android does:
     * the one shown is paused first and stopped once the new one is up.
     */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        if (below != null) {
            below.stop();
        }
        stack.push(controller);
        idle(200);
        return controller.get();
    }

    /** Presses back on the activity on top; when it finishes, the one below comes back. Gives the top. */
    public static Activity back() {
        ActivityController<? extends Activity> top = stack.peek();
        top.get().onBackPressed();
        idle(200);
        if (top.get().isFinishing()) {
            stack.pop();
            top.pause();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
            top.stop().destroy();
            idle(200);
        }
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The user leaves the app (the home button): the activity on top is paused and stopped. */
    public static void leave() {
        stack.peek().pause().stop();
        idle(200);
    }

    /**
     * Follows the activities that {@code from} starts (and that they start in turn), launching
     * those of this app in order, and gives the last one, which is on top. Intents for other apps
     * (the permission dialog, a browser) are printed and left pending.
     */
    public static Activity follow(Activity from) {
        Activity current = from;
        Activity top = from;
        while (current != null) {
            Activity launched = null;
            Intent next;
            while ((next = shadowOf(current).getNextStartedActivity()) != null) {
                ResolveInfo resolved = current.getPackageManager().resolveActivity(next, 0);
                if (resolved == null || !current.getPackageName().equals(resolved.activityInfo.packageName)) {
                    System.out.println("AppHost: left to another app: " + next);
                    continue;
                }
                launched = launch(activityClassOf(resolved.activityInfo.name), next);
                top = launched;
            }
            current = launched;
        }
        return top;
    }

    /**
     * Seeds the backend stand-in with a seller and three items near the position it reports for
     * any address (the categories as in the app's categories.json); gives the items' titles.
     */
    public static String[] seedItems() {
        BackendStore store = LocalBackend.store();
        int[][] parents = {{1511, 1501}, {1501, 338}, {338, 1}, {1611, 1601}, {1601, 23}, {23, 1},
                {1711, 1701}, {1701, 33}, {33, 1}};
        for (int[] link : parents) {
            store.setTaxonomyParent(link[0], link[1]);
        }
        BackendStore.StoredUser seller = store.addUser("Ana", "Seller", null);
        store.addItem(seller, "Blue smartphone 64GB", "120", "EUR", 38.7230, -9.1400, 1511);
        store.addItem(seller, "Grey corner sofa", "300", "EUR", 38.7300, -9.1500, 1611);
        store.addItem(seller, "Road bike carbon", "850", "EUR", 38.7100, -9.1300, 1711);
        return new String[]{"Blue smartphone 64GB", "Grey corner sofa", "Road bike carbon"};
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClassOf(String className) {
        try {
            return (Class<? extends Activity>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The item as the API gives it to the app (GET items/{id}), parsed as the app parses it. */
    public static ApiItem fetchItem(String id) throws IOException {
        URL url = new URL(System.getProperty(LocalBackend.API_URL_PROPERTY) + "items/" + id);
        try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new Gson().fromJson(scanner.useDelimiter("\\A").next(), ApiItem.class);
        }
    }

    /** Sets a static field, as a new process would find it (null: built again on first use). */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets the main looper run for about {@code millis} ms, so network answers are delivered. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until {@code condition} holds or {@code millis} ms have passed. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.call();
    }

    /** The texts of the shown TextViews (buttons included) on the activity's screen, in order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the shown TextViews under the view (none for no view), in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(path);
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
