/*
 * Part of the local stand-in for the app's own backend (which can't be had): the in-memory data
 * that the loopback REST API and the loopback search service share, with a plain Java API for
 * tests to seed and inspect it.
 */
package com.miretra.standin;

import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Users, items, likes, follows, blocks, saved searches, conversations, payments, reports, group
 * shares, pages and sessions of the local backend. Every public method locks the store, as the servers do while
 * they answer one request. Conversations, messages and the per-user flags the app reads from
 * Firestore are written into the Firestore stand-in as they change:
 * {@code users/{id_num}} ({@code forceIdentity}, {@code UserStatus}),
 * {@code userConversations/{id_num}/conversations/{conversationId}} (one per participant),
 * {@code conversations/{conversationId}} and {@code conversations/{conversationId}/messages/{messageId}}.
 */
public class BackendStore {

    private static final String TAG = "BackendStore";

    /** Items not bumped or reposted for this long show as expired (status 4). */
    static final long EXPIRY_SECONDS = 30L * 24 * 3600;
    /** An online item can be bumped once this long has passed since its last bump or posting. */
    static final long BUMP_INTERVAL_SECONDS = 24L * 3600;

    /** One account. Public fields, so tests can read and change them directly. */
    public static class StoredUser {
        public long idNum;
        public String id;
        public String name = "";
        public String surname = "";
        public String email;
        /** Verified phone number (set by an Account Kit login or verification with a phone). */
        public String phone;
        public String facebookId;
        public String photo;
        public String bio;
        public String website;
        public String locationDescription;
        public String country;
        public String language;
        /** The Firebase messaging token JSON the app sends with PUT users/me. */
        public String pushToken;
        public boolean showPhone;
        public boolean manualAccount;
        public int gender;
        public int identityConfirmed;
        public int hideLocation;
        public int professional;
        public Long dateOfBirth;
        public long memberSince;
        public Double latitude;
        public Double longitude;
        public int notificationSoundOn = 1;
        public int emailNewsletter = 1;
        public int emailWeeklyDigest = 1;
        public int emailOnNewMessage = 1;
        public int emailActivities = 1;
        public int notificationActivities = 1;
        /** 1 active; 8 or 9 suspended (the app logs such a user out). */
        public int userStatus = 1;
        /** 0 none, 1 phone, 2 identity verification required before contacting. */
        public int forceIdentity;
        public final Set<Long> following = new LinkedHashSet<>();
        public final Set<Long> closeFriends = new LinkedHashSet<>();
        public final Set<Long> blocked = new LinkedHashSet<>();
        public final Map<String, String> userData = new HashMap<>();
    }

    /** One item for sale. */
    public static class StoredItem {
        public long postId;
        public String id;
        public long sellerId;
        public String title = "";
        public String description = "";
        /** As the seller typed it; "0" means negotiable. */
        public String price = "0";
        public String currency = "EUR";
        public Double oldPrice;
        /** Hashes of the photos kept by {@link #addPhoto(byte[])}. */
        public final List<String> photos = new ArrayList<>();
        public float imageRatio = 1f;
        public double latitude;
        public double longitude;
        public String country;
        public String regionName;
        public String subregionName;
        public String cityName;
        /** 1 online, 0 and 8 online too, 2 rejected, 3 sold, 4 to 6 expired. */
        public int statusId = 1;
        public String statusReason;
        public long dateCreate;
        /** Last posting or bump, epoch seconds. */
        public long dateUpdate;
        public int taxonomyId = 1;
        /** field1..field10 of the category's attributes. */
        public final Map<String, Object> fields = new HashMap<>();
        public Long brandId;
        public Long modelId;
        public boolean stripeEnabled;
        public long views;
        public long impressions;
        /** Times the seller's phone number was given for this item (GET items/{id}/phone). */
        public long calls;
        /** A featured item: the own-items grid shows it with a highlight. */
        public boolean featured;
        /** Address the item was posted from. */
        public String ip;
        public double likeOffer;
        public long offerDateCreate;
        public boolean deleted;
    }

    /** A like of a buyer on an item, with the seller's counter-offer once made. */
    public static class StoredLike {
        public long id;
        public long postId;
        public long userId;
        public double counteroffer;
        /** 0 a plain like, 1 the seller made a counter-offer. */
        public int type;
        public long date;
    }

    /** One chat message. */
    public static class StoredMessage {
        public String id;
        public long userId;
        public String text;
        public int type = 1;
        public long dateMillis;
    }

    /** A conversation between a buyer and the seller of one item. */
    public static class StoredConversation {
        public String id;
        public long postId;
        public long buyerId;
        public long sellerId;
        public final List<StoredMessage> messages = new ArrayList<>();
        public final Set<Long> starredBy = new LinkedHashSet<>();
        public final Set<Long> unreadFor = new LinkedHashSet<>();
        public String lastMessage = "";
        public long dateUpdated;
    }

    /** A saved search of one user. */
    public static class StoredSavedSearch {
        public int id;
        public long userId;
        public String countryId;
        public String name;
        public String keyword;
        public int categoryId = 1;
        public Integer priceMin;
        public Integer priceMax;
        public int professional = -1;
        public Double latitude;
        public Double longitude;
        public int radius = 50000;
        public int viewmode = 1;
        public int order = 1;
        public long created;
        /** When the user last opened it; later postings count as new results. */
        public long lastViewed;
        /** The newest item id when the user last opened it. */
        public long lastSeenPostId;
    }

    /** A payment for an item. */
    public static class StoredPayment {
        public long id;
        public long postId;
        public long buyerId;
        public long sellerId;
        public double amount;
        public String currency;
        public String token;
        /** The paying card as its token gave it (brand as Stripe names it, e.g. "Visa"). */
        public String cardBrand;
        public String cardCountry;
        public String cardLast4;
        /** "pass" when the card's security code came with its token, else null. */
        public String cardCvcCheck;
        /** "pending" until the sale completes, then "completed". */
        public String status = "pending";
        public long date;
    }

    /** A card token issued by the Stripe stand-in; POST payments takes each one once. */
    public static class StoredCardToken {
        public String id;
        public String brand;
        public String country;
        public String last4;
        public int expMonth;
        public int expYear;
        public String name;
        public String addressZip;
        /** "pass" when the security code came and was well formed, null when none came. */
        public String cvcCheck;
        public long created;
        public boolean used;
    }

    /** A report on a user or an item. */
    public static class StoredReport {
        /** "user" or "item". */
        public String target;
        public String targetId;
        public long reporterId;
        public String reason;
        public String notes;
        public String conversationId;
        public long date;
    }

    /** An item shared into a Facebook group by a user (POST items/{id}/share). */
    public static class StoredShare {
        public long postId;
        public long userId;
        public String groupId;
        public long date;
    }

    /** A page of HTML (GET pages/{id}), such as the ones notifications and deep links open. */
    public static class StoredPage {
        public String id;
        public String title;
        public String content;
    }

    /** A curated collection of items. */
    public static class StoredCollection {
        public int id;
        public String name;
        public String description;
        public String banner;
        public final List<Long> postIds = new ArrayList<>();
        public final List<Long> featuredPostIds = new ArrayList<>();
    }

    final Map<Long, StoredUser> users = new LinkedHashMap<>();
    final Map<Long, StoredItem> items = new LinkedHashMap<>();
    final Map<Long, StoredLike> likes = new LinkedHashMap<>();
    final Map<String, StoredConversation> conversations = new LinkedHashMap<>();
    final Map<Integer, StoredSavedSearch> savedSearches = new LinkedHashMap<>();
    final Map<Long, StoredPayment> payments = new LinkedHashMap<>();
    final Map<String, StoredCardToken> cardTokens = new LinkedHashMap<>();
    final Map<Integer, StoredCollection> collections = new LinkedHashMap<>();
    final List<StoredReport> reports = new ArrayList<>();
    final List<StoredShare> shares = new ArrayList<>();
    final Map<String, StoredPage> pages = new LinkedHashMap<>();
    final List<Map<String, String>> searchLogs = new ArrayList<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, byte[]> photoFiles = new HashMap<>();
    final Map<Integer, Integer> taxonomyParents = new HashMap<>();

    private long nextUserId = 1001;
    private long nextPostId = 5001;
    private long nextLikeId = 1;
    private int nextSavedSearchId = 1;
    private long nextPaymentId = 1;
    private long hexCounter = 1;
    private final SecureRandom random = new SecureRandom();

    /** The place the backend reports for an address (ip2location, search "via IP"). */
    double positionLatitude = 38.7223;
    double positionLongitude = -9.1393;

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** A 24-hex id, unique in this process. */
    String newHexId() {
        return String.format("%08x%016x", now(), hexCounter++);
    }

    // ---------------------------------------------------------------------------------------
    // Public API for tests and the start command

    /** Sets the place reported for any address and used by searches "via IP". */
    public synchronized void setPosition(double latitude, double longitude) {
        positionLatitude = latitude;
        positionLongitude = longitude;
    }

    /** Creates a user with a unique e-mail (may be null) and writes its flags to Firestore. */
    public synchronized StoredUser addUser(String name, String surname, String email) {
        StoredUser u = new StoredUser();
        u.idNum = nextUserId++;
        u.id = newHexId();
        u.name = name == null ? "" : name;
        u.surname = surname == null ? "" : surname;
        u.email = email;
        u.memberSince = now();
        users.put(u.idNum, u);
        writeUserFlags(u);
        return u;
    }

    /** The user by its string id or numeric id, or null. */
    public synchronized StoredUser findUser(String id) {
        if (id == null) {
            return null;
        }
        for (StoredUser u : users.values()) {
            if (id.equals(u.id) || id.equals(String.valueOf(u.idNum))) {
                return u;
            }
        }
        return null;
    }

    /** The user with that e-mail (case ignored) or verified phone, or null. */
    public synchronized StoredUser findUserByEmailOrPhone(String value) {
        for (StoredUser u : users.values()) {
            if ((u.email != null && u.email.equalsIgnoreCase(value)) || value.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** A new session key for the user, as login answers it in adoos_session. */
    public synchronized String newSession(StoredUser u) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        sessions.put(key.toString(), u.idNum);
        return key.toString();
    }

    /** Sets the account status (8 or 9 suspends) and writes it to Firestore users/{id_num}. */
    public synchronized void setUserStatus(StoredUser u, int status) {
        u.userStatus = status;
        writeUserFlags(u);
    }

    /** Sets the verification level required (0 none, 1 phone, 2 identity), written to Firestore. */
    public synchronized void setForceIdentity(StoredUser u, int level) {
        u.forceIdentity = level;
        writeUserFlags(u);
    }

    /**
     * Sets the Realtime Database flag /user/{id_num}/config/forcePhone that the app reads at the
     * main screen (true asks the user to verify a phone).
     */
    public synchronized void setForcePhone(StoredUser u, boolean force) {
        try {
            FirebaseDatabase.getInstance().getReference("/user/" + u.idNum + "/config/forcePhone").setValue(force);
        } catch (RuntimeException e) {
            Log.e(TAG, "Realtime Database write failed", e);
        }
    }

    /** Keeps a photo (JPEG or PNG bytes) and gives its hash, to put in {@link StoredItem#photos}. */
    public synchronized String addPhoto(byte[] bytes) {
        String hash = md5(bytes);
        photoFiles.put(hash, bytes);
        return hash;
    }

    /** Makes {@code parent} the parent category of {@code child} (1 is the root). */
    public synchronized void setTaxonomyParent(int child, int parent) {
        taxonomyParents.put(child, parent);
    }

    /**
     * Posts an online item for the seller, now, with one plain photo drawn for it and no posting
     * address (so the app's "posted from my address" search clause doesn't match it).
     */
    public synchronized StoredItem addItem(StoredUser seller, String title, String price, String currency,
                                           double latitude, double longitude, int taxonomyId) {
        StoredItem item = newItem(seller, null);
        item.title = title;
        item.price = price;
        item.currency = currency;
        item.latitude = latitude;
        item.longitude = longitude;
        item.taxonomyId = taxonomyId;
        item.photos.add(addPhoto(drawPhoto(title)));
        return item;
    }

    /** The item by its string id or numeric id (deleted ones included), or null. */
    public synchronized StoredItem findItem(String id) {
        if (id == null) {
            return null;
        }
        for (StoredItem i : items.values()) {
            if (id.equals(i.id) || id.equals(String.valueOf(i.postId))) {
                return i;
            }
        }
        return null;
    }

    /** {@code follower} follows {@code followed}. */
    public synchronized void follow(StoredUser follower, StoredUser followed) {
        follower.following.add(followed.idNum);
    }

    /** {@code user} likes {@code item}, as a like sent from the app (POST likes) stores it. */
    public synchronized StoredLike addLike(StoredUser user, StoredItem item) {
        StoredLike like = new StoredLike();
        like.id = likes.isEmpty() ? 1 : Collections.max(likes.keySet()) + 1;
        like.postId = item.postId;
        like.userId = user.idNum;
        like.date = now();
        likes.put(like.id, like);
        return like;
    }

    /** The buyer sends a message about the item (starting the conversation if needed). */
    public synchronized StoredConversation sendMessage(StoredUser buyer, StoredItem item, String text) {
        StoredConversation c = conversationFor(item, buyer);
        addMessage(c, buyer.idNum, text, 1);
        return c;
    }

    /** Adds a collection of items, listed by GET collections. */
    public synchronized StoredCollection addCollection(String name, String description, StoredItem... members) {
        StoredCollection c = new StoredCollection();
        c.id = collections.size() + 1;
        c.name = name;
        c.description = description;
        for (StoredItem i : members) {
            c.postIds.add(i.postId);
        }
        collections.put(c.id, c);
        return c;
    }

    /** Adds (or replaces) the page served at pages/{id}. */
    public synchronized StoredPage addPage(String id, String title, String content) {
        StoredPage page = new StoredPage();
        page.id = id;
        page.title = title;
        page.content = content;
        pages.put(id, page);
        return page;
    }

    public synchronized List<StoredUser> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized List<StoredItem> items() {
        return new ArrayList<>(items.values());
    }

    public synchronized List<StoredLike> likes() {
        return new ArrayList<>(likes.values());
    }

    public synchronized List<StoredConversation> conversations() {
        return new ArrayList<>(conversations.values());
    }

    public synchronized List<StoredSavedSearch> savedSearches() {
        return new ArrayList<>(savedSearches.values());
    }

    public synchronized List<StoredPayment> payments() {
        return new ArrayList<>(payments.values());
    }

    /** Records a pending payment of the buyer for the item, now (no card; tests may set one). */
    public synchronized StoredPayment addPayment(StoredUser buyer, StoredItem item, double amount, String currency) {
        StoredPayment p = new StoredPayment();
        p.id = payments.isEmpty() ? 1 : Collections.max(payments.keySet()) + 1;
        p.postId = item.postId;
        p.buyerId = buyer.idNum;
        p.sellerId = item.sellerId;
        p.amount = amount;
        p.currency = currency;
        p.date = now();
        payments.put(p.id, p);
        return p;
    }

    public synchronized List<StoredReport> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<StoredShare> shares() {
        return new ArrayList<>(shares);
    }

    /** The bodies of the search log requests received (POST search). */
    public synchronized List<Map<String, String>> searchLogs() {
        return new ArrayList<>(searchLogs);
    }

    /** Empties the store (Firestore documents already written stay there). */
    public synchronized void clear() {
        users.clear();
        items.clear();
        likes.clear();
        conversations.clear();
        savedSearches.clear();
        payments.clear();
        cardTokens.clear();
        collections.clear();
        reports.clear();
        shares.clear();
        pages.clear();
        searchLogs.clear();
        sessions.clear();
        photoFiles.clear();
        taxonomyParents.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Used by the servers (called with the store locked)

    /** The id of the newest item posted so far. */
    long lastPostId() {
        return nextPostId - 1;
    }

    StoredUser sessionUser(String key) {
        Long id = key == null ? null : sessions.get(key);
        return id == null ? null : users.get(id);
    }

    StoredItem newItem(StoredUser seller, String ip) {
        StoredItem item = new StoredItem();
        item.postId = nextPostId++;
        item.id = newHexId();
        item.sellerId = seller.idNum;
        item.dateCreate = now();
        item.dateUpdate = item.dateCreate;
        item.ip = ip;
        item.country = seller.country;
        item.latitude = seller.latitude != null ? seller.latitude : positionLatitude;
        item.longitude = seller.longitude != null ? seller.longitude : positionLongitude;
        items.put(item.postId, item);
        return item;
    }

    /** The status shown now: an online item left alone for {@link #EXPIRY_SECONDS} is expired. */
    static int currentStatus(StoredItem item) {
        if ((item.statusId == 0 || item.statusId == 1 || item.statusId == 8)
                && now() - item.dateUpdate > EXPIRY_SECONDS) {
            return 4;
        }
        return item.statusId;
    }

    static boolean isOnline(StoredItem item) {
        int s = currentStatus(item);
        return s == 0 || s == 1 || s == 8;
    }

    static boolean canBump(StoredItem item) {
        return isOnline(item) && now() - item.dateUpdate >= BUMP_INTERVAL_SECONDS;
    }

    static boolean canRepost(StoredItem item) {
        int s = currentStatus(item);
        return s == 4 || s == 5 || s == 6;
    }

    /** The item's category and its ancestors, top level first (the root 1 left out). */
    List<Integer> taxonomyPath(int leaf) {
        List<Integer> path = new ArrayList<>();
        Integer current = leaf;
        while (current != null && current != 1 && !path.contains(current)) {
            path.add(0, current);
            current = taxonomyParents.get(current);
        }
        if (path.isEmpty()) {
            path.add(leaf);
        }
        return path;
    }

    double priceValue(StoredItem item) {
        try {
            return Double.parseDouble(item.price.replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The existing conversation of this buyer about this item, or a new one. */
    StoredConversation conversationFor(StoredItem item, StoredUser buyer) {
        for (StoredConversation c : conversations.values()) {
            if (c.postId == item.postId && c.buyerId == buyer.idNum) {
                return c;
            }
        }
        StoredConversation c = new StoredConversation();
        c.id = newHexId();
        c.postId = item.postId;
        c.buyerId = buyer.idNum;
        c.sellerId = item.sellerId;
        c.dateUpdated = now();
        conversations.put(c.id, c);
        return c;
    }

    StoredMessage addMessage(StoredConversation c, long senderId, String text, int type) {
        StoredMessage m = new StoredMessage();
        m.id = newHexId();
        m.userId = senderId;
        m.text = text;
        m.type = type;
        m.dateMillis = System.currentTimeMillis();
        c.messages.add(m);
        c.lastMessage = text;
        c.dateUpdated = m.dateMillis / 1000L;
        c.unreadFor.add(senderId == c.buyerId ? c.sellerId : c.buyerId);
        writeMessage(c, m);
        writeConversation(c);
        return m;
    }

    boolean isBlockedBetween(long a, long b) {
        StoredUser ua = users.get(a);
        StoredUser ub = users.get(b);
        return (ua != null && ua.blocked.contains(b)) || (ub != null && ub.blocked.contains(a));
    }

    /** Rewrites the conversations between two users (after a block or unblock). */
    void rewriteConversationsBetween(long a, long b) {
        for (StoredConversation c : conversations.values()) {
            if ((c.buyerId == a && c.sellerId == b) || (c.buyerId == b && c.sellerId == a)) {
                writeConversation(c);
            }
        }
    }

    static String md5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Width over height of an image, or 1 when it can't be read. */
    static float imageRatio(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null && image.getHeight() > 0) {
                return (float) image.getWidth() / image.getHeight();
            }
        } catch (IOException e) {
            Log.w(TAG, "unreadable photo", e);
        }
        return 1f;
    }

    /** A plain square JPEG in a colour taken from the text. */
    static byte[] drawPhoto(String text) {
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((text == null ? 0 : text.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Firestore documents the app reads

    private void writeUserFlags(StoredUser u) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("forceIdentity", (long) u.forceIdentity);
        doc.put("UserStatus", (long) u.userStatus);
        setDocument("users", String.valueOf(u.idNum), doc);
    }

    void writeConversation(StoredConversation c) {
        long blocked = isBlockedBetween(c.buyerId, c.sellerId) ? 1L : 0L;
        for (int side = 0; side < 2; side++) {
            long me = side == 0 ? c.buyerId : c.sellerId;
            long other = side == 0 ? c.sellerId : c.buyerId;
            Map<String, Object> doc = new HashMap<>();
            doc.put("postID", c.postId);
            doc.put("conversationUserID", other);
            doc.put("blocked", blocked);
            doc.put("lastMessage", c.lastMessage);
            doc.put("dateUpdated", c.dateUpdated);
            doc.put("starred", c.starredBy.contains(me) ? 1L : 0L);
            doc.put("sender", side == 0 ? 1L : 0L);
            doc.put("unread", c.unreadFor.contains(me) ? 1L : 0L);
            setDocument("userConversations/" + me + "/conversations", c.id, doc);
        }
        Map<String, Object> meta = new HashMap<>();
        meta.put("postID", c.postId);
        meta.put("buyerID", c.buyerId);
        meta.put("sellerID", c.sellerId);
        meta.put("blocked", blocked);
        meta.put("lastMessage", c.lastMessage);
        meta.put("dateUpdated", c.dateUpdated);
        setDocument("conversations", c.id, meta);
    }

    private void writeMessage(StoredConversation c, StoredMessage m) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("body", m.text);
        doc.put("userID", String.valueOf(m.userId));
        // Epoch seconds, as the chat orders and reads them; messages of the same second keep their
        // order through their ids, which grow with time.
        doc.put("dateCreated", m.dateMillis / 1000L);
        doc.put("type", (long) m.type);
        setDocument("conversations/" + c.id + "/messages", m.id, doc);
    }

    private static void setDocument(String collection, String id, Map<String, Object> doc) {
        try {
            FirebaseFirestore.getInstance().collection(collection).document(id).set(doc);
        } catch (RuntimeException e) {
            // The REST answer must not depend on the mirror; the failure is logged.
            Log.e(TAG, "Firestore write failed: " + collection + "/" + id, e);
        }
    }

    static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }
}
