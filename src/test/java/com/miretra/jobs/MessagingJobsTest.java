/*
 * Runs the messaging screens under Robolectric against a local API and its in-memory BackendStore.
 * Each test creates users, items and conversations in the store, starts the home screen and logs
 * in through Login.as. It then drives the UI and checks both what the views show and what the
 * store recorded. Helpers read screens back as plain strings (rows for the conversation list,
 * bubbles for a chat) and build the intents the platform sends: notification replies, FCM pushes,
 * install referrers and deep links. API calls and tracker events are read from ShadowLog.
 * Reflection reaches private members of HTTPRequester and the Leanplum SDK.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.RemoteInput;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumInbox;
import com.leanplum.LeanplumInboxMessage;
import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.activities.FirestoreChatActivity;
import com.miretra.activities.HandleUriActivity;
import com.miretra.activities.ItemMessagesActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.MessagesLikesTabActivity;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.activities.NewsfeedActivity;
import com.miretra.activities.NotificationsWithHTMLActivity;
import com.miretra.activities.PreIdVerificationActivity;
import com.miretra.activities.PublicProfileActivity;
import com.miretra.activities.RecommendedUsersActivity;
import com.miretra.activities.ReferredSignedUpActivity;
import com.miretra.activities.ShareInGroupsActivity;
import com.miretra.analytics.LeanplumTracker;
import com.miretra.receivers.DirectReplyReceiver;
import com.miretra.services.MiretraFirebaseMessagingService;
import com.miretra.standin.BackendStore;
import com.miretra.standin.BackendStore.StoredConversation;
import com.miretra.standin.BackendStore.StoredItem;
import com.miretra.standin.BackendStore.StoredMessage;
import com.miretra.standin.BackendStore.StoredUser;
import com.miretra.standin.LocalBackend;
import com.miretra.sync.HTTPRequester;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Jobs of the messaging area, from the app's start: the inbox, a chat, the conversations about
 * one of my items, the reply from a notification, push and the FCM token, deep links, the news
 * feed and the install referrer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessagingJobsTest {

    /**
     * Timeout in milliseconds for each AppHost.waitFor and for openLink.
     */
    private static final long WAIT = 10000;
    /**
     * installLauncherWithBadges registers a receiver for this action, and launcherBadge reads the
     * broadcasts sent with it.
     */
    private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    /**
     * Static, so the counter keeps rising across all tests in the process; user() puts it into
     * each e-mail.
     */
    private static int users;

    /**
     * Set in setUp after the backend starts, so it is this test's store.
     */
    private BackendStore store;

    @Before
    public void setUp() throws Exception {
        // The tests share one process, so the app's own singletons of an earlier test go: its
        // preferences, login manager and request queue (with its session cookie).
        PreferencesManager.INSTANCE.edit().clear().commit();
        // Clears the login manager's static _instance field, so no login from an earlier test
        // carries into this one.
        AppHost.setStatic(MiretraLoginManager.class, "_instance", null);
        Field queue = HTTPRequester.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        // The queue field is private and may still be null when no earlier request was made.
        if (queue.get(HTTPRequester.INSTANCE) != null) {
            ((RequestQueue) queue.get(HTTPRequester.INSTANCE)).stop();
            queue.set(HTTPRequester.INSTANCE, null);
        }
        // The backend must be started before LocalBackend.store() is read on the next line.
        AppHost.startBackend();
        store = LocalBackend.store();
    }

    // ---------------------------------------------------------------------------------------
    // Jobs

    /** The inbox lists my conversations newest first, filters buying/selling, stars one. */
    @Test
    public void inboxListsConversationsFiltersThemAndStarsOne() throws Exception {
        StoredUser me = user("Marta");
        StoredUser bruno = user("Bruno");
        StoredUser carla = user("Carla");
        StoredItem guitar = item(me, "Old guitar");
        StoredItem bike = item(carla, "Red bicycle");
        StoredConversation selling = store.sendMessage(bruno, guitar, "Is the guitar still available?");
        // An hour older, so the buying conversation sent next is the newer one.
        backdate(selling, 3600);
        StoredConversation buying = store.sendMessage(me, bike, "Would you take 100?");

        final MainActivityWithFooter home = AppHost.startHome();
        login(home, me);
        // The launcher is set up before the messages tab opens, since the badge is checked right
        // after opening it.
        installLauncherWithBadges();
        home.findViewById(R.id.action_messages).performClick();
        assertTrue(AppHost.waitFor(() -> rows(home).size() == 2, WAIT));
        // Newest first: the buying conversation, sent last, comes before the backdated selling
        // one.
        assertEquals(Arrays.asList("Would you take 100?", "Is the guitar still available?"), rows(home));
        // Opening the inbox clears the launcher icon's badge.
        assertEquals(Integer.valueOf(0), launcherBadge());
        // Rows show each conversation's item title and the other party's name.
        assertTrue(AppHost.texts(home).containsAll(Arrays.asList("Old guitar", "Red bicycle", "Bruno", "Carla")));

        // Buying and selling tabs
        home.findViewById(R.id.filter_searching).performClick();
        assertTrue(AppHost.waitFor(() -> rows(home).equals(Collections.singletonList("Would you take 100?")), WAIT));
        home.findViewById(R.id.filter_posting).performClick();
        assertTrue(AppHost.waitFor(() -> rows(home).equals(Collections.singletonList("Is the guitar still available?")), WAIT));

        // Star the conversation shown; the starred tab then lists it, and no longer after unstarring
        row(home, 0).findViewById(R.id.btn_fav).performClick();
        assertTrue(AppHost.waitFor(() -> selling.starredBy.contains(me.idNum), WAIT));
        home.findViewById(R.id.filter_starred).performClick();
        assertTrue(AppHost.waitFor(() -> rows(home).equals(Collections.singletonList("Is the guitar still available?")), WAIT));
        row(home, 0).findViewById(R.id.btn_fav).performClick();
        // Unstarred, the conversation leaves the starred tab, which is then empty.
        assertTrue(AppHost.waitFor(() -> !selling.starredBy.contains(me.idNum) && rows(home).isEmpty(), WAIT));
        assertFalse(buying.starredBy.contains(me.idNum));

        // A new message comes in live on the "all" tab, on top
        home.findViewById(R.id.filter_inbox).performClick();
        assertTrue(AppHost.waitFor(() -> rows(home).size() == 2, WAIT));
        // The new message goes into the existing guitar conversation, which moves to the top with
        // it as its last message; the row count stays at 2.
        store.sendMessage(bruno, guitar, "Can you ship it?");
        assertTrue(AppHost.waitFor(() -> rows(home).equals(Arrays.asList("Can you ship it?", "Would you take 100?")), WAIT));
    }

    /** A chat shows its messages in order; mine goes through the API; the other side's comes in live. */
    @Test
    public void chatShowsMessagesInOrderSendsOneAndReceivesOneLive() throws Exception {
        StoredUser me = user("Marta");
        StoredUser bruno = user("Bruno");
        StoredItem guitar = item(me, "Old guitar");
        final StoredConversation conversation = store.sendMessage(bruno, guitar, "Hello!");
        // A second message from the same buyer about the same item joins the same conversation,
        // which later holds three messages.
        store.sendMessage(bruno, guitar, "Is it still available?");

        final FirestoreChatActivity chat = openChatFromInbox(me);
        // The other party's messages show as "you" bubbles, in the order they were sent.
        assertTrue(AppHost.waitFor(() -> bubbles(chat).equals(Arrays.asList("you: Hello!", "you: Is it still available?")), WAIT));
        assertEquals("Old guitar", ((TextView) chat.findViewById(R.id.item_title)).getText().toString());
        assertEquals("Bruno", ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
        // Opening the chat marks it read.
        assertTrue(AppHost.waitFor(() -> !conversation.unreadFor.contains(me.idNum), WAIT));

        EditText input = chat.findViewById(R.id.chat_message_input);
        input.setText("  Yes, it is  ");
        chat.findViewById(R.id.chat_send_button).performClick();
        // The input empties as soon as send is tapped.
        assertEquals("", input.getText().toString());
        assertTrue(AppHost.waitFor(() -> conversation.messages.size() == 3, WAIT));
        StoredMessage sent = conversation.messages.get(2);
        // The stored text is trimmed of the spaces typed around it.
        assertEquals("Yes, it is", sent.text);
        assertEquals(me.idNum, sent.userId);
        // My message shows as a "me" bubble at the end.
        assertTrue(AppHost.waitFor(() -> bubbles(chat).size() == 3 && bubbles(chat).get(2).equals("me: Yes, it is"), WAIT));

        store.sendMessage(bruno, guitar, "Great, see you at six");
        // The other side's reply arrives live and is appended after mine.
        assertTrue(AppHost.waitFor(() -> bubbles(chat).equals(Arrays.asList("you: Hello!", "you: Is it still available?",
                "me: Yes, it is", "you: Great, see you at six")), WAIT));
    }

    /** My item's page lists only the conversations about that item. */
    @Test
    public void myItemListsOnlyTheConversationsAboutIt() throws Exception {
        StoredUser me = user("Marta");
        StoredUser bruno = user("Bruno");
        StoredUser carla = user("Carla");
        StoredItem guitar = item(me, "Old guitar");
        StoredItem lamp = item(me, "Desk lamp");
        // Bruno's guitar conversation is made 60 seconds older than Carla's, so Carla's must come
        // first.
        backdate(store.sendMessage(bruno, guitar, "Guitar still there?"), 60);
        store.sendMessage(bruno, lamp, "Does the lamp work?");
        store.sendMessage(carla, guitar, "Best price for the guitar?");

        final MainActivityWithFooter home = AppHost.startHome();
        login(home, me);
        home.findViewById(R.id.action_profile).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains("Old guitar"), WAIT));
        clickRowWithText(home, "Old guitar");
        // Tapping the item row on the profile opens ItemMessagesActivity.
        Activity top = AppHost.follow(home);
        assertTrue(top instanceof ItemMessagesActivity);
        final ItemMessagesActivity itemMessages = (ItemMessagesActivity) top;
        assertTrue(AppHost.waitFor(() -> rows(itemMessages).size() == 2, WAIT));
        // The lamp conversation is left out; the two about the guitar are listed newest first.
        assertEquals(Arrays.asList("Best price for the guitar?", "Guitar still there?"), rows(itemMessages));
    }

    /** A reply typed into a message notification goes to that conversation through the API. */
    @Test
    public void replyFromANotificationIsSentToTheConversation() throws Exception {
        StoredUser me = user("Marta");
        StoredUser bruno = user("Bruno");
        final StoredConversation conversation = store.sendMessage(bruno, item(me, "Old guitar"), "Is it still available?");

        login(AppHost.startHome(), me);
        // The reply goes out as a broadcast to DirectReplyReceiver, as a notification's reply
        // action would send it.
        RuntimeEnvironment.getApplication().sendBroadcast(replyIntent(conversation.id, "Yes, come by tonight"));
        // The reply becomes the conversation's second message, sent as the logged-in user.
        assertTrue(AppHost.waitFor(() -> conversation.messages.size() == 2, WAIT));
        assertEquals("Yes, come by tonight", conversation.messages.get(1).text);
        assertEquals(me.idNum, conversation.messages.get(1).userId);
        assertEquals("Yes, come by tonight", conversation.lastMessage);
    }

    /**
     * A new FCM token goes to the API with the device's details; a push with a notification
     * payload that reaches the app in the background is shown as a notification.
     */
    @Test
    public void fcmTokenGoesToTheApiAndAPushIsShown() throws Exception {
        final StoredUser me = user("Marta");
        login(AppHost.startHome(), me);

        MiretraFirebaseMessagingService service = Robolectric.buildService(MiretraFirebaseMessagingService.class).create().get();
        // Called with a logged-in user, so the token is sent to the API.
        service.onNewToken("fcm-token-1");
        assertTrue(AppHost.waitFor(() -> me.pushToken != null, WAIT));
        // The store keeps the token as a JSON string with the token, the platform, the version and
        // the SDK level.
        JSONObject token = new JSONObject(me.pushToken);
        assertEquals("fcm-token-1", token.getString("token"));
        assertEquals("AND", token.getString("platform"));
        assertEquals("1.0", token.getString("version"));
        assertEquals(Build.VERSION.SDK_INT, token.getInt("sysVersion"));

        // The app is in the background: the messaging service shows the notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.miretra", android.os.Process.myPid(), null);
        // With this process marked as in the background, the messaging service is the one that
        // shows the notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // The title and body extras become the notification's title and text.
        push(pushIntent("push-1", true).putExtra("gcm.n.title", "New message").putExtra("gcm.n.body", "Bruno: is it still available?"));
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, with a content intent to open when tapped.
        assertTrue(AppHost.waitFor(() -> shadowOf(notifications).size() == 1, WAIT));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New message", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bruno: is it still available?", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shown.contentIntent);
    }

    /** Each host the deep-link handler routes opens its screen; an item link shows the item. */
    @Test
    public void deepLinksOpenTheScreensTheyName() throws Exception {
        StoredUser seller = user("Sara");
        StoredItem guitar = item(seller, "Old guitar");
        // Deep links carry the item's post id as a decimal string.
        String id = String.valueOf(guitar.postId);
        AppHost.startHome();

        // A null extra only checks which screen starts.
        assertOpens("miretra://main", MainActivityWithFooter.class, null, null);
        assertOpens("miretra://posting", MainActivityWithFooter.class, "openInPostAd", true);
        assertOpens("miretra://postinghome", MainActivityWithFooter.class, "openInPostAd", true);
        assertOpens("miretra://discover", MainActivityWithFooter.class, "openInBrowse", true);
        assertOpens("miretra://profile", MainActivityWithFooter.class, "openInProfile", true);
        assertOpens("miretra://recommendedusers", RecommendedUsersActivity.class, null, null);
        assertOpens("miretra://newsfeed", NewsfeedActivity.class, null, null);
        // Extras are compared with equals, so the type matters: tab_id must be the Integer 1, not
        // the string "1".
        assertOpens("miretra://likes", MessagesLikesTabActivity.class, "tab_id", 1);
        // Four hosts route alike: each opens the main screen with openInAd set to the id.
        for (String host : new String[]{"post", "item", "ownitem", "contact"}) {
            assertOpens("miretra://" + host + "/" + id, MainActivityWithFooter.class, "openInAd", id);
        }
        assertEquals(Intent.ACTION_SEARCH, assertOpens("miretra://list/sofa", MainActivityWithFooter.class, "query", "sofa").getAction());
        // The category id and the query are taken from the two path segments after the host.
        Intent category = assertOpens("miretra://listcategory/23/sofa", MainActivityWithFooter.class, "taxonomyID", "23");
        assertEquals("sofa", category.getStringExtra("query"));
        assertOpens("miretra://page/terms", NotificationsWithHTMLActivity.class, "page_id", "terms");
        assertOpens("miretra://user/" + seller.idNum, PublicProfileActivity.class, "user_id", String.valueOf(seller.idNum));
        assertOpens("miretra://conversation/abc123", FirestoreChatActivity.class, "conversation_id", "abc123");
        // Here the user id is expected as an int extra, unlike user_id above, which is a String.
        assertOpens("miretra://referredSignedUp/" + seller.idNum, ReferredSignedUpActivity.class, "userNumericId", (int) seller.idNum);
        assertOpens("miretra://sharegroup/" + id, ShareInGroupsActivity.class, "itemIdToShare", id);
        // These links open the main screen and set a preference flag for the banner they name.
        assertOpens("miretra://bannersell", MainActivityWithFooter.class, null, null);
        assertTrue(PreferencesManager.INSTANCE.read().getBoolean("bannersell", false));
        assertOpens("miretra://promohome/invite", MainActivityWithFooter.class, null, null);
        assertTrue(PreferencesManager.INSTANCE.read().getBoolean("showInviteBanner", false));
        // The web form of an item link skips the main screen and opens DisplayAdActivity directly.
        assertOpens("https://miretra.com/item/" + id, DisplayAdActivity.class, "postId", id);

        // Followed to the end, an item link shows the item.
        HandleUriActivity handler = AppHost.launch(HandleUriActivity.class, view("miretra://item/" + id));
        assertTrue(AppHost.waitFor(() -> shadowOf(handler).peekNextStartedActivity() != null, WAIT));
        final Activity top = AppHost.follow(handler);
        assertTrue(top instanceof DisplayAdActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(top).contains("Old guitar"), WAIT));
    }

    /** The news feed, opened by its deep link, lists the Leanplum inbox newest first; a tap reads one. */
    @Test
    public void newsfeedListsTheLeanplumInbox() throws Exception {
        long now = System.currentTimeMillis();
        // 86400000 ms is one day and 60000 ms one minute, so message "2##1" is the newer one and
        // the only unread one.
        seedLeanplumInbox(inboxMessage("1##1", "Spring sale", now - 86400000L, true),
                inboxMessage("2##1", "New bikes near you", now - 60000L, false));
        AppHost.startHome();

        HandleUriActivity handler = AppHost.launch(HandleUriActivity.class, view("miretra://newsfeed"));
        assertTrue(AppHost.waitFor(() -> shadowOf(handler).peekNextStartedActivity() != null, WAIT));
        Activity top = AppHost.follow(handler);
        assertTrue(top instanceof NewsfeedActivity);
        final RecyclerView list = top.findViewById(R.id.newsfeed_list);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2, WAIT));
        // Newest first: the minute-old message sits above the day-old one.
        assertEquals("New bikes near you", ((TextView) list.getChildAt(0).findViewById(R.id.newsfeed_message_title)).getText().toString());
        assertEquals("Spring sale", ((TextView) list.getChildAt(1).findViewById(R.id.newsfeed_message_title)).getText().toString());

        // Only one of the two seeded messages is unread.
        assertEquals(1, Leanplum.getInbox().unreadCount());
        // Tapping the top row reads "2##1" and brings the unread count to zero.
        list.getChildAt(0).performClick();
        assertTrue(Leanplum.getInbox().messageForId("2##1").isRead());
        assertEquals(0, Leanplum.getInbox().unreadCount());
    }

    /** The install referrer's UTM fields are reported as the "install" event. */
    @Test
    public void installReferrerIsReportedAsAnInstallEvent() throws Exception {
        AppHost.startHome();
        // The referrer is percent-encoded: %3D is "=" and %26 is "&", so the three UTM fields
        // arrive as source=google, medium=cpc and campaign=spring.
        RuntimeEnvironment.getApplication().sendBroadcast(referrerIntent(
                "utm_source%3Dgoogle%26utm_medium%3Dcpc%26utm_campaign%3Dspring"));
        AppHost.idle(200);
        List<String> install = installEvents();
        assertEquals(1, install.size());
        // The event parameters name each field without its utm_ prefix.
        assertTrue(install.get(0).contains("campaign=spring"));
        assertTrue(install.get(0).contains("source=google"));
        assertTrue(install.get(0).contains("medium=cpc"));
    }

    // ---------------------------------------------------------------------------------------
    // Rules and error paths

    /** Logged out the inbox asks to sign in; an empty inbox offers to sell. */
    @Test
    public void inboxAsksToSignInWhenLoggedOutAndOffersToSellWhenEmpty() throws Exception {
        StoredUser me = user("Marta");
        final MainActivityWithFooter home = AppHost.startHome();
        home.findViewById(R.id.action_messages).performClick();
        // Logged out, the inbox shows the sign-in view and disables its pull to refresh.
        AppHost.idle(300);
        final View inbox = messages(home);
        final View notLogged = inbox.findViewById(R.id.not_logged_view);
        assertEquals(View.VISIBLE, notLogged.getVisibility());
        assertFalse(inbox.findViewById(R.id.swipe_refresh).isEnabled());

        inbox.findViewById(R.id.btn_signin).performClick();
        Activity top = AppHost.follow(home);
        assertTrue(top instanceof MiretraLoginActivity);
        // The login is done from the login screen on top, the one the sign-in button opened.
        login(top, me);
        // Once logged in, the sign-in view hides, and since Marta has no conversations the empty
        // view shows.
        assertTrue(AppHost.waitFor(() -> notLogged.getVisibility() == View.GONE
                && inbox.findViewById(R.id.empty_message_list).getVisibility() == View.VISIBLE, WAIT));

        inbox.findViewById(R.id.btn_post_item).performClick();
        Intent sell = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivityWithFooter.class.getName(), sell.getComponent().getClassName());
        // The empty view's button reopens the main screen with openInPostAd set.
        assertTrue(sell.getBooleanExtra("openInPostAd", false));
    }

    /**
     * A user who must verify is sent to verification before the chat; an empty text is not
     * sent; a message the API refuses is given back; after blocking, the chat is read-only.
     */
    @Test
    public void chatIsGatedSkipsEmptyTextsKeepsRefusedOnesAndTurnsReadOnlyWhenBlocked() throws Exception {
        StoredUser me = user("Marta");
        final StoredUser bruno = user("Bruno");
        final StoredConversation conversation = store.sendMessage(bruno, item(me, "Old guitar"), "Hello!");
        // With this flag set for Marta, tapping a conversation starts PreIdVerificationActivity
        // before any chat.
        store.setForceIdentity(me, 1);

        final MainActivityWithFooter home = AppHost.startHome();
        login(home, me);
        home.findViewById(R.id.action_messages).performClick();
        // The row becomes clickable only after its item and user have loaded.
        assertTrue(AppHost.waitFor(() -> !rows(home).isEmpty() && row(home, 0).hasOnClickListeners(), WAIT));
        row(home, 0).performClick();
        Intent verification = shadowOf(home).getNextStartedActivity();
        assertEquals(PreIdVerificationActivity.class.getName(), verification.getComponent().getClassName());
        // Only the verification screen was started; the chat waits for its result.
        assertNull(shadowOf(home).peekNextStartedActivity());
        // Once verified, the chat opens.
        shadowOf(home).receiveResult(verification, Activity.RESULT_OK, null);
        Activity top = AppHost.follow(home);
        assertTrue(top instanceof FirestoreChatActivity);
        final FirestoreChatActivity chat = (FirestoreChatActivity) top;
        assertTrue(AppHost.waitFor(() -> bubbles(chat).size() == 1, WAIT));

        final EditText input = chat.findViewById(R.id.chat_message_input);
        // A spaces-only text is dropped before any API call, so the store keeps its single
        // message.
        input.setText("   ");
        chat.findViewById(R.id.chat_send_button).performClick();
        AppHost.idle(300);
        assertEquals(1, conversation.messages.size());

        // Bruno blocking Marta in the store makes the API refuse her next message.
        bruno.blocked.add(me.idNum);
        input.setText("Still there?");
        chat.findViewById(R.id.chat_send_button).performClick();
        // The refused text goes back into the input, and a toast is shown.
        assertTrue(AppHost.waitFor(() -> "Still there?".equals(input.getText().toString()), WAIT));
        assertEquals(chat.getString(R.string.MYSQ1F), ShadowToast.getTextOfLatestToast());
        assertEquals(1, conversation.messages.size());
        // Clearing Bruno's block keeps only the block that Marta sets below.
        bruno.blocked.clear();

        MenuItem block = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_block);
        // The toolbar's block item opens a confirmation dialog, answered yes on the next line.
        assertTrue(chat.onOptionsItemSelected(block));
        ShadowDialog.getLatestDialog().findViewById(R.id.block_user_dialog_yes).performClick();
        // Blocking records Bruno in Marta's blocked set and hides the chat input in favour of the
        // blocked view.
        assertTrue(AppHost.waitFor(() -> me.blocked.contains(bruno.idNum)
                && chat.findViewById(R.id.chat_input_layout).getVisibility() == View.GONE, WAIT));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_blocked_view).getVisibility());
    }

    /**
     * An empty notification reply is not sent; a token is not sent while logged out; a
     * data-only push shows nothing and reaches the app's handler.
     */
    @Test
    public void emptyRepliesLoggedOutTokensAndDataPushesSendAndShowNothing() throws Exception {
        StoredUser me = user("Marta");
        StoredUser bruno = user("Bruno");
        final StoredConversation conversation = store.sendMessage(bruno, item(me, "Old guitar"), "Hello!");
        MainActivityWithFooter home = AppHost.startHome();

        MiretraFirebaseMessagingService service = Robolectric.buildService(MiretraFirebaseMessagingService.class).create().get();
        // No one is logged in yet, so the new token must not reach the API.
        service.onNewToken("fcm-token-2");
        AppHost.idle(300);
        // Neither a taken call ("PUT users/me -> 200") nor a refused one ("PUT /v1/users/me -> 401").
        assertFalse(apiCalls(), apiCalls().matches("(?s).*PUT (/v1/)?users/me.*"));

        login(home, me);
        // A reply of spaces only, now with a user logged in: no message is stored and no POST for
        // the conversation is logged.
        RuntimeEnvironment.getApplication().sendBroadcast(replyIntent(conversation.id, "  "));
        AppHost.idle(300);
        assertEquals(1, conversation.messages.size());
        assertFalse(apiCalls().contains("POST conversations/" + conversation.id));

        // Without the notification flag the push is data only; the service logs its data payload
        // and posts no notification.
        push(pushIntent("push-2", false).putExtra("openInAd", "5001"));
        assertTrue(AppHost.waitFor(() -> logged(MiretraFirebaseMessagingService.TAG, "Message data payload: {openInAd=5001}"), WAIT));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * An unknown host or a link without its id opens the main screen; an app-indexing link
     * is routed as its web link; a chat link needs a user.
     */
    @Test
    public void deepLinksFallBackToTheMainScreenAndNeedAUserForAChat() throws Exception {
        AppHost.startHome();

        Intent unknown = assertOpens("miretra://nowhere/1", MainActivityWithFooter.class, null, null);
        // An unknown host starts the main screen with no extras at all.
        assertTrue(unknown.getExtras() == null || unknown.getExtras().isEmpty());
        Intent noId = assertOpens("miretra://item", MainActivityWithFooter.class, null, null);
        // An item link without its id segment also falls back to the main screen, without
        // openInAd.
        assertFalse(noId.hasExtra("openInAd"));

        // openLink, unlike assertOpens, skips the resolve check; the app-indexing URI is routed
        // like its https item link.
        Intent indexed = openLink("android-app://com.miretra/https/miretra.com/item/5001");
        assertEquals(DisplayAdActivity.class.getName(), indexed.getComponent().getClassName());
        assertEquals("5001", indexed.getStringExtra("postId"));

        // setUp cleared any login, so the chat link has no user here.
        HandleUriActivity handler = AppHost.launch(HandleUriActivity.class, view("miretra://conversation/abc123"));
        assertTrue(AppHost.waitFor(() -> shadowOf(handler).peekNextStartedActivity() != null, WAIT));
        Activity chat = AppHost.follow(handler);
        // Without a user the chat screen opens and finishes at once.
        assertTrue(chat instanceof FirestoreChatActivity && chat.isFinishing());
    }

    /**
     * A link opened from another app keeps its UTM fields while the app it opens is shown;
     * its source goes when the user leaves the app.
     */
    @Test
    public void linkUtmsAreKeptUntilTheAppIsLeft() throws Exception {
        // The link's query carries the UTM fields; assertOpens gives back the intent the handler
        // started.
        Intent main = assertOpens("miretra://main?utm_source=newsletter&utm_campaign=spring", MainActivityWithFooter.class, null, null);
        // Launching the main screen with that intent stores its UTM fields in the preferences.
        AppHost.launch(MainActivityWithFooter.class, main);
        assertEquals("newsletter", PreferencesManager.INSTANCE.read().getString("utm_source", null));
        assertEquals("spring", PreferencesManager.INSTANCE.read().getString("utm_campaign", null));

        // Leaving the app removes the stored utm_source.
        AppHost.leave();
        assertNull(PreferencesManager.INSTANCE.read().getString("utm_source", null));
    }

    /** No referrer reports nothing; a referrer without UTM fields reports a bare install. */
    @Test
    public void installReferrerWithoutUtmFieldsIsReportedBare() throws Exception {
        AppHost.startHome();
        // Without a referrer extra no install event is logged.
        RuntimeEnvironment.getApplication().sendBroadcast(referrerIntent(null));
        AppHost.idle(200);
        assertTrue(installEvents().isEmpty());
        // A referrer with no UTM field ("gclid=abc123" once decoded) still logs an install, with
        // empty parameters.
        RuntimeEnvironment.getApplication().sendBroadcast(referrerIntent("gclid%3Dabc123"));
        AppHost.idle(200);
        assertEquals(Collections.singletonList("{}"), installEvents());
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /** A message notification's reply, as the system hands it to DirectReplyReceiver. */
    private static Intent replyIntent(String conversationId, String text) {
        // Explicit to DirectReplyReceiver, with messageId holding the conversation id, not a
        // message id.
        Intent reply = new Intent(RuntimeEnvironment.getApplication(), DirectReplyReceiver.class);
        reply.putExtra("messageId", conversationId);
        Bundle results = new Bundle();
        results.putCharSequence("reply", text);
        // Puts the typed text under the "reply" key, the way RemoteInput results reach a
        // notification's reply action.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("reply").build()}, reply, results);
        return reply;
    }

    /** An FCM message as the platform broadcasts it to the app; with or without a notification payload. */
    private static Intent pushIntent(String messageId, boolean notification) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.miretra");
        // A high-priority message: the receiver starts the messaging service directly.
        push.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        push.putExtra("google.message_id", messageId);
        push.putExtra("from", "1234567890");
        // "gcm.n.e" set to "1" marks a notification payload; without it the push is data only.
        if (notification) {
            push.putExtra("gcm.n.e", "1");
        }
        return push;
    }

    /**
     * Broadcasts the push; the app's FCM receiver starts its messaging service, which the host
     * then runs.
     */
    private static void push(Intent push) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing first means only the services this push starts are scanned below.
        application.clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // The pause lets the FCM receiver handle the broadcast and start its service.
        AppHost.idle(100);
        Intent started;
        while ((started = application.getNextStartedService()) != null) {
            // Only the MESSAGING_EVENT start runs the messaging service; other starts are skipped.
            if ("com.google.firebase.MESSAGING_EVENT".equals(started.getAction())) {
                // Builds the service with the started intent and runs one start command, with
                // flags 0 and start id 1.
                Robolectric.buildService(MiretraFirebaseMessagingService.class, started).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("The push did not start the messaging service");
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Opens {@code uri} as the system does (it must resolve to HandleUriActivity) and checks the
     * screen it starts and one of that intent's extras; gives the intent.
     */
    private static Intent assertOpens(String uri, Class<? extends Activity> screen, String extra, Object value) throws Exception {
        Intent view = view(uri);
        // Checks the manifest first: the link must resolve to HandleUriActivity, as the system
        // would choose.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertNotNull(uri, resolved);
        assertEquals(uri, HandleUriActivity.class.getName(), resolved.activityInfo.name);
        Intent started = openLink(uri);
        assertEquals(uri, screen.getName(), started.getComponent().getClassName());
        if (extra != null) {
            // Object equality, so value must have the same type as the extra.
            assertEquals(uri, value, started.getExtras().get(extra));
        }
        return started;
    }

    /** Opens {@code uri} in HandleUriActivity; gives the intent it starts. */
    private static Intent openLink(String uri) throws Exception {
        final HandleUriActivity handler = AppHost.launch(HandleUriActivity.class, view(uri));
        // peekNextStartedActivity waits without taking the intent, so getNextStartedActivity below
        // can still take it.
        assertTrue(uri, AppHost.waitFor(() -> shadowOf(handler).peekNextStartedActivity() != null, WAIT));
        return shadowOf(handler).getNextStartedActivity();
    }

    /**
     * Plays the device's launcher: a home screen whose badge receiver takes ShortcutBadger's
     * broadcasts.
     */
    private static void installLauncherWithBadges() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        // A home activity with MAIN, HOME and DEFAULT, so the package manager finds a launcher.
        packages.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(home, homeFilter);
        ComponentName badges = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // The receiver is registered for the badge action, so the badge broadcasts find a
        // receiver.
        packages.addReceiverIfNotPresent(badges);
        packages.addIntentFilterForReceiver(badges, new IntentFilter(BADGE_ACTION));
    }

    /** The count of the last badge broadcast for this app, or null. */
    private static Integer launcherBadge() {
        Integer count = null;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Loops over all broadcasts sent so far; each match overwrites count, so the last one
            // wins.
            if (BADGE_ACTION.equals(broadcast.getAction())
                    && "com.miretra".equals(broadcast.getStringExtra("badge_count_package_name"))) {
                // -1 if a matching broadcast carries no count.
                count = broadcast.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    /** The API calls answered so far, as "METHOD path" lines. */
    private static String apiCalls() {
        StringBuilder calls = new StringBuilder();
        // Each message the local API logs under "ApiServer" becomes one line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApiServer")) {
            calls.append(item.msg).append('\n');
        }
        return calls.toString();
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Exact match only; a message that merely contains the text does not count.
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static Object inboxMessage(String id, String title, long delivered, boolean read) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("Title", title);
        Map<String, Object> json = new HashMap<>();
        json.put("messageData", data);
        json.put("deliveryTimestamp", delivered);
        json.put("isRead", read);
        // Builds the message through the SDK's private static factory; invoke gets null as its
        // target since the method is static.
        Method create = LeanplumInboxMessage.class.getDeclaredMethod("createFromJsonMap", String.class, Map.class);
        create.setAccessible(true);
        return create.invoke(null, id, json);
    }

    /** Puts the messages into the Leanplum inbox, as the SDK does with its server's answer. */
    private static void seedLeanplumInbox(Object... messages) throws Exception {
        Map<String, Object> byId = new HashMap<>();
        int unread = 0;
        for (Object message : messages) {
            // Messages are keyed by id, so a repeated id keeps only the last one.
            byId.put(((LeanplumInboxMessage) message).getMessageId(), message);
            // The unread count is the number of messages not marked read: 1 for the two in the
            // news-feed test.
            unread += ((LeanplumInboxMessage) message).isRead() ? 0 : 1;
        }
        Method update = LeanplumInbox.class.getDeclaredMethod("update", Map.class, int.class, boolean.class);
        update.setAccessible(true);
        // Calls the inbox's private update with the messages, the unread count and false.
        update.invoke(Leanplum.getInbox(), byId, unread, false);
    }

    private static Intent referrerIntent(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.miretra");
        // A null referrer leaves the extra out entirely, rather than putting a null into it.
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        return intent;
    }

    /** The parameters of each "install" event the trackers sent to Leanplum. */
    private static List<String> installEvents() {
        List<String> events = new ArrayList<>();
        String event = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LeanplumTracker.class.getName())) {
            // The tracker logs the event name on one line and its parameters on the next; the name
            // is kept to label the following parameter line.
            if (item.msg.startsWith("Evento trackeado: ")) {
                event = item.msg.substring("Evento trackeado: ".length());
            } else if (item.msg.startsWith("Parametros: ") && "install".equals(event)) {
                events.add(item.msg.substring("Parametros: ".length()));
            }
        }
        return events;
    }

    private StoredUser user(String name) {
        users++;
        // The counter and System.nanoTime() make each e-mail unique, e.g.
        // "marta.3.<nanos>@example.com", even with the same name in one store.
        return store.addUser(name, "Test", name.toLowerCase() + "." + users + "." + System.nanoTime() + "@example.com");
    }

    private StoredItem item(StoredUser seller, String title) {
        // Every test item gets the same price, currency, position and last argument; only the
        // seller and the title vary.
        return store.addItem(seller, title, "90", "EUR", 38.7230, -9.1400, 1511);
    }

    /** Makes the conversation {@code seconds} older, in the store and in both users' Firestore rows. */
    private static void backdate(StoredConversation conversation, long seconds) {
        // The store's date is changed in place, then written to each side's Firestore row, so both
        // users' lists see the new order.
        conversation.dateUpdated -= seconds;
        for (long userId : new long[]{conversation.buyerId, conversation.sellerId}) {
            FirebaseFirestore.getInstance().document("userConversations/" + userId + "/conversations/" + conversation.id)
                    .update(Collections.<String, Object>singletonMap("dateUpdated", conversation.dateUpdated));
        }
    }

    /** Logs in as {@code user} through the app's login manager (see {@link Login#as}). */
    private static void login(Activity top, StoredUser user) throws Exception {
        assertTrue(Login.as(top, user.email));
        // Also checks the manager now holds this user's numeric id.
        assertEquals(String.valueOf(user.idNum), Login.manager().getUserNumericID());
    }

    /** Logs in, opens the messages tab and taps the first conversation; gives the chat. */
    private FirestoreChatActivity openChatFromInbox(StoredUser me) throws Exception {
        final MainActivityWithFooter home = AppHost.startHome();
        login(home, me);
        home.findViewById(R.id.action_messages).performClick();
        // A row opens its chat once its item and user are known.
        assertTrue(AppHost.waitFor(() -> !rows(home).isEmpty() && row(home, 0).hasOnClickListeners(), WAIT));
        row(home, 0).performClick();
        Activity top = AppHost.follow(home);
        assertTrue(top instanceof FirestoreChatActivity);
        return (FirestoreChatActivity) top;
    }

    /** The conversation list's screen (other screens of the home use some of its ids too). */
    private static View messages(Activity activity) {
        return activity.findViewById(R.id.messages_coordinator_layout);
    }

    /** The conversation rows' last messages, top to bottom. */
    private static List<String> rows(Activity activity) {
        View messages = messages(activity);
        // Gives an empty list when the messages screen is not shown, so polling with waitFor goes
        // on instead of failing.
        RecyclerView list = messages == null ? null : (RecyclerView) messages.findViewById(R.id.message_list);
        List<String> rows = new ArrayList<>();
        // Only the children laid out on screen are read, from top to bottom.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.message_last_message)).getText().toString());
        }
        return rows;
    }

    private static View row(Activity activity, int index) {
        RecyclerView list = messages(activity).findViewById(R.id.message_list);
        // The index counts on-screen children, not adapter positions.
        return list.getChildAt(index);
    }

    /** The chat's bubbles top to bottom, as "me: text" or "you: text". */
    private static List<String> bubbles(Activity chat) {
        ListView list = chat.findViewById(R.id.listview);
        List<String> bubbles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View bubble = list.getChildAt(i);
            // A bubble counts as mine when its "me" layout is visible, and as the other side's
            // otherwise.
            if (bubble.findViewById(R.id.message_me_layout).getVisibility() == View.VISIBLE) {
                bubbles.add("me: " + ((TextView) bubble.findViewById(R.id.message_me_text)).getText());
            } else {
                bubbles.add("you: " + ((TextView) bubble.findViewById(R.id.message_you_text)).getText());
            }
        }
        return bubbles;
    }

    /** Clicks the list row (a RecyclerView's child) that shows {@code text}. */
    private static void clickRowWithText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(view);
        ViewParent parent = view.getParent();
        // Climbs from the matching text view to the RecyclerView's direct child, the row that
        // holds the click listener.
        while (!(parent instanceof RecyclerView)) {
            view = (View) parent;
            parent = view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped, so only visible text can match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order; the first exact match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
