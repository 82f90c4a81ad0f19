/*
 * Records a visit to an item together with the search context it came from: the lowercased query,
 * taxonomy id, radius and, under a mock location, the item's coordinates. asQuery turns that
 * context back into an Algolia Query. equals, hashCode and toString all go through the Key of
 * query and taxonomy id, so entries for different items under the same search compare equal.
 */
package com.miretra.models;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.algolia.search.saas.AbstractQuery;
import com.algolia.search.saas.Query;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;

import java.io.Serializable;
import java.util.Date;

public class VisitedItemEntry implements Serializable{

	private Long itemId;
	private Long timestamp;
	private int count;
	private Float latitude;
	private Float longitude;
	private Integer radiusInMeters;

	/**
	 * Fields that identify the entry: the lowercased search query and the
	 * taxonomy id (1 when none was given).
	 */
	@Nullable
	private String query;
	private Integer taxonomyID;
	private Boolean isFromQuery;
	private Key key;

	public VisitedItemEntry(Item item, Integer radiusInMeters, @Nullable String queryText, @Nullable Integer taxonomyID) {
		this.itemId = item.getShortID();
		this.timestamp = new Date().getTime();


		// Lowercasing makes Bike and bike the same key; empty text stays empty rather than null,
		// and an empty and a null query give different keys.
		if (queryText != null) this.query = queryText.toLowerCase();
		isFromQuery = !TextUtils.isEmpty(queryText);
		if (taxonomyID != null) {
			this.taxonomyID = taxonomyID;
		} else {
			// A missing taxonomy becomes 1, which asQuery treats as no taxonomy filter.
			this.taxonomyID = 1;
		}

		this.radiusInMeters = radiusInMeters;

		// Coordinates are only stored under a mock location, and then they come from the item, not
		// the device.
		if (this.isMockLocation()) {
			latitude = Float.valueOf(item.getLat());
			longitude = Float.valueOf(item.getLong());
		}

		// Built last, after query and taxonomyID are set, since the key reads them through the
		// getters.
		key = new Key(getQuery(), getTaxonomyID());
	}

	/**
	 * Fills only the identifying fields; item id, timestamp, radius and coordinates stay null.
	 */
	public VisitedItemEntry(Key key){
		this.key = key;
		query = key.getQuery();
		taxonomyID = key.getTaxID();
		isFromQuery = !TextUtils.isEmpty(query);
	}

	public Key getKey() {
		return key;
	}

	

	private boolean isMockLocation() {
		return PreferencesManager.INSTANCE.read().getBoolean("is_mock_location", false)
				&& GeolocationManager.INSTANCE.getMockLocation() != null;
	}

	public boolean isFromQuery() {
		return isFromQuery;
	}

	public String getQuery() {
		return query;
	}

	public Integer getTaxonomyID(){
		return taxonomyID;
	}

	public int getCount() {
		return count;
	}

	public Query asQuery() {
		Query algoliaQuery = new Query()
				.setQuery(query)
				.setAroundRadius(radiusInMeters);

		if (latitude != null && longitude != null) {
			algoliaQuery.setAroundLatLng(new AbstractQuery.LatLng(latitude, longitude));
		}

		// For taxonomy 42 the filter reads TaxonomyID1 = 42 OR TaxonomyID2 = 42 OR TaxonomyID3 =
		// 42 OR TaxonomyID4 = 42.
		if (taxonomyID > 1) {
			String taxonomyFilter = "TaxonomyID1 = " + taxonomyID
					+ " OR TaxonomyID2 = " + taxonomyID
					+ " OR TaxonomyID3 = " + taxonomyID
					+ " OR TaxonomyID4 = " + taxonomyID;
			algoliaQuery.setFilters(taxonomyFilter);
		}

		return algoliaQuery;
	}

	@Override
	public String toString() {
		return key.toString();
	}

	@Override
	public boolean equals(Object obj) {
		VisitedItemEntry iEntry = (VisitedItemEntry) obj;
		return key.equals(iEntry.getKey());
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	public static class Key {
		@Nullable
		private String query;
		private Integer taxID;

		public Key(@Nullable String query, @Nullable Integer taxID) {
			this.query = query;
			this.taxID = taxID;
		}

		public String getQuery() {
			return query;
		}

		public Integer getTaxID() {
			return taxID;
		}

		@Override
		public boolean equals(Object obj) {
			// taxID must not be null; TextUtils.equals lets two null queries match.
			boolean taxEquals = taxID.equals(((Key)obj).getTaxID());
			boolean queryEquals = TextUtils.equals(query, ((Key)obj).getQuery());
			return  taxEquals && queryEquals;
		}

		@Override
		public int hashCode() {
			// A null query adds nothing, so query null with taxID 1 hashes to 31 * 17 + 1 = 528.
			int result = 17;
			result = (query != null ? 31 * result + query.hashCode() : result);
			result = 31 * result + taxID.hashCode();
			return result;
		}

		@Override
		public String toString() {
			if (query == null){
				return "Key{query = null, taxID = " + taxID + "}";
			} else {
				return "Key{query = " + query + ", taxID = " + taxID + "}";
			}
		}
	}
}
