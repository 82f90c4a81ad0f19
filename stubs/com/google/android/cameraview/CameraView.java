/*
 * Stand-in for the cameraview library's CameraView (not served by any registry; no camera is at
 * hand): a black FrameLayout that opens and closes like a camera preview; takePicture delivers a
 * small placeholder JPEG (a solid grey 64x64 picture) to the callbacks on the main thread.
 */
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview view. start() opens the camera, stop() closes it; pictures can be taken while it
 * is open.
 */
public class CameraView extends FrameLayout {

    public static final int FLASH_OFF = 0;

    private static final int PICTURE_SIZE = 64;
    private static final int PICTURE_COLOR = Color.GRAY;

    private final List<Callback> callbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean cameraOpened;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * There is no flash to switch; FLASH_OFF is all the app asks for.
     */
    public void setFlash(int flash) {
    }

    public void start() {
        if (cameraOpened) {
            return;
        }
        cameraOpened = true;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        cameraOpened = false;
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    /**
     * Takes the placeholder picture if the camera is open; the callbacks get its JPEG bytes.
     */
    public void takePicture() {
        if (!cameraOpened) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(PICTURE_SIZE, PICTURE_SIZE, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PICTURE_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        final byte[] data = out.toByteArray();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onPictureTaken(CameraView.this, data);
                }
            }
        });
    }

    /**
     * Told when the camera opens and when a picture was taken.
     */
    public abstract static class Callback {

        public void onCameraOpened(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }
}
