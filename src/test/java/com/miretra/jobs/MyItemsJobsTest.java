/*
 * Drives the seller's own-item screens under Robolectric against an in-process backend store. Each
 * test puts items, buyers, messages or likes straight into the store, starts the app, signs in
 * with the seller's phone, and then clicks through the real activities. It checks both what the
 * screens show and the records that the app's requests changed in the store. item() backdates an
 * item so that its age decides whether it shows as online or expired and whether it can be bumped.
 * profile() opens the listing and waits for a given row, texts() reads a row's strings, and
 * clickDialog() answers the latest alert. setUp has to run first so that the seller exists before
 * the app queries the store.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;


import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.HandleUriActivity;
import com.miretra.activities.ItemMessagesActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.PostAdActivity;
import com.miretra.activities.PriceDropActivity;
import com.miretra.activities.ReceivedLikesActivity;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The seller's own items: the list under the profile with bump, repost and delete, one
 * item's management screen, editing an item and dropping its price, and counter-offers
 * to the users who liked it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyItemsJobsTest {

    /**
     * The phone number the seller signs in with. setUp copies it onto the stored seller so that
     * SellerSteps.logIn types a number that matches this user.
     */
    private static final String PHONE = "+351920000001";
    /**
     * One day in seconds, the unit that item() subtracts from the stored timestamps. For example,
     * 2 * DAY moves dateCreate and dateUpdate back by 172800.
     */
    private static final long DAY = 24 * 3600;

    /**
     * The local backend's store that the app talks to. Tests read its records to see what the app
     * sent.
     */
    private BackendStore store;
    private BackendStore.StoredUser seller;

    /**
     * freshProcess runs before the store is read, so the seller is added to the same store the app
     * will query in this test.
     */
    @Before
    public void setUp() throws Exception {
        SellerSteps.freshProcess();
        store = LocalBackend.store();
        seller = store.addUser("Rui", "Seller", null);
        seller.phone = PHONE;
    }

    /** The profile's list of my items; bump one, repost an expired one, delete another. */
    @Test
    public void myItemsAreListedBumpedRepostedAndDeleted() throws Exception {
        // The ages set what each row offers. Two days shows as online with a working bump and
        // forty days shows as expired, as asserted below. Age 0 means posted now, too recent to
        // bump.
        BackendStore.StoredItem bike = item("Old city bike", "90", 2 * DAY);
        BackendStore.StoredItem coat = item("Winter coat", "40", 40 * DAY);
        BackendStore.StoredItem table = item("Kitchen table", "60", 0);
        final MainActivityWithFooter home = profile("Kitchen table");
        // texts() returns the row's strings in view order, and index 2 is the status that comes
        // after the title and price.
        assertEquals("Online", texts(home, "Old city bike").get(2));
        assertEquals("Expired", texts(home, "Winter coat").get(2));

        // Taken before any action. The coat check further down reuses this value, because a repost
        // also moves dateUpdate forward.
        long before = bike.dateUpdate;
        SellerSteps.rowWith(home, "Old city bike").findViewById(R.id.btn_item_action).performClick();
        // The bump is checked on the stored record rather than on screen. waitFor polls until
        // dateUpdate grows or 10 s pass.
        assertTrue(AppHost.waitFor(() -> bike.dateUpdate > before, 10000));
        // The result of this wait is not asserted. The next line checks the toast, so a failure
        // reports the toast text that was actually shown.
        AppHost.waitFor(() -> home.getString(R.string.MQLC7X).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(home.getString(R.string.MQLC7X), ShadowToast.getTextOfLatestToast());

        // On an expired row the same action button reposts the item. The stored statusId becomes 1
        // and the row's texts gain a status string.
        SellerSteps.rowWith(home, "Winter coat").findViewById(R.id.btn_item_action).performClick();
        assertTrue(AppHost.waitFor(() -> texts(home, "Winter coat").contains(home.getString(R.string.MURWOX)), 10000));
        assertEquals(1, coat.statusId);
        assertTrue(coat.dateUpdate > before);
        assertEquals(home.getString(R.string.MAIL9A), ShadowToast.getTextOfLatestToast());

        // Posted today: too soon to bump, so its greyed button sends nothing (no refusal shown).
        SellerSteps.rowWith(home, "Kitchen table").findViewById(R.id.btn_item_action).performClick();
        // With nothing to wait for, the test idles a fixed 500 ms. It then checks that the latest
        // toast is still the repost's, which shows that no new request answered.
        AppHost.idle(500);
        assertEquals(home.getString(R.string.MAIL9A), ShadowToast.getTextOfLatestToast());

        // Delete goes through a confirmation dialog, and clickDialog presses its positive button.
        SellerSteps.rowWith(home, "Kitchen table").findViewById(R.id.btn_delete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> table.deleted, 10000));
        // Waits for both the row to leave the list and the delete toast to appear. It then asserts
        // each one separately so that the failing condition is named.
        AppHost.waitFor(() -> SellerSteps.rowWith(home, "Kitchen table") == null
                && home.getString(R.string.MGBH4B).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNull(SellerSteps.rowWith(home, "Kitchen table"));
        assertEquals(home.getString(R.string.MGBH4B), ShadowToast.getTextOfLatestToast());
        // Only the table was deleted; the bike and coat are still stored.
        assertFalse(bike.deleted || coat.deleted);
    }

    /**
     * An item's screen shows its price, status and conversations; bump it from the menu,
     * then delete it, which closes the screen.
     */
    @Test
    public void managesOneOfMyItems() throws Exception {
        // Two days old, so the bump entry is visible in the item screen's menu.
        BackendStore.StoredItem lamp = item("Brass lamp", "30", 2 * DAY);
        BackendStore.StoredUser buyer = store.addUser("Ines", "Buyer", null);
        // A stored message from another user gives the item screen a conversation to list.
        store.sendMessage(buyer, lamp, "Is the lamp still available?");
        MainActivityWithFooter home = profile("Brass lamp");
        SellerSteps.rowWith(home, "Brass lamp").performClick();
        // follow() gives the activity that the row click started; the next line checks its type.
        final Activity screen = AppHost.follow(home);
        assertTrue(screen instanceof ItemMessagesActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(screen).contains("Is the lamp still available?"), 10000));
        assertEquals("Online", ((TextView) screen.findViewById(R.id.item_status)).getText().toString());
        // The left and right buttons show fixed string resources. The left one deletes the item
        // further down. In the edit test, the right one opens the price-drop screen.
        assertEquals(screen.getString(R.string.MLH6QS), ((TextView) screen.findViewById(R.id.btn_item_messages_left)).getText().toString());
        assertEquals(screen.getString(R.string.MUSJ3T), ((TextView) screen.findViewById(R.id.btn_item_messages_right)).getText().toString());

        long before = lamp.dateUpdate;
        // The menu is built through SellerSteps, and its entry is invoked with
        // onOptionsItemSelected instead of a tap.
        MenuItem bumpUp = SellerSteps.optionsMenu(screen).findItem(R.id.action_bumpup);
        assertTrue(bumpUp.isVisible());
        screen.onOptionsItemSelected(bumpUp);
        assertTrue(AppHost.waitFor(() -> lamp.dateUpdate > before, 10000));
        // The screen reloads the item: bumped now, so no more bump button or menu entry.
        assertTrue(AppHost.waitFor(() -> screen.findViewById(R.id.btn_item_messages_floating).getVisibility() != View.VISIBLE, 10000));

        screen.findViewById(R.id.btn_item_messages_left).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The delete request completes asynchronously, so the stored flag and the screen closing
        // are awaited together.
        assertTrue(AppHost.waitFor(() -> lamp.deleted && screen.isFinishing(), 10000));
        assertEquals(screen.getString(R.string.MGBH4B), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The item edited from its screen (a new title) and then its price dropped by 15 %;
     * the server keeps the old price, and the screen shows the new one.
     */
    @Test
    public void editsAnItemAndDropsItsPrice() throws Exception {
        // One day old, the same as the other test items that are not expired.
        BackendStore.StoredItem chair = item("Oak chair", "100", DAY);
        MainActivityWithFooter home = profile("Oak chair");
        SellerSteps.rowWith(home, "Oak chair").performClick();
        final Activity screen = AppHost.follow(home);

        // The edit menu action starts PostAdActivity in edit mode on top of the item screen.
        screen.onOptionsItemSelected(SellerSteps.optionsMenu(screen).findItem(R.id.action_edit_ad));
        PostAdActivity edit = (PostAdActivity) AppHost.follow(screen);
        assertTrue(edit.isEditionMode());
        // The editor is a pager of stage fragments. The test reaches each stage's view through the
        // adapter's getItem(index), presses its next button, and idles 200 ms before reading the
        // next stage.
        ViewPager pager = edit.findViewById(R.id.viewpager);
        FragmentStatePagerAdapter stages = (FragmentStatePagerAdapter) pager.getAdapter();
        stages.getItem(0).getView().findViewById(R.id.btn_toolbar_next).performClick();
        AppHost.idle(200);
        // Stage 1 holds the title, prefilled from the stored item.
        EditText title = stages.getItem(1).getView().findViewById(R.id.title_edit_text);
        assertEquals("Oak chair", title.getText().toString());
        title.setText("Solid oak chair");
        stages.getItem(1).getView().findViewById(R.id.btn_next).performClick();
        AppHost.idle(200);
        // Stage 2 holds the price, prefilled with the stored "100".
        assertEquals("100", ((EditText) stages.getItem(2).getView().findViewById(R.id.edit_text_price)).getText().toString());
        stages.getItem(2).getView().findViewById(R.id.btn_next).performClick();
        AppHost.idle(200);
        stages.getItem(3).getView().findViewById(R.id.btn_next).performClick();
        AppHost.idle(200);
        // After the last stage the editor finishes at once. The upload runs in a started service,
        // which runStartedServices executes so that the store receives the new title.
        assertTrue(edit.isFinishing());
        SellerSteps.runStartedServices();
        assertTrue(AppHost.waitFor(() -> "Solid oak chair".equals(chair.title), 20000));
        // Exactly one photo is stored for the item after the edit.
        assertEquals(1, chair.photos.size());
        AppHost.back();

        // The right button of the item screen opens the price-drop screen.
        screen.findViewById(R.id.btn_item_messages_right).performClick();
        Activity drop = AppHost.follow(screen);
        View preset = drop.findViewById(R.id.preset_15off);
        // The 15 % preset shows 100 minus 15, which is 85, and it appears as "$85".
        assertEquals("$85", ((TextView) preset.findViewById(R.id.price_new)).getText().toString());
        preset.performClick();
        // Picking a preset closes the drop screen immediately, and the update again goes through a
        // started service.
        assertTrue(drop.isFinishing());
        SellerSteps.runStartedServices();
        assertTrue(AppHost.waitFor(() -> "85".equals(chair.price), 20000));
        // oldPrice keeps the price from before the drop (100), while price becomes the string
        // "85".
        assertEquals(Double.valueOf(100), chair.oldPrice);
        AppHost.back();
        // Back on the item screen, the price view is polled until the reloaded item shows "$85".
        assertTrue(AppHost.waitFor(() -> ((TextView) screen.findViewById(R.id.item_price)).getText().toString().equals("$85"), 10000));
        assertEquals(screen.getString(R.string.M7ZZWN), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The seller follows the link of a like, sees who liked the item and sends them a
     * counter-offer 20 % below the price.
     */
    @Test
    public void sendsACounterOfferToAnInterestedBuyer() throws Exception {
        // The sofa is priced 300, so the 20 % preset below gives 240.
        BackendStore.StoredItem sofa = item("Grey sofa", "300", DAY);
        BackendStore.StoredUser buyer = store.addUser("Marta", "Buyer", null);
        // The stored like's id forms the path of the deep link below.
        BackendStore.StoredLike like = store.addLike(buyer, sofa);
        MainActivityWithFooter home = SellerSteps.startApp();
        SellerSteps.logIn(home, PHONE);

        // A view intent with the app's own scheme. HandleUriActivity receives it and starts the
        // screen for that like.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("miretra://likes/" + like.id));
        Activity handler = AppHost.launch(HandleUriActivity.class, link);
        // The handler starts its target asynchronously, so the test polls its shadow for a started
        // activity before following it.
        assertTrue(AppHost.waitFor(() -> shadowOf(handler).peekNextStartedActivity() != null, 10000));
        Activity offers = AppHost.follow(handler);
        assertTrue(offers instanceof PriceDropActivity);
        assertTrue(AppHost.texts(offers).contains("Marta"));
        View preset = offers.findViewById(R.id.preset_20off);
        // 300 minus 20 % is 240, shown as "$240".
        assertEquals("$240", ((TextView) preset.findViewById(R.id.price_new)).getText().toString());
        preset.performClick();
        // The counter-offer is recorded on the like, with counteroffer 240 and type 1, and on the
        // item's likeOffer. A delta of 0 works because 240 is exact as a double.
        assertTrue(AppHost.waitFor(() -> like.counteroffer == 240, 10000));
        assertEquals(1, like.type);
        assertEquals(240, sofa.likeOffer, 0);
    }

    /**
     * The interested buyers screen (opened by its own intent: nothing in the app opens it)
     * lists who liked the seller's items, not the seller's own likes.
     */
    @Test
    public void listsTheBuyersWhoLikedMyItems() throws Exception {
        // A like from a buyer on one of the seller's items, which should be listed.
        store.addLike(store.addUser("Marta", "Buyer", null), item("Grey sofa", "300", DAY));
        BackendStore.StoredUser other = store.addUser("Joana", "Seller", null);
        // The seller also likes another user's item. That like must not appear among the received
        // ones.
        store.addLike(seller, store.addItem(other, "Desk lamp", "20", "USD", 38.7223, -9.1393, 1611));
        MainActivityWithFooter home = SellerSteps.startApp();
        SellerSteps.logIn(home, PHONE);

        // Launched with an explicit intent once the seller is signed in.
        final Activity likes = AppHost.launch(ReceivedLikesActivity.class, new Intent(home, ReceivedLikesActivity.class));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(likes).contains("Marta"), 10000));
        // The seller's own name is absent, so the seller's own likes are not listed.
        assertFalse(AppHost.texts(likes).contains("Rui"));
    }

    /** An online item of the seller, last posted or bumped {@code age} seconds ago. */
    private BackendStore.StoredItem item(String title, String price, long age) {
        // Every item here uses the same currency, coordinates and final argument; only title,
        // price and age differ.
        BackendStore.StoredItem item = store.addItem(seller, title, price, "USD", 38.7223, -9.1393, 1611);
        // Subtracting age from both timestamps makes the item look posted and last bumped age
        // seconds ago. With age 0 they stay as addItem set them.
        item.dateCreate -= age;
        item.dateUpdate -= age;
        return item;
    }

    /** Starts the app, logs the seller in and opens the profile tab, where the items are listed. */
    private static MainActivityWithFooter profile(String shown) throws Exception {
        // Starts the app and signs the seller in by phone before the profile tab is selected.
        final MainActivityWithFooter home = SellerSteps.startApp();
        SellerSteps.logIn(home, PHONE);
        SellerSteps.selectTab(home, R.id.action_profile);
        // The profile list loads asynchronously. Waiting up to 20 s for a known row makes sure the
        // caller reads a loaded list.
        assertTrue(AppHost.waitFor(() -> SellerSteps.rowWith(home, shown) != null, 20000));
        return home;
    }

    /** The texts of an item's row: title, price, status and the counters. */
    private static java.util.List<String> texts(Activity activity, String title) {
        View row = SellerSteps.rowWith(activity, title);
        // A missing row gives an empty list instead of null, so texts(...).contains inside waitFor
        // simply stays false until the row appears.
        return row == null ? java.util.Collections.<String>emptyList() : AppHost.texts(row);
    }

    /**
     * Presses a button of the most recently shown dialog, then idles 300 ms so that the work its
     * click starts can run.
     */
    private static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppHost.idle(300);
    }
}
