/*
 * Part of the local stand-in for the app's own backend: the category data the server keeps, read
 * from the files the app ships (the category tree and the attribute fields of each category, in
 * src/main/assets) and the car brands file of the Storage bucket.
 */
package com.miretra.standin;

import android.util.Log;

import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Which field (field1..field10) holds each attribute of a category, and which brand a car model
 * belongs to. A category without attributes of its own takes its parent's, as the app's form
 * does. The files are read at each call, so a changed file is seen at once.
 */
class CategoryData {

    private static final String TAG = "CategoryData";

    /** The app's assets, relative to the project folder the process runs in. */
    private static final File ASSETS = new File("src/main/assets");

    /** attribute id -> field of the category, e.g. "year" -> "field1" for category 15. */
    Map<String, String> attributeFields(int taxonomyId) {
        Map<String, String> fields = new HashMap<>();
        try {
            Map<Integer, JSONArray> extensions = new HashMap<>();
            JSONArray list = new JSONObject(read(new File(ASSETS, "categories_extension.json"))).getJSONArray("vertical-ext");
            for (int n = 0; n < list.length(); n++) {
                JSONObject entry = list.getJSONObject(n);
                extensions.put(entry.getInt("cat-id"), entry.getJSONArray("fields"));
            }
            Map<Integer, Integer> parents = new HashMap<>();
            collectParents(new JSONObject(read(new File(ASSETS, "categories.json"))), parents);

            Integer current = taxonomyId;
            while (current != null && (!extensions.containsKey(current) || extensions.get(current).length() == 0)) {
                current = parents.get(current);
            }
            if (current != null) {
                JSONArray attributes = extensions.get(current);
                for (int n = 0; n < attributes.length(); n++) {
                    fields.put(attributes.getJSONObject(n).getString("id"), attributes.getJSONObject(n).getString("index"));
                }
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "no category data", e);
        }
        return fields;
    }

    /**
     * The brand and model of a car-brands file entry: {brand, model} for a model, {brand, null}
     * for a brand, null when the id is not in the file.
     */
    Long[] brandAndModel(long id) {
        try {
            File file = new File(System.getProperty(FirebaseStorage.STORAGE_DIR_PROPERTY, "stubs/storage"),
                    "app/car_brands_models.json");
            JSONArray entries = new JSONArray(read(file));
            for (int n = 0; n < entries.length(); n++) {
                JSONObject entry = entries.getJSONObject(n);
                if (entry.getLong("BrandsModelsCarID") == id) {
                    return entry.has("ParentBrandID") && !entry.isNull("ParentBrandID")
                            ? new Long[]{entry.getLong("ParentBrandID"), id}
                            : new Long[]{id, null};
                }
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "no car brands file", e);
        }
        return null;
    }

    private static void collectParents(JSONObject taxonomy, Map<Integer, Integer> parents) throws JSONException {
        JSONArray children = taxonomy.optJSONArray("Children");
        if (children == null) {
            return;
        }
        for (int n = 0; n < children.length(); n++) {
            JSONObject child = children.getJSONObject(n);
            parents.put(child.getInt("CategoryID"), taxonomy.getInt("CategoryID"));
            collectParents(child, parents);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
