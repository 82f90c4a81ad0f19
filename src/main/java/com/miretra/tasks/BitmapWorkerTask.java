/*
 * Shared base for loading a bitmap into an ImageView in the background. A subclass's
 * doInBackground decodes the image, sizing it with calculateInSampleSize and storing it through
 * addToBitmapCache, and onPostExecute then runs on the main thread. There a null bitmap goes to
 * the error listener, while a decoded one is shown in the view if the view still exists,
 * optionally as a rounded drawable. The cache and error listener are optional, and each must be
 * set before the step that uses it runs.
 */
package com.miretra.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.miretra.interfaces.OnFileError;
import com.miretra.utils.MemoryCacheManager;
import com.miretra.utils.RoundImage;

import java.lang.ref.WeakReference;

public abstract class BitmapWorkerTask<T> extends AsyncTask<T, Void, Bitmap> {
    protected T data = null;
    private OnFileError listener;
    protected MemoryCacheManager<Bitmap> bitmapCache;
    protected Boolean roundImage;
    protected int bitmapWidth, bitmapHeight;
    protected final WeakReference<ImageView> imageViewReference;
    protected final Context context;

    public BitmapWorkerTask(ImageView imageView, Context context, int bitmapWidth, int bitmapHeight, Boolean roundImage) {
        // Usa un WeakReference para asegurar que la tarea no mantenga una referencia al ImageView si ya no es necesario
        imageViewReference = new WeakReference<>(imageView);
        this.context = context;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.bitmapCache = null;
        this.roundImage = roundImage;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null && listener != null){
            listener.onFileError();
        }

        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                setImageSource(bitmap, imageView);
            }
        }
    }

    protected void setImageSource(Bitmap bitmap, ImageView imageView){
        // roundImage is unboxed here, so it must be non-null whenever a bitmap is delivered.
        if (roundImage){
            Log.d("BitmapWorker","llego hasta aca");
            RoundImage roundBI = new RoundImage(bitmap);
            imageView.setImageDrawable(roundBI);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Cuando termina la tarea, guarda el resultado en el caché
     */
    public void setBitmapCacheManager(MemoryCacheManager<Bitmap> bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    protected void addToBitmapCache(String id, Bitmap bitmap){
        if (bitmapCache != null) {
            bitmapCache.addToCache(id, bitmap);
        }
    }

    protected int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Reales dimensiones del bitmap
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image (width x height) requested at 500x500 halves to 2000x1500.
        // The loop goes 1, 2, 4 and stops because 1500/4 = 375 is not above 500, so the image
        // decodes at 1000x750. A requested size of zero or less returns 1.
        if ((height > reqHeight || width > reqWidth) && reqHeight > 0 && reqWidth > 0) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calcula el mayor valor de inSampleSize que es una potencia de 2 y mantiene ambas dimensiones mayores o iguales a los requerimientos:
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public void setErrorListener(OnFileError listener) {
        this.listener = listener;
    }
}
