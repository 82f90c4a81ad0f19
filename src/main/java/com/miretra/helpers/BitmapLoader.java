/*
 * Loads images into ImageViews and turns image files, URLs and bitmaps into Base64 JPEG strings,
 * all through one enum instance. Loads into a view first look in an in-memory cache keyed by
 * resource id or file path; on a miss they start a worker task that is given the same cache. File
 * conversion reads size and orientation from EXIF when it can, picks a power-of-two sample size
 * aimed at about 1400 by 1400, then decodes, rotates, compresses and encodes. When memory runs
 * out, file and URL conversion each retry once at lower JPEG quality, and file conversion also
 * doubles the sample size.
 */
package com.miretra.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.miretra.interfaces.OnFileError;
import com.miretra.tasks.BitmapFileWorkerTask;
import com.miretra.tasks.BitmapResourceWorkerTask;
import android.util.Base64;
import com.miretra.utils.MemoryCacheManager;
import com.miretra.utils.RoundImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public enum BitmapLoader {
    INSTANCE;
    private final String TAG = "BitmapLoader";
    /**
     * Width and height limits are equal, so swapping an image's width and height gives the same
     * sample size.
     */
    private static final int DESIRED_WIDTH = 1400;
    private static final int DESIRED_HEIGHT = 1400;
    private final MemoryCacheManager<Bitmap> bitmapCache;

    BitmapLoader() {
        bitmapCache = new MemoryCacheManager<Bitmap>();
    }

    public void loadBitmapFromResource(int resourceId, ImageView imgView, Context context, int paddingTop, int paddingLeft, Boolean rounded) {
        // The resource id is turned into a string so that it can share the cache's key space with
        // file paths.
        if (!loadBitmapFromCache(String.valueOf(resourceId), imgView, rounded)) {
            BitmapResourceWorkerTask task = new BitmapResourceWorkerTask(imgView, context, paddingTop, paddingLeft, rounded);
            task.setBitmapCacheManager(bitmapCache);
            task.execute(resourceId);
        }
    }

    public void loadBitmapFromFile(String filePath, ImageView imgView, Context context, int paddingTop, int paddingLeft, Boolean rounded, OnFileError errorListener) {
        if (!loadBitmapFromCache(filePath, imgView, rounded)) {

            // With a null path no task is started, so the view keeps whatever it showed before.
            if (filePath != null) {
                BitmapFileWorkerTask task = new BitmapFileWorkerTask(imgView, context, paddingTop, paddingLeft, rounded);
                task.setErrorListener(errorListener);
                task.setBitmapCacheManager(bitmapCache);
                task.execute(filePath);
            }
        }
    }

    public void loadBitmapFromFile(String filePath, ImageView imgView, Context context, int paddingTop, int paddingLeft, Boolean rounded) {
        loadBitmapFromFile(filePath, imgView, context, paddingTop, paddingLeft, rounded, null);
    }

    /**
     * rounded is unboxed, so callers must pass a non-null value.
     */
    private Boolean loadBitmapFromCache(String fileName, ImageView imgView, Boolean rounded) {
        Bitmap bitmapFromCache = bitmapCache.getFromCache(fileName);
        if (bitmapFromCache != null) {
            Log.i(TAG, "se cargo desde cache");
            if (rounded) {
                imgView.setImageDrawable(new RoundImage(bitmapFromCache));
            } else {
                imgView.setImageBitmap(bitmapFromCache);
            }
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    public Bitmap imageToBitmapResized(String imagePath) {
        Log.d(TAG, imagePath);
        ExifInterface imgExif = this.getExifInterface(imagePath);
        BitmapFactory.Options opc = this.getOptionsToLoadPath(imagePath, imgExif);
        try {
            // decodeFile returns null for an unreadable file; the rotation step passes null
            // through, so this method returns null too.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opc);
            return getBitmapCorrectlyRotated(imgExif, bitmap);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Se capturo otro OutOfMemoryException: no se carga la imagen.");
        }
        return null;
    }

    public String imageToBase64(String imagePath) {
        Log.d(TAG, imagePath);
        imagePath = imagePath.replace("file:///", "");
        imagePath = imagePath.replace("file:/", "");
        // se cargan las imagenes de disco con las dimensiones
        ExifInterface imgExif = this.getExifInterface(imagePath);
        BitmapFactory.Options opc = this.getOptionsToLoadPath(imagePath, imgExif);
        try {
            // The first attempt uses quality 90 with rotation. On OutOfMemoryError it doubles the
            // sample size (for example 2 becomes 4, halving each dimension) and uses quality 40
            // without rotation, which saves the rotated copy. It returns an empty string if both
            // attempts fail, or null if the file cannot be decoded.
            return this.decodePathIntoBase64JpegWithQuality(imagePath, imgExif, opc, 90, true);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Se capturó OutOfMemoryException: se comprime al 40% y se reduce la imagen.");
            opc.inSampleSize *= 2;
            try {
                return this.decodePathIntoBase64JpegWithQuality(imagePath, imgExif, opc, 40, false);
            } catch (OutOfMemoryError ex2) {
                Log.e(TAG, "Se capturo otro OutOfMemoryException: no se carga la imagen.");
                return "";
            }
        }
    }

    @Nullable
    private String decodePathIntoBase64JpegWithQuality(String imagePath, ExifInterface imgExif, BitmapFactory.Options opc, int jpegQuality, boolean rotate) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opc);
        // An undecodable file yields null here instead of an exception.
        if (bitmap == null) return null;
        Log.d(TAG, "Bitmap " + imagePath + " Actual size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        Bitmap StringBitmap = rotate ? getBitmapCorrectlyRotated(imgExif, bitmap) : bitmap;
        byte[] imageBytes = bitmapToJPEGBytes(StringBitmap, jpegQuality);
        // Flag 0 is Base64.DEFAULT, which breaks the output into lines.
        String encodedImage = Base64.encodeToString(imageBytes, 0);
        try {
            Log.d(TAG, "Size Path Image Bytes: " + imagePath + " " + (double)imageBytes.length/1024 + " kb");
            Log.d(TAG, "Size Path Image Base64String: " + imagePath + " " + (double)encodedImage.getBytes("UTF-8").length/1024 + " kb");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedImage;
    }

    @NonNull
    private BitmapFactory.Options getOptionsToLoadPath(String imagePath, ExifInterface imgExif) {
        int reqWidth;
        int reqHeight;
        BitmapFactory.Options opc ;
        opc = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of the decoded bitmap.
        opc.inPreferredConfig = Bitmap.Config.RGB_565;

        String strImageWidth = imgExif != null ? imgExif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) : null;
        String strImageLength = imgExif != null ? imgExif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) : null;
        if (strImageWidth != null && strImageLength != null) {

            // A missing width or length tag falls back to reading the bounds from the file.
            reqWidth = Integer.parseInt(strImageWidth);
            reqHeight = Integer.parseInt(strImageLength);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            opc.inPreferredConfig = Bitmap.Config.RGB_565;
            //se hace un decode con JustDecoderBounds para obtener solo el size y no cargar todo el mapa de bits en memoria
            options.inJustDecodeBounds = true;
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; for an
            // unreadable file they are -1, which leads to a sample size of 1.
            BitmapFactory.decodeFile(imagePath, options);


            reqWidth = options.outWidth;
            reqHeight = options.outHeight;
        }
        opc.inJustDecodeBounds = false;
        // The values held in reqWidth and reqHeight are the source dimensions, passed here as
        // height then width.
        opc.inSampleSize = calculateInSampleSize(reqHeight, reqWidth);
        Log.d(TAG, "Image Original size: ");
        Log.d(TAG,"Image Original "+imagePath+ " size: " + reqWidth+"x"+reqHeight);
        Log.d(TAG,"Image " +imagePath+ " Expected size: " + reqWidth/opc.inSampleSize +"x"+ reqHeight/opc.inSampleSize);
        opc.inDither = true;
        return opc;
    }

    @Nullable
    private ExifInterface getExifInterface(String imagePath) {
        ExifInterface exif = null;
        try {
            // An unreadable or unsupported file makes the constructor throw IOException, and the
            // null result makes callers measure bounds from the file and skip rotation.
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return exif;
    }

    private Bitmap getBitmapCorrectlyRotated(ExifInterface exif, Bitmap bitmap) {
        if (exif == null || bitmap == null) return bitmap;
        // A missing tag counts as normal, and any orientation other than the three rotations,
        // mirrored ones included, leaves the bitmap unchanged.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateImage(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateImage(bitmap, 270);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateImage(bitmap, 90);
                break;
        }
        return bitmap;
    }

    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Returns a new bitmap with filtering enabled for smoother edges; the source is left as it
        // is.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns null on an I/O failure, on an undecodable stream, or when both the quality 90 and
     * quality 70 attempts run out of memory.
     */
    public String imageURLToBase64(String url) {
        try {
            Log.d(TAG, url);
            return this.loadImageUrlIntoBase64StringWithCompression(url, 90);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Se capturó OutOfMemoryException: se comprime al 70%");
            try {
                return this.loadImageUrlIntoBase64StringWithCompression(url, 70);
            } catch (OutOfMemoryError ex2) {
                Log.e(TAG, "Se capturo otro OutOfMemoryException: no se carga la imagen.");
            } catch (IOException e1) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    @NonNull
    private String loadImageUrlIntoBase64StringWithCompression(String url, int jpegQuality) throws IOException {

        // The stream is opened through Firebase Performance's URL wrapper so that the request is
        // measured. The image is decoded at full size, with no sampling.
        InputStream inputStream = FirebasePerfUrlConnection.openStream(new URL(url));
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
        // A failed decode becomes an IOException, so imageURLToBase64 returns null.
        if (bitmap == null) {
            throw new IOException("Could not decode image from " + url);
        }

        byte[] imageBytes = bitmapToJPEGBytes(bitmap, jpegQuality);
        String encodedImage = Base64.encodeToString(imageBytes, 0);

        Log.d(TAG, "Size URL Image Bytes: " + url + " "+ (double)imageBytes.length/1024 + " kb");
        Log.d(TAG, "Size URL Image Base64String: " + url + " "+ (double)encodedImage.getBytes("UTF-8").length/1024 + " kb");

        return encodedImage;
    }

    private byte[] bitmapToJPEGBytes(Bitmap bitmap, int jpegQuality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality runs from 0 to 100; the output grows in memory with no size limit.
        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos);
        return baos.toByteArray();
    }

    /**
     * Decodes in two passes, bounds first and then pixels at the computed sample size; bytesData
     * must be non-null.
     */
    public Bitmap decodeSampledBitmapFromArrayBytes(byte[] bytesData, int reqWidth, int reqHeight) {
// First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytesData, 0, bytesData.length, options);

// Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options.outHeight, options.outWidth, reqHeight, reqWidth);

// Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytesData, 0, bytesData.length, options);
    }

    /**
     * Returns a power of two. Example: a 4000x3000 source against 1400x1400 goes 1 to 2
     * (2000x1500, both still larger) to 4 (1000x750), and the loop stops at 4.
     */
    public int calculateInSampleSize(int srcHeight, int srcWidth, int reqHeight, int reqWidth) {
        int inSampleSize = 1;

        if (srcHeight > reqHeight || srcWidth > reqWidth) {

            // doubles the sample size while both dimensions still exceed the requested ones
            while ((srcHeight / (inSampleSize)) > reqHeight &&
                    (srcWidth / (inSampleSize)) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private int calculateInSampleSize(int srcHeight, int srcWidth) {
        return calculateInSampleSize(srcHeight, srcWidth, DESIRED_HEIGHT, DESIRED_WIDTH);
    }

    public String bitmapToBase64(Bitmap bitmap) {
        // Unlike the file path, this does no sampling or rotation and always uses quality 90.
        byte[] imageBytes = bitmapToJPEGBytes(bitmap, 90);
        return Base64.encodeToString(imageBytes, 0);
    }
}
