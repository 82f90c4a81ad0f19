package com.miretra.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Decodes a drawable resource by id, downsampled toward the requested size.
 */
public class BitmapResourceWorkerTask extends BitmapWorkerTask<Integer> {
    public BitmapResourceWorkerTask(ImageView imageView, Context context, int bitmapWidth, int bitmapHeight, Boolean roundImage) {
        super(imageView, context, bitmapWidth, bitmapHeight, roundImage);
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        data = params[0];
        Bitmap bitmap = decodeSampledBitmapFromResource(context.getResources(), this.data, bitmapWidth, bitmapHeight);
        // The key is the resource id as a decimal string. The bitmap is cached only if a cache
        // manager was set.
        addToBitmapCache(String.valueOf(this.data), bitmap);
        return bitmap;
    }

    protected Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // Carga solo las dimensiones de la imagen sin cargar el bitmap:
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels. The real
        // decode below uses the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Prioriza la velocidad sobre la calidad al decodificar
        options.inPreferQualityOverSpeed = false;

        // Calcula el inSampleSize y lo settea, para mandar a cargar la imagen real:
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Termina de cargar el bitmap con el sample size seteado:
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
