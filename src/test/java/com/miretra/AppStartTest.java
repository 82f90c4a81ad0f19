package com.miretra;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.miretra.activities.InitialSplashActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.OnboardPostAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The start: the launcher's intent opens InitialSplashActivity, which forwards to the home screen;
 * prints the texts shown there and saves its picture under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startsToTheHomeScreen() throws Exception {
        AppHost.startBackend();
        String[] titles = AppHost.seedItems();
        Activity top = AppHost.startFromLauncher();

        // The first start shows the onboarding over the home screen; the user closes it.
        assertTrue(top instanceof OnboardPostAdActivity);
        print(top);
        final Activity home = AppHost.back();
        assertTrue(top.isFinishing() && home instanceof MainActivityWithFooter);
        AppHost.waitFor(() -> AppHost.texts(home).contains(titles[0]), 10000);
        List<String> texts = print(home);
        File png = AppHost.screenshot(home, "target/start-screen.png");
        System.out.println("Picture: " + png.getAbsolutePath());
        assertTrue(texts.contains(titles[0]) && texts.contains(titles[1]));
    }

    private static List<String> print(Activity activity) {
        List<String> texts = AppHost.texts(activity);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        return texts;
    }
}
