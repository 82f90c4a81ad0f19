package com.miretra.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.R;
import com.miretra.adapters.TransactionsAdapter;
import com.miretra.models.Transaction;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every payment the user made or received, newest first, read from the payments list of the
 * server. Subclasses narrow the list through isShown.
 */
public class BalanceHistoryActivity extends TrackedActivity {

    private static final String TAG = "BalanceHistory";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.no_results_text).setVisibility(View.GONE);

        requestTransactions();
    }

    private void requestTransactions() {
        showLoading();
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getPaymentsUrl(),
                new TransactionsResponseListener(this), new TransactionsErrorListener(this)).enqueue();
    }

    /**
     * Whether a transaction belongs on this screen; here every one does.
     */
    protected boolean isShown(Transaction transaction) {
        return true;
    }

    private void showTransactions(List<Transaction> transactions) {
        hideLoading();
        List<Transaction> shown = new ArrayList<>();
        for (Transaction transaction : transactions) {
            if (isShown(transaction)) {
                shown.add(transaction);
            }
        }
        // TransactionsAdapter shows the list from its end, so the last transaction comes first.
        ((RecyclerView) findViewById(R.id.recycler_view)).setAdapter(new TransactionsAdapter(this, shown));
        findViewById(R.id.no_results_text).setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }

    /**
     * Holds the activity weakly so a late response does not keep a closed screen alive.
     */
    private static class TransactionsResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<BalanceHistoryActivity> activityReference;

        TransactionsResponseListener(BalanceHistoryActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(JSONObject response) {
            BalanceHistoryActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            List<Transaction> transactions = new ArrayList<>();
            // A response without "payments" shows an empty history.
            try {
                Type listType = new TypeToken<List<Transaction>>() {}.getType();
                List<Transaction> parsed = new Gson().fromJson(response.getJSONArray("payments").toString(), listType);
                if (parsed != null) {
                    transactions = parsed;
                }
            } catch (JSONException e) {
                Log.e(TAG, "no payments in the response");
            }
            activity.showTransactions(transactions);
        }
    }

    private static class TransactionsErrorListener implements Response.ErrorListener {

        private final WeakReference<BalanceHistoryActivity> activityReference;

        TransactionsErrorListener(BalanceHistoryActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, String.valueOf(error.getMessage()));
            BalanceHistoryActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.showTransactions(new ArrayList<Transaction>());
            }
        }
    }
}
