/*
 * Sends an edit of one item as a single PUT request, folding the pending photos into the form
 * fields. onHandleIntent reads the item id and the field map from the Intent. setPhotoParams then
 * adds each non-null image held by the shared PhotosPostAdManager as Base64 text, and
 * sendPostRequest queues the request with a long timeout. On success an update event for the item
 * is posted on the shared event bus and a toast is shown; on failure only a toast appears.
 */
package com.miretra.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.github.pwittchen.networkevents.library.BusWrapper;
import com.miretra.BaseApplication;
import com.miretra.base.R;
import com.miretra.events.MyAdsUpdateEvent;
import com.miretra.models.ImageHolder;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.EventBusBuilder;
import com.miretra.utils.PhotosPostAdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ItemEditionService extends IntentService {

    public static final String EXTRA_REQUEST_PARAMS = "params";
    public static final String EXTRA_THUMBS_LIST = "thumbnails";
    public static final String EXTRA_ITEM_ID = "itemId";

    private String itemId;
    private List<String> thumbnailPathList;

    protected BusWrapper busWrapper;

    public ItemEditionService() {
        super("ItemEditionService");
        busWrapper = EventBusBuilder.INSTANCE.getBusWrapper();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        itemId = intent.getStringExtra(EXTRA_ITEM_ID);

        // The params extra must be a HashMap<String, String> or this cast throws; the same map
        // then receives the image fields and becomes the request body.
        Map<String, String> params = (HashMap<String, String>)intent.getSerializableExtra(EXTRA_REQUEST_PARAMS);
        thumbnailPathList = intent.getStringArrayListExtra(EXTRA_THUMBS_LIST);

        // cargamos los parámetros al map de request
        setPhotoParams(params);

        // Hacemos la request
        sendPostRequest(params);
    }

    private Map<String,String> setPhotoParams(Map<String,String> params){
        // Iterates over a copy of the manager's list, so changes made to that list during encoding
        // don't disturb the loop.
        List<ImageHolder> imageHolders = new ArrayList<>(PhotosPostAdManager.getInstance().getImages());

        // Numbering starts at 1 and counts only images actually added, so the list [a, null, b]
        // yields keys image1 and image2.
        int imagesSent = 1;
        for(ImageHolder imageHolder: imageHolders) {
            if (imageHolder == null) continue;

            String encodedImage = imageHolder.toBase64();

            // Registra el tamaño de la imagen codificada
            try
            {
                // Logging only: the UTF-8 byte count divided by 1024 gives kilobytes, so 204800
                // bytes logs 200.0 kb; a failure here doesn't stop the image being added.
                int byteCount = encodedImage.getBytes("UTF-8").length;
                double kbCount = byteCount / 1024.0;
                Log.d(getClass().getSimpleName(), "Size: " + kbCount + " kb");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            params.put("image" + String.valueOf(imagesSent), encodedImage);
            imagesSent++;
        }
        return params;
    }

    private boolean isValidURL(String url) {
        return (url.startsWith("http") || url.startsWith("https"));
    }

    private void sendPostRequest(Map<String, String> params) {
        // A final local copy lets the anonymous listeners below capture the id for the update
        // event.
        final String itemId = this.itemId;
        String url = ApiUrls.INSTANCE.getItemsUrl(itemId);

        Log.d(this.getClass().getSimpleName(), url);
        // Timeout debido a los archivos de gran tamaño que pueden mandarse
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(180 * 1000, 0, 1.0f);
        try {
            RequestBuilder request = new RequestBuilder(Request.Method.PUT, url, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    busWrapper.post(new MyAdsUpdateEvent(itemId));
                    Toast.makeText(BaseApplication.getContext(), R.string.M7ZZWN, Toast.LENGTH_LONG).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("PostUser", "Error: " + error.getMessage());
                    Toast.makeText(BaseApplication.getContext(), R.string.MYSQ1F, Toast.LENGTH_LONG).show();
                }
            });
            request.setRetryPolicy(retryPolicy);
            request.enqueue();
        }catch(OutOfMemoryError e){
            e.printStackTrace();
            Log.e(this.getClass().getSimpleName(),"El Ad que se quiere postear maneja fotos muy pesadas. Informo al usuario y no hago nada.");
            Toast.makeText(this, R.string.MVNZMT, Toast.LENGTH_LONG).show();
        }
    }

}
