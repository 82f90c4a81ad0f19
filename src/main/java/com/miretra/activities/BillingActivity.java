/*
 * Buys one in-app product through the Play Store billing service, reached over its AIDL interface
 * with API version 3. onCreate binds to the service, and onServiceConnected starts initialize.
 * initialize checks billing support, reads the product id and Item from the launching intent,
 * queries product details and asks for a buy intent, which it launches with request code 1001.
 * onActivityResult parses the returned purchase data and passes the result intent to
 * trackPurchase, which looks up the price and logs revenue to Amplitude and Answers. The activity
 * finishes after any result. mService is shared by the main thread and the background tasks.
 */
package com.miretra.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.miretra.analytics.TrackersManager;
import com.miretra.models.Item;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends TrackedActivity {

    /**
     * Intent extra keys under which a caller passes the product id (a String) and the Item being
     * bought.
     */
    public static final String INAPP_ID = "inappId";
    public static final String ITEM = "item";

    /**
     * null until the service connects and again after it disconnects; every method that uses it is
     * reached only from onServiceConnected or later.
     */
    IInAppBillingService mService;
    /**
     * Billing response code 0 means the call succeeded.
     */
    private final int BILLING_SUPPORTED_CODE = 0;

    private Item item;
    private String inappId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bindService needs an explicit intent, so the Play Store package is set on it.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

    }

    /**
     * checkBillingSupport runs synchronously, while details and purchase run as separate
     * background tasks with no fixed order of completion. finish only schedules closing, so the
     * later steps still run after a failed support check.
     */
    private void initialize() {
        checkBillingSupport();
        getExtras();
        getDetails();
        purchaseItem();
    }

    private void purchaseItem() {

        AsyncTask<Void, Void, Void> purchaseTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String sku = item.getLongID();
                String pack = getPackageName();
                try {
                    TrackersManager.INSTANCE.trackEvent("Purchase Start", null);

                    // inappId is the product being bought, and the item's long id fills the
                    // developer-payload slot, which the service returns inside the purchase data.
                    Bundle buyIntentBundle = mService.getBuyIntent(3, pack, inappId,
                            "inapp", sku);

                    // Only codes 0 and 7 lead to an action; any other code leaves the activity
                    // open with nothing to do.
                    int response = buyIntentBundle.getInt("RESPONSE_CODE");
                    if (response == BILLING_SUPPORTED_CODE) {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        // Opens the Play purchase screen, whose outcome returns to
                        // onActivityResult with request code 1001; the three zeros are the fill-in
                        // flags mask, flags values and extra flags.
                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    } else if (response == 7) { // Item already owned!
                        Log.d(BillingActivity.class.getName(), "Purchase: el item ya fue comprado");
                        finish();
                    }
                } catch (RemoteException | IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };
        purchaseTask.execute();
    }


    /**
     * Expects both extras on the launching intent; if it carries no extras bundle at all,
     * getExtras() returns null and the Item line throws.
     */
    private void getExtras() {
        Log.d(getPackageName(), "getExtras");
        inappId = getIntent().getStringExtra(INAPP_ID);
        item = (Item)getIntent().getExtras().get(ITEM);
    }


    /**
     * Runs on the calling main thread. A non-zero response finishes the activity, while a
     * RemoteException is only logged and the flow continues.
     */
    private void checkBillingSupport() {
        try {
            int response = mService.isBillingSupported(3,
                    getPackageName(), "inapp");
            if (response != 0) {
                Log.e(getPackageName(), "Billing not supported");
                finish();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries details for the fixed product id "featured" and parses productId and price from each
     * entry returned.
     */
    private void getDetails() {
        Log.d(getPackageName(), "getDetails");
        AsyncTask<Void, Void, Void> detailsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add("featured");

                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                try {
                    Bundle skuDetails = mService.getSkuDetails(3,
                            getPackageName(), "inapp", querySkus);
                    if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                        ArrayList<String> skuitens= skuDetails.getStringArrayList("DETAILS_LIST");
                        for(String str:skuitens){
                            JSONObject jsonItem = new JSONObject(str);
                            String name = jsonItem.getString("productId");
                            String price = jsonItem.getString("price");
                        }
                    }
                }catch (RemoteException | JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };
        detailsTask.execute();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1001 is handled, and only RESULT_OK leads to parsing. The finish at the end
        // runs for every result, including a cancelled purchase and other request codes.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);


                    String sku = jo.getString("productId");
                    String purchaseToken = jo.getString("purchaseToken");
                    TrackersManager.INSTANCE.trackEvent("Boost", null);
                    // The whole result intent is passed on, so trackPurchase can forward the raw
                    // purchase data and its signature.
                    trackPurchase(data);
                    Log.d(getPackageName(), "You have bought the " + sku);

                }
                catch (JSONException e) {
                    Log.d(getPackageName(), "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }

        finish();
    }

    /**
     * Returns without tracking unless both the Item and the product id are set. Otherwise it
     * fetches the product's details in the background and logs revenue from price_amount_micros.
     * For example, "1990000" gives price 1990000; dividing by 1E6f gives 1.99 for the revenue
     * calls, and dividing by 10000 gives formPrice 199.
     */
    private void trackPurchase(final Intent intent) {

        if (item == null || inappId == null) return;
        AsyncTask<Void, Void, Void> trackTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<String> skuAmt = new ArrayList<>();
                skuAmt.add(inappId);

                Bundle queryAmt = new Bundle();
                queryAmt.putStringArrayList("ITEM_ID_LIST", skuAmt);

                try {
                    Bundle skuDetails = mService.getSkuDetails(3,
                            getPackageName(), "inapp", queryAmt);
                    if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                        ArrayList<String> sAmt = skuDetails.getStringArrayList("DETAILS_LIST");

                        // Reads only the first details entry, matching the single id in the query.
                        JSONObject jo = new JSONObject(sAmt.get(0));
                        Long price = Long.valueOf(jo.getString("price_amount_micros"));
                        long formPrice = (price / 10000);


                        Map<String, Object> revProp = new HashMap<String, Object>();
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                        String dateTaken = dateFormatter.format(new Date());
                        revProp.put("date_purchased_urgent_sale", dateTaken);

                        // Logs a quantity of 1 at the price in currency units, along with the
                        // receipt data and signature taken from the result intent.
                        Amplitude.getInstance().logRevenue(jo.getString("productId"), 1, price / (1*1E6f), intent.getStringExtra("INAPP_PURCHASE_DATA"), intent.getStringExtra("INAPP_DATA_SIGNATURE"));
                        Answers.getInstance().logPurchase(new PurchaseEvent()
                                .putItemPrice(BigDecimal.valueOf(price / (1*1E6f)))
                                .putItemName(jo.getString("title"))
                                .putItemType(jo.getString("type"))
                                .putItemId(jo.getString("productId"))
                                .putSuccess(true));
                    }
                }catch (RemoteException | JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };
        trackTask.execute();
    }

    /**
     * Unbinding is skipped after onServiceDisconnected, because that callback sets mService to
     * null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    /**
     * Consumes each owned in-app purchase returned by getPurchases, so that product can be bought
     * again. Passing a null continuation token fetches the first page of results. An entry with
     * bad JSON is skipped and the loop goes on, while a RemoteException ends the whole pass.
     */
    private void consumeAll() {
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String>  purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);

                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String token = jo.getString("purchaseToken");

                        mService.consumePurchase(3, getPackageName(), token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every step depends on the service, so losing the connection closes the activity, and a
     * connection starts the whole purchase flow.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;

            Log.e(getPackageName(), "onServiceDisconnected");
            finish();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            initialize();
        }
    };
}
