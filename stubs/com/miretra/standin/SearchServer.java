/*
 * Part of the local stand-in for the app's search service (the hosted service can't be had): the
 * single and multiple index queries that the served search client sends, answered over HTTPS on
 * loopback from the items the local API holds.
 */
package com.miretra.standin;

import android.util.Log;

import com.miretra.standin.BackendStore.StoredItem;
import com.miretra.standin.BackendStore.StoredUser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

/**
 * Indexes "ads" (newest first, or nearest first with a fine aroundPrecision),
 * "ads_by_price_asc" and "ads_by_price_desc" hold every item not deleted. A query takes: query
 * (all words must match Title or Description, the last one as a prefix, with typos unless
 * typoTolerance=false), restrictSearchableAttributes, filters (see {@link SearchFilter}),
 * aroundLatLng or aroundLatLngViaIP, aroundRadius ("all" or meters), aroundPrecision, page,
 * hitsPerPage, attributesToRetrieve, facets and clickAnalytics. Answers carry hits, nbHits,
 * page, nbPages, hitsPerPage, facets and queryID like the hosted service; hits carry the
 * attributes the app's AlgoliaItem reads plus the ones it filters on.
 */
class SearchServer implements HttpHandler {

    /**
     * Answers search-index queries over loopback HTTPS from the items held in BackendStore. handle
     * sends the multi-index POST, the single-index POST and the GET form to search, and holds the
     * store's lock while search reads it. search builds a record for each item that is not deleted
     * and applies the filters. It scores text matches by typo count and distance by bucket, then
     * sorts, pages and trims the hits, and adds facet counts when they are asked for.
     */
    private static final String TAG = "SearchServer";
    private static final List<String> INDEXES = Arrays.asList("ads", "ads_by_price_asc", "ads_by_price_desc");

    private final BackendStore store;
    private final ApiServer api;

    SearchServer(BackendStore store, ApiServer api) {
        this.store = store;
        this.api = api;
    }

    /** Starts on a free loopback port and gives the host as the client takes it ("127.0.0.1:port"). */
    String start(SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return "127.0.0.1:" + LocalBackend.serve(server, this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        String path = exchange.getRequestURI().getRawPath();
        try {
            String method = exchange.getRequestMethod().toUpperCase();
            String body = ApiServer.readBody(exchange.getRequestBody());
            synchronized (store) {
                if ("POST".equals(method) && "/1/indexes/*/queries".equals(ApiServer.decode(path))) {
                    JSONArray requests = new JSONObject(body).getJSONArray("requests");
                    JSONArray results = new JSONArray();
                    for (int n = 0; n < requests.length(); n++) {
                        JSONObject request = requests.getJSONObject(n);
                        results.put(search(request.getString("indexName"), request.optString("params", "")));
                    }
                    answer = ApiServer.obj("results", results);
                } else if ("POST".equals(method) && path.matches("/1/indexes/[^/]+/query")) {
                    String index = ApiServer.decode(path.split("/")[3]);
                    answer = search(index, new JSONObject(body.isEmpty() ? "{}" : body).optString("params", ""));
                } else if ("GET".equals(method) && path.matches("/1/indexes/[^/]+")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    answer = search(ApiServer.decode(path.split("/")[3]), query == null ? "" : query);
                } else {
                    throw new SearchError(404, "Not found: " + method + " " + path);
                }
            }
        } catch (SearchError e) {
            status = e.status;
            answer = ApiServer.obj("message", e.getMessage(), "status", e.status);
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = ApiServer.obj("message", e.getMessage(), "status", 400);
        } catch (RuntimeException e) {
            status = 500;
            answer = ApiServer.obj("message", "Server error: " + e, "status", 500);
            Log.e(TAG, "failed: " + path, e);
        }
        Log.d(TAG, exchange.getRequestMethod() + " " + path + " -> " + status);
        ApiServer.send(exchange, status, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
    }

    /** An answer other than 200 with the hosted service's {"message", "status"} body. */
    private static class SearchError extends RuntimeException {
        final int status;

        SearchError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One match and what it ranks by. */
    private static class Hit {
        JSONObject record;
        StoredItem item;
        int typos;
        int attribute;
        long geoBucket;
        double price;
    }

    private JSONObject search(String index, String paramString) throws JSONException {
        if (!INDEXES.contains(index)) {
            throw new SearchError(404, "Index does not exist");
        }
        Map<String, String> params = new HashMap<>();
        ApiServer.parseQuery(paramString, params);

        String query = params.containsKey("query") ? params.get("query") : "";
        SearchFilter filter = new SearchFilter(params.get("filters"));
        List<String> searchable = list(params.get("restrictSearchableAttributes"));
        if (searchable.isEmpty()) {
            searchable = Arrays.asList("Title", "Description");
        }
        boolean typoTolerance = !"false".equals(params.get("typoTolerance"));
        int page = intValue(params.get("page"), 0);
        int hitsPerPage = intValue(params.get("hitsPerPage"), 20);

        double[] center = null;
        String aroundLatLng = params.get("aroundLatLng");
        if (aroundLatLng != null && !aroundLatLng.isEmpty()) {
            String[] parts = aroundLatLng.split(",");
            center = new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } else if ("true".equals(params.get("aroundLatLngViaIP"))) {
            // aroundLatLngViaIP takes the position saved in the store, not a location looked up
            // from the caller's IP as the hosted service does.
            center = new double[]{store.positionLatitude, store.positionLongitude};
        }
        String radiusParam = params.get("aroundRadius");
        // With no aroundRadius, any distance passes here, whereas the hosted service works out a
        // radius from how dense the area around the point is.
        double radius = radiusParam == null || "all".equals(radiusParam) ? Double.MAX_VALUE : intValue(radiusParam, 0);
        int precision = Math.max(1, intValue(params.get("aroundPrecision"), 1));

        List<Hit> hits = new ArrayList<>();
        for (StoredItem item : store.items.values()) {
            if (item.deleted) {
                continue;
            }
            JSONObject record = record(item);
            if (!filter.matches(record)) {
                continue;
            }
            Hit hit = new Hit();
            hit.record = record;
            hit.item = item;
            hit.price = store.priceValue(item);
            if (!query.trim().isEmpty()) {
                int best = -1;
                int bestAttribute = 0;
                for (int a = 0; a < searchable.size(); a++) {
                    String text = record.optString(searchable.get(a), "");
                    int typos = textScore(query, text, typoTolerance);
                    if (typos >= 0 && (best < 0 || typos < best)) {
                        best = typos;
                        bestAttribute = a;
                    }
                }
                if (best < 0 && searchable.size() > 1) {
                    StringBuilder all = new StringBuilder();
                    for (String attribute : searchable) {
                        all.append(record.optString(attribute, "")).append(' ');
                    }
                    best = textScore(query, all.toString(), typoTolerance);
                    bestAttribute = searchable.size();
                }
                if (best < 0) {
                    continue;
                }
                hit.typos = best;
                hit.attribute = bestAttribute;
            }
            if (center != null) {
                double distance = distanceMeters(center[0], center[1], item.latitude, item.longitude);
                if (distance > radius) {
                    continue;
                }
                hit.geoBucket = (long) (distance / precision);
            }
            hits.add(hit);
        }
        final int priceOrder = index.endsWith("_asc") ? 1 : index.endsWith("_desc") ? -1 : 0;
        Collections.sort(hits, new Comparator<Hit>() {
            @Override
            public int compare(Hit a, Hit b) {
                if (priceOrder != 0 && a.price != b.price) {
                    return priceOrder * Double.compare(a.price, b.price);
                }
                if (a.typos != b.typos) {
                    return a.typos - b.typos;
                }
                if (a.geoBucket != b.geoBucket) {
                    return a.geoBucket < b.geoBucket ? -1 : 1;
                }
                if (a.attribute != b.attribute) {
                    return a.attribute - b.attribute;
                }
                if (a.item.dateUpdate != b.item.dateUpdate) {
                    return a.item.dateUpdate > b.item.dateUpdate ? -1 : 1;
                }
                return Long.compare(b.item.postId, a.item.postId);
            }
        });

        List<String> retrieve = list(params.get("attributesToRetrieve"));
        JSONArray pageHits = new JSONArray();
        for (int n = page * hitsPerPage; n < hits.size() && n < (page + 1) * hitsPerPage; n++) {
            JSONObject record = hits.get(n).record;
            if (!retrieve.isEmpty() && !retrieve.contains("*")) {
                JSONObject kept = ApiServer.obj("objectID", record.get("objectID"));
                for (String attribute : retrieve) {
                    if (record.has(attribute)) {
                        kept.put(attribute, record.get(attribute));
                    }
                }
                record = kept;
            }
            // Hits carry no _highlightResult, which the hosted service adds by default.
            pageHits.put(record);
        }
        JSONObject answer = new JSONObject();
        answer.put("hits", pageHits);
        answer.put("nbHits", hits.size());
        answer.put("page", page);
        answer.put("nbPages", hitsPerPage == 0 ? 0 : (hits.size() + hitsPerPage - 1) / hitsPerPage);
        answer.put("hitsPerPage", hitsPerPage);
        // processingTimeMS is fixed at 1 and exhaustiveNbHits at true, where the hosted service
        // reports the measured time and may mark counts as approximate.
        answer.put("processingTimeMS", 1);
        answer.put("exhaustiveNbHits", true);
        answer.put("query", query);
        answer.put("params", paramString);
        answer.put("index", index);
        List<String> facets = list(params.get("facets"));
        if (!facets.isEmpty()) {
            answer.put("facets", facetCounts(facets, hits));
        }
        if (center != null && aroundLatLng == null) {
            answer.put("aroundLatLng", center[0] + "," + center[1]);
        }
        if ("true".equals(params.get("clickAnalytics"))) {
            answer.put("queryID", UUID.randomUUID().toString().replace("-", ""));
        }
        return answer;
    }

    private static JSONObject facetCounts(List<String> facets, List<Hit> hits) throws JSONException {
        JSONObject counts = new JSONObject();
        for (String facet : facets) {
            // A "*" facet, which asks the hosted service for every faceted attribute, is skipped
            // here and gives no counts.
            if ("*".equals(facet)) {
                continue;
            }
            Map<String, Integer> values = new LinkedHashMap<>();
            for (Hit hit : hits) {
                for (Object value : SearchFilter.values(hit.record, facet)) {
                    String key = String.valueOf(value);
                    values.put(key, values.containsKey(key) ? values.get(key) + 1 : 1);
                }
            }
            counts.put(facet, new JSONObject(values));
        }
        return counts;
    }

    /** The item as a record of the index. */
    private JSONObject record(StoredItem item) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("objectID", item.id);
        r.put("PostID", String.valueOf(item.postId));
        r.put("PostBaseID", item.id);
        r.put("Title", item.title);
        r.put("Description", item.description);
        r.put("Price", item.price);
        r.put("PriceValue", store.priceValue(item));
        r.put("Currency", item.currency);
        r.put("ImageRatio", (double) item.imageRatio);
        r.put("LikeOffer", item.likeOffer);
        r.put("OfferDateCreate", item.offerDateCreate);
        JSONArray photos = new JSONArray();
        for (String hash : item.photos) {
            photos.put(api.photoUrl(hash));
        }
        if (!item.photos.isEmpty()) {
            String first = api.photoUrl(item.photos.get(0));
            r.put("previewPhotoApp", first);
            r.put("previewPhotoMedium", first);
            r.put("previewPhotoSmall", first);
            r.put("previewPhotoBig", first);
        }
        r.put("postPicsLarge", photos);
        r.put("PhotoNumber", item.photos.size());
        List<Integer> path = store.taxonomyPath(item.taxonomyId);
        r.put("TaxonomyID", item.taxonomyId);
        for (int level = 1; level <= 4; level++) {
            r.put("TaxonomyID" + level, level <= path.size() ? path.get(level - 1) : 0);
        }
        r.put("Taxonomies", new JSONArray(path));
        r.put("Latitude", String.valueOf(item.latitude));
        r.put("Longitude", String.valueOf(item.longitude));
        r.put("_geoloc", ApiServer.obj("lat", item.latitude, "lng", item.longitude));
        r.put("CountryID", item.country);
        r.put("RegionName", item.regionName);
        r.put("SubregionName", item.subregionName);
        r.put("CityName", item.cityName);
        int status = BackendStore.currentStatus(item);
        r.put("StatusGlobal", status);
        r.put("statusColor", ApiServer.statusColor(status));
        StoredUser seller = store.users.get(item.sellerId);
        if (seller != null) {
            r.put("User", api.shortUserJson(seller));
            r.put("UserID", seller.id);
            r.put("Professional", seller.professional);
        }
        r.put("DateCreate", item.dateCreate);
        r.put("DateUpdate", item.dateUpdate);
        r.put("_tags", new JSONArray());
        for (Map.Entry<String, Object> field : item.fields.entrySet()) {
            r.put("F" + field.getKey().substring(1), field.getValue());
        }
        r.put("StripeEnabled", item.stripeEnabled);
        r.put("bumpup", BackendStore.canBump(item));
        r.put("repost", BackendStore.canRepost(item));
        JSONArray brandModel = new JSONArray();
        if (item.brandId != null) {
            brandModel.put(item.brandId);
        }
        if (item.modelId != null) {
            brandModel.put(item.modelId);
        }
        r.put("BrandModelCarID", brandModel);
        r.put("IP", item.ip);
        return r;
    }

    // -------------------------------------------------------------------------------------------
    // Text and distance

    /** Lower case, accents and punctuation taken off. */
    static String normalize(String s) {
        String stripped = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return stripped.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * How many typos it takes for every word of the query to be found among the words of the
     * text (the last query word may be a prefix), or -1 when some word is not found. Words of 4
     * letters or more allow one typo, of 8 or more two, when typos are tolerated.
     */
    static int textScore(String query, String text, boolean typoTolerance) {
        String[] wanted = normalize(query).split(" ");
        String[] words = normalize(text).split(" ");
        int total = 0;
        for (int q = 0; q < wanted.length; q++) {
            String w = wanted[q];
            if (w.isEmpty()) {
                continue;
            }
            boolean last = q == wanted.length - 1;
            int allowed = !typoTolerance ? 0 : w.length() >= 8 ? 2 : w.length() >= 4 ? 1 : 0;
            int best = -1;
            for (String word : words) {
                int typos;
                if (word.equals(w) || (last && word.startsWith(w))) {
                    typos = 0;
                } else if (allowed > 0) {
                    typos = editDistance(w, last && word.length() > w.length() ? word.substring(0, w.length()) : word);
                    if (typos > allowed) {
                        continue;
                    }
                } else {
                    continue;
                }
                if (best < 0 || typos < best) {
                    best = typos;
                }
            }
            if (best < 0) {
                return -1;
            }
            total += best;
        }
        return total;
    }

    private static int editDistance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }

    /** Great-circle distance in meters. */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A parameter list, sent as a JSON array or comma-separated. */
    private static List<String> list(String value) throws JSONException {
        List<String> out = new ArrayList<>();
        if (value == null || value.trim().isEmpty()) {
            return out;
        }
        if (value.trim().startsWith("[")) {
            JSONArray array = new JSONArray(value);
            for (int n = 0; n < array.length(); n++) {
                out.add(array.getString(n));
            }
        } else {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    private static int intValue(String value, int fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        return (int) Double.parseDouble(value);
    }
}
