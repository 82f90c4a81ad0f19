package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.instantapps.InstantApps;
import com.miretra.AppHost;
import com.miretra.InstantApplication;
import com.miretra.R;
import com.miretra.activities.MainActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.fragments.BrowseFragment;
import com.miretra.fragments.HomeFragment;
import com.miretra.fragments.InstallAppFragment;
import com.miretra.fragments.SimpleProfileFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Instant-app mode: the instant build's application and its main screen with the dummy
 * footer, reached when the InstantApps stand-in reports an instant app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = InstantApplication.class)
public class InstantAppJobsTest {

    /**
     * The instant flag is static, so it is reset after every test, even a failing one; otherwise
     * later tests in the process would still see an instant app.
     */
    @After
    public void installedAgain() {
        InstantApps.setInstantApp(false);
    }

    /**
     * The dummy footer opens the home list with the install button, browse and the simple
     * profile; messages ask to install the app, and selling is handed to the installed app.
     */
    @Test
    public void dummyFooterOpensInstantScreensAndHandsSellingOn() throws Exception {
        ShellSteps.freshInstall();
        InstantApps.setInstantApp(true);
        final String[] titles = AppHost.seedItems();
        final MainActivity main = AppHost.launch(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

        View install = main.findViewById(R.id.install_button);
        assertTrue(content(main) instanceof HomeFragment);
        assertEquals(View.VISIBLE, install.getVisibility());
        assertTrue(AppHost.waitFor(() -> AppHost.texts(main).contains(titles[0]), 10000));
        install.performClick();
        // The prompt must name MainActivity itself as the screen to open once the app is
        // installed.
        assertTrue(installPromptAskedFor(MainActivity.class.getName()));

        main.findViewById(R.id.action_browse).performClick();
        AppHost.idle(200);
        assertTrue(content(main) instanceof BrowseFragment);
        // The install button shows only on the home list.
        assertEquals(View.GONE, install.getVisibility());

        main.findViewById(R.id.action_profile).performClick();
        AppHost.idle(200);
        assertTrue(content(main) instanceof SimpleProfileFragment);

        main.findViewById(R.id.action_messages).performClick();
        AppHost.idle(200);
        Fragment messages = content(main);
        assertTrue(messages instanceof InstallAppFragment);
        TextView message = messages.getView().findViewById(R.id.install_message);
        assertEquals(main.getString(R.string.M8T1DL), message.getText().toString());

        main.findViewById(R.id.action_sell).performClick();
        // Selling finishes the instant screen and hands over to MainActivityWithFooter with
        // openInPostAd set.
        assertTrue(main.isFinishing());
        Intent handedOn = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivityWithFooter.class.getName(), handedOn.getComponent().getClassName());
        assertTrue(handedOn.getBooleanExtra("openInPostAd", false));
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    /** Whether the install prompt was asked for, to open {@code className} once installed. */
    private static boolean installPromptAskedFor(String className) {
        // The short form abbreviates the class, giving "com.miretra/.activities.MainActivity",
        // which matches the "cmp=" part of a logged intent.
        String component = new ComponentName("com.miretra", className).flattenToShortString();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InstantApps")) {
            if (item.msg.startsWith("showInstallPrompt") && item.msg.contains("cmp=" + component)) {
                return true;
            }
        }
        return false;
    }
}
