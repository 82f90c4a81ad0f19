/*
 * Part of the local stand-in for the app's own backend (which can't be had): the REST API that
 * sync/ApiUrls names, served over HTTP on loopback from the in-memory BackendStore.
 */
package com.miretra.standin;

import android.util.Log;

import com.miretra.standin.BackendStore.StoredConversation;
import com.miretra.standin.BackendStore.StoredItem;
import com.miretra.standin.BackendStore.StoredLike;
import com.miretra.standin.BackendStore.StoredMessage;
import com.miretra.standin.BackendStore.StoredPayment;
import com.miretra.standin.BackendStore.StoredReport;
import com.miretra.standin.BackendStore.StoredSavedSearch;
import com.miretra.standin.BackendStore.StoredUser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers the endpoints the app calls, under /v1/ (paths relative to ApiUrls' base). Bodies are
 * JSON objects of string values; PUT and DELETE may also come as POST with "_method". The session
 * key comes from the adoos_session query parameter or cookie. Errors answer
 * {"error": "..."}: 403 without a valid session or when not allowed, 404 for what doesn't exist,
 * 409 for a state that forbids the action, 422 for invalid fields and 500 from user/login for an
 * unknown user without an e-mail (the app's "email required" case). 400 and 401 are never used:
 * the app swallows the first of those.
 */
class ApiServer implements HttpHandler {

    private static final String TAG = "ApiServer";

    private final BackendStore store;
    private final CategoryData categories = new CategoryData();
    private HttpServer server;
    private String baseUrl;

    ApiServer(BackendStore store) {
        this.store = store;
    }

    /** Starts on a free loopback port and gives the base URL, e.g. "http://127.0.0.1:4567/v1/". */
    String start() throws IOException {
        server = HttpServer.create();
        baseUrl = "http://127.0.0.1:" + LocalBackend.serve(server, this) + "/v1/";
        return baseUrl;
    }

    void stop() {
        server.stop(0);
    }

    /** An answer other than 200, with its message. */
    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method (after "_method"), path segments below /v1/, merged parameters. */
    private class Call {
        final String method;
        final String path;
        final String[] segments;
        final Map<String, String> params = new HashMap<>();
        final String ip;
        final String sessionKey;
        StoredUser user;
        final List<String> args = new ArrayList<>();
        String newSession;

        Call(HttpExchange exchange, String path) throws IOException {
            this.path = path;
            this.segments = path.isEmpty() ? new String[0] : path.split("/");
            this.ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            String body = readBody(exchange.getRequestBody());
            if (body.trim().startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(body);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        params.put(key, json.isNull(key) ? null : String.valueOf(json.get(key)));
                    }
                } catch (JSONException e) {
                    throw new ApiError(422, "Body is not valid JSON");
                }
            }
            String realMethod = exchange.getRequestMethod().toUpperCase();
            String override = params.get("_method");
            method = "POST".equals(realMethod) && override != null ? override.toUpperCase() : realMethod;

            String session = params.get("adoos_session");
            if (session == null) {
                session = cookie(exchange.getRequestHeaders().getFirst("Cookie"), "adoos_session");
            }
            sessionKey = session;
        }

        /** Whether the request is {@code method pattern}, "*" matching one segment (kept in args). */
        boolean is(String wantedMethod, String pattern) {
            if (!wantedMethod.equals(method)) {
                return false;
            }
            String[] parts = pattern.split("/");
            if (parts.length != segments.length) {
                return false;
            }
            List<String> captured = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if ("*".equals(parts[i])) {
                    captured.add(decode(segments[i]));
                } else if (!parts[i].equals(segments[i])) {
                    return false;
                }
            }
            args.clear();
            args.addAll(captured);
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        StoredUser requireUser() {
            if (user == null) {
                throw new ApiError(403, "Login required");
            }
            if (user.userStatus == 8 || user.userStatus == 9) {
                throw new ApiError(403, "Account suspended");
            }
            return user;
        }

        String param(String key) {
            String value = params.get(key);
            return value == null || value.isEmpty() || "null".equals(value) ? null : value;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            if (!rawPath.startsWith("/v1/")) {
                throw new ApiError(404, "Not found: " + rawPath);
            }
            String path = rawPath.substring(4).replaceAll("/+$", "");
            if (path.startsWith("photos/") && "GET".equals(exchange.getRequestMethod())) {
                body = photo(path.substring(7));
                type = "image/jpeg";
            } else {
                Call call = new Call(exchange, path);
                Object result;
                synchronized (store) {
                    call.user = store.sessionUser(call.sessionKey);
                    result = route(call);
                }
                body = result.toString().getBytes("UTF-8");
                if (call.newSession != null) {
                    exchange.getResponseHeaders().add("Set-Cookie", "adoos_session=" + call.newSession + "; Path=/");
                }
                Log.d(TAG, call.method + " " + path + " -> 200");
            }
        } catch (ApiError e) {
            status = e.status;
            body = obj("error", e.getMessage(), "message", e.getMessage()).toString().getBytes("UTF-8");
            Log.d(TAG, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + e.getMessage());
        } catch (RuntimeException | JSONException e) {
            status = 500;
            body = obj("error", "Server error: " + e).toString().getBytes("UTF-8");
            Log.e(TAG, "failed: " + exchange.getRequestURI(), e);
        }
        send(exchange, status, type, body);
    }

    private byte[] photo(String file) {
        String hash = file.replaceAll("[-.].*$", "");
        byte[] bytes;
        synchronized (store) {
            bytes = store.photoFiles.get(hash);
        }
        if (bytes == null) {
            throw new ApiError(404, "No such photo");
        }
        return bytes;
    }

    private Object route(Call c) throws JSONException {
        // Addresses
        if (c.is("GET", "ip")) {
            return obj("ip", c.ip);
        }
        if (c.is("GET", "ip2location")) {
            // Unlike an IP geolocation lookup, whose answer depends on the address, this stub
            // gives every caller the store's one fixed position. Only the echoed ip comes from the
            // request.
            return obj("ip", c.ip, "latitude", store.positionLatitude, "longitude", store.positionLongitude);
        }
        // Accounts
        if (c.is("POST", "user/login")) {
            return login(c);
        }
        if (c.is("POST", "users")) {
            return createUser(c);
        }
        if (c.is("GET", "users/me")) {
            StoredUser me = c.requireUser();
            return userJson(me, me, true).put("firebase_token", String.valueOf(me.idNum));
        }
        if (c.is("PUT", "users/me")) {
            return updateMe(c);
        }
        if (c.is("POST", "users/me/avatar")) {
            StoredUser me = c.requireUser();
            byte[] bytes = decodeImage(c.param("file"));
            if (bytes == null) {
                throw new ApiError(422, "file is required");
            }
            me.photo = store.addPhoto(bytes);
            return userJson(me, me, true);
        }
        if (c.is("POST", "users/me/verifyphonefirebase")) {
            return verifyPhone(c);
        }
        if (c.is("GET", "users/me/balance")) {
            return obj("balance", balance(c.requireUser()));
        }
        if (c.is("GET", "users/search")) {
            return obj("users", searchUsers(c));
        }
        if (c.is("GET", "users/recommended")) {
            return obj("users", recommendedUsers(c.user));
        }
        if (c.is("GET", "users/block/list")) {
            return obj("users", userList(c.requireUser().blocked, c.user));
        }
        if (c.is("GET", "following") || c.is("GET", "followers")) {
            return obj("users", follows(c));
        }
        if (c.is("POST", "users/*/follow")) {
            return follow(c);
        }
        if (c.is("DELETE", "users/*/unfollow")) {
            StoredUser me = c.requireUser();
            StoredUser other = userOr404(c.arg(0));
            me.following.remove(other.idNum);
            me.closeFriends.remove(other.idNum);
            return obj("following", false);
        }
        if (c.is("POST", "users/*/report")) {
            StoredUser other = userOr404(c.arg(0));
            addReport("user", String.valueOf(other.idNum), c);
            return new JSONObject();
        }
        if (c.is("POST", "users/*/block")) {
            return block(c, true);
        }
        if (c.is("POST", "users/*/unblock")) {
            return block(c, false);
        }
        if (c.is("GET", "users/*/items")) {
            StoredUser other = userOr404(c.arg(0));
            return obj("items", itemList(onlineItemsOf(other), c.user, 0, Integer.MAX_VALUE));
        }
        if (c.is("GET", "users/*")) {
            return userJson(userOr404(c.arg(0)), c.user, false);
        }
        // Items
        if (c.is("GET", "items")) {
            StoredUser me = c.requireUser();
            List<StoredItem> mine = new ArrayList<>();
            for (StoredItem i : newestFirst(store.items.values())) {
                if (i.sellerId == me.idNum && !i.deleted) {
                    mine.add(i);
                }
            }
            return obj("items", itemList(mine, me, intParam(c, "offset", 0), intParam(c, "limit", 20)));
        }
        if (c.is("POST", "items")) {
            return createItem(c);
        }
        if (c.is("POST", "items/predict")) {
            return predictTaxonomy(c);
        }
        if (c.is("GET", "items/*")) {
            return itemJson(itemOr404(c.arg(0)), c.user);
        }
        if (c.is("PUT", "items/*")) {
            StoredItem item = ownItem(c);
            List<byte[]> images = images(c);
            checkItemFields(c, false);
            applyItemFields(item, c, images);
            return itemJson(item, c.user);
        }
        if (c.is("DELETE", "items/*")) {
            ownItem(c).deleted = true;
            return new JSONObject();
        }
        if (c.is("POST", "items/*/flag")) {
            StoredItem item = itemOr404(c.arg(0));
            addReport("item", String.valueOf(item.postId), c);
            return new JSONObject();
        }
        if (c.is("POST", "items/*/bumpup")) {
            StoredItem item = ownItem(c);
            if (!BackendStore.canBump(item)) {
                throw new ApiError(409, "This item can't be bumped up yet");
            }
            item.dateUpdate = BackendStore.now();
            return itemJson(item, c.user);
        }
        if (c.is("POST", "items/*/repost")) {
            StoredItem item = ownItem(c);
            if (!BackendStore.canRepost(item)) {
                throw new ApiError(409, "Only an expired item can be reposted");
            }
            item.statusId = 1;
            item.dateCreate = BackendStore.now();
            item.dateUpdate = item.dateCreate;
            return itemJson(item, c.user);
        }
        if (c.is("GET", "items/*/phone")) {
            StoredItem item = itemOr404(c.arg(0));
            StoredUser seller = store.users.get(item.sellerId);
            if (seller == null || !seller.showPhone || seller.phone == null) {
                throw new ApiError(404, "The seller shows no phone");
            }
            if (c.user == null || c.user.idNum != item.sellerId) {
                item.calls++;
            }
            return obj("phone", seller.phone);
        }
        if (c.is("POST", "items/*/share")) {
            return shareInGroup(c);
        }
        if (c.is("POST", "postView")) {
            StoredItem item = itemOr404(c.param("postID"));
            item.views++;
            return obj("views", item.views);
        }
        if (c.is("POST", "postImpressions")) {
            return postImpressions(c);
        }
        // Searches
        if (c.is("POST", "search")) {
            store.searchLogs.add(new HashMap<>(c.params));
            return new JSONObject();
        }
        if (c.is("GET", "search2url")) {
            return search2url(c);
        }
        if (c.is("GET", "socialSearch")) {
            StoredUser me = c.requireUser();
            List<StoredItem> found = new ArrayList<>();
            for (StoredItem i : newestFirst(store.items.values())) {
                if (!i.deleted && BackendStore.isOnline(i) && me.following.contains(i.sellerId)) {
                    found.add(i);
                }
            }
            return obj("items", itemList(found, me, intParam(c, "offset", 0), intParam(c, "limit", 20)));
        }
        if (c.is("GET", "savedSearches")) {
            StoredUser me = c.requireUser();
            JSONArray results = new JSONArray();
            for (StoredSavedSearch s : store.savedSearches.values()) {
                if (s.userId == me.idNum) {
                    results.put(savedSearchJson(s));
                }
            }
            return obj("results", results);
        }
        if (c.is("POST", "savedSearches")) {
            return createSavedSearch(c);
        }
        if (c.is("PUT", "savedSearches/*")) {
            StoredSavedSearch s = ownSavedSearch(c);
            if (c.param("viewmode") != null) {
                s.viewmode = intParam(c, "viewmode", s.viewmode);
            }
            if ("1".equals(c.param("view"))) {
                s.lastViewed = BackendStore.now();
                s.lastSeenPostId = store.lastPostId();
            }
            return savedSearchJson(s);
        }
        if (c.is("DELETE", "savedSearches/*")) {
            store.savedSearches.remove(ownSavedSearch(c).id);
            return new JSONObject();
        }
        // Conversations
        if (c.is("POST", "conversations")) {
            return startConversation(c);
        }
        if (c.is("GET", "conversations/*")) {
            return conversationJson(ownConversation(c));
        }
        if (c.is("POST", "conversations/*")) {
            StoredConversation conversation = ownConversation(c);
            checkNotBlocked(conversation);
            String text = c.param("body");
            if (text == null) {
                throw new ApiError(422, "body is required");
            }
            StoredMessage m = store.addMessage(conversation, c.user.idNum, text, intParam(c, "messageType", 1));
            return obj("conversationID", conversation.id, "messageID", m.id);
        }
        if (c.is("PUT", "conversations/*/star") || c.is("PUT", "conversations/*/unstar")) {
            StoredConversation conversation = ownConversation(c);
            if (c.path.endsWith("/star")) {
                conversation.starredBy.add(c.user.idNum);
            } else {
                conversation.starredBy.remove(c.user.idNum);
            }
            store.writeConversation(conversation);
            return new JSONObject();
        }
        if (c.is("PUT", "conversations/*/markread") || c.is("POST", "conversations/*/markread")) {
            StoredConversation conversation = ownConversation(c);
            conversation.unreadFor.remove(c.user.idNum);
            store.writeConversation(conversation);
            return new JSONObject();
        }
        // Likes and counter-offers
        if (c.is("POST", "likes")) {
            return likeEvent(c);
        }
        // likes/me: the user's own likes; likes: the likes on the user's items (interested buyers).
        if (c.is("GET", "likes/me") || c.is("GET", "likes")) {
            StoredUser me = c.requireUser();
            boolean own = c.is("GET", "likes/me");
            JSONArray list = new JSONArray();
            for (StoredLike like : BackendStore.reversed(new ArrayList<>(store.likes.values()))) {
                StoredItem item = store.items.get(like.postId);
                if (item != null && !item.deleted && (own ? like.userId : item.sellerId) == me.idNum) {
                    list.put(likeJson(like, me));
                }
            }
            return obj("likes", list);
        }
        if (c.is("GET", "likes/*")) {
            return likeJson(visibleLike(c), c.user);
        }
        if (c.is("DELETE", "likes/*")) {
            store.likes.remove(visibleLike(c).id);
            return new JSONObject();
        }
        if (c.is("POST", "likes/*/offer")) {
            return counterOffer(c);
        }
        // Payments
        if (c.is("POST", "payments")) {
            return pay(c);
        }
        if (c.is("GET", "payments")) {
            StoredUser me = c.requireUser();
            JSONArray list = new JSONArray();
            // Oldest first: the history screens show the list from its end.
            for (StoredPayment p : store.payments.values()) {
                if (p.buyerId == me.idNum || p.sellerId == me.idNum) {
                    list.put(transactionJson(p, me));
                }
            }
            return obj("payments", list);
        }
        if (c.is("GET", "payments/*")) {
            StoredUser me = c.requireUser();
            StoredPayment p = store.payments.get(longOr404(c.arg(0)));
            if (p == null || (p.buyerId != me.idNum && p.sellerId != me.idNum)) {
                throw new ApiError(404, "No such payment");
            }
            return transactionJson(p, me);
        }
        // Pages
        if (c.is("GET", "pages/*")) {
            BackendStore.StoredPage page = store.pages.get(c.arg(0));
            if (page == null) {
                throw new ApiError(404, "No such page");
            }
            return obj("id", page.id, "title", page.title, "content", page.content);
        }
        // Collections
        if (c.is("GET", "collections")) {
            JSONArray list = new JSONArray();
            for (BackendStore.StoredCollection collection : store.collections.values()) {
                list.put(collectionJson(collection, c.user));
            }
            return obj("collections", list);
        }
        if (c.is("GET", "collections/*")) {
            BackendStore.StoredCollection collection = store.collections.get((int) longOr404(c.arg(0)));
            if (collection == null) {
                throw new ApiError(404, "No such collection");
            }
            return collectionJson(collection, c.user);
        }
        throw new ApiError(404, "No such endpoint: " + c.method + " " + c.path);
    }

    // -------------------------------------------------------------------------------------------
    // Accounts

    private JSONObject login(Call c) throws JSONException {
        StoredUser u;
        String accountKitCode = c.param("accountKitToken");
        String googleId = c.param("googleID");
        String facebookId = c.param("facebookID");
        if (accountKitCode != null) {
            // Account Kit gives the app an opaque code, which a server exchanges with the service
            // for the verified phone number or e-mail. This stub makes no exchange and reads the
            // phone or e-mail straight from the text after "ak:". A code whose text holds an "@"
            // is taken as an e-mail, and any other text is taken as a phone number.
            if (!accountKitCode.startsWith("ak:") || accountKitCode.substring(3).trim().isEmpty()) {
                throw new ApiError(403, "Invalid Account Kit code");
            }
            String typed = accountKitCode.substring(3).trim();
            boolean isEmail = typed.contains("@");
            u = store.findUserByEmailOrPhone(typed);
            if (u == null) {
                u = store.addUser("", "", isEmail ? typed : null);
            }
            if (!isEmail) {
                u.phone = typed;
            }
        } else if (googleId != null) {
            u = store.findUserByEmailOrPhone(googleId);
            if (u == null) {
                u = store.addUser(googleId.replaceAll("@.*$", ""), "", googleId);
            }
        } else if (facebookId != null) {
            u = null;
            for (StoredUser candidate : store.users.values()) {
                if (facebookId.equals(candidate.facebookId)) {
                    u = candidate;
                }
            }
            if (u == null) {
                String email = c.param("email");
                if (email == null) {
                    throw new ApiError(500, "Email required");
                }
                u = store.findUserByEmailOrPhone(email);
                if (u == null) {
                    u = store.addUser(c.param("name"), c.param("surname"), email);
                }
                u.facebookId = facebookId;
            }
        } else {
            throw new ApiError(500, "Nonexistent user: email required");
        }
        if (u.userStatus == 8 || u.userStatus == 9) {
            throw new ApiError(403, "Account suspended");
        }
        applyPlace(u, c);
        return sessionAnswer(u, c);
    }

    private JSONObject createUser(Call c) throws JSONException {
        String email = c.param("email");
        if (email == null || !email.contains("@")) {
            throw new ApiError(422, "A valid email is required");
        }
        if (store.findUserByEmailOrPhone(email) != null) {
            throw new ApiError(409, "That email is already registered");
        }
        StoredUser u = store.addUser(c.param("name"), c.param("surname"), email);
        u.manualAccount = true;
        applyPlace(u, c);
        return sessionAnswer(u, c);
    }

    private JSONObject sessionAnswer(StoredUser u, Call c) throws JSONException {
        String session = store.newSession(u);
        c.newSession = session;
        return userJson(u, u, true)
                .put("firebase_token", String.valueOf(u.idNum))
                .put("adoos_session", session);
    }

    private void applyPlace(StoredUser u, Call c) {
        Double lat = doubleParam(c, "latitude");
        Double lng = doubleParam(c, "longitude");
        if (lat != null && lng != null) {
            u.latitude = lat;
            u.longitude = lng;
        }
        if (c.param("country") != null) {
            u.country = c.param("country").toUpperCase();
        }
        if (c.param("language") != null) {
            u.language = c.param("language");
        }
    }

    private JSONObject updateMe(Call c) throws JSONException {
        StoredUser me = c.requireUser();
        if (c.param("firebaseToken") != null) {
            me.pushToken = c.param("firebaseToken");
        }
        if (c.param("showPhone") != null) {
            me.showPhone = isTrue(c.param("showPhone"));
        }
        String accountKitCode = c.param("accountKitToken");
        if (accountKitCode != null) {
            if (!accountKitCode.startsWith("ak:") || accountKitCode.contains("@")) {
                throw new ApiError(422, "Invalid Account Kit phone code");
            }
            me.phone = accountKitCode.substring(3).trim();
        }
        if (c.param("email") != null) {
            StoredUser other = store.findUserByEmailOrPhone(c.param("email"));
            if (other != null && other != me) {
                throw new ApiError(409, "That email is already registered");
            }
            me.email = c.param("email");
        }
        if (c.param("name") != null) {
            me.name = c.param("name");
        }
        if (c.param("surname") != null) {
            me.surname = c.param("surname");
        }
        if (c.params.containsKey("bio")) {
            me.bio = c.param("bio");
        }
        if (c.params.containsKey("website")) {
            me.website = c.param("website");
        }
        if (c.params.containsKey("locationDescription")) {
            me.locationDescription = c.param("locationDescription");
        }
        me.gender = intParam(c, "gender", me.gender);
        me.hideLocation = intParam(c, "HideLocation", me.hideLocation);
        if (c.param("dateOfBirth") != null) {
            me.dateOfBirth = (long) intParam(c, "dateOfBirth", 0);
        }
        me.notificationSoundOn = intParam(c, "notificationSoundOn", me.notificationSoundOn);
        me.emailNewsletter = intParam(c, "emailNewsletter", me.emailNewsletter);
        me.emailWeeklyDigest = intParam(c, "emailWeeklyDigest", me.emailWeeklyDigest);
        me.emailOnNewMessage = intParam(c, "emailOnNewMessage", me.emailOnNewMessage);
        me.emailActivities = intParam(c, "emailActivities", me.emailActivities);
        me.notificationActivities = intParam(c, "notificationActivities", me.notificationActivities);
        applyPlace(me, c);
        return userJson(me, me, true);
    }

    /**
     * The number the app verified by SMS through Firebase becomes the user's verified phone; a
     * number another account has verified is refused.
     */
    private JSONObject verifyPhone(Call c) throws JSONException {
        StoredUser me = c.requireUser();
        String phone = c.param("phone");
        if (phone == null || !phone.matches("\\+?[0-9 ()-]{6,20}")) {
            throw new ApiError(422, "A valid phone number is required");
        }
        phone = phone.trim();
        StoredUser other = store.findUserByEmailOrPhone(phone);
        if (other != null && other != me) {
            throw new ApiError(409, "That phone number belongs to another account");
        }
        me.phone = phone;
        return userJson(me, me, true);
    }

    private JSONArray searchUsers(Call c) throws JSONException {
        String wanted = c.param("searchvalue");
        JSONArray found = new JSONArray();
        if (wanted == null) {
            return found;
        }
        String needle = SearchServer.normalize(wanted);
        for (StoredUser u : store.users.values()) {
            if (c.user != null && (u == c.user || c.user.blocked.contains(u.idNum) || u.blocked.contains(c.user.idNum))) {
                continue;
            }
            String haystack = SearchServer.normalize(u.name + " " + u.surname + " " + (u.email == null ? "" : u.email));
            if (haystack.contains(needle)) {
                found.put(userJson(u, c.user, false));
            }
        }
        return found;
    }

    private JSONArray follows(Call c) throws JSONException {
        StoredUser whose = c.param("userID") != null ? userOr404(c.param("userID")) : c.requireUser();
        if (c.path.equals("following")) {
            return userList(whose.following, c.user);
        }
        List<Long> followers = new ArrayList<>();
        for (StoredUser u : store.users.values()) {
            if (u.following.contains(whose.idNum)) {
                followers.add(u.idNum);
            }
        }
        return userList(followers, c.user);
    }

    /**
     * Users the caller doesn't follow yet and has no block with, who have items online, the most
     * followed first (20 at most); for a signed-out caller (null), all users with items online.
     */
    private JSONArray recommendedUsers(StoredUser me) throws JSONException {
        final Map<Long, Integer> followers = new HashMap<>();
        List<Long> candidates = new ArrayList<>();
        for (StoredUser u : store.users.values()) {
            for (Long followed : u.following) {
                followers.put(followed, (followers.containsKey(followed) ? followers.get(followed) : 0) + 1);
            }
            if (u != me && (me == null || (!me.following.contains(u.idNum) && !store.isBlockedBetween(me.idNum, u.idNum)))
                    && !onlineItemsOf(u).isEmpty()) {
                candidates.add(u.idNum);
            }
        }
        Collections.sort(candidates, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                int fa = followers.containsKey(a) ? followers.get(a) : 0;
                int fb = followers.containsKey(b) ? followers.get(b) : 0;
                return fb != fa ? fb - fa : Long.compare(a, b);
            }
        });
        return userList(candidates.subList(0, Math.min(20, candidates.size())), me);
    }

    private JSONObject follow(Call c) throws JSONException {
        StoredUser me = c.requireUser();
        StoredUser other = userOr404(c.arg(0));
        if (other == me) {
            throw new ApiError(409, "You can't follow yourself");
        }
        if (store.isBlockedBetween(me.idNum, other.idNum)) {
            throw new ApiError(403, "This user is blocked");
        }
        me.following.add(other.idNum);
        if ("1".equals(c.param("closeFriend"))) {
            me.closeFriends.add(other.idNum);
        } else {
            me.closeFriends.remove(other.idNum);
        }
        return obj("following", true, "closeFriend", me.closeFriends.contains(other.idNum));
    }

    private JSONObject block(Call c, boolean block) {
        StoredUser me = c.requireUser();
        StoredUser other = userOr404(c.arg(0));
        if (other == me) {
            throw new ApiError(409, "You can't block yourself");
        }
        if (block) {
            me.blocked.add(other.idNum);
            me.following.remove(other.idNum);
            me.closeFriends.remove(other.idNum);
            other.following.remove(me.idNum);
            other.closeFriends.remove(me.idNum);
        } else {
            me.blocked.remove(other.idNum);
        }
        store.rewriteConversationsBetween(me.idNum, other.idNum);
        return new JSONObject();
    }

    private JSONObject balance(StoredUser me) throws JSONException {
        Map<String, Double> pending = new TreeMap<>();
        Map<String, Double> available = new TreeMap<>();
        Map<String, Double> total = new TreeMap<>();
        for (StoredPayment p : store.payments.values()) {
            if (p.sellerId != me.idNum) {
                continue;
            }
            Map<String, Double> bucket = "completed".equals(p.status) ? available : pending;
            bucket.put(p.currency, (bucket.containsKey(p.currency) ? bucket.get(p.currency) : 0d) + p.amount);
            total.put(p.currency, (total.containsKey(p.currency) ? total.get(p.currency) : 0d) + p.amount);
        }
        return obj("available", amounts(available), "pending", amounts(pending), "total", amounts(total));
    }

    private static JSONArray amounts(Map<String, Double> byCurrency) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Double> e : byCurrency.entrySet()) {
            list.put(obj("currency", e.getKey(), "amount", e.getValue()));
        }
        return list;
    }

    private void addReport(String target, String targetId, Call c) {
        StoredReport r = new StoredReport();
        r.target = target;
        r.targetId = targetId;
        r.reporterId = c.user == null ? 0 : c.user.idNum;
        r.reason = c.param("reason");
        r.notes = c.param("notes");
        r.conversationId = c.param("conversationID");
        r.date = BackendStore.now();
        store.reports.add(r);
    }

    // -------------------------------------------------------------------------------------------
    // Items

    private JSONObject createItem(Call c) throws JSONException {
        StoredUser me = c.requireUser();
        // The form lets an item go without photos (its "offer without pictures" button), with its
        // title; the quick post sends a photo alone.
        List<byte[]> images = images(c);
        if (images.isEmpty() && c.param("title") == null) {
            throw new ApiError(422, "An item needs a photo or a title");
        }
        checkItemFields(c, true);
        StoredItem item = store.newItem(me, c.ip);
        applyItemFields(item, c, images);
        return itemJson(item, me);
    }

    private void checkItemFields(Call c, boolean creating) {
        String title = c.params.get("title");
        if (title != null && title.trim().length() < 3) {
            throw new ApiError(422, "The title must be at least 3 characters long");
        }
        String price = c.param("price");
        if (price != null) {
            try {
                if (Double.parseDouble(price.replace(',', '.')) < 0) {
                    throw new ApiError(422, "The price can't be negative");
                }
            } catch (NumberFormatException e) {
                throw new ApiError(422, "The price must be a number");
            }
        }
        if (c.param("taxonomyID") != null) {
            intParam(c, "taxonomyID", 1);
        }
    }

    private void applyItemFields(StoredItem item, Call c, List<byte[]> images) throws JSONException {
        if (c.param("title") != null) {
            item.title = c.param("title").trim();
        }
        if (c.params.containsKey("description")) {
            item.description = c.param("description") == null ? "" : c.param("description");
        }
        if (c.param("price") != null) {
            String oldPrice = item.price;
            item.price = c.param("price").replace(',', '.');
            double before = parseOrZero(oldPrice);
            double after = parseOrZero(item.price);
            item.oldPrice = after < before ? before : null;
        }
        if (c.param("currency") != null) {
            item.currency = c.param("currency");
        }
        if (c.param("stripeEnabled") != null) {
            item.stripeEnabled = isTrue(c.param("stripeEnabled"));
        }
        if (c.param("taxonomyID") != null) {
            item.taxonomyId = intParam(c, "taxonomyID", item.taxonomyId);
        }
        Double lat = doubleParam(c, "latitude");
        Double lng = doubleParam(c, "longitude");
        if (lat != null && lng != null) {
            item.latitude = lat;
            item.longitude = lng;
        }
        if (c.param("country") != null) {
            item.country = c.param("country").toUpperCase();
        }
        if (c.param("cityName") != null) {
            item.cityName = c.param("cityName");
        }
        if (c.param("subregionName") != null) {
            item.subregionName = c.param("subregionName");
        }
        if (c.param("regionName") != null) {
            item.regionName = c.param("regionName");
        }
        for (int n = 1; n <= 10; n++) {
            if (c.param("field" + n) != null) {
                item.fields.put("field" + n, c.param("field" + n));
            }
        }
        String verticals = c.param("verticalAttributes");
        if (verticals != null && verticals.trim().startsWith("{")) {
            JSONObject map = new JSONObject(verticals);
            // The form keys attributes by their id; the category says which field holds each.
            Map<String, String> attributeFields = categories.attributeFields(item.taxonomyId);
            Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = map.getString(key);
                if (key.matches("(?i)field\\d+")) {
                    item.fields.put(key.toLowerCase(), value);
                } else if (key.equalsIgnoreCase("brand")) {
                    item.brandId = Long.valueOf(value);
                } else if (key.equalsIgnoreCase("model")) {
                    // A model of the car brands file, or a brand alone when no model was chosen.
                    Long[] brandModel = categories.brandAndModel(Long.parseLong(value));
                    item.brandId = brandModel != null ? brandModel[0] : item.brandId;
                    item.modelId = brandModel != null ? brandModel[1] : Long.valueOf(value);
                } else if (attributeFields.containsKey(key)) {
                    item.fields.put(attributeFields.get(key), value);
                }
            }
        }
        if (!images.isEmpty()) {
            item.photos.clear();
            for (byte[] image : images) {
                item.photos.add(store.addPhoto(image));
            }
            item.imageRatio = BackendStore.imageRatio(images.get(0));
        }
    }

    /** image1, image2, ... decoded from Base64, in order. */
    private List<byte[]> images(Call c) {
        List<byte[]> images = new ArrayList<>();
        for (int n = 1; c.params.containsKey("image" + n); n++) {
            byte[] bytes = decodeImage(c.param("image" + n));
            if (bytes == null) {
                throw new ApiError(422, "image" + n + " is not a Base64 image");
            }
            images.add(bytes);
        }
        return images;
    }

    private static byte[] decodeImage(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            return bytes.length == 0 ? null : bytes;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The categories of the items whose titles share the most words with the given title. A
     * category ahead of all others is main, with up to three more in others; when the best ones
     * tie, main is left out and others holds up to four for the user to choose from.
     */
    private JSONObject predictTaxonomy(Call c) throws JSONException {
        String title = c.param("title") != null ? c.param("title") : c.param("description");
        if (title == null) {
            throw new ApiError(422, "title is required");
        }
        List<String> words = new ArrayList<>();
        for (String word : SearchServer.normalize(title).split(" ")) {
            if (word.length() >= 3) {
                words.add(word);
            }
        }
        final Map<Integer, Integer> scores = new HashMap<>();
        for (StoredItem item : store.items.values()) {
            if (item.deleted || item.taxonomyId <= 1) {
                continue;
            }
            List<String> itemWords = Arrays.asList(SearchServer.normalize(item.title).split(" "));
            int shared = 0;
            for (String word : words) {
                if (itemWords.contains(word)) {
                    shared++;
                }
            }
            if (shared > 0) {
                scores.put(item.taxonomyId, (scores.containsKey(item.taxonomyId) ? scores.get(item.taxonomyId) : 0) + shared);
            }
        }
        List<Integer> ranked = new ArrayList<>(scores.keySet());
        Collections.sort(ranked, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return scores.get(b) - scores.get(a);
            }
        });
        boolean clear = ranked.size() == 1
                || (ranked.size() > 1 && scores.get(ranked.get(0)) > scores.get(ranked.get(1)));
        JSONArray others = new JSONArray();
        for (int n = clear ? 1 : 0; n < ranked.size() && others.length() < (clear ? 3 : 4); n++) {
            others.put(ranked.get(n));
        }
        return obj("main", clear ? ranked.get(0) : null, "others", others);
    }

    /** Records that the user shared the item into a Facebook group (once per group). */
    private JSONObject shareInGroup(Call c) throws JSONException {
        StoredUser me = c.requireUser();
        StoredItem item = itemOr404(c.arg(0));
        String groupId = c.param("groupID");
        if (groupId == null) {
            throw new ApiError(422, "groupID is required");
        }
        if (c.param("facebookToken") == null) {
            throw new ApiError(422, "facebookToken is required");
        }
        BackendStore.StoredShare share = null;
        for (BackendStore.StoredShare s : store.shares) {
            if (s.postId == item.postId && s.userId == me.idNum && s.groupId.equals(groupId)) {
                share = s;
            }
        }
        if (share == null) {
            share = new BackendStore.StoredShare();
            share.postId = item.postId;
            share.userId = me.idNum;
            share.groupId = groupId;
            share.date = BackendStore.now();
            store.shares.add(share);
        }
        return obj("postID", item.postId, "groupID", groupId, "date", share.date);
    }

    private JSONObject postImpressions(Call c) throws JSONException {
        String ids = c.param("postIDs");
        if (ids == null) {
            throw new ApiError(422, "postIDs is required");
        }
        JSONArray data = new JSONObject(ids).getJSONArray("data");
        for (int n = 0; n < data.length(); n++) {
            StoredItem item = store.findItem(data.getString(n));
            if (item != null) {
                item.impressions++;
            }
        }
        return new JSONObject();
    }

    private JSONObject search2url(Call c) throws JSONException {
        // The web URLs are built on this loopback server's root. handle answers 404 for every path
        // outside /v1/, so the list and main pages these URLs name are never served here. For
        // example, keyword "red bike" with category 7 gives the root plus
        // listcategory/7/red%20bike, because URLEncoder's "+" is turned into %20.
        String web = baseUrl.replaceAll("/v1/$", "/");
        String keyword = c.param("keyword");
        String category = c.param("category");
        String url;
        try {
            if (keyword != null) {
                url = web + "list/" + URLEncoder.encode(keyword, "UTF-8").replace("+", "%20");
                if (category != null && !"1".equals(category)) {
                    url = web + "listcategory/" + category + "/" + URLEncoder.encode(keyword, "UTF-8").replace("+", "%20");
                }
            } else if (category != null) {
                url = web + "listcategory/" + category;
            } else {
                url = web + "main";
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return obj("url", url);
    }

    private StoredItem itemOr404(String id) {
        StoredItem item = store.findItem(id);
        if (item == null || item.deleted) {
            throw new ApiError(404, "No such item");
        }
        return item;
    }

    private StoredItem ownItem(Call c) {
        StoredUser me = c.requireUser();
        StoredItem item = itemOr404(c.arg(0));
        if (item.sellerId != me.idNum) {
            throw new ApiError(403, "Not your item");
        }
        return item;
    }

    private List<StoredItem> onlineItemsOf(StoredUser u) {
        List<StoredItem> list = new ArrayList<>();
        for (StoredItem i : newestFirst(store.items.values())) {
            if (i.sellerId == u.idNum && !i.deleted && BackendStore.isOnline(i)) {
                list.add(i);
            }
        }
        return list;
    }

    private static List<StoredItem> newestFirst(java.util.Collection<StoredItem> items) {
        List<StoredItem> list = new ArrayList<>(items);
        Collections.sort(list, new Comparator<StoredItem>() {
            @Override
            public int compare(StoredItem a, StoredItem b) {
                if (a.dateUpdate != b.dateUpdate) {
                    return a.dateUpdate > b.dateUpdate ? -1 : 1;
                }
                return a.postId > b.postId ? -1 : (a.postId == b.postId ? 0 : 1);
            }
        });
        return list;
    }

    // -------------------------------------------------------------------------------------------
    // Saved searches

    private JSONObject createSavedSearch(Call c) throws JSONException {
        StoredUser me = c.requireUser();
        StoredSavedSearch s = new StoredSavedSearch();
        s.userId = me.idNum;
        s.countryId = c.param("countryID");
        s.name = c.param("name");
        s.keyword = c.param("keyword");
        s.categoryId = intParam(c, "categoryID", 1);
        s.priceMin = c.param("priceMin") == null ? null : intParam(c, "priceMin", 0);
        s.priceMax = c.param("priceMax") == null ? null : intParam(c, "priceMax", Integer.MAX_VALUE);
        s.professional = intParam(c, "professional", -1);
        s.latitude = doubleParam(c, "latitude");
        s.longitude = doubleParam(c, "longitude");
        s.radius = intParam(c, "radius", 50000);
        s.viewmode = intParam(c, "viewmode", 1);
        s.order = intParam(c, "order", 1);
        if (s.viewmode < 1 || s.viewmode > 4 || s.order < 1 || s.order > 4) {
            throw new ApiError(422, "viewmode and order go from 1 to 4");
        }
        s.id = nextSavedSearchId();
        s.created = BackendStore.now();
        s.lastViewed = s.created;
        s.lastSeenPostId = store.lastPostId();
        store.savedSearches.put(s.id, s);
        return savedSearchJson(s);
    }

    private int nextSavedSearchId() {
        int max = 0;
        for (Integer id : store.savedSearches.keySet()) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    private StoredSavedSearch ownSavedSearch(Call c) {
        StoredUser me = c.requireUser();
        StoredSavedSearch s = store.savedSearches.get((int) longOr404(c.arg(0)));
        if (s == null || s.userId != me.idNum) {
            throw new ApiError(404, "No such saved search");
        }
        return s;
    }

    /** Items posted (or reposted) since the search was last viewed that it finds. */
    private int newResults(StoredSavedSearch s) {
        int count = 0;
        double lat = s.latitude != null ? s.latitude : store.positionLatitude;
        double lng = s.longitude != null ? s.longitude : store.positionLongitude;
        for (StoredItem i : store.items.values()) {
            if (i.deleted || !BackendStore.isOnline(i) || (i.postId <= s.lastSeenPostId && i.dateCreate <= s.lastViewed)) {
                continue;
            }
            double price = store.priceValue(i);
            StoredUser seller = store.users.get(i.sellerId);
            if ((s.keyword == null || SearchServer.textScore(s.keyword, i.title + " " + i.description, false) >= 0)
                    && (s.categoryId <= 1 || store.taxonomyPath(i.taxonomyId).contains(s.categoryId))
                    && (s.priceMin == null || price >= s.priceMin)
                    && (s.priceMax == null || price <= s.priceMax)
                    && (s.professional < 0 || (seller != null && seller.professional == s.professional))
                    && SearchServer.distanceMeters(lat, lng, i.latitude, i.longitude) <= s.radius) {
                count++;
            }
        }
        return count;
    }

    // -------------------------------------------------------------------------------------------
    // Conversations

    private JSONObject startConversation(Call c) throws JSONException {
        StoredUser me = c.requireUser();
        StoredItem item = itemOr404(c.param("postID"));
        if (item.sellerId == me.idNum) {
            throw new ApiError(409, "You can't message yourself about your own item");
        }
        if (store.isBlockedBetween(me.idNum, item.sellerId)) {
            throw new ApiError(403, "This user is blocked");
        }
        String raw = c.param("message");
        if (raw == null) {
            throw new ApiError(422, "message is required");
        }
        String text = raw;
        int type = 1;
        if (raw.trim().startsWith("{")) {
            JSONObject message = new JSONObject(raw);
            for (String key : new String[]{"body", "message", "text", "msg"}) {
                if (message.has(key)) {
                    text = message.getString(key);
                    break;
                }
            }
            type = message.optInt("type", message.optInt("messageType", 1));
        }
        if (text.trim().isEmpty()) {
            throw new ApiError(422, "The message is empty");
        }
        StoredConversation conversation = store.conversationFor(item, me);
        StoredMessage m = store.addMessage(conversation, me.idNum, text, type);
        return obj("conversationID", conversation.id, "messageID", m.id);
    }

    private StoredConversation ownConversation(Call c) {
        StoredUser me = c.requireUser();
        StoredConversation conversation = store.conversations.get(c.arg(0));
        if (conversation == null || (conversation.buyerId != me.idNum && conversation.sellerId != me.idNum)) {
            throw new ApiError(404, "No such conversation");
        }
        return conversation;
    }

    private void checkNotBlocked(StoredConversation conversation) {
        if (store.isBlockedBetween(conversation.buyerId, conversation.sellerId)) {
            throw new ApiError(403, "This user is blocked");
        }
    }

    private JSONObject conversationJson(StoredConversation conversation) throws JSONException {
        JSONArray messages = new JSONArray();
        for (StoredMessage m : conversation.messages) {
            messages.put(obj("id", m.id, "userID", String.valueOf(m.userId), "message", m.text,
                    "type", m.type, "dateCreated", m.dateMillis / 1000L));
        }
        return obj("id", conversation.id, "postID", conversation.postId, "buyerID", conversation.buyerId,
                "sellerID", conversation.sellerId,
                "blocked", store.isBlockedBetween(conversation.buyerId, conversation.sellerId) ? 1 : 0,
                "messages", messages);
    }

    // -------------------------------------------------------------------------------------------
    // Likes

    /**
     * An item event from the app: type 5 likes the item, 11 takes the like back; other types
     * (viewed, shared, messaged) change no like.
     */
    private JSONObject likeEvent(Call c) throws JSONException {
        StoredUser me = c.requireUser();
        String postId = c.param("postID") != null ? c.param("postID") : c.param("itemID");
        StoredItem item = itemOr404(postId);
        int type = intParam(c, "type", intParam(c, "eventType", 5));
        StoredLike existing = null;
        for (StoredLike like : store.likes.values()) {
            if (like.postId == item.postId && like.userId == me.idNum) {
                existing = like;
            }
        }
        if (type == 11) {
            if (existing != null) {
                store.likes.remove(existing.id);
            }
            return new JSONObject();
        }
        if (type != 5) {
            return new JSONObject();
        }
        if (item.sellerId == me.idNum) {
            throw new ApiError(409, "You can't like your own item");
        }
        if (existing == null) {
            existing = new StoredLike();
            existing.id = store.likes.isEmpty() ? 1 : Collections.max(store.likes.keySet()) + 1;
            existing.postId = item.postId;
            existing.userId = me.idNum;
            existing.date = BackendStore.now();
            store.likes.put(existing.id, existing);
        }
        return likeJson(existing, me);
    }

    /** A like its liker or the item's seller may see. */
    private StoredLike visibleLike(Call c) {
        StoredUser me = c.requireUser();
        StoredLike like = store.likes.get(longOr404(c.arg(0)));
        StoredItem item = like == null ? null : store.items.get(like.postId);
        if (like == null || item == null || (like.userId != me.idNum && item.sellerId != me.idNum)) {
            throw new ApiError(404, "No such like");
        }
        return like;
    }

    private JSONObject counterOffer(Call c) throws JSONException {
        StoredUser me = c.requireUser();
        StoredLike like = visibleLike(c);
        StoredItem item = store.items.get(like.postId);
        if (item.sellerId != me.idNum) {
            throw new ApiError(403, "Only the seller can make a counter-offer");
        }
        Double offer = doubleParam(c, "offer");
        if (offer == null || offer <= 0) {
            throw new ApiError(422, "The offer must be a positive number");
        }
        double price = store.priceValue(item);
        if (price > 0 && offer >= price) {
            throw new ApiError(422, "The offer must be below the price");
        }
        like.counteroffer = offer;
        like.type = 1;
        item.likeOffer = offer;
        item.offerDateCreate = BackendStore.now();
        return likeJson(like, me);
    }

    // -------------------------------------------------------------------------------------------
    // Payments

    private JSONObject pay(Call c) throws JSONException {
        StoredUser me = c.requireUser();
        StoredItem item = itemOr404(c.param("postID"));
        if (item.sellerId == me.idNum) {
            throw new ApiError(409, "You can't buy your own item");
        }
        if (!item.stripeEnabled) {
            throw new ApiError(422, "This item can't be paid online");
        }
        if (!BackendStore.isOnline(item)) {
            throw new ApiError(409, "This item is no longer for sale");
        }
        // No card is charged here. A token only has to be in the store's card-token table and not
        // yet used. The brand, country, last four digits and CVC check are copied from that entry
        // rather than coming from a payment processor. A card token works once, so a second
        // payment with the same token answers 409.
        BackendStore.StoredCardToken card = c.param("token") == null ? null : store.cardTokens.get(c.param("token"));
        if (card == null) {
            throw new ApiError(422, "A valid card token is required");
        }
        if (card.used) {
            throw new ApiError(409, "This card token was already used");
        }
        Double amount = doubleParam(c, "amount");
        if (amount == null || amount <= 0) {
            throw new ApiError(422, "The amount must be a positive number");
        }
        card.used = true;
        StoredPayment p = new StoredPayment();
        p.id = store.payments.isEmpty() ? 1 : Collections.max(store.payments.keySet()) + 1;
        p.postId = item.postId;
        p.buyerId = me.idNum;
        p.sellerId = item.sellerId;
        p.amount = amount;
        p.currency = c.param("currency") != null ? c.param("currency") : item.currency;
        p.token = c.param("token");
        p.cardBrand = card.brand;
        p.cardCountry = card.country;
        p.cardLast4 = card.last4;
        p.cardCvcCheck = card.cvcCheck;
        p.date = BackendStore.now();
        store.payments.put(p.id, p);
        item.statusId = 3;
        return transactionJson(p, me);
    }

    // -------------------------------------------------------------------------------------------
    // JSON as the app's models read it

    private JSONObject userJson(StoredUser u, StoredUser viewer, boolean self) throws JSONException {
        JSONObject j = shortUserJson(u);
        int ads = 0;
        for (StoredItem i : store.items.values()) {
            if (i.sellerId == u.idNum && !i.deleted && BackendStore.isOnline(i)) {
                ads++;
            }
        }
        int followers = 0;
        for (StoredUser other : store.users.values()) {
            if (other.following.contains(u.idNum)) {
                followers++;
            }
        }
        int favorites = 0;
        for (StoredLike like : store.likes.values()) {
            if (like.userId == u.idNum) {
                favorites++;
            }
        }
        j.put("numberOfAds", ads);
        j.put("numberOfFollowers", followers);
        j.put("numberOfFollowings", u.following.size());
        j.put("numberOfFavorites", favorites);
        j.put("following", viewer != null && viewer.following.contains(u.idNum));
        j.put("closeFriend", viewer != null && viewer.closeFriends.contains(u.idNum));
        j.put("manualAccount", u.manualAccount);
        j.put("website", u.website);
        j.put("bio", u.bio);
        j.put("gender", u.gender);
        j.put("dateOfBirth", u.dateOfBirth);
        j.put("locationDescription", u.locationDescription);
        if (u.latitude != null && u.longitude != null) {
            j.put("latitude", String.valueOf(u.latitude));
            j.put("longitude", String.valueOf(u.longitude));
        }
        JSONArray items = new JSONArray();
        List<StoredItem> online = onlineItemsOf(u);
        for (StoredItem i : online.subList(0, Math.min(10, online.size()))) {
            items.put(itemJson(i, viewer, false));
        }
        j.put("items", items);
        if (self) {
            int saved = 0;
            for (StoredSavedSearch s : store.savedSearches.values()) {
                if (s.userId == u.idNum) {
                    saved++;
                }
            }
            int unread = 0;
            for (StoredConversation conversation : store.conversations.values()) {
                if (conversation.unreadFor.contains(u.idNum)) {
                    unread++;
                }
            }
            j.put("phone", u.phone);
            j.put("email", u.email);
            j.put("numberOfSavedSearch", String.valueOf(saved));
            j.put("numberOfAMessages", String.valueOf(unread));
            j.put("notificationSoundOn", u.notificationSoundOn);
            j.put("emailNewsletter", u.emailNewsletter);
            j.put("emailWeeklyDigest", u.emailWeeklyDigest);
            j.put("emailOnNewMessage", u.emailOnNewMessage);
            j.put("emailActivities", u.emailActivities);
            j.put("notificationActivities", u.notificationActivities);
            j.put("userData", new JSONObject(u.userData));
        }
        return j;
    }

    /** The user as items and hits embed it. */
    JSONObject shortUserJson(StoredUser u) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", u.id);
        j.put("id_num", String.valueOf(u.idNum));
        j.put("name", u.name);
        j.put("surname", u.surname);
        j.put("photo", photoUrl(u.photo));
        j.put("showPhone", u.showPhone);
        if (u.showPhone) {
            j.put("phone", u.phone);
        }
        j.put("HideLocation", u.hideLocation);
        j.put("identityConfirmed", u.identityConfirmed);
        j.put("memberSince", u.memberSince);
        j.put("professional", u.professional);
        return j;
    }

    private JSONArray userList(java.util.Collection<Long> ids, StoredUser viewer) throws JSONException {
        JSONArray list = new JSONArray();
        for (Long id : ids) {
            StoredUser u = store.users.get(id);
            if (u != null) {
                list.put(userJson(u, viewer, false));
            }
        }
        return list;
    }

    private StoredUser userOr404(String id) {
        StoredUser u = store.findUser(id);
        if (u == null) {
            throw new ApiError(404, "No such user");
        }
        return u;
    }

    private JSONObject itemJson(StoredItem i, StoredUser viewer) throws JSONException {
        return itemJson(i, viewer, true);
    }

    private JSONObject itemJson(StoredItem i, StoredUser viewer, boolean withUser) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", i.id);
        j.put("postId", i.postId);
        j.put("title", i.title);
        j.put("description", i.description);
        j.put("price", i.price);
        j.put("currency", i.currency);
        j.put("oldPrice", i.oldPrice);
        j.put("ImageRatio", (double) i.imageRatio);
        JSONArray photos = new JSONArray();
        for (String hash : i.photos) {
            photos.put(photoUrl(hash));
        }
        if (!i.photos.isEmpty()) {
            j.put("photoUrl", photoUrl(i.photos.get(0)));
            j.put("largePhotoUrl", photoUrl(i.photos.get(0)));
        }
        j.put("photos", photos);
        j.put("largePhotos", photos);
        j.put("country", i.country);
        j.put("cityName", i.cityName);
        j.put("subregionName", i.subregionName);
        j.put("latitude", String.valueOf(i.latitude));
        j.put("longitude", String.valueOf(i.longitude));
        int status = BackendStore.currentStatus(i);
        j.put("statusID", status);
        j.put("status", statusText(status));
        j.put("statusColor", statusColor(status));
        j.put("statusReason", i.statusReason);
        j.put("bumpup", BackendStore.canBump(i));
        j.put("repost", BackendStore.canRepost(i));
        j.put("date", i.dateUpdate);
        j.put("dataCreate", i.dateCreate);
        j.put("taxonomyId", String.valueOf(i.taxonomyId));
        j.put("brandID", i.brandId);
        j.put("modelID", i.modelId);
        for (Map.Entry<String, Object> field : i.fields.entrySet()) {
            j.put(field.getKey(), field.getValue());
        }
        j.put("views", i.views);
        j.put("likeOffer", i.likeOffer);
        j.put("stripeEnabled", i.stripeEnabled);
        j.put("highlight", i.featured);
        // The stand-in puts no milestone cards into item lists.
        j.put("milestone", false);
        if (viewer != null && viewer.idNum == i.sellerId) {
            j.put("events", eventsJson(i));
        }
        StoredUser seller = store.users.get(i.sellerId);
        if (withUser && seller != null) {
            j.put("user", shortUserJson(seller));
        }
        return j;
    }

    /** The counters the seller sees on an own item: views, likes, conversations and phone calls. */
    private JSONObject eventsJson(StoredItem i) {
        int likes = 0;
        for (StoredLike like : store.likes.values()) {
            if (like.postId == i.postId) {
                likes++;
            }
        }
        int messages = 0;
        for (StoredConversation conversation : store.conversations.values()) {
            if (conversation.postId == i.postId) {
                messages++;
            }
        }
        return obj("views", i.views, "likes", likes, "messages", messages, "calls", i.calls);
    }

    private JSONArray itemList(List<StoredItem> items, StoredUser viewer, int offset, int limit) throws JSONException {
        JSONArray list = new JSONArray();
        for (int n = Math.max(0, offset); n < items.size() && n - offset < limit; n++) {
            list.put(itemJson(items.get(n), viewer));
        }
        return list;
    }

    static String statusText(int status) {
        switch (status) {
            case 2:
                return "Rejected";
            case 3:
                return "Sold";
            case 4:
            case 5:
            case 6:
                return "Expired";
            default:
                return "Online";
        }
    }

    static String statusColor(int status) {
        switch (status) {
            case 2:
                return "#e74c3c";
            case 3:
                return "#7f8c8d";
            case 4:
            case 5:
            case 6:
                return "#f39c12";
            default:
                return "#27ae60";
        }
    }

    /** The URL this server serves a stored photo at; URLs given by tests pass unchanged. */
    String photoUrl(String hashOrUrl) {
        if (hashOrUrl == null || hashOrUrl.contains("://")) {
            return hashOrUrl;
        }
        return baseUrl + "photos/" + hashOrUrl + ".jpg";
    }

    private JSONObject savedSearchJson(StoredSavedSearch s) throws JSONException {
        return obj("savedSearchID", s.id, "name", s.name, "keyword", s.keyword, "categoryID", s.categoryId,
                "priceMin", s.priceMin, "priceMax", s.priceMax, "professional", s.professional,
                "latitude", s.latitude, "longitude", s.longitude, "radius", s.radius,
                "viewmode", s.viewmode, "order", s.order, "countryID", s.countryId,
                "resultsCount", newResults(s));
    }

    private JSONObject likeJson(StoredLike like, StoredUser viewer) throws JSONException {
        JSONObject j = obj("id", String.valueOf(like.id), "counteroffer", like.counteroffer, "type", like.type,
                "date", like.date);
        StoredItem item = store.items.get(like.postId);
        if (item != null) {
            j.put("item", itemJson(item, viewer));
        }
        StoredUser liker = store.users.get(like.userId);
        if (liker != null) {
            j.put("user", shortUserJson(liker));
        }
        return j;
    }

    private JSONObject transactionJson(StoredPayment p, StoredUser viewer) throws JSONException {
        JSONObject j = obj("id", p.id, "currency", p.currency, "status", p.status, "date", p.date,
                "type", p.buyerId == viewer.idNum ? "purchase" : "sale", "amount", p.amount);
        if (p.cardLast4 != null) {
            j.put("card", obj("brand", p.cardBrand, "country", p.cardCountry, "last4", p.cardLast4));
        }
        StoredItem item = store.items.get(p.postId);
        if (item != null) {
            j.put("post", itemJson(item, viewer));
        }
        StoredUser seller = store.users.get(p.sellerId);
        StoredUser buyer = store.users.get(p.buyerId);
        j.put("seller", seller == null ? null : shortUserJson(seller));
        j.put("buyer", buyer == null ? null : shortUserJson(buyer));
        return j;
    }

    private JSONObject collectionJson(BackendStore.StoredCollection collection, StoredUser viewer) throws JSONException {
        JSONArray members = new JSONArray();
        for (Long postId : collection.postIds) {
            StoredItem item = store.items.get(postId);
            if (item != null && !item.deleted) {
                members.put(itemJson(item, viewer));
            }
        }
        JSONArray featured = new JSONArray();
        for (Long postId : collection.featuredPostIds) {
            StoredItem item = store.items.get(postId);
            if (item != null && !item.deleted) {
                featured.put(itemJson(item, viewer));
            }
        }
        return obj("collectionID", collection.id, "name", collection.name, "description", collection.description,
                "photoBannerMobile", collection.banner, "photoBannerMobileLanding", collection.banner,
                "items", members, "itemsFeatured", featured);
    }

    // -------------------------------------------------------------------------------------------
    // Helpers

    /** A JSON object from key, value pairs (null values left out). */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject j = new JSONObject();
        try {
            for (int n = 0; n + 1 < keysAndValues.length; n += 2) {
                j.put((String) keysAndValues[n], keysAndValues[n + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return j;
    }

    private static int intParam(Call c, String key, int fallback) {
        String value = c.param(key);
        if (value == null) {
            return fallback;
        }
        try {
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ApiError(422, key + " must be a number");
        }
    }

    private static Double doubleParam(Call c, String key) {
        String value = c.param(key);
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(value.replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new ApiError(422, key + " must be a number");
        }
    }

    private static long longOr404(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ApiError(404, "No such id: " + value);
        }
    }

    private static double parseOrZero(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    static void parseQuery(String rawQuery, Map<String, String> into) {
        if (rawQuery == null) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            into.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /** Sends the answer with its status and content type, and closes the exchange's body. */
    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return cookies.get(name);
    }
}
