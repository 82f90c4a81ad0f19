/*
 * Shows a receipt for a Transaction passed as a serialized intent extra: card ending, brand icon,
 * date, transaction id and a greeting with the logged-in user's name, then the item title, seller
 * photo and name, and the amount charged. loadPayment reads the extra into mTransaction, so it
 * must run before loadItem, which uses that field.
 */
package com.miretra.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.models.Card;
import com.miretra.models.Item;
import com.miretra.models.Transaction;

public class ReceiptActivity extends TrackedActivity {

    /**
     * Intent extra key under which the caller must put a Serializable Transaction.
     */
    public static final String TRANSACTION = "transaction";
    private Transaction mTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // This order matters because loadItem dereferences mTransaction, which loadPayment sets.
        loadPayment();
        loadItem();
    }

    private void loadPayment() {
        // If the extra is missing this is null, and the calls that follow throw.
        mTransaction = (Transaction) getIntent().getSerializableExtra(TRANSACTION);
        ((TextView)findViewById(R.id.receipt_payment_number)).setText("\u2022\u2022\u2022\u2022  "+mTransaction.getCardData().getLast4());
        ((TextView)findViewById(R.id.receipt_payment_name)).setText(mTransaction.getCardData().getBrand());
        ((ImageView)findViewById(R.id.receipt_payment_image)).setImageResource(Card.getImageResource(Card.getTypeFromString(mTransaction.getCardData().getBrand())));
        ((TextView)findViewById(R.id.receipt_payment_date)).setText(mTransaction.getDate());
        ((TextView)findViewById(R.id.receipt_transaction_id)).setText("Transaction"+ "*"+" #"+mTransaction.getId());
        ((TextView)findViewById(R.id.receipt_logged_user_name)).setText("Hi"+ "*"+" "+((BaseApplication)getApplication()).getLoginManager().getUser().getName()+",");
    }

    private void loadItem() {
        Item item = mTransaction.getItem();
        ((TextView)findViewById(R.id.receipt_item_title)).setText(item.getTitle());
        // Glide loads the seller photo asynchronously into the view, tied to this activity's
        // lifecycle.
        Glide.with(this).load(mTransaction.getSeller().getPhotoUrl()).into(((ImageView)findViewById(R.id.receipt_seller_image)));
        ((TextView)findViewById(R.id.receipt_seller_name)).setText(mTransaction.getSeller().getName());
        ((TextView)findViewById(R.id.receipt_payment_charged)).setText(mTransaction.getPricePayed());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button behaves like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        // Add support to the up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }
}
