/*
 * Opens screens directly, each from its own explicit intent after ShellSteps.freshInstall, then
 * checks what they show through their views, fragments, toasts and logs. Some tests first seed
 * LocalBackend with a seller and items, or with taxonomy parents, so that lists have known
 * content. Most screens go through open(); the filter test builds its activity with a controller
 * so it can recreate it. The private helpers at the end find the shown dialog, the panel in its
 * frame, or the view of an alerts page.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.cameraview.CameraView;
import com.google.android.material.tabs.TabLayout;
import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.AlertsActivity;
import com.miretra.activities.BarcodeScannerCameraActivity;
import com.miretra.activities.BillingTestActivity;
import com.miretra.activities.BottomPanelsTestActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.VerticalSelectorActivity;
import com.miretra.activities.VerticalSelectorInputActivity;
import com.miretra.activities.VerticalTestListActivity;
import com.miretra.fragments.BrowseFragment;
import com.miretra.fragments.CategoriesShowerFragment;
import com.miretra.fragments.MakeOfferPanelFragment;
import com.miretra.fragments.SendMessagePanelFragment;
import com.miretra.fragments.VerticalSelectorDialog;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.TaxonomiesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The test and prototype screens, which nothing in the app opens: each is opened from its
 * own intent, as the manifest declares it, and shows what its code builds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TestScreensJobsTest {

    /**
     * Upper bound in milliseconds for each waitFor poll in this class.
     */
    private static final long WAIT = 10000;

    /** The alerts screen has five keyword tabs, each listing the items its keyword finds. */
    @Test
    public void alertsScreenListsEachKeywordsItems() throws Exception {
        // Each keyword gets one item titled "<keyword> for sale", all at the same place and under
        // taxonomy 1511, so only the title tells the tabs' results apart.
        ShellSteps.freshInstall();
        BackendStore store = LocalBackend.store();
        BackendStore.StoredUser seller = store.addUser("Ana", "Seller", null);
        String[] keywords = {"Iphone", "Samsung", "Ford", "Reloj", "Guitarra"};
        for (String keyword : keywords) {
            store.addItem(seller, keyword + " for sale", "100", "EUR", 38.7230, -9.1400, 1511);
        }
        final AlertsActivity alerts = open(AlertsActivity.class);

        TabLayout tabs = alerts.findViewById(R.id.sliding_tabs);
        // One tab per keyword, in the same order as the array, as the next loop checks.
        assertEquals(5, tabs.getTabCount());
        final ViewPager pager = alerts.findViewById(R.id.viewpager);
        for (int i = 0; i < keywords.length; i++) {
            assertEquals(keywords[i], tabs.getTabAt(i).getText().toString());
        }
        for (int i = 0; i < keywords.length; i++) {
            // Final copies, so the waitFor lambda can read the title and page index.
            final String shown = keywords[i] + " for sale";
            final int page = i;
            // Selecting a tab creates or shows its page. The wait polls that page's view until the
            // matching title appears.
            tabs.getTabAt(i).select();
            assertTrue(shown, AppHost.waitFor(() -> AppHost.texts(pageView(alerts, pager, page)).contains(shown), WAIT));
            // Every other keyword's title must be absent from this page.
            for (String other : keywords) {
                if (!other.equals(keywords[i])) {
                    assertFalse(AppHost.texts(pageView(alerts, pager, page)).contains(other + " for sale"));
                }
            }
        }
    }

    /**
     * The barcode scanner asks for the camera and closes when refused; allowed, it opens the
     * camera, takes pictures to scan and closes on cancel.
     */
    @Test
    public void barcodeScannerNeedsTheCameraAndScansItsPictures() throws Exception {
        ShellSteps.freshInstall();
        BarcodeScannerCameraActivity refused = open(BarcodeScannerCameraActivity.class);
        // The scanner requests the camera when it opens; the shadow records the request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered directly with the recorded request code, as the system would
        // answer. The scanner must then finish.
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        // Once the permission is granted, a new scanner is opened; the refused one is not reused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final BarcodeScannerCameraActivity scanner = open(BarcodeScannerCameraActivity.class);
        CameraView camera = scanner.findViewById(R.id.barcode_camera);
        assertTrue(camera.isCameraOpened());
        // A picture is taken two seconds after the start; no barcode detector is at hand here.
        ShadowToast.reset();
        // Because the toast history was cleared just above, this wait ends on the first toast
        // raised after the scanner opened.
        assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null, WAIT));
        assertEquals("Could not set up the mDetector!", ShadowToast.getTextOfLatestToast());

        // Cancel finishes the scanner.
        scanner.findViewById(R.id.barcode_cancel_btn).performClick();
        assertTrue(scanner.isFinishing());
    }

    /** The bottom panels screen opens the offer and message panels, and back closes them. */
    @Test
    public void bottomPanelsOpenAndBackClosesThem() throws Exception {
        ShellSteps.freshInstall();
        BottomPanelsTestActivity panels = open(BottomPanelsTestActivity.class);
        // Each panel goes into the same frame, panel_frame_msg. One back press empties the frame
        // without finishing the screen.
        panels.findViewById(R.id.btn_open_make_offer_panel).performClick();
        AppHost.idle(200);
        assertTrue(panelShown(panels) instanceof MakeOfferPanelFragment);
        AppHost.back();
        assertNull(panelShown(panels));
        panels.findViewById(R.id.btn_open_send_msg_panel).performClick();
        AppHost.idle(200);
        assertTrue(panelShown(panels) instanceof SendMessagePanelFragment);
        AppHost.back();
        assertNull(panelShown(panels));
        assertFalse(panels.isFinishing());
        // With no panel left, the third back finishes the activity.
        AppHost.back();
        assertTrue(panels.isFinishing());
    }

    /**
     * The verticals list shows every vertical attribute; a row opens the typed-input or the
     * pick-from-list selector for it.
     */
    @Test
    public void verticalsListOpensEachAttributesSelector() throws Exception {
        ShellSteps.freshInstall();
        VerticalTestListActivity screen = open(VerticalTestListActivity.class);
        // The expected rows come from TaxonomiesManager, the same source the screen lists.
        List<VerticalAttribute> attributes = TaxonomiesManager.getInstance().getVerticalAttributes();
        ListView list = screen.findViewById(R.id.verticals_listview);
        assertEquals(attributes.size(), list.getAdapter().getCount());
        // More than two attributes, so that both selector kinds can appear in the loop.
        assertTrue(attributes.size() > 2);
        List<String> shown = AppHost.texts(screen);
        assertTrue(shown.contains("Verticals List"));
        assertTrue(shown.contains(attributes.get(0).getLocale()));

        // Only the rows laid out on screen are clicked. Child i stands for attribute i while the
        // list is not scrolled.
        for (int i = 0; i < list.getChildCount(); i++) {
            VerticalAttribute attribute = attributes.get(i);
            list.getChildAt(i).performClick();
            // getNextStartedActivity consumes the intent, so each pass sees only the intent from
            // its own click.
            Intent opened = shadowOf(screen).getNextStartedActivity();
            // Numeric and free-text attributes open the input screen; any other type opens the
            // pick-from-list selector.
            boolean typed = attribute.getType().equals("numeric") || attribute.getType().equals("free-text");
            assertEquals((typed ? VerticalSelectorInputActivity.class : VerticalSelectorActivity.class).getName(),
                    opened.getComponent().getClassName());
        }
    }

    /**
     * In the filter flow a row whose filter is not a range opens the selector dialog with the
     * attribute's values; the screen recreated (a rotation) shows the dialog again with them.
     */
    @Test
    public void filterSelectorDialogKeepsItsValuesWhenRecreated() throws Exception {
        ShellSteps.freshInstall();
        // Built through a controller with the FILTER extra, so the test can later call recreate on
        // the same controller.
        ActivityController<VerticalTestListActivity> screen = Robolectric.buildActivity(VerticalTestListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerticalTestListActivity.class)
                        .putExtra(VerticalTestListActivity.FILTER, true)).setup();
        List<VerticalAttribute> attributes = TaxonomiesManager.getInstance().getVerticalAttributes();
        // Finds the first "select" attribute whose filter type is not "range". It would run past
        // the list's end if none existed.
        int row = 0;
        while (!attributes.get(row).getType().equals("select") || attributes.get(row).getTypeFilter().equals("range")) {
            row++;
        }
        // The value labels are kept in the attribute's order; the dialog must list them in that
        // same order.
        List<String> values = new ArrayList<>();
        for (VerticalValue value : attributes.get(row).getValues()) {
            values.add(value.getLocale());
        }
        // More than one value, so the order comparison means something.
        assertTrue(values.size() > 1);
        ListView list = screen.get().findViewById(R.id.verticals_listview);
        list.getChildAt(row).performClick();
        AppHost.idle(100);
        assertEquals(values, selectorDialogValues(screen.get()));

        // recreate replaces the activity, so screen.get() gives the new instance; the dialog is
        // then looked up again in its fragment manager.
        screen.recreate();
        AppHost.idle(100);
        assertEquals(values, selectorDialogValues(screen.get()));
    }

    /**
     * The billing test screen binds the Play billing service, asks to buy the test product,
     * and closes since the purchase does not complete (billing answers unpaid).
     */
    @Test
    public void billingTestAsksForThePurchaseAndClosesUnpaid() throws Exception {
        ShellSteps.freshInstall();
        // The bind intent's action and package are the ones the billing screen binds to.
        // Registering the service's binder for it lets bindService succeed.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        BillingServiceStandIn service = Robolectric.setupService(BillingServiceStandIn.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), service.onBind(bind));

        final BillingTestActivity billing = open(BillingTestActivity.class);
        // The screen closes on its own once the purchase request comes back unpaid.
        assertTrue(AppHost.waitFor(billing::isFinishing, WAIT));
        boolean asked = false;
        // Every log line under the service's tag is scanned; the |= keeps asked true once any line
        // matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingServiceStandIn")) {
            asked |= item.msg.equals("getBuyIntent android.test.purchased: not completed");
        }
        assertTrue(asked);
    }

    /**
     * The category previews (shown here over the Browse tab, in its search frame) list a row
     * of pictures for each main category with enough items and hide the others; a row opens that
     * category's items.
     */
    @Test
    public void categoryPreviewsShowFullCategoriesAndOpenThem() throws Exception {
        ShellSteps.freshInstall();
        PreferencesManager.INSTANCE.edit().putBoolean("showOnboard", false).commit();
        BackendStore store = LocalBackend.store();
        // Two parent chains: 1511→1501→338→1 for the phones and 1611→1601→23→1 for the sofa. The
        // three phones count under 338 and the one sofa under 23; 338's row is expected and 23's
        // is not.
        store.setTaxonomyParent(1511, 1501);
        store.setTaxonomyParent(1501, 338);
        store.setTaxonomyParent(338, 1);
        store.setTaxonomyParent(1611, 1601);
        store.setTaxonomyParent(1601, 23);
        store.setTaxonomyParent(23, 1);
        BackendStore.StoredUser seller = store.addUser("Ana", "Seller", null);
        for (int i = 1; i <= 3; i++) {
            store.addItem(seller, "Phone " + i, "100", "EUR", 38.7230, -9.1400, 1511);
        }
        store.addItem(seller, "Sofa 1", "300", "EUR", 38.7230, -9.1400, 1611);
        // Both names are read from TaxonomiesManager, so the checks follow whatever labels it
        // holds.
        final String electronics = TaxonomiesManager.getInstance().findTaxonomy(338).getNameString();
        String home23 = TaxonomiesManager.getInstance().findTaxonomy(23).getNameString();

        MainActivityWithFooter home = (MainActivityWithFooter) AppHost.startFromLauncher();
        home.findViewById(R.id.action_browse).performClick();
        AppHost.idle(200);
        final BrowseFragment browse = home.getFooterController().getBrowseFragment();
        // The previews fragment is added by hand into Browse's search frame. commitNow gives it a
        // view at once, and the frame is then made visible.
        final CategoriesShowerFragment previews = new CategoriesShowerFragment();
        browse.getChildFragmentManager().beginTransaction().add(R.id.search_frame, previews).commitNow();
        browse.getView().findViewById(R.id.search_frame).setVisibility(View.VISIBLE);

        assertTrue(AppHost.waitFor(() -> AppHost.texts(previews.getView()).contains(electronics), WAIT));
        assertFalse(AppHost.texts(previews.getView()).contains(home23));
        RecyclerView rows = previews.getView().findViewById(R.id.catlist_container);
        View row = null;
        // Picks the row whose texts include the electronics name; if several match, the last one
        // is kept.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppHost.texts(rows.getChildAt(i)).contains(electronics)) {
                row = rows.getChildAt(i);
            }
        }
        row.performClick();
        // Clicking the row lists that category's items in the same search frame. All three phones
        // are shown and the sofa, from category 23, is not.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(browse.getView().findViewById(R.id.search_frame)).contains("Phone 1"), WAIT));
        List<String> results = AppHost.texts(browse.getView().findViewById(R.id.search_frame));
        assertTrue(results.contains("Phone 3"));
        assertFalse(results.contains("Sofa 1"));
    }

    /**
     * Launches screen from an explicit intent built on the application context.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return AppHost.launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The values the shown selector dialog lists, in order. */
    private static List<String> selectorDialogValues(VerticalTestListActivity screen) {
        // The dialog is found by a tag equal to VerticalSelectorDialog's class name. Its dialog
        // must be showing before its list's texts are read.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(VerticalSelectorDialog.class.getName());
        assertTrue(dialog.getDialog().isShowing());
        return AppHost.texts(dialog.getDialog().findViewById(R.id.verticals_listview));
    }

    /**
     * Idles first so a pending add or removal has run. It then returns whatever fragment fills the
     * panel frame, or null once back has removed it.
     */
    private static Fragment panelShown(BottomPanelsTestActivity panels) {
        AppHost.idle(100);
        return panels.getSupportFragmentManager().findFragmentById(R.id.panel_frame_msg);
    }

    /**
     * Matches a fragment to a page by its "query_param" argument equal to the tab's page title. It
     * returns null until that page's fragment has a view.
     */
    private static View pageView(AlertsActivity alerts, ViewPager pager, int page) {
        for (Fragment fragment : alerts.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && fragment.getArguments() != null
                    && pager.getAdapter().getPageTitle(page).equals(fragment.getArguments().getString("query_param"))) {
                return fragment.getView();
            }
        }
        return null;
    }
}
