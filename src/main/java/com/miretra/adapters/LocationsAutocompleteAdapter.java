package com.miretra.adapters;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.android.libraries.places.compat.Places;
import com.miretra.base.R;
import com.miretra.viewholders.FilterLocationViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * Rows show the predictions published by the filter. Subclasses decide what a click does through
 * onItemClick.
 */
public abstract class LocationsAutocompleteAdapter
    extends RecyclerView.Adapter<FilterLocationViewHolder>
    implements Filterable {

  private static final String TAG = "LocationAutocompAdapter";
  /**
   * The geocoder query asks for at most one result, so index 0 is the only entry it can return.
   */
  private static final int MOST_ACCURATE_RESULT_INDEX = 0;
  private List<AutocompletePrediction> locationPredictions = new ArrayList<>();
  private final Context context;

  public LocationsAutocompleteAdapter(Context context) {
    this.context = context;
  }

  @NonNull
  @Override
  public FilterLocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new FilterLocationViewHolder(LayoutInflater.from(parent.getContext())
        .inflate(R.layout.row_location_simple, parent, false));
  }

  /**
   * Shows the suggested location in the row. Clicking the row geocodes the location and passes
   * the resulting address to {@link #onItemClick(Address, String)}.
   */
  @Override
  public void onBindViewHolder(@NonNull final FilterLocationViewHolder holder, int position) {
    try {
      // If position is past the end of the list, the catch below only logs it, and the row keeps
      // its previous text and click listener.
      final AutocompletePrediction prediction = locationPredictions.get(position);
      holder.getLocationText().setText(prediction.getFullText(null));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // find the coordinates, off the main thread, as the geocoder may ask the network; the
          // answer is handed back on the main thread
          AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
              try {
                Geocoder coder = new Geocoder(context);
                List<Address> addresses;
                addresses = coder
                    .getFromLocationName(prediction.getFullText(null).toString(), 1);

                // An empty result does nothing: no callback and no message.
                if (!addresses.isEmpty()) {
                  final Address address = addresses.get(MOST_ACCURATE_RESULT_INDEX);
                  // The location name passed on is the prediction's full text, not a line from
                  // the geocoded address.
                  new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                      onItemClick(address, prediction.getFullText(null).toString());
                    }
                  });
                }
              } catch (IOException e) {
                Log.d(this.getClass().getName(), "Geocoder error: " + e.getMessage());
                e.printStackTrace();
                // On an IOException the only feedback is a short toast, and onItemClick is not
                // called.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(context, context.getString(R.string.MOG33T), Toast.LENGTH_SHORT)
                        .show();
                  }
                });
              }
            }
          });
        }
      });

    } catch (IndexOutOfBoundsException ex) {
      Log.e(TAG, "IndexOutOfBoundsException");
      ex.printStackTrace();
    }
  }


  @Override
  public int getItemCount() {
    // The list can be null because publishResults stores whatever the filter produced, including a
    // failed query's null.
    return locationPredictions == null ? 0 : locationPredictions.size();
  }

  /**
   * Returns the filter for the autocomplete results.
   *
   * @see Filterable#getFilter()
   */
  @Override
  public Filter getFilter() {
    // Each call returns a new filter, and each filter gets its own GeoDataClient.
    return new LocationFilter();
  }

  /**
   * Filter implementation to filter autocomplete location results.
   */
  private class LocationFilter extends Filter {

    private GeoDataClient geoDataClient = Places.getGeoDataClient(context);
    /**
     * matches() needs the whole cause message to equal this text, so a message with extra text
     * falls through to the generic toast.
     */
    final Pattern AUTOCOMPLETE_ERROR_PATTERN = Pattern.compile("7: NETWORK_ERROR");

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      // A null constraint gives an empty list. A failed query gives null values. Both give a count
      // of 0.
      FilterResults results = new FilterResults();
      ArrayList<AutocompletePrediction> allLocations = new ArrayList<AutocompletePrediction>();
      if (constraint != null) {
        allLocations = getAutocomplete(constraint);
        results.values = allLocations;
      }
      results.values = allLocations;
      if (allLocations != null) {
        results.count = allLocations.size();
      } else {
        results.count = 0;
      }
      return results;
    }

    /**
     * Submits a query to the Places Geo Data Client. Returns an ArrayList of AutocompletePrediction
     * objects, containing the place IDs and descriptions corresponding to the search query.
     */
    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
      Log.i(TAG, "Starting autocomplete query for: " + constraint);

      // Submit the query to the autocomplete API and retrieve a Task that will
      // contain the results when the query completes.
      Task<AutocompletePredictionBufferResponse> results =
          geoDataClient.getAutocompletePredictions(
              constraint.toString(), null, null);

      // This method sets a 10 seconds timeout. This is okay because it is running in a worker thread.
      try {
        // Failures here are only logged. The result is still read below, where errors are handled.
        Tasks.await(results, 10, TimeUnit.SECONDS);
      } catch (ExecutionException e) {
        e.printStackTrace();
      } catch (InterruptedException | TimeoutException e) {
        // An unfinished task has no result to read, so the query gives no list.
        e.printStackTrace();
        return null;
      }

      try {
        // getResult throws RuntimeExecutionException if the task failed.
        AutocompletePredictionBufferResponse autocompletePredictions = results.getResult();
        Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount()
            + " predictions.");

        // Freeze the results immutable representation that can be stored safely.
        return DataBufferUtils.freezeAndClose(autocompletePredictions);
      } catch (RuntimeExecutionException e) {
        // Other failures show the raw exception message instead of the string resource.
        if (AUTOCOMPLETE_ERROR_PATTERN.matcher(e.getCause().getMessage()).matches()) {
          Toast.makeText(context, R.string.MYTJIT, Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(context,
              "*Error contacting API: " + e.getMessage() + "*", Toast.LENGTH_SHORT).show();
        }
        Log.e(TAG, "Error getting autocomplete prediction API call", e);
      }
      // Reached only after a RuntimeExecutionException, which leaves the adapter with a null list.
      return null;


    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Replaces the whole list, which may be null, and redraws every row.
      locationPredictions = (List<AutocompletePrediction>) results.values;
      notifyDataSetChanged();
    }
  }


  /**
   * Called only when geocoding returned at least one address.
   */
  protected abstract void onItemClick(Address address, String locationName);

}
