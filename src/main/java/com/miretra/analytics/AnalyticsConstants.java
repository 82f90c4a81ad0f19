/*
 * Defines the string keys that app code passes when it tracks an event. One factory per backend
 * maps a subset of those keys to the TrackerEvent actually reported. A tracker such as
 * AmplitudeTracker looks the key up in its map and logs the mapped name, so a key missing from a
 * backend's map produces no event there. Each factory builds a new HashMap on every call, so each
 * tracker owns its map. Key values and reported names often match but need not, and several
 * mappings below rename keys.
 */
package com.miretra.analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsConstants {

    //Generic
    public static final String LAUNCH_APP = "app_launch";
    /**
     * HashMap lookups match keys by exact string equality, so values with spaces or capitals, such
     * as "Log Out" and "Home List", must match exactly what callers pass.
     */
    public static final String SIGNIN = "signIn";
    public static final String SEARCH = "search";
    public static final String HOME_LIST = "Home List";
    public static final String CATEGORY_LIST = "Category List";
    public static final String EDIT_PROFILE = "edit_profile";
    public static final String POST_VIEW = "postView";
    public static final String FAVOURITE = "favourite";
    public static final String INSTALL = "install";
    public static final String INVITE = "invite";
    public static final String LOGOUT = "Log Out";
    public static final String MESSAGE = "message";
    public static final String SHARE_APP = "Share App";
    public static final String INVITE_FRIEND = "Invite Friend";
    public static final String INVITE_FRIEND_PAGE = "Invite Friend Page";
    public static final String PREDICT_TO_MESSAGE = "PredictToMessage";
    public static final String PREDICT_TO_POST = "PredictToPost";
    public static final String PREDICT_TO_CHURN = "PredictToChurn";
    public static final String MESSAGE_NEW = "message_new";
    public static final String LIST_HOME = "listHome";
    public static final String CONVERSATION_CONNECT = "conversation_connect";
    public static final String SCROLL = "scroll";
    public static final String USER_VIEW = "userView";
    public static final String FOLLOW = "follow";
    public static final String FOLLOW_USER = "follow_user";
    public static final String SHARE = "share";
    public static final String CHAT = "chat";
    /**
     * The value "post_new" is reported as "post" by both the appsFlyer and the firebaseAnalytics
     * maps, so the key and the name the backend sees differ.
     */
    public static final String POST_NEW = "post_new";
    /**
     * The value is "userAction", and firebaseAnalyticsTrackerEvents reports it as "postmessage".
     */
    public static final String POST_MESSAGE = "userAction";
    public static final String DEBUG_ALGOLIA_ERROR = "algoliaError";
    public static final String FACEBOOK_LOGIN = "facebook_login";
    public static final String GOOGLE_LOGIN = "google_login";
    public static final String ACCOUNTKIT_LOGIN = "accountkit_login";
    public static final String USER_LOGOUT = "user_logout";
    public static final String API_SIGNIN_REQUEST = "apiSignInRequest";

    //Posting funnel
    public static final String POST_SENT_TO_BACKEND = "postReadyAndSentToBackend";
    /**
     * The posting-funnel keys are mapped only in amplitudeTrackerEvents, each to a name equal to
     * its key value.
     */
    public static final String POSTING_RESULT = "postingResult";
    public static final String LOCATION_STATUS_WHEN_POSTING = "locationStatusWhenPosting";
    public static final String LOCATION_NOT_SELECTED = "noLocationSelected";
    public static final String LOCATION_MANUAL_SELECTED = "manualLocationSelected";
    public static final String LOCATION_GPS_SELECTED = "gpsLocationSelected";
    public static final String LOCATION_GPS_WAITING = "waitingForGps";
    public static final String POST_IMAGES_STATUS = "postImagesStatus";

    //smsPhoneOnly
    public static final String SMS_BUTTON = "smsButton";
    public static final String SMS_CODE = "smsCode";

    public static final String INVITE_AMPLITUDE = "inviteAmplitude";
    /**
     * The Amplitude-specific keys have distinct values, so they never collide with SHARE,
     * POST_VIEW or INVITE, and amplitudeTrackerEvents maps them back to the plain names. For
     * example, "share [Amplitude]" is logged by Amplitude as "share". The key "share" has no
     * Amplitude mapping and resolves only in leanplumTrackerEvents.
     */
    public static final String SHARE_AMPLITUDE = "share [Amplitude]";
    public static final String POST_VIEW_AMPLITUDE = "postView [Amplitude]";
    public static final String USER_PROP_LAST_CATEGORY = "lastCategory";
    public static final String USER_PROP_LAST_KEYWORD = "lastKeyword";
    public static final String SEND_MESSAGE_RESULT = "sendMessageResult";

    //New Funnels
    //Message Funnel
    public static final String MESSAGE_START = "messageStart";
    /**
     * BOOST_START, BOOST, MESSAGE_START, JOIN_GROUP and SHARE_GROUP appear in both the amplitude
     * and the leanplum maps, reported under their key values.
     */
    public static final String BOOST_START = "boostStart";
    public static final String BOOST = "Boost";
    public static final String PURCHASE_START = "Purchase Start";
    public static final String FUNNEL_POST_BTN_NOT_PRESSED = "funnelPostBtnNotPressed";
    public static final String MESSAGE_FUNNEL_BUTTON = "messageFunnel1Button";
    public static final String MESSAGE_FUNNEL_SEND = "messageFunnel2SendMessage";
    public static final String MESSAGE_FUNNEL_REGISTER_CHOICE = "messageFunnel2bRegisterChoice";
    public static final String MESSAGE_FUNNEL_REGISTER_RESULT = "messageFunnel2cRegisterResult";
    public static final String MESSAGE_FUNNEL_REGISTER_AND_POST = "messageFunnel3RegisterAndPost";


    //Post Funnel
    public static final String POST_FUNNEL_START_BUTTON = "postFunnel1Button";

    public static final String POST_FUNNEL_POPUP = "postFunnel1bPopup";
    public static final String POST_FUNNEL_CAT_SELECTED = "postFunnel1Categories";
    public static final String POST_FUNNEL_START_WITH_CATEGORY = "postFunnel1ShowCatSelect";
    public static final String POST_FUNNEL_START_WITH_PHOTOS = "postFunnel1ShowPhotoSelect";
    public static final String POST_FUNNEL_CATEGORY_SELECTED = "postFunnel1bSelectCat";

    public static final String POST_FUNNEL_PHOTO_SELECTED = "postFunnel2PhotoTake";
    public static final String POST_FUNNEL_PHOTO_NEXT_STAGE = "postFunnel3PhotoNext";
    public static final String POST_FUNNEL_TITLE = "postFunnel4Title";
    public static final String POST_FUNNEL_PRICE = "postFunnel5Price";
    public static final String POST_FUNNEL_POST_BUTTON = "postFunnel6ButtonPost";

    public static final String POST_FUNNEL_REGISTER_CHOICE = "postFunnel6bRegisterChoice";
    public static final String POST_FUNNEL_REGISTER_RESULT = "postFunnel6cRegisterResult";
    public static final String POST_FUNNEL_REGISTER_AND_POST = "postFunnel7RegisterAndPost";

    public static final String POST_FUNNEL_FB_ME_REQUEST = "FBMeDataRequest";
    public static final String FB_EMAIL_PERMISSION_DENIED = "FBEmailDenied";
    public static final String POST_FUNNEL_FB_NO_INTERNET = "noConnectionForFBDataLoading";


    public static final String DEEP_LINK_OPEN = "deepLinkOpened";
    /**
     * SESSION_WITH_SOURCE ("session") is mapped only for Amplitude, while SESSION_2_MIN is mapped
     * only in firebaseAnalyticsTrackerEvents.
     */
    public static final String SESSION_WITH_SOURCE = "session";
    public static final String SESSION_2_MIN = "session2min";
    public static final String QUICK_MESSAGE = "quickMessage";
    public static final String QUICK_OFFER = "quickOffer";
    public static final String JOIN_GROUP = "joinGroup";
    public static final String SHARE_GROUP = "shareGroup";

    public static final String ERROR_SAVE_SEARCH = "error_save_search";
    public static final String ERROR_GET_SEARCH = "error_get_search";


    /**
     * Maps no keys, so every lookup in this map finds nothing.
     */
    public static Map<String, TrackerEvent> facebookTrackerEvents() {
        Map<String, TrackerEvent> events = new HashMap<>();
        return events;
    }

    /**
     * Maps only POST_NEW, renamed to "post".
     */
    public static Map<String, TrackerEvent> appsFlyerTrackerEvents() {
        Map<String, TrackerEvent> events = new HashMap<>();
        events.put(POST_NEW, new TrackerEvent("post"));

        return events;
    }

    /**
     * Eight keys. POST_NEW and POST_MESSAGE are renamed to "post" and "postmessage", and the other
     * six report their key value unchanged.
     */
    public static Map<String, TrackerEvent> firebaseAnalyticsTrackerEvents() {
        Map<String, TrackerEvent> events = new HashMap<>();
        events.put(SIGNIN, new TrackerEvent("signIn"));
        events.put(SEARCH, new TrackerEvent("search"));
        events.put(FAVOURITE, new TrackerEvent("favourite"));
        events.put(MESSAGE, new TrackerEvent("message"));
        events.put(POST_NEW, new TrackerEvent("post"));
        events.put(POST_MESSAGE, new TrackerEvent("postmessage"));
        events.put(CHAT, new TrackerEvent("chat"));
        events.put(SESSION_2_MIN, new TrackerEvent("session2min"));

        return events;
    }

    /**
     * Apart from the three [Amplitude]-suffixed keys, every entry reports the same string as its
     * key. The funnel, SMS, sign-in request, location, posting and algolia keys resolve only
     * through this map.
     */
    public static Map<String, TrackerEvent> amplitudeTrackerEvents() {
        Map<String, TrackerEvent> events = new HashMap<>();

        events.put(POST_VIEW_AMPLITUDE, new TrackerEvent("postView"));
        events.put(SHARE_AMPLITUDE, new TrackerEvent("share"));
        events.put(INVITE_AMPLITUDE, new TrackerEvent("invite"));
        // SEARCH is also in the firebaseAnalytics and leanplum maps, so one search key resolves
        // for three backends.
        events.put(SEARCH, new TrackerEvent("search"));
        events.put(USER_VIEW, new TrackerEvent("userView"));
        events.put(LIST_HOME, new TrackerEvent("listHome"));
        events.put(SESSION_WITH_SOURCE, new TrackerEvent("session"));
        events.put(DEEP_LINK_OPEN, new TrackerEvent("deepLinkOpened"));
        events.put(MESSAGE_START, new TrackerEvent("messageStart"));
        events.put(BOOST_START, new TrackerEvent("boostStart"));
        events.put(BOOST, new TrackerEvent("Boost"));
        events.put(JOIN_GROUP, new TrackerEvent("joinGroup"));
        events.put(SHARE_GROUP, new TrackerEvent("shareGroup"));
        // SCROLL, LIST_HOME, DEEP_LINK_OPEN, QUICK_MESSAGE and QUICK_OFFER are mapped here and in
        // no other factory.
        events.put(SCROLL, new TrackerEvent("scroll"));
        events.put(QUICK_MESSAGE, new TrackerEvent("quickMessage"));
        events.put(QUICK_OFFER, new TrackerEvent("quickOffer"));

        events.put(MESSAGE_FUNNEL_BUTTON, new TrackerEvent("messageFunnel1Button"));
        events.put(MESSAGE_FUNNEL_SEND, new TrackerEvent("messageFunnel2SendMessage"));
        events.put(MESSAGE_FUNNEL_REGISTER_CHOICE, new TrackerEvent("messageFunnel2bRegisterChoice"));
        events.put(MESSAGE_FUNNEL_REGISTER_RESULT, new TrackerEvent("messageFunnel2cRegisterResult"));
        events.put(MESSAGE_FUNNEL_REGISTER_AND_POST, new TrackerEvent("messageFunnel3RegisterAndPost"));

        events.put(POST_FUNNEL_START_BUTTON, new TrackerEvent("postFunnel1Button"));
        events.put(POST_FUNNEL_POPUP, new TrackerEvent("postFunnel1bPopup"));
        events.put(POST_FUNNEL_CAT_SELECTED, new TrackerEvent("postFunnel1Categories"));
        events.put(POST_FUNNEL_START_WITH_CATEGORY, new TrackerEvent("postFunnel1ShowCatSelect"));
        events.put(POST_FUNNEL_START_WITH_PHOTOS, new TrackerEvent("postFunnel1ShowPhotoSelect"));
        events.put(POST_FUNNEL_CATEGORY_SELECTED, new TrackerEvent("postFunnel1bSelectCat"));
        events.put(POST_FUNNEL_PHOTO_SELECTED, new TrackerEvent("postFunnel2PhotoTake"));
        events.put(POST_FUNNEL_PHOTO_NEXT_STAGE, new TrackerEvent("postFunnel3PhotoNext"));
        events.put(POST_FUNNEL_TITLE, new TrackerEvent("postFunnel4Title"));
        events.put(POST_FUNNEL_PRICE, new TrackerEvent("postFunnel5Price"));
        events.put(POST_FUNNEL_POST_BUTTON, new TrackerEvent("postFunnel6ButtonPost"));
        events.put(POST_FUNNEL_REGISTER_CHOICE, new TrackerEvent("postFunnel6bRegisterChoice"));
        events.put(POST_FUNNEL_REGISTER_RESULT, new TrackerEvent("postFunnel6cRegisterResult"));
        events.put(POST_FUNNEL_REGISTER_AND_POST, new TrackerEvent("postFunnel7RegisterAndPost"));
        events.put(FUNNEL_POST_BTN_NOT_PRESSED, new TrackerEvent("funnelPostBtnNotPressed"));
        events.put(POST_FUNNEL_FB_NO_INTERNET, new TrackerEvent("noConnectionForFBDataLoading"));
        events.put(POST_FUNNEL_FB_ME_REQUEST, new TrackerEvent("FBMeDataRequest"));
        events.put(FB_EMAIL_PERMISSION_DENIED, new TrackerEvent("FBEmailDenied"));
        events.put(SMS_BUTTON, new TrackerEvent("smsButton"));
        events.put(SMS_CODE, new TrackerEvent("smsCode"));
        events.put(API_SIGNIN_REQUEST, new TrackerEvent("apiSignInRequest"));
        events.put(LOCATION_GPS_WAITING, new TrackerEvent("waitingForGps"));
        events.put(LOCATION_GPS_SELECTED, new TrackerEvent("gpsLocationSelected"));
        events.put(LOCATION_MANUAL_SELECTED, new TrackerEvent("manualLocationSelected"));
        events.put(LOCATION_NOT_SELECTED, new TrackerEvent("noLocationSelected"));
        events.put(POSTING_RESULT, new TrackerEvent("postingResult"));
        events.put(POST_SENT_TO_BACKEND, new TrackerEvent("postReadyAndSentToBackend"));
        events.put(POST_IMAGES_STATUS, new TrackerEvent("postImagesStatus"));
        events.put(LOCATION_STATUS_WHEN_POSTING, new TrackerEvent("locationStatusWhenPosting"));
        events.put(SEND_MESSAGE_RESULT, new TrackerEvent("sendMessageResult"));
        events.put(DEBUG_ALGOLIA_ERROR, new TrackerEvent("algoliaError"));

        return events;
    }

    /**
     * Uses the plain POST_VIEW, SHARE and INVITE keys rather than the Amplitude variants, and adds
     * INSTALL, which no other factory maps.
     */
    public static Map<String, TrackerEvent> leanplumTrackerEvents() {
        Map<String, TrackerEvent> events = new HashMap<>();
        events.put(INSTALL, new TrackerEvent("install"));
        events.put(INVITE, new TrackerEvent("invite"));
        events.put(SEARCH, new TrackerEvent("search"));
        events.put(POST_VIEW, new TrackerEvent("postView"));
        events.put(USER_VIEW, new TrackerEvent("userView"));
        events.put(MESSAGE_START, new TrackerEvent("messageStart"));
        events.put(BOOST_START, new TrackerEvent("boostStart"));
        events.put(BOOST, new TrackerEvent("Boost"));
        events.put(SHARE, new TrackerEvent("share"));
        events.put(SHARE_GROUP, new TrackerEvent("shareGroup"));
        events.put(JOIN_GROUP, new TrackerEvent("joinGroup"));

        return events;
    }

    /**
     * Two entries, POST_NEW and MESSAGE_NEW, built with the four-argument TrackerEvent constructor
     * instead of a single name; MESSAGE_NEW appears in no other factory.
     */
    public static Map<String, TrackerEvent> adWordsTrackerEvents() {
        Map<String, TrackerEvent> events = new HashMap<>();
        events.put(POST_NEW, new TrackerEvent("YOUR_ADWORDS_CONVERSION_ID", "YOUR_POST_CONVERSION_LABEL", "0.00", "true"));
        events.put(MESSAGE_NEW, new TrackerEvent("YOUR_ADWORDS_CONVERSION_ID", "YOUR_MESSAGE_CONVERSION_LABEL", "0.00", "true"));
        return events;
    }


}
