package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.AddFriendsActivity;
import com.miretra.activities.AppSettingsActivity;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.activities.FirestoreChatActivity;
import com.miretra.activities.FollowersFollowingsActivity;
import com.miretra.activities.HandleUriActivity;
import com.miretra.activities.InviteActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.activities.PublicProfileActivity;
import com.miretra.activities.RecommendedUsersActivity;
import com.miretra.activities.ReferredSignedUpActivity;
import com.miretra.activities.ReportUserActivity;
import com.miretra.activities.ReportUserReasonActivity;
import com.miretra.activities.SearchUsersActivity;
import com.miretra.activities.SocialSearchActivity;
import com.miretra.activities.UserBlockedListActivity;
import com.miretra.fragments.InviteFriendsDialog;
import com.miretra.fragments.NoResultsSearchUsersFragment;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;
import com.miretra.sync.HTTPRequester;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The people jobs: a user's public profile and following, followers, followings and
 * finding people, invites and the referral welcome, reporting a user and
 * blocked users.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PeopleJobsTest {

    private BackendStore store;
    private BackendStore.StoredUser seller;
    private BackendStore.StoredItem lamp;

    @Before
    public void setUp() throws Exception {
        ItemPeopleSteps.freshInstall();
        store = LocalBackend.store();
        seller = store.addUser("Rita", "Lopes", null);
        seller.bio = "Antiques and lamps";
        lamp = store.addItem(seller, "Brass table lamp", "40", "EUR", 38.7230, -9.1400, 1);
        seller.photo = lamp.photos.get(0);
    }

    @After
    public void tearDown() throws Exception {
        ItemPeopleSteps.leaveNoTrace();
    }

    /**
     * The seller block of an item page opens the seller's profile with their items; the
     * follow button follows and, tapped again, unfollows.
     */
    @Test
    public void publicProfileWithItemsFollowAndUnfollow() throws Exception {
        store.addItem(seller, "Copper kettle", "25", "EUR", 38.7240, -9.1410, 1);
        BackendStore.StoredUser bea = store.addUser("Bea", "Buyer", "bea@example.com");
        ItemPeopleSteps.keepSessionOf(bea);
        MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);
        ItemPeopleSteps.card(home, lamp.title).performClick();
        AppHost.idle(300);

        home.findViewById(R.id.display_ad_container).findViewById(R.id.user_data_layout).performClick();
        final PublicProfileActivity profile = (PublicProfileActivity) AppHost.follow(home);
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.findText(profile, "Copper kettle") != null, 10000));
        assertEquals("Rita", ((TextView) profile.findViewById(R.id.username)).getText().toString());
        assertEquals("Antiques and lamps", ((TextView) profile.findViewById(R.id.public_profile_biography)).getText().toString());
        assertNotNull(ItemPeopleSteps.findText(profile, lamp.title));
        assertEquals("2", ((TextView) profile.findViewById(R.id.item_count)).getText().toString().trim());

        View follow = profile.findViewById(R.id.publicprofile_followbutton_layout);
        follow.performClick();
        assertTrue(AppHost.waitFor(() -> bea.following.contains(seller.idNum), 10000));
        assertEquals(profile.getString(R.string.MIZ8S4), followText(profile));
        follow.performClick();
        assertTrue(AppHost.waitFor(() -> !bea.following.contains(seller.idNum), 10000));
        assertEquals(profile.getString(R.string.MY7LY7), followText(profile));
    }

    /**
     * Signed out, the follow button opens the login and follows nobody; the user's own
     * profile has no follow button.
     */
    @Test
    public void followNeedsLoginAndOwnProfileHasNoButton() throws Exception {
        Activity profile = AppHost.launch(PublicProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PublicProfileActivity.class).putExtra("user_id", seller.id));
        AppHost.idle(500);
        profile.findViewById(R.id.publicprofile_followbutton_layout).performClick();
        Activity login = AppHost.follow(profile);
        assertTrue(login instanceof MiretraLoginActivity);
        ItemPeopleSteps.signIn(login, "bea@example.com");
        AppHost.idle(300);
        assertTrue(store.findUserByEmailOrPhone("bea@example.com").following.isEmpty());

        Activity own = AppHost.launch(PublicProfileActivity.class,
                new Intent(profile, PublicProfileActivity.class)
                        .putExtra("user_id", String.valueOf(store.findUserByEmailOrPhone("bea@example.com").idNum)));
        assertEquals(View.GONE, own.findViewById(R.id.publicprofile_followbutton_layout).getVisibility());
    }

    /**
     * The followings and followers tabs list the people; the bell of a followed person
     * makes them a close friend.
     */
    @Test
    public void followingsAndFollowersWithCloseFriendBell() throws Exception {
        BackendStore.StoredUser bea = store.addUser("Bea", "Buyer", "bea@example.com");
        BackendStore.StoredUser bo = store.addUser("Bo", "Follower", null);
        store.follow(bea, seller);
        store.follow(bo, bea);
        ItemPeopleSteps.keepSessionOf(bea);
        // Nothing in this code starts the followers screen; it is opened as its caller would.
        final Activity lists = AppHost.launch(FollowersFollowingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FollowersFollowingsActivity.class));
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.findText(lists, "Rita") != null, 10000));
        ((ViewPager) lists.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.findText(lists, "Bo") != null, 10000));

        ((ViewPager) lists.findViewById(R.id.viewpager)).setCurrentItem(0);
        AppHost.idle(200);
        View row = rowOf(ItemPeopleSteps.findText(lists, "Rita"));
        row.findViewById(R.id.alert_button).performClick();
        assertTrue(AppHost.waitFor(() -> bea.closeFriends.contains(seller.idNum), 10000));
    }

    /**
     * A user who follows nobody is led to find people: the search by name lists the match,
     * which is followed from its row; a search without matches says so.
     */
    @Test
    public void findPeopleBySearch() throws Exception {
        BackendStore.StoredUser bea = store.addUser("Bea", "Buyer", "bea@example.com");
        ItemPeopleSteps.keepSessionOf(bea);
        // Nothing in this code starts the followers screen; it is opened as its caller would.
        Activity lists = AppHost.launch(FollowersFollowingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FollowersFollowingsActivity.class));
        // Following nobody, the first tab's message offers to find people.
        ItemPeopleSteps.findText(lists, lists.getString(R.string.MS2Z9Z)).performClick();
        Activity addFriends = AppHost.follow(lists);
        assertTrue(addFriends instanceof AddFriendsActivity);
        addFriends.findViewById(R.id.search_users_button).performClick();
        final Activity search = AppHost.follow(addFriends);
        assertTrue(search instanceof SearchUsersActivity);

        ((EditText) search.findViewById(R.id.search_users_query_edit_text)).setText("zzz");
        search.findViewById(R.id.search_users_button).performClick();
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.shownFragmentView(
                ((FragmentActivity) search).getSupportFragmentManager(),
                NoResultsSearchUsersFragment.class) != null, 5000));

        ((EditText) search.findViewById(R.id.search_users_query_edit_text)).setText("rita");
        search.findViewById(R.id.search_users_button).performClick();
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.findText(search, "Rita") != null, 10000));
        final View followButton = rowOf(ItemPeopleSteps.findText(search, "Rita")).findViewById(R.id.searched_users_row_button);
        assertTrue(AppHost.waitFor(() -> followButton.isShown()
                && followButton.getVisibility() == View.VISIBLE && followButton.hasOnClickListeners(), 5000));
        followButton.performClick();
        assertTrue(AppHost.waitFor(() -> bea.following.contains(seller.idNum), 10000));
    }

    /** The recommended people (a link the app handles) are all followed after the login. */
    @Test
    public void recommendedPeopleFollowedAfterLogin() throws Exception {
        BackendStore.StoredUser ana = store.addUser("Ana", "Seller", null);
        store.addItem(ana, "Road bike", "850", "EUR", 38.7100, -9.1300, 1);
        Activity handler = AppHost.launch(HandleUriActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("miretra://recommendedusers")).setClass(RuntimeEnvironment.getApplication(), HandleUriActivity.class));
        final Activity recommended = AppHost.follow(handler);
        assertTrue(recommended instanceof RecommendedUsersActivity);
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.findText(recommended, "Ana") != null
                && ItemPeopleSteps.findText(recommended, "Rita") != null, 5000));

        recommended.findViewById(R.id.follow_everyone_footer).performClick();
        ItemPeopleSteps.signIn(recommended, "bea@example.com");
        final BackendStore.StoredUser bea = store.findUserByEmailOrPhone("bea@example.com");
        assertTrue(AppHost.waitFor(() -> bea.following.size() == 2, 10000));
        assertTrue(bea.following.contains(ana.idNum) && bea.following.contains(seller.idNum));
    }

    /** A thumbnail of a recommended person's item opens that item's page. */
    @Test
    public void recommendedPersonsItemThumbnailOpensTheItem() throws Exception {
        Activity handler = AppHost.launch(HandleUriActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("miretra://recommendedusers")).setClass(RuntimeEnvironment.getApplication(), HandleUriActivity.class));
        final Activity recommended = AppHost.follow(handler);
        assertTrue(recommended instanceof RecommendedUsersActivity);
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.findText(recommended, "Rita") != null, 5000));

        View thumbnail = rowOf(ItemPeopleSteps.findText(recommended, "Rita")).findViewById(R.id.recommended_users_item_1);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        thumbnail.performClick();
        final Activity page = AppHost.follow(recommended);
        assertTrue(page instanceof DisplayAdActivity);
        boolean shown = AppHost.waitFor(() -> ItemPeopleSteps.findText(page, lamp.title) != null, 10000);
        assertTrue(AppHost.texts(page).toString(), shown);
        assertFalse(page.isFinishing());
    }

    /**
     * The items of the people the user follows come a page at a time: scrolled to the end of
     * the first page, the list takes the next one, whose item opens from its card.
     */
    @Test
    public void followedPeoplesItemsLoadTheNextPageAtTheEnd() throws Exception {
        BackendStore.StoredUser bea = store.addUser("Bea", "Buyer", "bea@example.com");
        store.follow(bea, seller);
        // With the lamp, one item more than a page holds (ten rows of two).
        for (int i = 1; i <= 20; i++) {
            store.addItem(seller, "Old print " + i, "10", "EUR", 38.7230, -9.1400, 1);
        }
        ItemPeopleSteps.keepSessionOf(bea);
        // Nothing in this code starts the followed people's items screen; it is opened as its
        // caller would.
        final Activity feed = AppHost.launch(SocialSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SocialSearchActivity.class));
        final RecyclerView list = feed.findViewById(R.id.mainv2_postlist_container);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 20, 10000));

        list.scrollToPosition(19);
        boolean nextPage = AppHost.waitFor(() -> list.getAdapter().getItemCount() == 21, 10000);
        assertTrue("cards: " + list.getAdapter().getItemCount(), nextPage);
        // The newest come first, so the last card is the lamp, the oldest.
        list.scrollToPosition(20);
        assertTrue(AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(20) != null, 5000));
        list.findViewHolderForAdapterPosition(20).itemView.performClick();
        final Activity page = AppHost.follow(feed);
        assertTrue(page instanceof DisplayAdActivity);
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.findText(page, lamp.title) != null, 10000));

        // Both screens are left, so they stop listening to the app's events, which outlive
        // the test in this JVM (the feed would take the next test's login).
        AppHost.back();
        AppHost.back();
        assertTrue(feed.isDestroyed());
    }

    /**
     * The referral link greets the new user with the friend who invited them; inviting
     * other friends offers the apps, sends the invite text by SMS and closes when the SMS app
     * comes back; the clipboard choice copies it.
     */
    @Test
    public void referralWelcomeAndInvites() throws Exception {
        Activity handler = AppHost.launch(HandleUriActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("miretra://referredSignedUp/" + seller.idNum)).setClass(RuntimeEnvironment.getApplication(), HandleUriActivity.class));
        final Activity welcome = AppHost.follow(handler);
        assertTrue(welcome instanceof ReferredSignedUpActivity);
        assertTrue(AppHost.waitFor(() -> ((TextView) welcome.findViewById(R.id.personalized_user_text))
                .getText().toString().startsWith("Rita "), 5000));

        welcome.findViewById(R.id.personalized_button_invite_other_friends).performClick();
        InviteActivity invite = (InviteActivity) AppHost.follow(welcome);
        String inviteText = invite.getString(R.string.M2UNXF);
        View dialog = inviteDialog(invite);
        dialog.findViewById(R.id.invite_sms).performClick();
        ShadowActivity.IntentForResult sms = shadowOf(invite).getNextStartedActivityForResult();
        assertEquals(Uri.parse("sms:"), sms.intent.getData());
        assertEquals(inviteText, sms.intent.getStringExtra("sms_body"));
        shadowOf(invite).receiveResult(sms.intent, Activity.RESULT_OK, null);
        assertTrue(invite.isFinishing());

        AppHost.back();
        welcome.findViewById(R.id.personalized_button_invite_other_friends).performClick();
        InviteActivity again = (InviteActivity) AppHost.follow(welcome);
        inviteDialog(again).findViewById(R.id.invite_copy_clipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) again.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(inviteText, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(again.isFinishing());
    }

    /**
     * Opened with the item the friend shared (its own intent, as nothing in the app sends
     * the item), the referral welcome says the friend shared an item with the new user.
     */
    @Test
    public void referralWelcomeForASharedItem() throws Exception {
        Activity welcome = AppHost.launch(ReferredSignedUpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReferredSignedUpActivity.class)
                        .putExtra(ReferredSignedUpActivity.USER_NUMERIC_ID, (int) seller.idNum)
                        .putExtra(ReferredSignedUpActivity.ITEM_SHORT_ID, (int) lamp.postId));
        final TextView text = welcome.findViewById(R.id.personalized_user_text);
        assertTrue(AppHost.waitFor(() -> text.getText().toString().startsWith("Rita "), 10000));
        assertEquals("Rita compartió este item contigo*:", text.getText().toString());
    }

    /**
     * Continue closes the referral welcome before the friend's details have come; their
     * late answer finds the screen gone and is dropped without a failure.
     */
    @Test
    public void referralWelcomeClosedBeforeItsAnswer() throws Exception {
        final boolean[] answered = new boolean[1];
        Intent link = new Intent(RuntimeEnvironment.getApplication(), ReferredSignedUpActivity.class)
                .putExtra(ReferredSignedUpActivity.USER_NUMERIC_ID, (int) seller.idNum);
        // The API stand-in answers only once it has the store, so while the test holds it the
        // answer is late, as on a slow network.
        synchronized (store) {
            ActivityController<ReferredSignedUpActivity> welcome =
                    Robolectric.buildActivity(ReferredSignedUpActivity.class, link).setup();
            requestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED
                        && request.getUrl().contains("users/" + seller.idNum)) {
                    answered[0] = true;
                }
            });
            welcome.get().findViewById(R.id.personalized_button_continue).performClick();
            assertTrue(welcome.get().isFinishing());
            welcome.pause().stop().destroy();
            assertFalse(answered[0]);
        }
        assertTrue(AppHost.waitFor(() -> answered[0], 10000));
    }

    /**
     * From a profile's menu, a reason and notes report the user; cancelling the notes
     * sends nothing.
     */
    @Test
    public void reportUserFromTheProfile() throws Exception {
        ItemPeopleSteps.keepSessionOf(store.addUser("Bea", "Buyer", "bea@example.com"));
        final PublicProfileActivity profile = AppHost.launch(PublicProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PublicProfileActivity.class).putExtra("user_id", seller.id));
        assertTrue(AppHost.waitFor(() -> "Rita".equals(((TextView) profile.findViewById(R.id.username)).getText().toString()), 10000));

        chooseReason(profile, 1);
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        notes.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(300);
        assertTrue(store.reports().isEmpty());

        chooseReason(profile, 4);
        notes = (AlertDialog) ShadowDialog.getLatestDialog();
        ItemPeopleSteps.views(notes.getWindow().getDecorView(), EditText.class).get(0).setText("Fake items");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> store.reports().size() == 1, 10000));
        BackendStore.StoredReport report = store.reports().get(0);
        assertEquals("user", report.target);
        assertEquals(String.valueOf(seller.idNum), report.targetId);
        assertEquals("5", report.reason);
        assertEquals("Fake items", report.notes);
    }

    /**
     * In a conversation the other user is reported with the conversation, then
     * blocked, which makes the chat read-only; the settings' blocked users list them, and
     * unblocking takes them off.
     */
    @Test
    public void reportAndBlockFromTheChatThenUnblock() throws Exception {
        final BackendStore.StoredUser bea = store.addUser("Bea", "Buyer", "bea@example.com");
        BackendStore.StoredConversation conversation = store.sendMessage(bea, lamp, "Is it still for sale?");
        ItemPeopleSteps.keepSessionOf(bea);
        final MainActivityWithFooter home = ItemPeopleSteps.home(lamp.title);
        home.findViewById(R.id.action_messages).performClick();
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.findText(home, "Is it still for sale?") != null, 10000));
        ItemPeopleSteps.card(home, "Is it still for sale?").performClick();
        final FirestoreChatActivity chat = (FirestoreChatActivity) AppHost.follow(home);

        chat.onOptionsItemSelected(ItemPeopleSteps.optionsItem(chat, R.id.action_report));
        Activity report = AppHost.follow(chat);
        assertTrue(report instanceof ReportUserActivity);
        report.findViewById(R.id.report_user_option_3).performClick();
        Activity reason = AppHost.follow(report);
        assertTrue(reason instanceof ReportUserReasonActivity);
        reason.findViewById(R.id.report_user_reason_skip).performClick();
        assertTrue(AppHost.waitFor(() -> store.reports().size() == 1, 10000));
        assertEquals(String.valueOf(seller.idNum), store.reports().get(0).targetId);
        assertEquals("4", store.reports().get(0).reason);
        assertEquals(conversation.id, store.reports().get(0).conversationId);
        AppHost.back();

        chat.onOptionsItemSelected(ItemPeopleSteps.optionsItem(chat, R.id.action_block));
        ShadowDialog.getLatestDialog().findViewById(R.id.block_user_dialog_yes).performClick();
        assertTrue(AppHost.waitFor(() -> bea.blocked.contains(seller.idNum), 10000));
        AppHost.waitFor(() -> chat.findViewById(R.id.chat_blocked_view).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_blocked_view).getVisibility());
        AppHost.back();

        home.findViewById(R.id.settings_layout).performClick();
        Activity settings = AppHost.follow(home);
        assertTrue(settings instanceof AppSettingsActivity);
        settings.findViewById(R.id.settings_blocked_users).performClick();
        final Activity blocked = AppHost.follow(settings);
        assertTrue(blocked instanceof UserBlockedListActivity);
        assertTrue(AppHost.waitFor(() -> ItemPeopleSteps.findText(blocked, "Rita") != null, 10000));
        rowOf(ItemPeopleSteps.findText(blocked, "Rita")).findViewById(R.id.show_user_row_button).performClick();
        assertTrue(AppHost.waitFor(() -> bea.blocked.isEmpty(), 10000));
        assertNull(ItemPeopleSteps.findText(blocked, "Rita"));
    }

    private static void chooseReason(PublicProfileActivity profile, int index) {
        profile.onOptionsItemSelected(ItemPeopleSteps.optionsItem(profile, R.id.action_report));
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = reasons.getListView();
        assertEquals(7, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        AppHost.idle(100);
    }

    private static View inviteDialog(InviteActivity invite) {
        DialogFragment dialog = (DialogFragment) invite.getSupportFragmentManager()
                .findFragmentByTag(InviteFriendsDialog.class.getName());
        return dialog.getDialog().getWindow().getDecorView();
    }

    private static String followText(Activity profile) {
        return ((TextView) profile.findViewById(R.id.publicprofile_followbutton_text)).getText().toString();
    }

    /** The app's request queue, through which the API's answers are delivered. */
    private static RequestQueue requestQueue() throws Exception {
        Field queue = HTTPRequester.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        return (RequestQueue) queue.get(HTTPRequester.INSTANCE);
    }

    /** The row of a ListView that holds this view. */
    private static View rowOf(View view) {
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
