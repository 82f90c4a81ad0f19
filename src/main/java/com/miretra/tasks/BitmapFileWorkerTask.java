package com.miretra.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Decodes an image file by path, downsampled toward the requested size.
 */
public class BitmapFileWorkerTask extends BitmapWorkerTask<String> {

    public BitmapFileWorkerTask(ImageView imageView, Context context, int bitmapWidth, int bitmapHeight, Boolean roundImage) {
        super(imageView, context, bitmapWidth, bitmapHeight, roundImage);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        data = params[0];
        Bitmap bitmap = decodeSampledBitmapFromFile(data.replace("file://", ""), bitmapWidth, bitmapHeight);
        // The key is the path as given, the one BitmapLoader looks up. Nothing is cached when the
        // file cannot be decoded.
        if (bitmap != null) {
            addToBitmapCache(data, bitmap);
        }
        return bitmap;
    }

    protected Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // The first pass only reads the dimensions; the second decodes with the sample size.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
