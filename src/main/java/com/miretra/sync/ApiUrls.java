/*
 * Builds the REST endpoint URLs the app calls by appending a path to a base URL that is chosen
 * anew on each call. In getBaseAPIUrl, a JVM system property override wins; otherwise a stored
 * boolean preference picks the production base or the alternate one, defaulting to production.
 * Many path helpers build on one another, for example follow, report and block URLs on getUserUrl,
 * and single-resource URLs on their collection URL. loadParams turns a map into a URL-encoded
 * query string for the search endpoints, and getBaseExtraData collects source, locale and app
 * version fields.
 */
package com.miretra.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.miretra.utils.PreferencesManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public enum  ApiUrls {
    /**
     * A single-constant enum serves as the one shared instance; all methods are reached through
     * ApiUrls.INSTANCE.
     */
    INSTANCE;

    public static final String BASE_API_URL_PROD = "https://api.marketplace.example/v1/";
    public static final String BASE_API_URL = "http://203.0.113.38:8005/v1/";
    public static final String API_PROD_TAG = "apiProd";
    /**
     * Used when the apiProd preference has never been written, so a fresh install builds
     * production URLs.
     */
    public static final boolean prodDefault = true;

    public String getBaseAPIUrl() {
        // The "miretra.api.url" system property, when set, points every request at another base.
        String baseOverride = System.getProperty("miretra.api.url");
        if (baseOverride != null) {
            return baseOverride;
        }
        SharedPreferences sharedPreferences = PreferencesManager.INSTANCE.read();
        // Read on every call instead of cached, so changing the apiProd preference affects the
        // next URL built without a restart.
        boolean isProd = sharedPreferences.getBoolean(API_PROD_TAG, prodDefault);

        if(isProd) {
            return BASE_API_URL_PROD;
        } else {
            return BASE_API_URL;
        }
    }

    /**
     * Search service hosts from the "miretra.search.hosts" system property (comma-separated
     * host:port), or null, which keeps the search client's own hosts.
     */
    public String[] getSearchHosts() {
        String hosts = System.getProperty("miretra.search.hosts");
        // The value is split on commas without trimming, so "a:1,b:2" gives ["a:1", "b:2"].
        return hosts == null ? null : hosts.split(",");
    }

    public String getAutoLoginUrl() {
        return getBaseAPIUrl() + "user/autologin";
    }

    public String getAutoLoginTokenUrl(){ return getBaseAPIUrl() + "user/loggedtoken";}

    public String getUserLoginUrl() {
        return getBaseAPIUrl() + "user/login";
    }

    public String getMessageUrl() {
        return getBaseAPIUrl() + "messages";
    }

    public String getMessageDataUrl(String id) {
        return getBaseAPIUrl() + "messages/" + id;
    }

    public String getUserCreationUrl() {
        return getBaseAPIUrl() + "users";
    }

    public String getUserMe() {
        return getBaseAPIUrl() + "users/me";
    }

    public String getUserMeAvatar(){return getBaseAPIUrl() + "users/me/avatar";}

    public String getUserUrl(String id) {
        String url = getBaseAPIUrl() + "users";

        // A null or empty id returns the users collection with no trailing slash, so
        // getFollowUrl("") yields ".../users/follow".
        if(!TextUtils.isEmpty(id)) {
            url += "/" + id;
        }

        return url;
    }

    public String getFollowUrl(String userId) {
        return getUserUrl(userId) + "/follow";
    }

    public String getUnfollowUrl(String userId) {
        return getUserUrl(userId) + "/unfollow";
    }

    public String getItemsUrl() {
        return getBaseAPIUrl() + "items";
    }

    public String getItemFlagUrl(String id){ return getBaseAPIUrl() + "items/"+id+"/flag";}

    /**
     * URL de los items de un usuario
     * @param userId: el id del usuario que se desea consultar
     */
    public String getUserItemListURL(String userId){
        return getBaseAPIUrl() + "users/"+userId+"/items";
    }

    public String getFollowingUrl() {
        return getBaseAPIUrl() + "following";
    }

    public String getFollowersUrl() {
        return getBaseAPIUrl() + "followers";
    }

    public String getInvitationsUrl() {
        return getBaseAPIUrl() + "invitations";
    }

    public String getAutocompleteUrl() {
        return getBaseAPIUrl() + "autocomplete";
    }

    public String getPurchaseUrl() {
        return getBaseAPIUrl() + "purchase";
    }

    /**
     * Built from getMessageDataUrl, so it reads ".../messages/{id}/flag".
     */
    public String getMessageFlagUrl(String id){ return getMessageDataUrl(id)+"/flag";}

    public String getUserReportUrl(String userId) {
        return getUserUrl(userId) + "/report";
    }

    public String getUserBlockUrl(String userId) {
        return getUserUrl(userId) + "/block";
    }

    public String getUserUnblockUrl(String userId) {
        return getUserUrl(userId) + "/unblock";
    }

    public String getUsersBlockedURL() {
        return getBaseAPIUrl() + "users/block/list";
    }


    /*Devuelve la URL que apunta a la api para conseguir aquellos posteos que matcheen con la lista de parámetros.
     */
    @Deprecated
    public String getSearchPostListUrl(Map<String,String>  map){
        // Writes titleOnly=1 into the caller's map before building the query, so a map reused
        // afterwards still carries that key.
        map.put("titleOnly", "1");

        String url = ApiUrls.INSTANCE.getBaseAPIUrl() + "search";
        url = loadParams(url, map);

        return  url;
    }

    public String getSocialSearchPostListUrl(Map<String,String>  map){
        // Unlike the deprecated search URL, the caller's map is not modified here.
        String url = ApiUrls.INSTANCE.getBaseAPIUrl() + "socialSearch";
        url = loadParams(url,map);

        return  url;
    }

    public String getPostViewTrackUrl() {
        return getBaseAPIUrl() + "postView";
    }

    public String getPostImpressionsTrackUrl() {
        return getBaseAPIUrl() + "postImpressions";
    }

    /**
     * Same path as the deprecated search URL, but without any query string.
     */
    public String getSearchTrackUrl() { return getBaseAPIUrl() + "search";}

    public String getSendItemUrl() { return getBaseAPIUrl() + "sendfriend"; }

    public String getIp2LocationUrl() { return getBaseAPIUrl() + "ip2location"; }

    public String getIpUrl() { return getBaseAPIUrl() + "ip"; }

    public String getCollectionsUrl() { return getBaseAPIUrl() + "collections"; }

    public String getCollectionsUrl(int collectionId) {return getBaseAPIUrl() + "collections/" + String.valueOf(collectionId); }

    public String getItemsUrl(String idItem) {
        String url_items = getItemsUrl();
        // Same check as getUserUrl: a null or empty id gives the plain items collection, otherwise
        // ".../items/{id}".
        if(!TextUtils.isEmpty(idItem)) {
            url_items += "/" + idItem;
        }
        return url_items;
    }

    public String getConversationsUrl() {
        return getBaseAPIUrl() + "conversations";
    }

    public String getConversationUrl(String id) {
        // No empty check here, unlike getUserUrl and getItemsUrl; the id is always appended after
        // a slash.
        return getConversationsUrl() + "/" + id;
    }

    public String getMarkConversationAsRead(String id) {
        return getConversationUrl(id) + "/markread";
    }

    public String getSearchUsersUrl() {
        return getBaseAPIUrl() + "users/search";
    }

    /**
     * lastPageId is appended as given, so an empty id leaves the URL ending in "pages/".
     */
    public String getNotificationsPagesUrl(String lastPageId) {
        return getBaseAPIUrl() + "pages/" + lastPageId;
    }

    /**
     * Returns a new map on each call; locale is Locale.toString, e.g. "es_AR", and the version key
     * is left out if the package lookup fails.
     */
    public Map<String, String> getBaseExtraData(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("source", "AND");
        Locale locale = Locale.getDefault();
        params.put("locale", locale.toString());

        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            params.put("version", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return params;
    }

    public String getCreateGuestUserUrl() {
        return getBaseAPIUrl() + "guests";
    }

    public String getLikesUrl() {
        return getBaseAPIUrl() + "likes";
    }

    public String getDeleteLikeUrl(String likeId) {
        return getBaseAPIUrl() + "likes/" + likeId;
    }

    public String getCounterOfferUrl(String likeId) {
        return getBaseAPIUrl() + "likes/" + likeId + "/offer";
    }

    public String getMyLikesUrl() {
        return getBaseAPIUrl() + "likes/me";
    }

    public String getPaymentsUrl() {
        return getBaseAPIUrl() + "payments";
    }

    public String getPaymentsUrl(String id) {
        return getPaymentsUrl() + "/" + id;
    }

    public String getLikesUrl(String id) {
        return getLikesUrl() + "/" + id;
    }

    public String getMyBalanceUrl() {
        return getUserMe() + "/balance";
    }

    public String getPhoneUrl(String id){
        return getItemsUrl(id) + "/phone";
    }

    public String getNavigationKeywordUrl() {
        return getBaseAPIUrl() + "navigationKeywords";
    }

    // Al validar el telefono a traves de firebase el token resultante se valida contra esta ruta.
    public String getValidatePhoneFirebase() {
        return getUserMe() + "/verifyphonefirebase";
    }

    public String getOnfidoApplicantIdUrl() {
        return getBaseAPIUrl() + "onfido/token";
    }

    public String getOnfidoOcrUrl() {
        return getBaseAPIUrl() + "onfido/ocr";
    }

    public String getBumpUpItemUrl(String itemId) {
        return getBaseAPIUrl() + "items/" + itemId + "/bumpup";
    }

    public String getSavedSearchesUrl(){
        return getBaseAPIUrl() + "savedSearches";
    }

    public String getSavedSearchesUrl(String countryID) {
        // This overload already holds a "?", so passing its result to loadParams would append a
        // second "?" instead of "&".
        return getBaseAPIUrl() + "savedSearches?countryID="+countryID;
    }

    public String getSavedSearchesUrl(int savedSearchId){
        return getSavedSearchesUrl() + "/" + String.valueOf(savedSearchId);
    }

    public String getCategoryPredictionUrl() {
        return getBaseAPIUrl() + "items/predict";
    }

    public String getRepostUrl(String itemId) {
        return getBaseAPIUrl() + "items/" + itemId + "/repost";
    }

    public String getSearch2UrlUrl(String countryId, @Nullable String categoryId, @Nullable String brandModelId, @Nullable String keyword, @Nullable  String latitude, @Nullable  String longitude, String radius) {
        // Country and radius are always present and inserted as given; of the optional parts, only
        // the keyword is URL-encoded.
        String response = getBaseAPIUrl() + "search2url?country=" + countryId + "&radius=" + radius;
        if (!TextUtils.isEmpty(categoryId)) {
            response += "&category=" + categoryId;
            // A brand or model id is added only together with a category; without a category it is
            // dropped.
            if (!TextUtils.isEmpty(brandModelId)) {
                response += "&brandModelID=" + brandModelId;
            }
        }
        if (!TextUtils.isEmpty(keyword)) {
            try {
                response += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Coordinates go in only as a pair. Example: country "1", radius "50", keyword "red bike",
        // latitude "10", longitude "20" and no category give
        // "search2url?country=1&radius=50&keyword=red+bike&latitude=10&longitude=20".
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            response += "&latitude=" + latitude +"&longitude=" + longitude;
        }
        return response;
    }
    public String getStarConversationUrl(String conversationId) {
        return getConversationUrl(conversationId) + "/star";
    }

    public String getUnstarConversationUrl(String conversationId) {
        return getConversationUrl(conversationId) + "/unstar";
    }

    /**
     * A fixed address that ignores both the system-property override and the apiProd preference.
     */
    public String getHelpUrl(){return "https://help.marketplace.example";}

    /** A partir de un mapa, teniendo en cuenta la base de URL indicada (BaseUrl + "items", por ejemplo), devuelvo la URL completa
     *  con los parámetros.
     */
    public String loadParams(String url, Map<String, String> map) {
        // The first non-null value opens the query with "?" and later ones use "&". A skipped null
        // does not use up the "?", so {a=null, b="x y"} gives url + "?b=x+y". Only values are
        // URL-encoded, keys go in as given, and the order is the map's own iteration order, which
        // a HashMap leaves unspecified.
        Boolean first = true;

        Iterator<String> keyIterator = map.keySet().iterator();

        while (keyIterator.hasNext()) {
            String key = keyIterator.next();


            if (map.get(key) == null) continue;
            try {
                if (first){
                    url += "?" + key + "=" + URLEncoder.encode(map.get(key), "UTF-8");
                    first = false;
                }else{
                    url += "&" + key + "=" + URLEncoder.encode(map.get(key), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // An empty map, or one holding only null values, returns the url unchanged.
        return url;
    }
}
