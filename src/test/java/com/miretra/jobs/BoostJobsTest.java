package com.miretra.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.miretra.AppHost;
import com.miretra.activities.BillingActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;


/**
 * Boosting one of my items with the Play in-app product "featured". The billing service is
 * the stand-in, which answers unpaid; only a test's paid subclass owns the product.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BoostJobsTest {

    private static final String PHONE = "+351930000001";

    private BackendStore.StoredItem item;

    @Before
    public void setUp() throws Exception {
        SellerSteps.freshProcess();
        BackendStore.StoredUser seller = LocalBackend.store().addUser("Rita", "Seller", null);
        seller.phone = PHONE;
        item = LocalBackend.store().addItem(seller, "Mountain bike", "400", "EUR", 38.7223, -9.1393, 1712);
    }

    /** Unpaid: the boost is asked for and the buy request comes back unfinished; nothing is bought. */
    @Test
    public void boostIsNotBoughtWhileBillingAnswersUnpaid() throws Exception {
        BillingActivity billing = openBilling();
        assertTrue(AppHost.waitFor(() -> logged("BillingServiceStandIn", "getBuyIntent featured: not completed"), 10000));
        AppHost.idle(300);
        assertFalse(billing.isFinishing());
        assertFalse(logged("TrackersManager", "trackEvent: Boost"));
    }

    /** Paid: the product is owned, so the boost needs no new purchase and the screen closes. */
    @Test
    public void ownedBoostClosesTheBillingScreen() throws Exception {
        AppHost.installBillingService(PaidBillingService.class);
        BillingActivity billing = openBilling();
        assertTrue(AppHost.waitFor(billing::isFinishing, 10000));
        assertTrue(logged("BillingServiceStandIn", "getBuyIntent featured: already owned"));
    }

    /** The logged-in seller opens the boost of the item; the Play billing service answers it. */
    private BillingActivity openBilling() throws Exception {
        MainActivityWithFooter home = SellerSteps.startApp();
        SellerSteps.logIn(home, PHONE);

        Intent boost = new Intent(home, BillingActivity.class)
                .putExtra(BillingActivity.INAPP_ID, "featured")
                .putExtra(BillingActivity.ITEM, AppHost.fetchItem(item.id));
        return AppHost.launch(BillingActivity.class, boost);
    }


    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(tag)) {
            if (log.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }
}
