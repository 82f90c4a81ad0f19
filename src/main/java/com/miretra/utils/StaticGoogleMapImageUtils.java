/*
 * Shows an item's location as a Google Static Maps image loaded into an ImageView with Glide. The
 * distance from the device's current location to the item picks both the zoom level and, for
 * sellers whose hideLocation is 1, the radius of a shaded circle drawn around a randomly shifted
 * centre. For other sellers it draws a marker at the exact point instead. It can also fill a
 * distance label and sets a click handler that calls the registered listener or opens the maps app
 * at the exact coordinates.
 */
package com.miretra.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.algolia.search.saas.AbstractQuery;
import com.bumptech.glide.Glide;
import com.miretra.BaseApplication;
import com.miretra.base.R;
import com.miretra.models.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StaticGoogleMapImageUtils {
	/**
	 * Distance bands in metres (2, 5, 10 and 50 km); declared out of order, but getZoom and
	 * getCircleRadius test them in ascending order.
	 */
	private static final int SECOND_THRESHOLD = 5 * 1000;
	private static final int FIRST_THRESHOLD = 2 * 1000;
	private static final int THIRD_THRESHOLD = 10 * 1000;
    private static final int FOURTH_THRESHOLD = 50 * 1000;
    /**
     * When set, a map tap calls this instead of opening the maps app.
     */
    private OnMapClickListener mapClickListener;
	/**
	 * Default image size in pixels, sent as "size=420x275".
	 */
	private static final int DEFAULT_WIDTH = 420;
	private static final int DEFAULT_HEIGHT = 275;

	public interface OnMapClickListener {
		void onClick();
	}

	private Context mContext;

	public StaticGoogleMapImageUtils(Context context) {
		// Keeping only the application context avoids holding an activity. It is also why the maps
		// intent below needs FLAG_ACTIVITY_NEW_TASK.
		mContext = context.getApplicationContext();
	}

	public void setStaticMap(final Item item, final ImageView imageView) {
        setStaticMap(item, imageView, (View)null, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}


    public void setStaticMap(final Item item, final ImageView imageView, final int width, final int height) {
        setStaticMap(item, imageView, (View) null, width, height);
    }

	public void setStaticMap(final Item item, final ImageView imageView, final View distanceView) {
        setStaticMap(item, imageView, distanceView, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Nothing happens when either coordinate is null. Unparsable coordinates throw
     * NumberFormatException, which is caught and printed, leaving the image unchanged. The item's
     * user must be non-null.
     */
    public void setStaticMap(final Item item, final ImageView imageView, final View distanceView, final int width, final int height) {

		if (item.getLat() != null && item.getLong() != null) {
			try {
                final double lat = Double.parseDouble(item.getLat());
                final double lon = Double.parseDouble(item.getLong());
                Location location = new Location(LocationManager.GPS_PROVIDER);
			    location.setLatitude(lat);
                location.setLongitude(lon);
                // With no current location the distance is 0, which selects the closest zoom and
                // smallest circle. Example: 7,000 m gives zoom 12.70, truncated to 12, and a 1.8
                // km radius.
                final float distance = calculateDistance(location);
                final int zoom = getZoom(distance).intValue();
                final double circleRadius = getCircleRadius(distance);
				String url;
				if (item.getUser().getHideLocation() != 1) {// for sellers who
					// do not opt to
					// hide their
					// locations
                    url = createMapUrl(lat, lon, zoom, width, height);
				} else {
                    url = createMapUrl(lat, lon, zoom, width, height, circleRadius);
				}
                Log.d(getClass().getName(), url);
                Glide.with(imageView.getContext()).load(url).into(imageView);
				setDistance(distanceView, item);
				// hideLocation is checked again at tap time, so a hidden location never opens the
				// maps app even though its map image is shown.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mapClickListener != null) {
							mapClickListener.onClick();
						} else if (item.getUser().getHideLocation() != 1) {
							final Uri intentUri = Uri.parse("geo:" + item.getLat()
									+ "," + item.getLong());
							final Intent i = new Intent(Intent.ACTION_VIEW,intentUri);
							i.setPackage("com.google.android.apps.maps");
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							// Starts the maps app only if it can resolve the intent, so a device
							// without it just ignores the tap.
							if (i.resolveActivity(mContext.getPackageManager()) != null) {
								mContext.startActivity(i);
							}
						}
					}
				});
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}

	}

    /**
     * Builds the Static Maps path value: style settings, then "|lat,lng" per point. With an
     * 8-degree step the loop visits 0, 8, ..., 360, i.e. 46 points. The last equals the first, so
     * the outline closes.
     */
    private String getCircleAreaPath(double latitude, double longitude, double radiusInKm) {
        List<AbstractQuery.LatLng> circlePoly = getCirclePoly(latitude, longitude, radiusInKm, 8);
        StringBuilder polystring = new StringBuilder();
        polystring.append("weight:1|fillcolor:0x14A2D644|color:0xFFFFFFFF");
        for(AbstractQuery.LatLng latLng : circlePoly){
            polystring.append("|");
            polystring.append(latLng.lat);
            polystring.append(",");
            polystring.append(latLng.lng);
        }
        return polystring.toString();
    }

    /**
     * Creates poly coordinates for the center and radius. Stepping degrees is the steps of the polygon generation. <br>
     * E.g. when it is 1, then a 360 corner polygon will be generated. With 5 the result will be a 72-gon.
     * 
     * @param latitude center latitude in degrees
     * @param longitude center longitude in degrees
     * @param radiusInKm circle radius in kilometres
     * @param stepDegrees angle between two polygon points
     * @return the polygon points in degrees
     */
    private List<AbstractQuery.LatLng> getCirclePoly(double latitude, double longitude, double radiusInKm, int stepDegrees) {

        final double piDouble = Math.PI;

        // The trigonometry below works in radians.
        double lat = latitude * piDouble / 180;
        double lng = longitude * piDouble / 180;

        int earthRadius = 6371;

        // Angular distance of the radius on a 6371 km sphere, e.g. 1.8 km / 6371 ≈ 0.000283 rad.
        double radians = radiusInKm / (double) earthRadius;

        List<AbstractQuery.LatLng> polygon = new ArrayList<>();
        
        for (int i = 0; i <= 360; i += stepDegrees) {
            double theta = (double) i * piDouble / 180;

            // Spherical destination-point formula: moves from the centre by the angular distance
            // along bearing theta, giving the latitude first, which the longitude step then uses.
            double nlat = Math.asin(Math.sin(lat) * Math.cos(radians) + Math.cos(lat) * Math.sin(radians) * Math.cos(theta));

            double nlon = lng + Math.atan2(Math.sin(theta) * Math.sin(radians) * Math.cos(lat), Math.cos(radians) - Math.sin(lat) * Math.sin(nlat));
            nlon = 180 * nlon / piDouble;
            nlat = 180 * nlat / piDouble;
            polygon.add(new AbstractQuery.LatLng(nlat, nlon));
        }

        return polygon;
    }

	private String createMapUrl(final double lat, final double lon, int zoom, int width, int height, double circleRadius) {

        String Mapsize = width +"x"+height;
        final Random r = new Random();
        // shift the shown centre by a random offset so the exact location stays hidden
		double random1 = r.nextDouble() * 0.000009000009000009 * 200;
        double random2 = (1/(Math.cos(Math.toRadians(lat))*111111)) * r.nextDouble() * 200;
		double newlat = lat + random1;
		double newlon = lon + random2;

		// The circle is centred on the shifted point, not the real one; "visibility:off" for poi
		// hides points of interest.
		final String url = "https://maps.googleapis.com/maps/api/staticmap?" +
                "center="+ newlat+"," +newlon+
                "&zoom=" + zoom +
                "&size="+ Mapsize+
                "&sensor=false&scale=1"+
                "&path="+ getCircleAreaPath(newlat, newlon, circleRadius)+
                "&style=feature:poi|visibility:off" +
                "&key=YOUR_GOOGLE_MAPS_API_KEY";

		return url;
	}

	/**
	 * Used when the seller does not hide the location: the marker sits on the real coordinates.
	 */
	private String createMapUrl(double lat, double lon, int zoom, int width, int height) {

        String Mapsize = width +"x"+height;
        final String url = "https://maps.googleapis.com/maps/api/staticmap?" +
                "center="+ lat+"," +lon+
                "&zoom=" + zoom +
                "&size="+ Mapsize+
                "&sensor=false&scale=1"+
                "&markers="+ getMarkerAreaPath(lat, lon)+
                "&style=feature:poi|visibility:off" +
                "&key=YOUR_GOOGLE_MAPS_API_KEY";

        return url;
	}

    private String getMarkerAreaPath(double lat, double lon) {
        // "%7C" is the URL-encoded "|" separating the marker style from its position.
        return "color:blue%7C"+ lat + "," + lon;
    }

    private float calculateDistance(Location location) {

        Location actualLocation = GeolocationManager.INSTANCE.getActualLocation();

        // distanceTo returns metres; with no known current location 0 is returned instead.
        return (actualLocation == null) ? 0 : actualLocation.distanceTo(location);
	}

	/**
	 * distanceView must contain the google_map_distance_text TextView. With both name and distance
	 * it shows e.g. "Berlin (3 km)". With only a distance it fills the string resource by removing
	 * ":1 " and replacing ":2" with the distance. With no distance the view's visibility is left
	 * unchanged.
	 */
	private void setDistance(View distanceView, Item item) {
        if (distanceView != null) {
            TextView textView = (TextView) distanceView.findViewById(R.id.google_map_distance_text);
            String locationName = item.getLocationName();
            String distance = item.getFormattedDistanceToMe();
            if (!locationName.isEmpty() && !distance.isEmpty()) {
                String locationText = locationName + " (" + distance + ")";
                distanceView.setVisibility(View.VISIBLE);
                textView.setText(locationText);
            } else if (!distance.isEmpty()) {
                	String replace = BaseApplication.getContext().getString(R.string.MRH6O0).replace(":1 ", "").replace(":2", distance);
                    distanceView.setVisibility(View.VISIBLE);
                    textView.setText(replace);
            }
        }
    }

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.mapClickListener = listener;
	}

    /**
     * Under 2 km gives 15.30, under 5 km 13.50, under 10 km 12.70 and under 50 km 11.66; 50 km or
     * more keeps 11.35. The caller truncates these to 15, 13, 12, 11 and 11.
     */
    private Float getZoom(final float distance){
        float zoom = 11.35f;
        if (distance < FIRST_THRESHOLD) {
            zoom = (float) 15.30;

        }  else if (distance < SECOND_THRESHOLD){
            zoom = (float) 13.50;

        } else if (distance < THIRD_THRESHOLD){
            zoom = (float) 12.70;

        } else if (distance < FOURTH_THRESHOLD){
            zoom = (float) 11.66;

        }
        return zoom;
    }

    /**
     * Radius in kilometres for the hidden-location circle: 0.3, 1.1, 1.8 and 3.7 across the same
     * bands, and 5.0 from 50 km on.
     */
    private Double getCircleRadius(final float distance){

        double circleRadius = 5.0;

        if(distance < FIRST_THRESHOLD){
            circleRadius  = 0.3;

        } else if (distance < SECOND_THRESHOLD){
            circleRadius  = 1.1;

        }else if (distance < THIRD_THRESHOLD){
            circleRadius  = 1.8;

        }else if (distance < FOURTH_THRESHOLD){
            circleRadius  = 3.7;
        }
        return circleRadius;
    }
}
