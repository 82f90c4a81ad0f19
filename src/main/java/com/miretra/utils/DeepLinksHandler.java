/*
 * Turns a deep-link Uri into an Intent for one of the app's screens, chosen mainly by the URI host
 * and, for links that carry an id, by the first path segment. Each call to getIntentFromURI first
 * records any UTM query parameters in preferences and sends a deepLinkOpened analytics event, then
 * routes. Links that match nothing fall back to the main footer activity, and every returned
 * intent gets the new-task, clear-top and single-top flags. The like-detail case fetches the like
 * from the server and starts the screen itself, so the method returns null there.
 */
package com.miretra.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.activities.FirestoreChatActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.MessagesLikesTabActivity;
import com.miretra.activities.NewsfeedActivity;
import com.miretra.activities.NotificationsWithHTMLActivity;
import com.miretra.activities.PriceDropActivity;
import com.miretra.activities.PublicProfileActivity;
import com.miretra.activities.RecommendedUsersActivity;
import com.miretra.activities.ReferredSignedUpActivity;
import com.miretra.activities.ShareInGroupsActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.models.Like;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeepLinksHandler {

    private Context context;

    public DeepLinksHandler(Context context) {
        super();
        // Keeps the application context so the handler holds no activity; starting activities from
        // it needs FLAG_ACTIVITY_NEW_TASK, which every intent returned or started here carries.
        this.context = context.getApplicationContext();
    }

    public Intent getIntentFromURI(Uri uri) {

        Intent intent = null;

        // A URI without a host yields null, and switching on a null String throws
        // NullPointerException.
        String host = uri.getHost();
        Log.d("DeepLink Action: ", host);

        // Runs before routing, so the deepLinkOpened event is sent even for links that fall back
        // to the default screen.
        saveSource(uri);


        switch (host) {
            case "main":
                intent = getDefaultIntent();
                break;
            // These three hosts open the same footer activity and differ only in the boolean extra
            // that tells it which section to show.
            case "posting":
            case "postinghome":
                intent = new Intent(context, MainActivityWithFooter.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("openInPostAd",true);
                break;
            case "discover":
                intent = new Intent(context, MainActivityWithFooter.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("openInBrowse",true);
                break;
            case "profile":
                intent = new Intent(context, MainActivityWithFooter.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("openInProfile",true);
                break;
            case "recommendedusers":
                intent = new Intent(context, RecommendedUsersActivity.class);
                break;
            case "bannersell":
                // commit writes synchronously, so the flag is stored before the returned intent is
                // used.
                PreferencesManager.INSTANCE.edit().putBoolean("bannersell",true).commit();
                intent = getDefaultIntent();
                break;
            case "newsfeed":
                intent = new Intent(context, NewsfeedActivity.class);
                break;
            case "likes":

                // A bare likes link opens the messages/likes tabs on tab index 1; a likes link
                // with an id loads that single like instead.
                if( uri.getPathSegments().size() == 0) {
                    intent = new Intent(context, MessagesLikesTabActivity.class);
                    intent.putExtra("tab_id",1);
                } else {
                    String likeId = uri.getPathSegments().get(0);

                    // Runs after the server responds: the like replaces LikesManager's contents as
                    // a one-element list and goes into the extra, then the price-drop screen is
                    // started directly from the application context.
                    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            JsonParser parser = new JsonParser();
                            Like likeFromServer;
                            likeFromServer = new Gson().fromJson(parser.parse(response.toString()), Like.class);
                            LikesManager.getInstance().setLikes(Collections.singletonList(likeFromServer));

                            Intent intent = new Intent(context, PriceDropActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("like", likeFromServer);
                            context.startActivity(intent);
                        }
                    };

                    // Errors are ignored, so a failed lookup opens no screen for this link.
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    };

                    new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getLikesUrl(likeId), responseListener, errorListener)
                            .enqueue();

                    // Returns null before the fallback at the end, because the screen is started
                    // later by the response listener; callers must accept a null intent.
                    return null;
                }
                break;
            case "com.miretra":
                // Rewrites the android-app form back to an https URI, covering both the https:/
                // and https/ spellings, and routes that instead.
                Log.d("deeplink", "android app "+ uri.toString().replace("android-app://com.miretra/https:/","https://").replace("android-app://com.miretra/https/","https://"));
                String rewritten = uri.toString().replace("android-app://com.miretra/https:/","https://").replace("android-app://com.miretra/https/","https://");
                // When neither prefix matched the string is unchanged; breaking here uses the
                // default intent and keeps the recursive call below from repeating forever.
                if (rewritten.equals(uri.toString())) {
                    break;
                }
                // The recursive call reruns saveSource on the rewritten URI and already applies
                // the flags, so its result is returned as is.
                intent = getIntentFromURI(Uri.parse(rewritten));
                return intent;
            default:

                // Remaining hosts need an id in the first path segment; without one the default
                // intent is used.
                if (uri.getPathSegments() == null || uri.getPathSegments().size() == 0) {
                    break;
                }



                String idParam = uri.getPathSegments().get(0);
                Log.d("DeepLink Path 1: ", idParam);


                // For example, host user with path segment 42 sends user_id "42" to the public
                // profile screen; unknown hosts leave intent null and get the default.
                switch (host) {
                    case "post":
                    case "item":
                    case "ownitem":
                    case "contact":
                        intent = new Intent(context, MainActivityWithFooter.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("openInAd",idParam);
                        break;
                    case "list":
                        intent = new Intent(context, MainActivityWithFooter.class);
                        intent.setAction(Intent.ACTION_SEARCH);
                        intent.putExtra("query",idParam);
                        break;
                    case "listcategory":
                        intent = new Intent(context, MainActivityWithFooter.class);
                        intent.setAction(Intent.ACTION_SEARCH);
                        intent.putExtra("taxonomyID",idParam);

                        // An optional second segment becomes the search text within that category.
                        if( uri.getPathSegments().size() >= 2)
                            intent.putExtra("query",uri.getPathSegments().get(1));
                        break;
                    case "page":
                        intent = new Intent(context, NotificationsWithHTMLActivity.class);
                        intent.putExtra("page_id",idParam);
                        break;
                    case "user":
                        intent = new Intent(context, PublicProfileActivity.class);
                        intent.putExtra("user_id",idParam);
                        break;
                    case "conversation":
                        intent = new Intent(context, FirestoreChatActivity.class);
                        intent.putExtra("conversation_id",idParam);
                        break;
                    case "referredSignedUp":
                        intent = new Intent(context, ReferredSignedUpActivity.class);
                        // The id must be numeric: Integer.valueOf throws NumberFormatException
                        // otherwise, and it is not caught here.
                        intent.putExtra("userNumericId",Integer.valueOf(idParam));
                        break;
                    case "sharegroup":
                        intent = new Intent(context, ShareInGroupsActivity.class);
                        intent.putExtra("itemIdToShare", idParam);
                        break;
                    case "promohome":
                        if (idParam.equals("invite")) {
                            // apply saves asynchronously, unlike the commit calls elsewhere in
                            // this class.
                            PreferencesManager.INSTANCE.edit().putBoolean("showInviteBanner", true).apply();
                        }
                        // fall through
                    case "miretra.com":
                        // Reached by both promohome and this host; the outer check guarantees
                        // segment 0 exists, and a path like item/77 opens the ad screen with
                        // postId "77". Other paths leave intent null.
                        if (uri.getPathSegments().get(0).equals("item") && uri.getPathSegments().size() > 1) {
                            intent = new Intent(context, DisplayAdActivity.class);
                            intent.putExtra("postId", uri.getPathSegments().get(1));
                        }
                        break;
                    default:
                        break;
                }
        }

        // Covers every branch that set no intent, including unknown hosts and missing ids.
        if (intent == null){
            intent = getDefaultIntent();
        }
        // setFlags replaces rather than adds flags; intents built above without flags, such as the
        // newsfeed one, gain them here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    /**
     * Preferences are written only when utm_source is present, one commit per key, and the other
     * utm values are stored as found, possibly null. The event is sent either way, with an empty
     * utm_source when it is absent.
     */
    private void saveSource(Uri uri){


        String utmSource = uri.getQueryParameter("utm_source");
        String utmContent = uri.getQueryParameter("utm_content");
        String utmTerm = uri.getQueryParameter("utm_term");
        String utmCampaign = uri.getQueryParameter("utm_campaign");
        String utmMedium = uri.getQueryParameter("utm_medium");
        if (utmSource != null) {
            Log.d("DeepLink Source: ", utmSource);
            PreferencesManager.INSTANCE.edit().putString("utm_source", utmSource).commit();
            PreferencesManager.INSTANCE.edit().putString("utm_content", utmContent).commit();
            PreferencesManager.INSTANCE.edit().putString("utm_term", utmTerm).commit();
            PreferencesManager.INSTANCE.edit().putString("utm_campaign", utmCampaign).commit();
            PreferencesManager.INSTANCE.edit().putString("utm_medium", utmMedium).commit();
        }else{
            utmSource="";
        }
        Map<String,String> eventValues = new HashMap<>();
        eventValues.put("utm_source",utmSource);
        eventValues.put("uri",uri.toString());
        TrackersManager.INSTANCE.trackEvent("deepLinkOpened", eventValues);

    }

    /**
     * Carries no flags of its own; callers set them.
     */
    @NonNull
    private Intent getDefaultIntent() {
        return new Intent(context, MainActivityWithFooter.class);
    }

    /**
     * Matches full web URLs: the quick-posting landing page, .htm ad pages, then item, user, post
     * and app as the first path segment, in that order.
     */
    private Intent handleLandingUrls(Uri uri){
        Intent intent;
        Log.d("DeepLink","HandleLandings");
        String deepUrl="";
        if (uri.toString().equals("https://www.miretra.com/publicar-anuncios-rapido")||uri.toString().equals("http://www.miretra.com/publicar-anuncios-rapido")) {
            intent = new Intent(context, MainActivityWithFooter.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("openInPostAd",true);
        }else if(uri.toString().contains(".htm")){
            // Captures the digits between the last matching hyphen and .htm, since .* is greedy;
            // for a path ending in -12345.htm, group 1 is "12345". If nothing matches, the ad
            // screen opens without a postId.
            String pattern="^.*-(\\d*)\\.htm";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(uri.toString());
            intent = new Intent(context, DisplayAdActivity.class);
            if (m.find()) {
                System.out.println(m.group(1));
                intent.putExtra("postId",m.group(1));
                intent.putExtra("postId",m.group(1));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }else if (uri.getPathSegments().get(0).equals("item") && uri.getPathSegments().size() > 1) {
            intent = new Intent(context, DisplayAdActivity.class);
            intent.putExtra("postId", uri.getPathSegments().get(1));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }else if (uri.getPathSegments().get(0).equals("user") && uri.getPathSegments().size() > 1) {
            intent = new Intent(context, PublicProfileActivity.class);
            intent.putExtra("user_id", uri.getPathSegments().get(1));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }else if (uri.getPathSegments().get(0).equals("post")) {
            Log.d("DeepLink","handle post");
            intent = new Intent(context, MainActivityWithFooter.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("openInPostAd", true);
        }else if (uri.getPathSegments().get(0).equals("app")) {
            intent = getDefaultIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }else {
            deepUrl=uri.toString();

            String ampPattern="(/amp)";
            Pattern p = Pattern.compile(ampPattern);
            Matcher m = p.matcher(deepUrl);

            if (m.find()) {
                deepUrl = m.replaceFirst("");
            }

            return null;
        }
        return intent;
    }

}
