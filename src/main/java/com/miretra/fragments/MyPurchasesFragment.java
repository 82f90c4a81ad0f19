/*
 * Shows the user's purchases in a pull-to-refresh grid where each item spans a full row.
 * onCreateView inflates the layout and calls loadMainPostList, which builds a fresh list, grid
 * layout manager and MyPurchasesAdapter and then calls requestPosts. requestPosts parses a JSON
 * literal into Purchase objects with Gson and keeps either completed or not-completed purchases,
 * as the fragment arguments ask. It appends them and, for index 0, reveals the grid and either the
 * list or an empty view. Pull-to-refresh, the server-error retry button and the first visible
 * moment after a deferred load all rerun loadMainPostList, which replaces postList and the adapter
 * rather than adding to them.
 */
package com.miretra.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.R;
import com.miretra.activities.DisplayOrderStatusActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.adapters.MyPurchasesAdapter;
import com.miretra.interfaces.InternetRequester;
import com.miretra.interfaces.ResetFiltersListener;
import com.miretra.models.Purchase;
import com.miretra.sync.ApiUrls;
import com.miretra.utils.InternetConnectionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class MyPurchasesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Tag used for both Volley and Android logging.
     */
    public static final String TAG = "staggeredHome";
    /**
     * The only value toggleGrid treats as showing the grid; any other int shows the loading circle
     * instead.
     */
    public static final int TOGGLE_GRID_SHOW = 1;
    /**
     * Argument key read in requestPosts: true keeps only purchases with status "completed", while
     * false or absent keeps every other status.
     */
    public static final String BUNDLE_SHOW_COMPLETED_ONLY = "completedPurchasesOnly";

    protected SwipeRefreshLayout swipeContainer;
    protected View rootView;
    protected RecyclerView postListContainer;
    protected ViewStub emptyView;
    /**
     * Replaced by a new list on every loadMainPostList call; the adapter is built around this same
     * instance, so requestPosts appends to it and then notifies.
     */
    protected List<Purchase> postList;
    protected MyPurchasesAdapter purchasesAdapter;
    protected int nextOffsetToLoad = 0;
    /**
     * Page size sent as "limit" by getPostListRequestUrl: the initialPostLoad integer times the
     * column count, set in onCreateView.
     */
    protected int minimumScrollItems;
    /**
     * Overwritten from the column resource on every loadMainPostList call, so a value passed to
     * setColumns does not survive loading.
     */
    protected int columns;
    /**
     * When true, requestPosts only hides the loaders until the fragment is visible;
     * setUserVisibleHint then clears it and loads.
     */
    protected boolean dontRequestByDefault = false;
    /**
     * While above zero, onRefresh ignores pull-to-refresh.
     */
    protected int pendingPageRequests = 0;
    /**
     * Non-empty text makes onCreateView point the empty-view stub at the message layout.
     */
    protected String emptyMessage = "";
    protected View servErrorView;
    /**
     * Shared with callers through setQueryParams; getPostListRequestUrl writes offset and limit
     * into this same map.
     */
    protected Map<String, String> queryParams = new HashMap<>();
    protected String queryURL = "";
    protected boolean loadMoreInitialPosts = true;
    private GridLayoutManager layoutManager;
    private ResetFiltersListener resetListener;

    /**
     * The default query URL comes from ApiUrls with an empty argument, and initial extra loading
     * is turned off.
     */
    public MyPurchasesFragment() {
        queryURL = ApiUrls.INSTANCE.getItemsUrl("");
        loadMoreInitialPosts = false;
    }

    public void setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setDontRequestByDefault(boolean dontRequestByDefault) {
        this.dontRequestByDefault = dontRequestByDefault;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Needs layoutManager, which exists only after loadMainPostList has run. The span count
        // and getColumnSpanFromItem read the same resource, so after rotation each item still
        // fills a row.
        layoutManager.setSpanCount(getResources().getInteger(R.integer.mainv2_postlist_gridcolumns));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true); // Para el menu

        rootView = inflater.inflate(R.layout.fragment_myads, container, false);

        emptyView = rootView.findViewById(R.id.empty_items_list);
        // With no message set, the stub keeps the layout resource given in the XML.
        if (!TextUtils.isEmpty(emptyMessage)) {
            emptyView.setLayoutResource(R.layout.fragment_show_message);
        }

        servErrorView = rootView.findViewById(R.id.server_error_message_view);
        // Hidden until a 500 response calls prepareAndShowServerErrorScreen.
        servErrorView.setVisibility(View.GONE);

        // Setear el swipe refresh layout
        swipeContainer = rootView.findViewById(R.id.swipe_refresh);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(R.color.theme_dark);
        // Setear el main post list container (donde estarán los resultados)
        postListContainer = rootView.findViewById(R.id.mainv2_postlist_container);
        // Setear minimumScrollItems
        minimumScrollItems = getResources().getInteger(R.integer.initialPostLoad) * getResources().getInteger(R.integer.mainv2_postlist_gridcolumns);
        // Cargar
        loadMainPostList();

        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            ((InternetRequester) getActivity()).onConnectionLost();
        } else if (loadMoreInitialPosts) {
        }

        // purchasesAdapter was created inside loadMainPostList, so it is non-null here.
        purchasesAdapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup any handles to view objects here
        emptyView.setLayoutResource(R.layout.no_ads_of_mine_layout);

    }


    public void setQueryParams(Map<String, String> queryParams) {
        // Stores the caller's map itself, so later offset and limit writes show up in it.
        this.queryParams = queryParams;
    }

    public void setQueryURL(String queryURL) {
        this.queryURL = queryURL;
    }

    @Override
    public void onRefresh() {
        // Skips a refresh while requests are counted as pending, leaving the spinner to the
        // ongoing load.
        if (pendingPageRequests > 0)
            return;

        // When offline, stops the spinner at once and informs the activity, which must implement
        // InternetRequester.
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            swipeContainer.setRefreshing(false);
            ((InternetRequester) getActivity()).onConnectionLost();
        } else {
            loadMainPostList();
        }
    }

    @Override
    public void onDestroy() {
        // Desactivamos progress bar
        swipeContainer.setActivated(false);

        super.onDestroy();
    }

    public List<Purchase> getPostList() {
        return postList;
    }

    /*
     * Carga la lista principal de compras
     */
    public void loadMainPostList() {
        // A new list on each call; it must exist before getAdapter below, which hands it to the
        // adapter.
        postList = new ArrayList<>();

        // Setear el recyler view
        postListContainer.setHasFixedSize(true);

        // Read from resources so the grid matches the current configuration; this overwrites any
        // value set through setColumns.
        columns = getResources().getInteger(R.integer.mainv2_postlist_gridcolumns);

        layoutManager = new GridLayoutManager(getActivity(), columns, GridLayoutManager.VERTICAL, false) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out 1500 extra pixels beyond the visible area, so rows just off screen are
                // built before scrolling reaches them.
                return 1500;
            }
        };
        // Esto indica la cantidad de spans del span layoutmanager que ocupa
        // cada item en el adaptador.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Delegated so subclasses can change how many columns an item takes.
                return getColumnSpanFromItem(position);
            }
        });

        postListContainer.setLayoutManager(layoutManager);

        purchasesAdapter = getAdapter();
        postListContainer.setAdapter(purchasesAdapter);

        // Hook, empty here, for subclasses to attach listeners to the newly configured container.
        setPostListListeners();

        swipeContainer.setRefreshing(true); // comenzamos nuestro "Loading..."
        // Index 0 marks a first page, so requestPosts also shows the grid and checks for an empty
        // list.
        requestPosts(purchasesAdapter, postList, 0);
    }

    /*
     * Devuelve el span que el item inflado ocupa en la grilla: siempre la fila completa.
     */
    public int getColumnSpanFromItem(int position) {
        // Returning the full column count makes every item fill its row, so the grid behaves like
        // a single-column list.
        return getResources().getInteger(R.integer.mainv2_postlist_gridcolumns);
    }

    /*
     * Devuelve el adaptador provisto para la grilla de posteos
     */
    protected MyPurchasesAdapter getAdapter() {
        // Uses the postList field as it currently stands, so call this only after the field has
        // been reassigned.
        return new MyPurchasesAdapter(MyPurchasesFragment.this, postList, postListContainer);
    }

    /**
     * Splits on the exact status "completed", so each purchase falls into exactly one of the two
     * views. With the four embedded purchases (one completed, two awaiting shipping, one awaiting
     * rating), true returns one and false returns three. Every status must be non-null or equals
     * throws.
     */
    List<Purchase> filterPurchases(List<Purchase> purchases, boolean showCompletedOnly) {
        List<Purchase> purchasesToShow = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (showCompletedOnly && purchase.getStatus().equals("completed")) {
                purchasesToShow.add(purchase);
            } else if (!showCompletedOnly && !purchase.getStatus().equals("completed")) {
                purchasesToShow.add(purchase);
            }
        }

        return purchasesToShow;
    }

    /**
     * Carga las compras de ejemplo, filtradas según el argumento de compras
     * completadas, y las agrega a la lista dada
     *
     * @param requestedIndex el índice requerido
     */
    protected void requestPosts(final MyPurchasesAdapter adapterToNotify, final List<Purchase> postListToAppend, final int requestedIndex) {
        // solo llamar si se ve la página
        if (dontRequestByDefault && !this.isVisible()) {
            // Deferred while hidden: clears the target list and stops both loaders, and
            // setUserVisibleHint loads once the page shows.
            postListToAppend.clear();
            rootView.findViewById(R.id.mainv2_loadingcircle).setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);
            return;
        }

        // Only logged; the purchases below come from the embedded JSON, not from this URL.
        Log.e("Post request Url", queryURL);

        JSONObject obj;
        JSONArray jsonArray = null;
        try {
            obj = new JSONObject("{\n"
                    + "  \"purchases\": [\n"
                    + "    {\n"
                    + "      \"id\": \"2342346\",\n"
                    + "      \"title\": \"Optiplex 780\",\n"
                    + "      \"photoURL\": \"http:\\/\\/img.sample.example\\/50c5b23e661543e42d3db0e2c657532b-1-3.jpg\",\n"
                    + "      \"status\": \"completed\",\n"
                    + "      \"itemPrice\": \"$250.00\",\n"
                    + "      \"shippingFee\": \"$15.00\",\n"
                    + "      \"totalToPay\": \"$265.00\",\n"
                    + "      \"buyerName\": \"Carlos Ruiz\",\n"
                    + "      \"buyerAddress\": \"1 Sample Rd Springfield 00000\",\n"
                    + "      \"sellerName\": \"Pedro Gomez\",\n"
                    + "      \"sellerPhotoURL\": \"https://photos.sample.example/seller-1.jpg\"\n"
                    + "    },\n"
                    + "    {\n"
                    + "      \"id\": \"768678\",\n"
                    + "      \"title\": \"Lg g3\",\n"
                    + "      \"photoURL\": \"http:\\/\\/img.sample.example\\/9227d2b1392be173d1b833c61835cecc-1-3.jpg\",\n"
                    + "      \"status\": \"awaitingShipping\",\n"
                    + "      \"itemPrice\": \"$50.00\",\n"
                    + "      \"shippingFee\": \"$5.00\",\n"
                    + "      \"totalToPay\": \"$55.00\",\n"
                    + "      \"buyerName\": \"Carlos Ruiz\",\n"
                    + "      \"buyerAddress\": \"1 Sample Rd Springfield 00000\",\n"
                    + "      \"sellerName\": \"Luis Martinez\",\n"
                    + "      \"sellerPhotoURL\": \"https://photos.sample.example/seller-2.jpg\"\n"
                    + "    },\n"
                    + "    {\n"
                    + "      \"id\": \"908997\",\n"
                    + "      \"title\": \"Flash NIKON SB-700\",\n"
                    + "      \"photoURL\": \"http:\\/\\/img.sample.example\\/3d44f0db9c2d317b7840d3b6ee791b84-1-3.jpg\",\n"
                    + "      \"status\": \"awaitingShipping\",\n"
                    + "      \"itemPrice\": \"$200.00\",\n"
                    + "      \"shippingFee\": \"$10.00\",\n"
                    + "      \"totalToPay\": \"$210.00\",\n"
                    + "      \"buyerName\": \"Carlos Ruiz\",\n"
                    + "      \"buyerAddress\": \"1 Sample Rd Springfield 00000\",\n"
                    + "      \"sellerName\": \"Marta Lopez\",\n"
                    + "      \"sellerPhotoURL\": \"https://photos.sample.example/seller-3.jpg\"\n"
                    + "    },\n"
                    + "    {\n"
                    + "      \"id\": \"456477\",\n"
                    + "      \"title\": \"Mochila original kitty\",\n"
                    + "      \"photoURL\": \"http:\\/\\/img.sample.example\\/4126f7e0a8aa282e5e2f9fb9e52ca5ff-1-3.jpg\",\n"
                    + "      \"status\": \"awaitingRating\",\n"
                    + "      \"itemPrice\": \"$400.00\",\n"
                    + "      \"shippingFee\": \"$15.00\",\n"
                    + "      \"totalToPay\": \"$415.00\",\n"
                    + "      \"buyerName\": \"Carlos Ruiz\",\n"
                    + "      \"buyerAddress\": \"1 Sample Rd Springfield 00000\",\n"
                    + "      \"sellerName\": \"Sofia Diaz\",\n"
                    + "      \"sellerPhotoURL\": \"https://photos.sample.example/seller-4.jpg\"\n"
                    + "    }\n"
                    + "  ]\n"
                    + "}");
            // Only the "purchases" array is kept. A parse failure shows a toast and returns,
            // leaving the refresh spinner as it was.
            jsonArray = obj.getJSONArray("purchases");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "*Error al leer JSON*", Toast.LENGTH_LONG).show();
            return;
        }

        // The TypeToken keeps the generic element type, so Gson builds Purchase objects rather
        // than plain maps.
        Type listType2 = new TypeToken<List<Purchase>>() {
        }.getType();

        List<Purchase> purchases = new Gson().fromJson(jsonArray.toString(), listType2);
        // The fragment must be created with an arguments bundle; a null getArguments() would throw
        // here.
        boolean showCompletedOnly = getArguments().getBoolean(BUNDLE_SHOW_COMPLETED_ONLY, false);
        purchases = filterPurchases(purchases, showCompletedOnly);
        postListToAppend.addAll(purchases);
        // Later pages only append, so their caller must notify the adapter itself.
        if (requestedIndex == 0) {
            toggleGrid(TOGGLE_GRID_SHOW);
            adapterToNotify.notifyDataSetChanged();
            checkItemListIsEmpty();
        }

        // Stops the spinner started by loadMainPostList or by the swipe gesture.
        swipeContainer.setRefreshing(false); // desactivamos progress bar
    }

    /*
     * Maneja el error, intentando buscar statuscode 500
     */
    protected void onRequestError(VolleyError error) {
        VolleyLog.d(TAG, "Error: " + error.getMessage());
        int status = 0;
        // Manejamos el 500 del servidor
        try {
            // An error without a network response throws here and is caught, so status stays 0.
            status = error.networkResponse.statusCode;
        } catch (NullPointerException ex) {
            Log.e(TAG, "onErrorResponse no devolvió statusCode, no se puede identificar el error en la request");
        }

        // Only 500 gets a screen; for example, a 404 or a missing response is just logged.
        if (status == 500) {
            prepareAndShowServerErrorScreen();
        }
    }

    protected void prepareAndShowServerErrorScreen() {
        try {
            servErrorView.setVisibility(View.VISIBLE);

            TextView tm = (TextView) servErrorView.findViewById(R.id.message);
            tm.setText(getResources().getString(R.string.M62RV3));

            Button buttonRetry = (Button) servErrorView.findViewById(R.id.button);
            buttonRetry.setText(getResources().getString(R.string.M5MOS9));
            buttonRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the error view and reloads everything into a new list.
                    servErrorView.setVisibility(View.GONE);
                    loadMainPostList();
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Devuelve si el mensaje vacío está seteado
     */
    private boolean hasEmptyMessage() {
        return !emptyMessage.isEmpty();
    }

    protected void checkItemListIsEmpty() {
        // Checks the fragment's postList, which requestPosts filled in place.
        if (postList.isEmpty()) {
            /* VERSION with ViewStub */
            View inflated = rootView.findViewById(R.id.empty_inflated);
            // Once inflated, the stub is replaced by its layout, found under empty_inflated. The
            // first time, the stub is inflated and its button wired; later calls just show it
            // again.
            if (inflated == null) {
                emptyView.inflate();
                rootView.findViewById(R.id.empty_inflated).findViewById(R.id.no_ads_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), MainActivityWithFooter.class);
                        // Reuses an existing MainActivityWithFooter, clears any activities above
                        // it, and passes openInPostAd as true.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("openInPostAd", true);
                        startActivity(intent);
                    }
                });
            } else {
                inflated.setVisibility(View.VISIBLE);
            }
            Log.e("Empty View", "VISIBLE");
        } else {
            emptyView.setVisibility(View.GONE);
            Log.e("Empty View", "GONE");
        }
    }

    /**
     * Writes offset and limit into queryParams and builds the URL from queryURL. A negative index
     * is sent as offset 0: -1 gives offset=0, 20 gives offset=20, and limit is always
     * minimumScrollItems.
     */
    protected String getPostListRequestUrl(int requestedIndex) {
        if (requestedIndex >= 0) {
            queryParams.put("offset", String.valueOf(requestedIndex));
        } else {
            queryParams.put("offset", String.valueOf(0));
        }
        queryParams.put("limit", String.valueOf(minimumScrollItems));
        return ApiUrls.INSTANCE.loadParams(queryURL, queryParams);
    }

    /*
     * Toggles the progress bar and postListContainer
     */
    protected void toggleGrid(int result) {
        // Shows either the grid or the loading circle, never both.
        if (result == TOGGLE_GRID_SHOW) {
            rootView.findViewById(R.id.mainv2_loadingcircle).setVisibility(View.GONE);
            postListContainer.setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.mainv2_loadingcircle).setVisibility(View.VISIBLE);
            postListContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Abre la compra dada abriendo una {@link DisplayOrderStatusActivity}.
     *
     * @param Item la compra a mostrar luego
     */
    public void openPost(Purchase Item) {
        Intent activity = new Intent(getActivity(), DisplayOrderStatusActivity.class);
        // Sent under the key "purchase"; Purchase must be Serializable or Parcelable to match a
        // putExtra overload.
        activity.putExtra("purchase", Item);
        startActivity(activity);
    }

    /*
     * Detiene el scroll si hay
     */
    public void stopScrolling() {
        // May be called before onCreateView, while the container is still null.
        if (postListContainer != null) {
            postListContainer.stopScroll();
        }
    }

    public void setResetListener(ResetFiltersListener resetListener) {
        this.resetListener = resetListener;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Can run before the view exists; isVisible() is false then, so rootView is not touched.
        super.setUserVisibleHint(isVisibleToUser);

        if (this.isVisible()) {
            // Clearing the flag before loading lets requestPosts proceed instead of deferring
            // again. Loading happens only on the first visible call after a deferral.
            boolean wasNotRequestedBefore = dontRequestByDefault;
            dontRequestByDefault = false;

            if (wasNotRequestedBefore) {
                rootView.findViewById(R.id.mainv2_loadingcircle).setVisibility(View.VISIBLE);
                loadMainPostList();
            }
        }
    }

    protected void setPostListListeners() {

    }
}
