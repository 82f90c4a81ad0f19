/*
 * Shows the details of one purchase passed in the intent, and changes the top of the screen by
 * status. For "awaitingRating" it reveals the rating section and tints its three radio buttons
 * with colored smileys. Any status other than that or "completed" shows an in-progress banner.
 * Every status then fills in the item, price, shipping, buyer and seller fields and loads both
 * pictures with Glide.
 */
package com.miretra.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.miretra.R;
import com.miretra.models.Purchase;

public class DisplayOrderStatusActivity extends TrackedActivity {

    /**
     * Intent extra key for the serialized Purchase; displayPurchaseData reads it without a null
     * check.
     */
    public static final String EXTRA_PURCHASE = "purchase";
    private Purchase mPurchase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_status);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        displayPurchaseData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    private void displayPurchaseData() {
        mPurchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
        // Check purchase status
        if (mPurchase.getStatus().equals("awaitingRating")) {
            ViewStub rateStub = (ViewStub) findViewById(R.id.rate_seller_stub);
            // A ViewStub leaves the view hierarchy once inflated, so a later call finds no stub
            // and shows the view with the rate_seller_inflated id instead.
            if (rateStub != null) {
                rateStub.inflate();
            } else {
                findViewById(R.id.rate_seller_inflated).setVisibility(View.VISIBLE);
            }
			// Tint the radio indicator and the rating icons.
            Drawable replyDrawable = ContextCompat.getDrawable(this, android.R.drawable.btn_radio);
            final Drawable.ConstantState replyConstantState = replyDrawable.getConstantState();
            // Works on a new drawable from the constant state so the tint does not change the
            // shared radio resource used elsewhere.
            replyDrawable = replyConstantState.newDrawable();
            replyDrawable.mutate().setColorFilter(ContextCompat.getColor(this, R.color.theme_primary), PorterDuff.Mode.SRC_IN);

            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.smiley_great);
            // mutate() gives this drawable its own state, so the red tint does not spread to other
            // users of the smiley resource.
            drawable.mutate().setColorFilter(ContextCompat.getColor(this, R.color.google_red), PorterDuff.Mode.SRC_IN);
            ((RadioButton) findViewById(R.id.rate_great)).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null,
                    replyDrawable.getConstantState().newDrawable());

            drawable = ContextCompat.getDrawable(this, R.drawable.smiley_good);
            drawable.mutate().setColorFilter(ContextCompat.getColor(this, R.color.yellow_pro), PorterDuff.Mode.SRC_IN);
            ((RadioButton) findViewById(R.id.rate_good)).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null,
                    replyDrawable.getConstantState().newDrawable());

            drawable = ContextCompat.getDrawable(this, R.drawable.smiley_poor);
            drawable.mutate().setColorFilter(ContextCompat.getColor(this, R.color.light_blue), PorterDuff.Mode.SRC_IN);
            ((RadioButton) findViewById(R.id.rate_poor)).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null,
                    replyDrawable.getConstantState().newDrawable());

        } else if (!mPurchase.getStatus().equals("completed")) {
            // Any status other than "awaitingRating" or "completed", including unknown ones,
            // counts as in progress.
            findViewById(R.id.banner_in_progress).setVisibility(View.VISIBLE);
        }

        // Fill in the purchase details
        ((TextView) findViewById(R.id.purchased_item_name)).setText(mPurchase.getTitle());
        Glide.with(this)
                .load(this.mPurchase.getPhotoURL())
                .into((ImageView) findViewById(R.id.purchased_item_picture));
        ((TextView) findViewById(R.id.purchased_item_price)).setText(mPurchase.getItemPrice());
        ((TextView) findViewById(R.id.shipping_fee)).setText(mPurchase.getShippingFee());
        ((TextView) findViewById(R.id.total_to_pay)).setText(mPurchase.getTotalToPay());
        ((TextView) findViewById(R.id.purchased_item_id)).setText(mPurchase.getId());
        ((TextView) findViewById(R.id.ship_to_name)).setText(mPurchase.getBuyerName());
        ((TextView) findViewById(R.id.ship_to_address)).setText(mPurchase.getBuyerAddress());
        Glide.with(this)
                .load(this.mPurchase.getSellerPhotoURL())
                .into((ImageView) findViewById(R.id.seller_picture));
        ((TextView) findViewById(R.id.seller_name)).setText(mPurchase.getSellerName());

        setListeners();
    }

    private void setListeners() {

    }
}
