/*
 * Stand-in for the Play Store's in-app billing service (the service is not rebuilt; the
 * IInAppBillingService interface itself is served). It binds and answers unpaid: billing is
 * supported, SKU details come with a fixed price, nothing is owned, a buy request comes back as
 * cancelled by the user (it never completes), and consuming finds nothing owned. Only a test may
 * make it answer paid, by overriding ownedSkus() in a subclass among the tests.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Billing service answering through IInAppBillingService.Stub.
 */
public class BillingServiceStandIn extends Service {

    private static final String TAG = "BillingServiceStandIn";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Price of every SKU: 0.99 USD. */
    private static final long PRICE_AMOUNT_MICROS = 990000L;
    private static final String PRICE = "$0.99";
    private static final String PRICE_CURRENCY_CODE = "USD";

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            // A null bundle or missing ITEM_ID_LIST gives an empty DETAILS_LIST with RESULT_OK.
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    // Every SKU gets the same fixed 0.99 USD price and uses its id as title and
                    // description, unlike the Play Store, which returns the prices and texts set
                    // for each product.
                    details.add(skuDetails(sku, type));
                }
            }
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            boolean owned = ownedSkus().contains(sku);
            Log.d(TAG, "getBuyIntent " + sku + (owned ? ": already owned" : ": not completed"));
            // No BUY_INTENT PendingIntent is ever put in the bundle, unlike the Play Store, which
            // includes one when a purchase can start; an unowned SKU always answers
            // RESULT_USER_CANCELED.
            return response(owned ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String sku : ownedSkus()) {
                items.add(sku);
                data.add(purchaseData(packageName, sku));
                // Signatures are empty strings here, unlike the Play Store, which signs each
                // purchase's data.
                signatures.add("");
            }
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (String sku : ownedSkus()) {
                if (purchaseToken(sku).equals(purchaseToken)) {
                    // Consuming leaves the SKU owned, so later getPurchases calls still list it,
                    // unlike the Play Store, where a consumed item is no longer owned.
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }

        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                String newSku, String type, String developerPayload) {
            return response(RESULT_USER_CANCELED);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                String developerPayload, Bundle extraParams) {
            return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
                String continuationToken, Bundle extraParams) {
            return getPurchases(apiVersion, packageName, type, continuationToken);
        }

        @Override
        public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type,
                Bundle extraParams) {
            return RESULT_OK;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * SKUs the user owns: none. Only a test subclass may answer otherwise.
     */
    protected List<String> ownedSkus() {
        return Collections.emptyList();
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String purchaseToken(String sku) {
        return "token:" + sku;
    }

    private static String skuDetails(String sku, String type) {
        try {
            return new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("price", PRICE)
                    .put("price_amount_micros", String.valueOf(PRICE_AMOUNT_MICROS))
                    .put("price_currency_code", PRICE_CURRENCY_CODE)
                    .put("title", sku)
                    .put("description", sku)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String purchaseData(String packageName, String sku) {
        try {
            return new JSONObject()
                    .put("orderId", "order:" + sku)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", 0L)
                    .put("purchaseState", 0)
                    .put("purchaseToken", purchaseToken(sku))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
