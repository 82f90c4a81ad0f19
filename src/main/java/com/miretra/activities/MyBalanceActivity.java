/*
 * Shows the user's current USD balance and links to balance history, deposit history and deposit
 * account setup. The balance comes from a Volley GET to the balance URL, sent once in onCreate. A
 * static listener class parses the reply and writes the figure into the screen's text view. The
 * listener holds the activity only through a weak reference. The screen's own text is kept if the
 * reply can't be used or the request fails.
 */
package com.miretra.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.miretra.R;
import com.miretra.models.Balance;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBalanceActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_balance);
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar(toolbar);
        initialize();
    }

    /**
     * The balance request is queued before the click listeners are set; that is harmless because
     * the response is delivered later on the main thread, after onCreate has finished.
     */
    private void initialize() {
        requestBalance();
        findViewById(R.id.balance_history_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyBalanceActivity.this, BalanceHistoryActivity.class));
            }
        });

        findViewById(R.id.balance_deposit_history_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyBalanceActivity.this, DepositHistoryActivity.class));
            }
        });

        findViewById(R.id.balance_request_deposit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyBalanceActivity.this, SetupDepositAccountActivity.class));
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    /**
     * Static, so it holds no hidden reference to the activity; the weak reference lets a closed
     * screen be collected while the request is still pending.
     */
    private static class BalanceResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Activity> activityWeakReference;

        public BalanceResponseListener(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(JSONObject balanceJson) {
            Log.d(MyBalanceActivity.class.getSimpleName(), balanceJson.toString());
            // A null here means the activity was collected before the reply arrived, so there is
            // no view to update.
            MyBalanceActivity activity = ((MyBalanceActivity)activityWeakReference.get());
            if (activity == null) {
                return;
            }
            Balance balance;
            try {
                // Only the nested "balance" object is parsed; its string form is parsed again by
                // Gson's JsonParser and mapped onto Balance. A missing key throws JSONException,
                // and any other parse failure is caught by the Throwable branch; both return
                // without touching the screen.
                balance = new Gson().fromJson(new JsonParser().parse(balanceJson.getJSONObject("balance").toString()), Balance.class);
                if (balance == null) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            } catch (Throwable e) {
                return;
            }
            // Defaults to zero, so a balance with no USD entry shows "0.0 USD".
            Float total = 0.0f;
            // Scans every currency entry and keeps the amount of the last one whose currency is
            // "USD". For example, entries EUR 5 and USD 12.5 give total 12.5, shown as "12.5 USD".
            for (Balance.BalanceByCurrency balanceByCurrencyCurrency : balance.getTotal()) {
                if (balanceByCurrencyCurrency.getCurrency().equals("USD")) {
                    total = balanceByCurrencyCurrency.getAmount();
                }
            }
            ((TextView) activity.findViewById(R.id.balance_current_balance_text)).setText(total.toString() + " USD");
        }
    }

    private static class BalanceErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Failures are only logged, and the balance text keeps its layout value;
            // String.valueOf turns a null message into the text "null".
            Log.e(MyBalanceActivity.class.getSimpleName(), String.valueOf(volleyError.getMessage()));
        }
    }

    private void requestBalance() {
        new RequestBuilder(Request.Method.GET,
                ApiUrls.INSTANCE.getMyBalanceUrl(),
                new MyBalanceActivity.BalanceResponseListener(this),
                new MyBalanceActivity.BalanceErrorListener())
                .enqueue();
    }
}
