/*
 * Runs the checkout screen for one item passed in the intent: it shows the item, seller and price,
 * lets the buyer pick a saved card and change the total, and then charges the card. Pressing the
 * checkout button first requires the item checkbox, then a chosen card, then a security code, and
 * then a yes/no confirmation. Only after all of these does processPayment ask the card for a
 * Stripe token and post it to the payments endpoint. The two static listeners handle the server
 * reply: a success opens the receipt, and a failure shows a snackbar.
 */
package com.miretra.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miretra.R;
import com.miretra.adapters.PaymentCardsAdapter;
import com.miretra.constants.CurrencyConstants;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.Card;
import com.miretra.models.Item;
import com.miretra.models.Transaction;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.CardsManager;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class CheckoutActivity extends TrackedActivity {

	/**
	 * Intent extra key under which the caller passes the serialized Item being bought.
	 */
	public final static String POST_CHECKOUT = "Post checkout";
	/**
	 * Set once in loadItem; the dialogs, the confirmation text and the payment parameters all read
	 * it.
	 */
	private Item mItem;
	/**
	 * Stays null until a default card exists or a card-selected event arrives; checkout refuses to
	 * pay while it is null.
	 */
	private Card mPaymentMethod;
	/**
	 * Seeded from the item's price in loadItemData and replaceable in editTotalAmount; it is sent
	 * as the "amount" parameter, e.g. 12.5 becomes "12.5".
	 */
	private double mTotalAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setListeners();
		// Must come before anything reads mItem, since the click handlers and dialogs dereference
		// it.
		loadItem();
		// When there is no default card the payment row keeps its layout text, and checkout later
		// flags it.
		loadDefaultPaymentMethod();
	}

	private void loadDefaultPaymentMethod() {
		Card defaultCard = CardsManager.getInstance().getDefaultCard();
		if (defaultCard != null) {
			mPaymentMethod = defaultCard;
			setPaymentMethod();
		}
	}

	private void setListeners() {
		findViewById(R.id.checkout_item_payment_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openMyPaymentOptions();
					}
				});

		findViewById(R.id.checkout_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkout();
					}
				});

		findViewById(R.id.checkout_total_edit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editTotalAmount();
					}
				});
	}

	/**
	 * An empty entry just closes the dialog and keeps the current total; a non-numeric entry sets
	 * an error and leaves the dialog open.
	 */
	private void editTotalAmount() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater
				.inflate(R.layout.dialog_edittext_white, null);
		builder.setView(layout);

		final AlertDialog dialog = builder.create();

		layout.findViewById(R.id.dialog_button_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String amount = ((EditText) layout
								.findViewById(R.id.dialog_edit_text)).getText()
								.toString();
						if (!amount.isEmpty()) {
							try {
								// Typing "7.50" stores 7.5, while the label below is formatted
								// from the raw string the user typed.
								mTotalAmount = Double.parseDouble(amount);
							} catch (NumberFormatException e) {
								((EditText) layout
										.findViewById(R.id.dialog_edit_text))
										.setError("Enter a valid amount*");
								return;
							}
							((TextView) findViewById(R.id.checkout_total_payment))
									.setText(CurrencyConstants.formatPrice(
											amount, mItem.getCurrency()));
						}
						dialog.dismiss();
					}
				});

		dialog.show();
	}

	/**
	 * Both the button and askSecurityCode call this; the second call passes the code check once
	 * the card holds a code.
	 */
	public void checkout() {
		CheckBox checkbox = ((CheckBox) findViewById(R.id.checkout_item_ok_checkbox));
		if (!checkbox.isChecked()) {
			checkbox.setError("You must check the item before paying");
			return;
		} else {
			// Clears an error left by an earlier attempt.
			checkbox.setError(null);
		}

		if (mPaymentMethod != null) {
			// A card without a stored code detours through askSecurityCode, which re-enters this
			// method after saving the code.
			if (mPaymentMethod.getSecurityCode() == null) {
				askSecurityCode();
			} else {
				// BigDecimal trims the double for display: 25.0 shows as "25" and 12.50 as "12.5".
				new AlertDialog.Builder(this)
						.setMessage(
								"Do you want to pay " + BigDecimal.valueOf(mTotalAmount).stripTrailingZeros().toPlainString() + " "
										+ mItem.getCurrency() + " for "
										+ mItem.getTitle() + "?*")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										processPayment();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								}).show();
			}
		} else {
			((TextView) findViewById(R.id.checkout_payment_method))
					.setError("You must select a payment method*");
		}

	}

	/**
	 * The loading indicator is hidden by the token error callback or by either server listener.
	 */
	public void processPayment() {

		showLoading("Processing payment...*");

		mPaymentMethod.getStripeToken(new TokenCallback() {
			@Override
			public void onError(Exception error) {
				Snackbar.make(findViewById(R.id.root_view), error.getMessage(),
						Snackbar.LENGTH_LONG).show();
				hideLoading();
			}

			@Override
			public void onSuccess(Token token) {
				// Without a token id there is nothing to send to the server, so no request is
				// made.
				if (token == null || token.getId() == null)
					return;

				Map<String, String> paymentParams = new HashMap<>();
				paymentParams.put("postID",
						String.valueOf(mItem.getShortID()));
				paymentParams.put("token", token.getId());
				paymentParams.put("amount", String.valueOf(mTotalAmount));
				paymentParams.put("currency",
						mItem.getCurrency());

				String url = ApiUrls.INSTANCE.getPaymentsUrl();
				// The listeners hold the activity only weakly, so a pending request does not keep
				// a closed screen alive.
				Response.Listener<JSONObject> paymentResponseListener = new PaymentResponseListener(
						CheckoutActivity.this);
				Response.ErrorListener errorListener = new PaymentErrorListener(
						CheckoutActivity.this);
				RequestBuilder request = new RequestBuilder(Request.Method.POST, url,
						paymentParams, paymentResponseListener, errorListener);
				request.enqueue();
			}

		});

	}

	/**
	 * Hides the loading indicator and shows the server or connection error on the root view.
	 */
	private static class PaymentErrorListener implements
			Response.ErrorListener {

		private final WeakReference<Activity> activityWeakReference;

		public PaymentErrorListener(Activity activity) {
			this.activityWeakReference = new WeakReference<>(activity);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// The activity may have been destroyed while the request was in flight.
			if (this.activityWeakReference.get() == null)
				return;
			((CheckoutActivity) this.activityWeakReference.get()).hideLoading();
			try {
				if (error == null) return;
				// No HTTP response means the request never reached the server, so a generic
				// connectivity message is shown.
				if (error.networkResponse == null) {
					Snackbar.make(
							this.activityWeakReference.get().findViewById(
									R.id.root_view),
							"Payment could not be processed. Please check your connection and try again*",
							Snackbar.LENGTH_LONG).show();
					return;
				}
				// The body is decoded with the charset from the response headers and must be a
				// JSON object; anything else throws and ends in the catch below.
				JsonObject errorObj = new JsonParser().parse(
						new String(error.networkResponse.data,
								HttpHeaderParser.parseCharset(error.networkResponse.headers)))
						.getAsJsonObject();
				if (errorObj.has("error")) {
					final String errorMsg = errorObj.get("error").getAsString();
					// The snackbar stays until the user taps OK, so a long server message is not
					// lost.
					final Snackbar snackbar = Snackbar.make(
							this.activityWeakReference.get().findViewById(
									R.id.root_view), errorMsg,
							Snackbar.LENGTH_INDEFINITE);
					snackbar.setAction(android.R.string.ok,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									snackbar.dismiss();
								}
							}).show();

					Log.d("Checkout", "Error: " + errorMsg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns a successful payment reply into a Transaction and hands it to the receipt screen.
	 */
	private static class PaymentResponseListener implements
			Response.Listener<JSONObject> {

		private final WeakReference<Activity> activityWeakReference;

		public PaymentResponseListener(Activity activity) {
			this.activityWeakReference = new WeakReference<>(activity);
		}

		@Override
		public void onResponse(JSONObject response) {
			if (this.activityWeakReference.get() == null)
				return;

			CheckoutActivity activity = (CheckoutActivity) this.activityWeakReference
					.get();

			activity.hideLoading();

			Transaction transaction = new Gson().fromJson(response.toString(),
					Transaction.class);
			Intent intent = new Intent(activity, ReceiptActivity.class);
			intent.putExtra("transaction", transaction);
			activity.startActivity(intent);
			// Finishing stops Back from returning to a checkout that has already been paid.
			activity.finish();
		}
	}

	private void askSecurityCode() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater
				.inflate(R.layout.dialog_edittext_white, null);
		builder.setView(layout);

		final AlertDialog dialog = builder.create();

		((TextView) layout.findViewById(R.id.dialog_title))
				.setText("Confirm your CCV - Security code*");
		((EditText) layout.findViewById(R.id.dialog_edit_text))
				.setHint("3 or 4 digits code");
		((EditText) layout.findViewById(R.id.dialog_edit_text))
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });

		layout.findViewById(R.id.dialog_button_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String code = ((EditText) layout
								.findViewById(R.id.dialog_edit_text)).getText()
								.toString();
						if (code.isEmpty()) {
							((EditText) layout
									.findViewById(R.id.dialog_edit_text))
									.setError("Enter Code*");
						} else {

                            dialog.dismiss();
                            // Stored on the card object so the next checkout pass skips this
                            // dialog.
                            mPaymentMethod.setSecurityCode(code);
                            checkout();
						}
					}
				});

		dialog.show();
	}

	private void openMyPaymentOptions() {
		Intent myPaymentOptions = new Intent(this,
				MyPaymentsOptionsActivity.class);
		startActivity(myPaymentOptions);
	}

	@Subscribe
	public void onEvent(PaymentCardsAdapter.PaymentMethodSelectedEvent event) {
		mPaymentMethod = event.getCurrentCard();
		setPaymentMethod();
	}

	public void setPaymentMethod() {
		((TextView) findViewById(R.id.checkout_payment_method))
				.setText(mPaymentMethod.getFormattedNumber());
		int resourceID = mPaymentMethod.getImageResource();
		((TextView) findViewById(R.id.checkout_payment_method))
				.setError(null);
		// A value of -1 means the card has no logo; the logo view is then left as it was.
		if (resourceID != -1) {
			ImageView iv = ((ImageView) findViewById(R.id.checkout_payment_method_logo));
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(resourceID);
		}
	}

	private void loadItem() {
		mItem = (Item) getIntent().getSerializableExtra(POST_CHECKOUT);
		loadItemData();
	}

	private void loadItemData() {
		List<String> picHashes = mItem.getPicsHashes();

		// Only the first picture hash is used, as a thumbnail.
		if (!CollectionUtils.isEmpty(picHashes)) {
			String picUrl = MiretraPicURLBuilder
					.genericThumbnail(picHashes.get(0));
			Glide.with(this).load(picUrl)
					.into((ImageView) findViewById(R.id.checkout_item_pic));
		}

		((TextView) findViewById(R.id.checkout_item_title)).setText(mItem
				.getTitle());

		Glide.with(this).load(mItem.getUser().getPhotoUrl())
				.into((ImageView) findViewById(R.id.checkout_user_pic));

		((TextView) findViewById(R.id.checkout_user_name)).setText(mItem
				.getUser().getName());

		((TextView) findViewById(R.id.checkout_total_payment)).setText(mItem
                .getFormattedPrice());

		// The price string must parse as a double, or this throws during onCreate.
		mTotalAmount = Double.parseDouble(mItem.getPrice());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.simple_menu, menu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		return true;
	}

}
