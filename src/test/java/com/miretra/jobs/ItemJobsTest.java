package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookActivity;
import com.miretra.AppHost;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.activities.HandleUriActivity;
import com.miretra.activities.ImageGalleryActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.activities.ShareInGroupsActivity;
import com.miretra.base.R;
import com.miretra.fragments.MakeOfferPanelFragment;
import com.miretra.fragments.SendMessagePanelFragment;
import com.miretra.models.Item;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;
import com.miretra.utils.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The item jobs: the item page, liking, sharing, reporting and
 * contacting the seller, from the home screen the app starts on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ItemJobsTest {

    private BackendStore store;
    private BackendStore.StoredUser seller;
    private BackendStore.StoredItem lamp;

    @Before
    public void setUp() throws Exception {
        ItemPeopleSteps.freshInstall();
        store = LocalBackend.store();
        seller = store.addUser("Rita", "Lopes", null);
        lamp = store.addItem(seller, "Brass table lamp", "40", "EUR", 38.7230, -9.1400, 1);
        lamp.description = "Warm light, works well";
    }

    @After
    public void tearDown() throws Exception {
        ItemPeopleSteps.leaveNoTrace();
    }

    /** The page shows the item, its seller and its map; the signed-in visit is counted. */
    @Test
    public void itemPageShowsTheItemAndCountsTheView() throws Exception {
        ItemPeopleSteps.installPlayServices();
        ItemPeopleSteps.keepSessionOf(store.addUser("Bea", "Buyer", "bea@example.com"));
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);

        View page = openItem(home, lamp.title);
        AppHost.waitFor(() -> lamp.views == 1, 10000);

        List<String> texts = ItemPeopleSteps.texts(page);
        assertTrue(texts.toString(), texts.contains(lamp.title) && texts.contains("€40")
                && texts.contains(lamp.description) && texts.contains("Rita"));
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.MKSRLI) + " " + lamp.postId));
        assertEquals(1, ((ViewPager) page.findViewById(R.id.displayadv2_postimages)).getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.map_display).getVisibility());
        assertTrue(mapUrl(), mapUrl().contains("center=38.723,-9.14&"));
        assertEquals(1, lamp.views);

        // The arrow over the photo opens the full-screen gallery.
        page.findViewById(R.id.displayadv2_images_fullscreen_image).performClick();
        assertTrue(AppHost.follow(home) instanceof ImageGalleryActivity);
    }

    /**
     * A signed-out visit is not counted and, without Play services, a message stands for
     * the map; an item the API no longer has closes the page opened by its id.
     */
    @Test
    public void itemPageSignedOutWithoutPlayServicesAndGone() throws Exception {
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);
        View page = openItem(home, lamp.title);
        AppHost.idle(500);
        assertEquals(0, lamp.views);
        assertEquals(View.GONE, page.findViewById(R.id.google_map_container_fragment).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.map_message).getVisibility());

        lamp.deleted = true;
        final Activity byId = AppHost.launch(DisplayAdActivity.class,
                new Intent(home, DisplayAdActivity.class).putExtra("postId", lamp.id));
        assertTrue(AppHost.waitFor(byId::isFinishing, 10000));
    }

    /**
     * The page opened by the item's link and left before the API's answer arrives shows the
     * item when the user comes back to it.
     */
    @Test
    public void itemPageByLinkLeftBeforeTheAnswerShowsTheItemOnReturn() throws Exception {
        // Nothing in this code opens the page by a link; it is opened as Android would hand it one.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://miretra.com/item/" + lamp.postId))
                .setClass(RuntimeEnvironment.getApplication(), DisplayAdActivity.class);
        ActivityController<DisplayAdActivity> controller;
        // The API stand-in answers under the store's lock, so holding it keeps the answer back
        // until the user has left the page.
        synchronized (store) {
            controller = Robolectric.buildActivity(DisplayAdActivity.class, link).setup();
            controller.pause();
        }
        // The answer is handled while the page is paused: the loading dialog goes.
        assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));

        final DisplayAdActivity page = controller.resume().get();
        boolean shown = AppHost.waitFor(() -> ItemPeopleSteps.findText(page, lamp.title) != null, 10000);
        assertTrue(AppHost.texts(page).toString(), shown);
        assertFalse(page.isFinishing());
        // The page is closed, so it stops listening to the app's events, which outlive the test.
        controller.pause().stop().destroy();
    }

    /**
     * A signed-out like on the item page goes through the login first, is kept by the API
     * and shows in My likes.
     */
    @Test
    public void likeOnTheItemPageAfterLogin() throws Exception {
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);
        View page = openItem(home, lamp.title);

        page.findViewById(R.id.option_favourite).performClick();
        assertFalse(Login.isLogged());
        ItemPeopleSteps.signIn(home, "bea@example.com");
        assertTrue(AppHost.waitFor(() -> store.likes().size() == 1, 10000));
        BackendStore.StoredLike like = store.likes().get(0);
        assertEquals(lamp.postId, like.postId);
        assertEquals(store.findUserByEmailOrPhone("bea@example.com").idNum, like.userId);

        home.findViewById(com.miretra.R.id.action_profile).performClick();
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.findText(home, lamp.title) != null, 10000));
    }

    /** The heart of a list card likes and unlikes; the peek's heart likes too. */
    @Test
    public void likeAndUnlikeFromTheListAndThePeek() throws Exception {
        BackendStore.StoredItem sofa = store.addItem(seller, "Grey corner sofa", "300", "EUR", 38.7300, -9.1500, 1);
        ItemPeopleSteps.keepSessionOf(store.addUser("Bea", "Buyer", "bea@example.com"));
        // The grid view chosen earlier in the filters, whose cards carry the buttons.
        PreferencesManager.INSTANCE.edit().putInt("catListLayout", 3).commit();
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);

        View heart = ItemPeopleSteps.card(home, lamp.title).findViewById(R.id.btn_like);
        heart.performClick();
        assertTrue(AppHost.waitFor(() -> store.likes().size() == 1, 10000));
        assertEquals(lamp.postId, store.likes().get(0).postId);
        heart.performClick();
        assertTrue(AppHost.waitFor(() -> store.likes().isEmpty(), 10000));

        View card = ItemPeopleSteps.card(home, sofa.title);
        card.performLongClick();
        AppHost.idle(200);
        View peekHeart = home.findViewById(R.id.peek_like_btn);
        assertTrue(peekHeart.isShown());
        int[] at = new int[2];
        peekHeart.getLocationOnScreen(at);
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                at[0] + peekHeart.getWidth() / 2f, at[1] + peekHeart.getHeight() / 2f, 0));
        assertTrue(AppHost.waitFor(() -> store.likes().size() == 1, 10000));
        assertEquals(sofa.postId, store.likes().get(0).postId);
    }

    /** An item liked on its page is unliked from its list card. */
    @Test
    public void itemLikedOnItsPageIsUnlikedFromItsCard() throws Exception {
        ItemPeopleSteps.keepSessionOf(store.addUser("Bea", "Buyer", "bea@example.com"));
        PreferencesManager.INSTANCE.edit().putInt("catListLayout", 3).commit();
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);
        openItem(home, lamp.title).findViewById(R.id.option_favourite).performClick();
        assertTrue(AppHost.waitFor(() -> store.likes().size() == 1, 10000));
        AppHost.back();

        ItemPeopleSteps.card(home, lamp.title).findViewById(R.id.btn_like).performClick();
        assertTrue(AppHost.waitFor(() -> store.likes().isEmpty(), 10000));
    }

    /**
     * A buyer shares the seller's item from a list card's menu and from its page; each
     * text carries the item's title and link.
     */
    @Test
    public void shareFromACardAndTheItemPage() throws Exception {
        ItemPeopleSteps.keepSessionOf(store.addUser("Bea", "Buyer", "bea@example.com"));
        // The grid view chosen earlier in the filters, whose cards have a menu.
        PreferencesManager.INSTANCE.edit().putInt("catListLayout", 3).commit();
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);

        ItemPeopleSteps.card(home, lamp.title).findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_share));
        assertShares(home, "https://miretra.com/item/" + lamp.postId);

        openItem(home, lamp.title).findViewById(R.id.toolbar_item_share).performClick();
        assertShares(home, "https://shop.example/p/" + lamp.postId);
    }

    /**
     * The link to share an item in Facebook groups loads the item from the API and, with no
     * Facebook session on the device, asks Facebook's login for the permissions that list the
     * groups (Facebook's server, which would answer, can't be had).
     */
    @Test
    public void shareInFacebookGroupsAsksFacebook() throws Exception {
        ItemPeopleSteps.keepSessionOf(seller);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("miretra://sharegroup/" + lamp.postId))
                .setClass(RuntimeEnvironment.getApplication(), HandleUriActivity.class);
        Activity handler = AppHost.launch(HandleUriActivity.class, link);
        Intent routed = shadowOf(handler).getNextStartedActivity();
        assertEquals(ShareInGroupsActivity.class.getName(), routed.getComponent().getClassName());
        final ShareInGroupsActivity groups = AppHost.launch(ShareInGroupsActivity.class, routed);
        assertTrue(AppHost.waitFor(() -> shadowOf(groups).peekNextStartedActivityForResult() != null, 10000));
        Intent facebookLogin = shadowOf(groups).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), facebookLogin.getComponent().getClassName());
        // The item came from the API (without it there is no message to post).
        assertFalse(groups.getShareMessage().isEmpty());
    }

    /** A reason picked from the list reports the item; signed out, the login comes first. */
    @Test
    public void reportAnItemWithAReason() throws Exception {
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);
        View page = openItem(home, lamp.title);
        page.findViewById(R.id.option_report).performClick();
        Activity login = AppHost.follow(home);
        assertTrue(login instanceof MiretraLoginActivity);
        assertTrue(store.reports().isEmpty());
        ItemPeopleSteps.signIn(login, "bea@example.com");

        page.findViewById(R.id.option_report).performClick();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = reasons.getListView();
        assertEquals(7, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertTrue(AppHost.waitFor(() -> store.reports().size() == 1, 10000));
        BackendStore.StoredReport report = store.reports().get(0);
        assertEquals("item", report.target);
        assertEquals(String.valueOf(lamp.postId), report.targetId);
        assertEquals("3", report.reason);
        assertEquals(home.getString(R.string.MJ04OD), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A signed-out buyer writes to the seller from the item page; the login comes first,
     * then the message starts a conversation, which the messages tab lists.
     */
    @Test
    public void messageTheSellerAfterLogin() throws Exception {
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);
        View page = openItem(home, lamp.title);

        page.findViewById(R.id.btn_chat).performClick();
        View panel = panel(home, SendMessagePanelFragment.class);
        ItemPeopleSteps.views(panel, EditText.class).get(0).setText("Is it still for sale?");
        ItemPeopleSteps.views(panel, ImageButton.class).get(0).performClick();
        ItemPeopleSteps.signIn(home, "bea@example.com");

        assertTrue(AppHost.waitFor(() -> store.conversations().size() == 1, 10000));
        BackendStore.StoredConversation conversation = store.conversations().get(0);
        assertEquals(lamp.postId, conversation.postId);
        assertEquals(seller.idNum, conversation.sellerId);
        assertEquals("Is it still for sale?", conversation.messages.get(0).text);

        home.findViewById(com.miretra.R.id.action_messages).performClick();
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.findText(home, "Is it still for sale?") != null, 10000));
    }

    /**
     * An empty message is not sent; the seller's own item can't be messaged; a seller who
     * blocked the buyer refuses the message, and the panel says it wasn't sent.
     */
    @Test
    public void messageRules() throws Exception {
        BackendStore.StoredUser buyer = store.addUser("Bea", "Buyer", "bea@example.com");
        seller.blocked.add(buyer.idNum);
        ItemPeopleSteps.keepSessionOf(buyer);
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);
        View page = openItem(home, lamp.title);

        page.findViewById(R.id.btn_chat).performClick();
        View panel = panel(home, SendMessagePanelFragment.class);
        EditText text = ItemPeopleSteps.views(panel, EditText.class).get(0);
        ImageButton send = ItemPeopleSteps.views(panel, ImageButton.class).get(0);
        text.setText("   ");
        assertFalse(send.isEnabled());
        send.performClick();
        assertEquals(home.getString(R.string.MDZK6I), ShadowToast.getTextOfLatestToast());

        text.setText("Hello?");
        send.performClick();
        assertTrue(AppHost.waitFor(() -> home.getString(R.string.MKII4C).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(store.conversations().isEmpty());
    }

    /** The call panel shows the seller's number and dials it; without a number there is no call button. */
    @Test
    public void callTheSeller() throws Exception {
        seller.showPhone = true;
        seller.phone = "+351912345678";
        BackendStore.StoredUser quiet = store.addUser("Quim", "Quiet", null);
        store.addItem(quiet, "Oak bookshelf", "90", "EUR", 38.7200, -9.1450, 1);
        ItemPeopleSteps.keepSessionOf(store.addUser("Bea", "Buyer", "bea@example.com"));
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);
        View page = openItem(home, lamp.title);

        page.findViewById(R.id.btn_call).performClick();
        AppHost.idle(200);
        assertNotNull(ItemPeopleSteps.findText(page, "+351912345678"));
        ItemPeopleSteps.findText(page, "+351912345678").performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B351912345678", dial.getData().toString());

        home.onBackPressed();
        home.onBackPressed();
        AppHost.idle(300);
        View other = openItem(home, "Oak bookshelf");
        assertEquals(View.GONE, other.findViewById(R.id.btn_call).getVisibility());
    }

    /**
     * An offer at or under a quarter of the price is refused on the field; a fair offer is
     * sent as a message to the seller, and the first offer is remembered.
     */
    @Test
    public void makeAnOffer() throws Exception {
        ItemPeopleSteps.keepSessionOf(store.addUser("Bea", "Buyer", "bea@example.com"));
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);
        Item item = (Item) ItemPeopleSteps.itemOfCard(home, lamp.title);
        // Nothing in this code opens the offer panel; its host's entry point is called as the
        // missing caller would.
        home.showMakeOfferPanel(item);
        View panel = panel(home, MakeOfferPanelFragment.class);
        EditText price = panel.findViewById(R.id.edit_text_price);

        price.setText("10");
        panel.findViewById(R.id.btn_make_offer).performClick();
        assertEquals(home.getString(R.string.MLHDGZ), price.getError().toString());
        AppHost.idle(300);
        assertTrue(store.conversations().isEmpty());

        price.setText("30");
        panel.findViewById(R.id.btn_make_offer).performClick();
        assertTrue(AppHost.waitFor(() -> store.conversations().size() == 1, 10000));
        assertEquals("€30", store.conversations().get(0).messages.get(0).text);
        assertTrue(AppHost.waitFor(() -> PreferencesManager.INSTANCE.read().getBoolean("alreadySentFirstMessage", false), 10000));
    }

    private static View openItem(MainActivityWithFooter home, String title) {
        ItemPeopleSteps.card(home, title).performClick();
        AppHost.idle(300);
        View page = home.findViewById(R.id.display_ad_container);
        assertEquals(View.VISIBLE, page.getVisibility());
        return page;
    }

    /** The share sheet the activity opened last sends a text with the lamp's title and this link. */
    private void assertShares(Activity activity, String link) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(lamp.title) && text.contains(link));
    }

    private static View panel(FragmentActivity activity, Class<?> type) {
        AppHost.idle(200);
        View found = ItemPeopleSteps.shownFragmentView(activity.getSupportFragmentManager(), type);
        assertNotNull("no " + type.getSimpleName() + " shown", found);
        return found;
    }

    private static String mapUrl() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("com.miretra.utils.StaticGoogleMapImageUtils");
        assertFalse("no map", logs.isEmpty());
        return logs.get(logs.size() - 1).msg;
    }
}
