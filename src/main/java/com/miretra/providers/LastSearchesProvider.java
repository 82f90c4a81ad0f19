/*
 * Serves recent search keywords as search suggestions, read from the JSON list stored under
 * "lastSearches" in preferences. query builds a cursor of up to five distinct, non-empty keywords
 * in stored order. Every other provider operation is a no-op that returns 0 or null.
 */
package com.miretra.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.utils.PreferencesManager;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LastSearchesProvider extends ContentProvider {
	/**
	 * Cap on suggestion rows; the loop stops once this many distinct keywords are collected.
	 */
	private final static int MAX_SUGGESTIONS = 5;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri,
						String[] projection,
						String selection,
						String[] selectionArgs,
						String sortOrder) {

		// The keyword fills both the display text and the intent data, so picking a suggestion
		// runs that same keyword.
		MatrixCursor cursor = new MatrixCursor(new String[]{
				BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA
		});

		Type listType = new TypeToken<List<Map<String, String>>>(){}.getType();
		// A missing key reads as "[]", which gives an empty list and an empty cursor.
		String lastSearchesJson = PreferencesManager.INSTANCE.read().getString("lastSearches", "[]");
		Gson gson = new Gson();
		List<Map<String,String>> lastSearches = gson.fromJson(lastSearchesJson, listType);

		Set<String> searches = new HashSet<String>();

		// Newest searches first (SearchStats stores the newest at index 0), skipping empty and
		// repeated queries
		int id = 0;
		for (int i = 0; i < lastSearches.size(); i++) {
			Map<String, String> searchMap = lastSearches.get(i);

			String search = searchMap.get("query");

			if (!TextUtils.isEmpty(search) && !searches.contains(search)) {
				// The ID counts added rows only, so skipped entries leave no gaps: IDs run 0 to 4.
				cursor.addRow(new Object[]{id, search, search});
				id++;
				searches.add(search);
			}

			if (searches.size() == MAX_SUGGESTIONS) {
				break;
			}
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
