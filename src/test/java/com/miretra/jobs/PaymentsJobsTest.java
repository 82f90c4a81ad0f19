/*
 * Exercises the payments screens under Robolectric against the local backend store. Each test puts
 * users, items and payments into the store and signs in through signIn where the job needs it. It
 * then launches a screen from an explicit intent and follows the activities it starts, asserting
 * on views, dialogs, toasts, snackbars and the records the backend stored. Saved cards live in the
 * app's preferences under "cards" and are read by the CardsManager singleton. setUp therefore
 * clears that key and drops the singleton, and tests that save a card drop it again to read back
 * the stored form. Helpers type into fields, find list rows by text, poll for snackbar text while
 * moving the main looper on, and tell the purchases tabs apart by a fragment argument.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;

import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.AddCardActivity;
import com.miretra.activities.AddNewAddressActivity;
import com.miretra.activities.BalanceHistoryActivity;
import com.miretra.activities.CheckoutActivity;
import com.miretra.activities.DepositHistoryActivity;
import com.miretra.activities.DisplayOrderStatusActivity;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.activities.MyAddressesActivity;
import com.miretra.activities.MyBalanceActivity;
import com.miretra.activities.MyPaymentsOptionsActivity;
import com.miretra.activities.MyPurchasesActivity;
import com.miretra.activities.ReceiptActivity;
import com.miretra.activities.SetupDepositAccountActivity;
import com.miretra.fragments.MyPurchasesFragment;
import com.miretra.models.ApiItem;
import com.miretra.models.Card;
import com.miretra.standin.BackendStore;
import com.miretra.standin.BackendStore.StoredItem;
import com.miretra.standin.BackendStore.StoredPayment;
import com.miretra.standin.BackendStore.StoredUser;
import com.miretra.standin.LocalBackend;
import com.miretra.utils.CardsManager;
import com.miretra.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs of the payments area: checkout with a card, balance and deposits, purchases,
 * order status and receipts, addresses and payment cards. Nothing in the app opens these
 * screens, so each starts from its own intent (as the manifest declares it), after the user has
 * signed in on the app's sign-in screen where the job needs it, and the screens it opens are
 * followed from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaymentsJobsTest {

    /**
     * Upper bound in ms for every poll in this class.
     */
    private static final long WAIT = 10000;
    /**
     * Read after startBackend in setUp, so it is the store the app's requests reach in this test.
     */
    private BackendStore store;

    @Before
    public void setUp() throws Exception {
        // The tests share one process: WorkManager's provider may already have run in it.
        WorkManagerImpl.setDelegate(null);
        // The backend is started before its store is read.
        AppHost.startBackend();
        store = LocalBackend.store();
        // The app's settings outlive a test in this process; a new install has no saved cards.
        PreferencesManager.INSTANCE.edit().remove("cards").commit();
        // Dropping the singleton after the clear makes the next getInstance read the emptied
        // preferences.
        newCardsManager();
    }

    /** As after a restart of the app: CardsManager reads the saved cards again. */
    private static void newCardsManager() throws Exception {
        // Sets the static field to null through AppHost, so the next CardsManager.getInstance()
        // builds a new manager from the saved preferences.
        AppHost.setStatic(CardsManager.class, "_instance", null);
    }

    // ---------------------------------------------------------------------------------------
    // Checkout

    @Test
    public void checkoutWithANewCardRecordsThePaymentAndShowsTheReceipt() throws Exception {
        // The seller's item is priced 850 EUR. The test then marks it on the stored record as
        // payable by card before the app fetches it.
        StoredUser seller = store.addUser("Ana", "Seller", "ana.j44@example.com");
        StoredItem bike = store.addItem(seller, "Road bike carbon", "850", "EUR", 38.71, -9.13, 1711);
        bike.stripeEnabled = true;
        store.addUser("Bea", "Buyer", "bea.j44@example.com");
        // The buyer is added to the store first and then signed in with the same e-mail, so the
        // lookup in signIn finds this record.
        StoredUser buyer = signIn("bea.j44@example.com");

        // Checkout receives the item as the ApiItem the app fetches, under POST_CHECKOUT, rather
        // than as an id.
        final CheckoutActivity checkout = AppHost.launch(CheckoutActivity.class,
                screen(CheckoutActivity.class).putExtra(CheckoutActivity.POST_CHECKOUT, AppHost.fetchItem(String.valueOf(bike.postId))));
        assertEquals("Road bike carbon", text(checkout, R.id.checkout_item_title));
        assertEquals("Ana", text(checkout, R.id.checkout_user_name));

        // Payment method: adds a card on the cards screen and picks it there.
        checkout.findViewById(R.id.checkout_item_payment_layout).performClick();
        // The cards screen opens from checkout. Saving a card returns to it, and picking a card
        // there finishes it and hands the card back to checkout.
        MyPaymentsOptionsActivity options = (MyPaymentsOptionsActivity) AppHost.follow(checkout);
        options.findViewById(R.id.mypayments_add_card_button).performClick();
        AddCardActivity addCard = (AddCardActivity) AppHost.follow(options);
        // A number that passes the card check, expiring in month 12 of year 30.
        fillCard(addCard, "4242424242424242", "12", "30");
        addCard.findViewById(R.id.add_card_save_layout).performClick();
        assertTrue(addCard.isFinishing());
        AppHost.back();
        // Card rows show only the last four digits after a masked prefix, so the row is found by
        // that text.
        row(options, R.id.mypayments_cards_listview, "••••  4242").performClick();
        assertTrue(options.isFinishing());
        AppHost.back();
        assertEquals("••••  4242", text(checkout, R.id.checkout_payment_method));

        // Lowers the total to 800, ticks the item check, pays and confirms.
        checkout.findViewById(R.id.checkout_total_edit).performClick();
        // The total dialog is the latest dialog shown, and its OK button applies the typed amount.
        Dialog total = ShadowDialog.getLatestDialog();
        ((EditText) total.findViewById(R.id.dialog_edit_text)).setText("800");
        total.findViewById(R.id.dialog_button_ok).performClick();
        ((CheckBox) checkout.findViewById(R.id.checkout_item_ok_checkbox)).setChecked(true);
        checkout.findViewById(R.id.checkout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(checkout::isFinishing, WAIT));

        ReceiptActivity receipt = (ReceiptActivity) AppHost.follow(checkout);
        // paymentOf returns the first stored payment by this buyer, and only one exists in this
        // test.
        StoredPayment paid = paymentOf(buyer);
        assertEquals(bike.postId, paid.postId);
        // The amount charged is the typed 800, not the listed 850.
        assertEquals(800.0, paid.amount, 0.001);
        assertEquals("EUR", paid.currency);
        // The stored payment carries a card token and the card's last four digits, not the full
        // number.
        assertTrue(paid.token.startsWith("tok_"));
        assertEquals("4242", paid.cardLast4);
        assertEquals("••••  4242", text(receipt, R.id.receipt_payment_number));
        assertEquals("Visa", text(receipt, R.id.receipt_payment_name));
        assertEquals("Transaction* #" + paid.id, text(receipt, R.id.receipt_transaction_id));
        assertEquals("Hi* Bea,", text(receipt, R.id.receipt_logged_user_name));
        assertEquals("Road bike carbon", text(receipt, R.id.receipt_item_title));
        assertEquals("Ana", text(receipt, R.id.receipt_seller_name));
        assertTrue(text(receipt, R.id.receipt_payment_charged).contains("800"));
    }

    @Test
    public void checkoutAsksForTheCheckACardAndItsCodeAndShowsTheApiRefusal() throws Exception {
        StoredUser seller = store.addUser("Ana", "Seller", "ana.j44e@example.com");
        StoredItem sofa = store.addItem(seller, "Grey corner sofa", "300", "EUR", 38.73, -9.15, 1611);
        sofa.stripeEnabled = true;
        // No record for this buyer is added beforehand. signIn looks the user up only after the
        // sign-in.
        StoredUser buyer = signIn("bea.j44e@example.com");
        // Fetched once and reused by all three checkouts, so the last one still carries the item
        // as it was before the sale.
        ApiItem item = AppHost.fetchItem(String.valueOf(sofa.postId));

        // No saved card: the item check comes first, then the payment method.
        CheckoutActivity first = AppHost.launch(CheckoutActivity.class,
                screen(CheckoutActivity.class).putExtra(CheckoutActivity.POST_CHECKOUT, item));
        CheckBox check = first.findViewById(R.id.checkout_item_ok_checkbox);
        // Validation order: the unticked box is reported first. Only once it is ticked is the
        // missing payment method reported.
        first.findViewById(R.id.checkout_button).performClick();
        assertEquals("You must check the item before paying", String.valueOf(check.getError()));
        check.setChecked(true);
        first.findViewById(R.id.checkout_button).performClick();
        assertNull(check.getError());
        assertEquals("You must select a payment method*",
                String.valueOf(((TextView) first.findViewById(R.id.checkout_payment_method)).getError()));
        // Back closes this checkout before the one with a saved card is launched.
        AppHost.back();

        // A default card saved earlier comes back without its security code: checkout asks for it
        // and sends it with the card.
        Card saved = new Card("4242 4242 4242 4242", 12, 2030, "123", "Bea", "Buyer", "1000");
        CardsManager.getInstance().addCard(saved);
        CardsManager.getInstance().setDefaultCard(saved);
        // Rebuilds CardsManager so that the default card is read back from preferences, as after a
        // restart.
        newCardsManager();
        final CheckoutActivity checkout = AppHost.launch(CheckoutActivity.class,
                screen(CheckoutActivity.class).putExtra(CheckoutActivity.POST_CHECKOUT, item));
        assertEquals("••••  4242", text(checkout, R.id.checkout_payment_method));
        ((CheckBox) checkout.findViewById(R.id.checkout_item_ok_checkbox)).setChecked(true);
        checkout.findViewById(R.id.checkout_button).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        assertEquals("Confirm your CCV - Security code*", ((TextView) code.findViewById(R.id.dialog_title)).getText().toString());
        EditText codeField = code.findViewById(R.id.dialog_edit_text);
        // Pressing OK with the code field empty leaves an error on the field.
        code.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals("Enter Code*", String.valueOf(codeField.getError()));
        codeField.setText("123");
        code.findViewById(R.id.dialog_button_ok).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no total typed, the confirmation names the item's own price of 300 and its
        // currency.
        assertEquals("Do you want to pay 300 EUR for Grey corner sofa?*",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(checkout::isFinishing, WAIT));
        // A cvc check of "pass" on the stored payment shows that the typed code was sent with the
        // card.
        assertEquals("pass", paymentOf(buyer).cardCvcCheck);
        // Follows the screen that checkout opened after paying.
        AppHost.follow(checkout);

        // The sofa is sold now: paying again shows the API's refusal and records nothing.
        int payments = store.payments().size();
        final CheckoutActivity again = AppHost.launch(CheckoutActivity.class,
                screen(CheckoutActivity.class).putExtra(CheckoutActivity.POST_CHECKOUT, item));
        ((CheckBox) again.findViewById(R.id.checkout_item_ok_checkbox)).setChecked(true);
        again.findViewById(R.id.checkout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal text appears inside checkout, which stays open.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(again).contains("This item is no longer for sale"), WAIT));
        assertFalse(again.isFinishing());
        assertEquals(payments, store.payments().size());
    }

    /** A total typed with cents is the one asked for; a lone "." is refused in its dialog. */
    @Test
    public void checkoutAsksForATypedTotalWithItsCents() throws Exception {
        StoredUser seller = store.addUser("Ana", "Seller", "ana.j44t@example.com");
        StoredItem sofa = store.addItem(seller, "Grey corner sofa", "300", "EUR", 38.73, -9.15, 1611);
        sofa.stripeEnabled = true;
        signIn("bea.j44t@example.com");
        // A saved default card, so that checkout goes straight to the security code dialog after
        // the total is set.
        Card saved = new Card("4242 4242 4242 4242", 12, 2030, "123", "Bea", "Buyer", "1000");
        CardsManager.getInstance().addCard(saved);
        CardsManager.getInstance().setDefaultCard(saved);
        newCardsManager();
        CheckoutActivity checkout = AppHost.launch(CheckoutActivity.class, screen(CheckoutActivity.class)
                .putExtra(CheckoutActivity.POST_CHECKOUT, AppHost.fetchItem(String.valueOf(sofa.postId))));

        checkout.findViewById(R.id.checkout_total_edit).performClick();
        Dialog total = ShadowDialog.getLatestDialog();
        EditText amount = total.findViewById(R.id.dialog_edit_text);
        // A lone "." is refused with an error in the total dialog.
        amount.setText(".");
        total.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals("Enter a valid amount*", String.valueOf(amount.getError()));
        // "12.5" is accepted with its decimal kept.
        amount.setText("12.5");
        total.findViewById(R.id.dialog_button_ok).performClick();

        ((CheckBox) checkout.findViewById(R.id.checkout_item_ok_checkbox)).setChecked(true);
        checkout.findViewById(R.id.checkout_button).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.dialog_edit_text)).setText("123");
        code.findViewById(R.id.dialog_button_ok).performClick();
        // The confirmation asks for 12.5, the typed total with its cents, instead of the item's
        // 300.
        assertEquals("Do you want to pay 12.5 EUR for Grey corner sofa?*", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    // ---------------------------------------------------------------------------------------
    // Balance and deposits

    @Test
    public void balanceShowsTheUsdSalesAndTheHistoriesListThePayments() throws Exception {
        StoredUser me = store.addUser("Carla", "Seller", "carla.j45@example.com");
        StoredUser other = store.addUser("Dan", "Buyer", "dan.j45@example.com");
        StoredItem lamp = store.addItem(me, "Vintage lamp", "5", "EUR", 38.72, -9.14, 1611);
        StoredItem camera = store.addItem(me, "Film camera", "12.5", "USD", 38.72, -9.14, 1511);
        StoredItem chair = store.addItem(other, "Desk chair", "7", "USD", 38.72, -9.14, 1611);
        // Three payments: two sales to the signed-in user (5 EUR, then 12.5 USD marked completed)
        // and one purchase by that user (7 USD). The purchase has a card brand and last four
        // digits for its receipt.
        store.addPayment(other, lamp, 5.0, "EUR");
        store.addPayment(other, camera, 12.5, "USD").status = "completed";
        StoredPayment bought = store.addPayment(me, chair, 7.0, "USD");
        bought.cardBrand = "Visa";
        bought.cardLast4 = "1881";
        signIn("carla.j45@example.com");

        // Only the sales count, and only the USD total is shown.
        final MyBalanceActivity balance = AppHost.launch(MyBalanceActivity.class, screen(MyBalanceActivity.class));
        // Only sales in USD are summed: 12.5. The 5 EUR sale and the 7 USD purchase are left out.
        assertTrue(AppHost.waitFor(() -> "12.5 USD".equals(text(balance, R.id.balance_current_balance_text)), WAIT));

        // Every payment, newest first; a purchase opens its receipt.
        balance.findViewById(R.id.balance_history_layout).performClick();
        final BalanceHistoryActivity history = (BalanceHistoryActivity) AppHost.follow(balance);
        // All three payments are listed newest first, so the purchase added last is on top.
        List<String> rows = rowTexts(history);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("You paid Dan for Desk chair"));
        assertTrue(rows.get(1).startsWith("Payment from Dan for your Film camera"));
        assertTrue(rows.get(2).startsWith("Payment from Dan for your Vintage lamp"));
        ((RecyclerView) history.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        ReceiptActivity receipt = (ReceiptActivity) AppHost.follow(history);
        assertEquals("••••  1881", text(receipt, R.id.receipt_payment_number));
        assertEquals("Transaction* #" + bought.id, text(receipt, R.id.receipt_transaction_id));
        AppHost.back();
        // Two backs close the receipt and the history before the deposits are opened.
        AppHost.back();

        // Deposits are the sales only.
        balance.findViewById(R.id.balance_deposit_history_layout).performClick();
        DepositHistoryActivity deposits = (DepositHistoryActivity) AppHost.follow(balance);
        rows = rowTexts(deposits);
        // Deposits list the two sales without the purchase, newest first.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("Payment from Dan for your Film camera"));
        AppHost.back();

        // Outside the euro the deposit account is a routing and an account number.
        balance.findViewById(R.id.balance_request_deposit_layout).performClick();
        SetupDepositAccountActivity setup = (SetupDepositAccountActivity) AppHost.follow(balance);
        // This signed-in user's stored country is not PT, and the deposit form has a routing
        // number field.
        assertNotNull(setup.findViewById(R.id.routing_number));
    }

    @Test
    public void bankFormsRejectMissingOrMismatchedNumbers() throws Exception {
        // A user with no payments, who only needs a session to reach the balance screen.
        signIn("erin.j45@example.com");
        MyBalanceActivity balance = AppHost.launch(MyBalanceActivity.class, screen(MyBalanceActivity.class));

        balance.findViewById(R.id.balance_request_deposit_layout).performClick();
        SetupDepositAccountActivity us = (SetupDepositAccountActivity) AppHost.follow(balance);
        us.findViewById(R.id.save_btn).performClick();
        // The form's messages are shown as snackbars, which assertShows polls for.
        assertShows(us, "*You must complete all the fields!*");
        type(us, R.id.routing_number, "021000021");
        // The routing confirmation has its last two digits swapped, so the routing check fails
        // first.
        type(us, R.id.routing_number_confirmation, "021000012");
        type(us, R.id.account_number, "123456789");
        type(us, R.id.account_number_confirmation, "123456789");
        us.findViewById(R.id.save_btn).performClick();
        assertShows(us, "*Wrong routing number!*");
        type(us, R.id.routing_number_confirmation, "021000021");
        // The routing numbers match now; the account confirmation differs in its last digit.
        type(us, R.id.account_number_confirmation, "123456780");
        us.findViewById(R.id.save_btn).performClick();
        assertShows(us, "*Wrong account number!*");
        type(us, R.id.account_number_confirmation, "123456789");
        us.findViewById(R.id.save_btn).performClick();
        // With every pair matching, a toast is shown and the form stays open.
        assertEquals("*OK*", ShadowToast.getTextOfLatestToast());
        assertFalse(us.isFinishing());
        AppHost.back();

        // In a euro country (as the app's location code stores it) the account is an IBAN.
        String country = PreferencesManager.INSTANCE.read().getString("currentCountry", null);
        // commit writes synchronously, before the deposit screen is opened and reads the country.
        PreferencesManager.INSTANCE.edit().putString("currentCountry", "PT").commit();
        try {
            balance.findViewById(R.id.balance_request_deposit_layout).performClick();
            SetupDepositAccountActivity eu = (SetupDepositAccountActivity) AppHost.follow(balance);
            eu.findViewById(R.id.save_btn).performClick();
            assertShows(eu, "*You must complete all the fields!*");
            assertFalse(eu.isFinishing());
            // For the euro form, filling only the IBAN is enough for saving to finish the screen.
            type(eu, R.id.iban_number, "PT50000201231234567890154");
            eu.findViewById(R.id.save_btn).performClick();
            assertTrue(eu.isFinishing());
        } finally {
            // Restored even when an assertion fails, because preferences outlive a test in this
            // process.
            PreferencesManager.INSTANCE.edit().putString("currentCountry", country).commit();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Purchases and order status

    @Test
    public void purchasesSplitByStatusAndOpenTheirOrderStatus() throws Exception {
        // Nothing is added to the store here. The test expects three open purchases and one
        // completed purchase in what the backend answers.
        MyPurchasesActivity purchases = AppHost.launch(MyPurchasesActivity.class, screen(MyPurchasesActivity.class));
        // Idles so that both tabs load before their adapters are read.
        AppHost.idle(300);
        RecyclerView open = purchaseList(purchases, false);
        RecyclerView done = purchaseList(purchases, true);
        // Each list is taken from its own fragment: the open tab holds the other statuses and the
        // done tab holds completed ones.
        assertEquals(3, open.getAdapter().getItemCount());
        assertEquals(1, done.getAdapter().getItemCount());
        assertEquals("Optiplex 780", ((TextView) done.getChildAt(0).findViewById(R.id.purchase_title)).getText().toString());

        // Awaiting shipping: the in-progress banner, no rating.
        View shipping = purchaseRow(open, "Lg g3");
        assertEquals(purchases.getString(R.string.MH9TR2),
                ((TextView) shipping.findViewById(R.id.purchase_status)).getText().toString());
        shipping.performClick();
        DisplayOrderStatusActivity status = (DisplayOrderStatusActivity) AppHost.follow(purchases);
        assertEquals("Lg g3", text(status, R.id.purchased_item_name));
        assertEquals("$55.00", text(status, R.id.total_to_pay));
        assertEquals(View.VISIBLE, status.findViewById(R.id.banner_in_progress).getVisibility());
        // The rating panel is inflated only for a purchase awaiting rating, so here the view is
        // not found at all.
        assertNull(status.findViewById(R.id.rate_seller_inflated));
        AppHost.back();

        // Awaiting rating: the rating panel instead.
        View rating = purchaseRow(open, "Mochila original kitty");
        assertEquals("*Awaiting rating from buyer*", ((TextView) rating.findViewById(R.id.purchase_status)).getText().toString());
        rating.performClick();
        status = (DisplayOrderStatusActivity) AppHost.follow(purchases);
        assertNotNull(status.findViewById(R.id.rate_seller_inflated));
        // The rating panel replaces the in-progress banner, which is gone.
        assertEquals(View.GONE, status.findViewById(R.id.banner_in_progress).getVisibility());
        AppHost.back();

        // Completed: neither.
        done.getChildAt(0).performClick();
        status = (DisplayOrderStatusActivity) AppHost.follow(purchases);
        assertEquals("Optiplex 780", text(status, R.id.purchased_item_name));
        assertEquals(View.GONE, status.findViewById(R.id.banner_in_progress).getVisibility());
        assertNull(status.findViewById(R.id.rate_seller_inflated));
    }

    // ---------------------------------------------------------------------------------------
    // Addresses

    @Test
    public void addressesAddOneOnceEveryRequiredFieldIsFilledAndPickOne() throws Exception {
        signIn("fay.addr@example.com");
        MyAddressesActivity addresses = AppHost.launch(MyAddressesActivity.class, screen(MyAddressesActivity.class));
        // Counted before adding. At least one address is already present for this user.
        int before = ((AdapterView<?>) addresses.findViewById(R.id.my_addresses_list)).getAdapter().getCount();
        assertTrue(before >= 1);
        addresses.findViewById(R.id.my_addresses_add_new_layout).performClick();
        AddNewAddressActivity form = (AddNewAddressActivity) AppHost.follow(addresses);

        // Required fields in order: first name, last name, street, zip, city, state; suite is optional.
        int[] required = {R.id.add_new_address_first_name, R.id.add_new_address_last_name, R.id.add_new_address_street,
                R.id.add_new_address_zip, R.id.add_new_address_city, R.id.add_new_address_state};
        String[] values = {"Fay", "Lopes", "Rua Augusta 100", "1100-053", "Lisboa", "Lisboa"};
        // Each pass presses save with the next required field still empty. It checks that this
        // field carries the error and the form stays open, then fills the field. On the first pass
        // every field is empty and first name is marked. After six passes all required fields hold
        // values.
        for (int i = 0; i < required.length; i++) {
            form.findViewById(R.id.add_new_address_save_button).performClick();
            EditText field = form.findViewById(required[i]);
            assertEquals(form.getString(R.string.M6NJII), String.valueOf(field.getError()));
            assertFalse(form.isFinishing());
            field.setText(values[i]);
        }
        // The suite field is left empty, and save now finishes the form.
        form.findViewById(R.id.add_new_address_save_button).performClick();
        assertTrue(form.isFinishing());
        AppHost.back();

        AdapterView<?> list = addresses.findViewById(R.id.my_addresses_list);
        assertEquals(before + 1, list.getAdapter().getCount());
        View added = row(addresses, R.id.my_addresses_list, "Fay Lopes");
        assertEquals("Rua Augusta 100", ((TextView) added.findViewById(R.id.address_address)).getText().toString());
        // The row joins city and state with ", ".
        assertEquals("Lisboa, Lisboa", ((TextView) added.findViewById(R.id.address_city)).getText().toString());
        assertEquals("1100-053", ((TextView) added.findViewById(R.id.address_zip)).getText().toString());

        // Tapping an address picks it: the list closes and nothing is added.
        added.performClick();
        assertTrue(addresses.isFinishing());
        // The count after picking is unchanged.
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    // ---------------------------------------------------------------------------------------
    // Payment cards

    @Test
    public void cardsAreCheckedSavedWithoutTheCodeMadeDefaultAndDeleted() throws Exception {
        // No sign-in. The cards asserted here are those in the local preferences, which setUp
        // cleared.
        MyPaymentsOptionsActivity options = AppHost.launch(MyPaymentsOptionsActivity.class, screen(MyPaymentsOptionsActivity.class));
        options.findViewById(R.id.mypayments_add_card_button).performClick();
        AddCardActivity addCard = (AddCardActivity) AppHost.follow(options);

        // Empty: the number is marked first. The number is grouped by four and its brand shown.
        addCard.findViewById(R.id.add_card_save_layout).performClick();
        EditText number = addCard.findViewById(R.id.addcard_cardnumber_edittext);
        assertEquals(addCard.getString(R.string.M6NJII), String.valueOf(number.getError()));
        fillCard(addCard, "4242424242424241", "12", "30");
        // The typed digits are regrouped in fours as the user types.
        assertEquals("4242 4242 4242 4241", number.getText().toString());
        // The card image switches to the brand icon for this number.
        assertEquals(R.drawable.ic_visa,
                shadowOf(((ImageView) addCard.findViewById(R.id.addcard_card_image)).getDrawable()).getCreatedFromResId());
        // A number that fails the card check, then an expired card, are refused.
        addCard.findViewById(R.id.add_card_save_layout).performClick();
        assertEquals("Error: Invalid Data*", ShadowToast.getTextOfLatestToast());
        number.setText("4242424242424242");
        // Year "01" is already past, so the card is refused and nothing is saved.
        type(addCard, R.id.addcard_expiration_year_edittext, "01");
        addCard.findViewById(R.id.add_card_save_layout).performClick();
        assertFalse(addCard.isFinishing());
        assertTrue(CardsManager.getInstance().getCards().isEmpty());
        // Year "30" again; the form is now valid and saving finishes the screen.
        type(addCard, R.id.addcard_expiration_year_edittext, "30");
        addCard.findViewById(R.id.add_card_save_layout).performClick();
        assertTrue(addCard.isFinishing());
        AppHost.back();

        options.findViewById(R.id.mypayments_add_card_button).performClick();
        addCard = (AddCardActivity) AppHost.follow(options);
        // A second card of another brand, expiring in month 06 of year 31.
        fillCard(addCard, "5555555555554444", "06", "31");
        addCard.findViewById(R.id.add_card_save_layout).performClick();
        AppHost.back();
        View visa = row(options, R.id.mypayments_cards_listview, "••••  4242");
        assertEquals("Visa", ((TextView) visa.findViewById(R.id.paymentcard_type)).getText().toString());
        View master = row(options, R.id.mypayments_cards_listview, "••••  4444");
        assertEquals("MasterCard", ((TextView) master.findViewById(R.id.paymentcard_type)).getText().toString());

        // Picking a card makes it the default; saved cards keep no security code.
        master.performClick();
        assertTrue(options.isFinishing());
        AppHost.back();
        // Neither card's typed code "123" appears anywhere in the stored cards string.
        String stored = PreferencesManager.INSTANCE.read().getString("cards", "[]");
        assertFalse(stored.contains("123"));
        newCardsManager();
        // After a reload the default is the card picked above, with no security code.
        Card reloaded = CardsManager.getInstance().getDefaultCard();
        assertEquals("5555555555554444", reloaded.getNumber().replace(" ", ""));
        assertNull(reloaded.getSecurityCode());

        // A long press deletes a card after asking.
        options = AppHost.launch(MyPaymentsOptionsActivity.class, screen(MyPaymentsOptionsActivity.class));
        row(options, R.id.mypayments_cards_listview, "••••  4242").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // One card is left, and its digits no longer appear in the stored string.
        assertEquals(1, ((AdapterView<?>) options.findViewById(R.id.mypayments_cards_listview)).getAdapter().getCount());
        assertFalse(PreferencesManager.INSTANCE.read().getString("cards", "[]").contains("4242"));
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /**
     * Signs in on the app's sign-in screen (opened from its intent) with the e-mail typed into the
     * Account Kit stand-in, and gives the user; the sign-in screen closes.
     */
    private StoredUser signIn(String email) throws Exception {
        // The sign-in state outlives a test in this process. A user still signed in is signed out
        // through a launched sign-in screen first.
        if (Login.isLogged()) {
            // Left from an earlier test in this process: the sign-in screen closes at once.
            Login.out(AppHost.launch(MiretraLoginActivity.class, screen(MiretraLoginActivity.class)));
            AppHost.back();
        }
        // Signs in on a fresh sign-in screen with the given e-mail. Back then closes it.
        MiretraLoginActivity signIn = AppHost.launch(MiretraLoginActivity.class, screen(MiretraLoginActivity.class));
        assertTrue(Login.throughAccountKit(signIn, email));
        AppHost.back();
        // Nothing the sign-in started is followed by the job's screens.
        while (shadowOf(signIn).getNextStartedActivity() != null) {
            continue;
        }
        // The stored record for the e-mail.
        StoredUser user = store.findUserByEmailOrPhone(email);
        // Checks that the app's session holds the stored user's numeric id, converted to a string.
        assertEquals(String.valueOf(user.idNum), Login.manager().getUserNumericID());
        return user;
    }

    /** The intent that opens the screen, as the manifest declares it. */
    private static Intent screen(Class<? extends Activity> activity) {
        // An explicit component in the com.miretra package, with no extras. Callers add any extras
        // they need.
        return new Intent().setClassName("com.miretra", activity.getName());
    }


    /**
     * Scans the stored payments in order and returns the first one whose buyer is this user, or
     * null when there is none.
     */
    private StoredPayment paymentOf(StoredUser buyer) {
        for (StoredPayment p : store.payments()) {
            if (p.buyerId == buyer.idNum) {
                return p;
            }
        }
        return null;
    }

    /**
     * Fills every field of the add-card form. The security code is always "123" and the zip always
     * "1000".
     */
    private static void fillCard(Activity addCard, String number, String month, String year) {
        type(addCard, R.id.addcard_person_firstname, "Bea");
        type(addCard, R.id.addcard_person_lastname, "Buyer");
        type(addCard, R.id.addcard_cardnumber_edittext, number);
        type(addCard, R.id.addcard_expiration_month_edittext, month);
        type(addCard, R.id.addcard_expiration_year_edittext, year);
        type(addCard, R.id.addcard_security_code_edittext, "123");
        type(addCard, R.id.addcard_zipcode, "1000");
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Reads the current text of a view, which must be a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the text; the clock moves a frame a turn, so a snackbar slides out for the next.
     * The snackbar found is then let slide all the way in, so the next tap dismisses a settled one.
     */
    private static void assertShows(Activity activity, String text) throws Exception {
        // Each poll moves the main looper on 16 ms, about one frame, before the screen's texts are
        // read. An outgoing snackbar can therefore finish leaving before the next one is looked
        // for.
        assertTrue(text, AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return AppHost.texts(activity).contains(text);
        }, WAIT));
        // Gives the found snackbar 300 ms more to finish coming in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The shown row of the list {@code listId} that holds {@code text}. */
    private static View row(Activity activity, int listId, String text) throws Exception {
        ViewGroup list = activity.findViewById(listId);
        // Idles 50 ms so that the list lays out its rows before the children are searched.
        AppHost.idle(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the laid-out children are searched, so a row scrolled out of view is not found.
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The error lists every text on the screen to show what was there instead.
        throw new AssertionError("No row with " + text + " in " + AppHost.texts(activity));
    }

    /** The row titles of a transactions screen, top first, once its answer has come. */
    private static List<String> rowTexts(final Activity screen) throws Exception {
        final RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The adapter is set only once the backend's answer has come, so it is polled for before
        // rows are read.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null, WAIT));
        AppHost.idle(50);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.transaction_item_text)).getText().toString());
        }
        return rows;
    }

    /** The list of the purchases tab that shows the completed ones or the others. */
    private static RecyclerView purchaseList(MyPurchasesActivity screen, boolean completed) {
        // Both tabs are MyPurchasesFragment instances, told apart by their
        // BUNDLE_SHOW_COMPLETED_ONLY argument.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyPurchasesFragment
                    && fragment.getArguments().getBoolean(MyPurchasesFragment.BUNDLE_SHOW_COMPLETED_ONLY) == completed) {
                return fragment.getView().findViewById(R.id.mainv2_postlist_container);
            }
        }
        throw new AssertionError("No purchases tab for completed=" + completed);
    }

    private static View purchaseRow(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The title must match exactly. A row whose title only contains the text is not
            // picked.
            if (title.equals(((TextView) row.findViewById(R.id.purchase_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No purchase row " + title);
    }
}
