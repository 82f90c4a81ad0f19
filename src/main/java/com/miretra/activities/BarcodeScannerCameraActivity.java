/*
 * Runs a full-screen camera preview that scans for barcodes by taking a still picture on a timer.
 * Each picture's bytes are decoded by BitmapLoader, passed through a barcode detector, and the
 * first barcode found is shown in a toast. onResume checks the camera permission, starts the
 * camera when it is granted, and always schedules the timer. onPause cancels the timer and stops
 * the camera, and onDestroy releases the detector. The timer fires on its own thread but posts
 * each capture through a Handler created in onResume, so takePicture is called on the main thread.
 */
package com.miretra.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.cameraview.CameraView;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.miretra.R;
import com.miretra.helpers.BitmapLoader;

import java.util.Timer;
import java.util.TimerTask;

public class BarcodeScannerCameraActivity extends TrackedActivity {

    private CameraView mCameraView;
    private BarcodeDetector mDetector;
    /**
     * Replaced on every resume and cancelled on pause; a cancelled Timer cannot be scheduled
     * again, which is why setTimer builds a new one each time.
     */
    private Timer mTimer;
    /**
     * Request code that links the camera permission request to its answer in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUESTS = 6832;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera_barcode_scanner_layout);

        // Accepts every barcode format; the detector holds native resources until onDestroy
        // releases it.
        mDetector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        mCameraView = findViewById(R.id.barcode_camera);

        mCameraView.setFlash(CameraView.FLASH_OFF);

        // Each timed capture arrives in onPictureTaken and is scanned right there, in the
        // callback.
        mCameraView.addCallback(new CameraView.Callback(){
            @Override
            public void onCameraOpened(CameraView cameraView) {
                super.onCameraOpened(cameraView);
            }

            @Override
            public void onPictureTaken(CameraView cameraView, byte[] data) {
                super.onPictureTaken(cameraView, data);
                scanImageData(data);
                hideLoading();
            }
        });

        findViewById(R.id.barcode_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Schedules captures for the first time 2000 ms after the call and then every 3500 ms. Any
     * earlier timer is cancelled first, so repeated resumes never leave two timers firing.
     */
    private void setTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();

        // Bound to the thread that calls setTimer, which is the main thread when called from
        // onResume; the timer thread hands each capture to it.
        final Handler mTimerHandler = new Handler();

        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mTimerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips ticks while the camera is not open, for example while the
                        // permission dialog is showing or after onPause has stopped it with a tick
                        // already posted.
                        if (mCameraView != null && mCameraView.isCameraOpened()) {
                            mCameraView.takePicture();
                        }
                    }
                });
            }
        }, 2000, 3500);
    }

    /**
     * When the detector reports it is not operational, only a toast is shown and the picture is
     * dropped; the next tick tries again.
     */
    private void scanImageData(byte[] data){
        if(!mDetector.isOperational()){
            Toast.makeText(this, "Could not set up the mDetector!", Toast.LENGTH_SHORT).show();
            return;
        }

        Bitmap bitmap = BitmapLoader.INSTANCE.decodeSampledBitmapFromArrayBytes(data, 600, 600);

        Frame frame = new Frame.Builder().setBitmap(bitmap).build();

        // Results are keyed by barcode id, and valueAt(0) takes the entry at index 0, so when
        // several codes are in one picture only one is shown.
        SparseArray<Barcode> barcodes = mDetector.detect(frame);
        if(barcodes.size() > 0) {
            Barcode thisCode = barcodes.valueAt(0);
            Toast.makeText(this, "Scanned: " + thisCode.rawValue, Toast.LENGTH_LONG).show();
        }
    }

    private void close() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission is checked on every resume, since it can change while the activity is
        // paused. The timer is scheduled even when the camera was not started, and the
        // isCameraOpened check keeps those ticks harmless.
        checkPermissionsAndStart();
        setTimer();
    }

    /**
     * When the permission is missing, the camera is only requested and not started here. The
     * answer handler only closes the activity on denial, and the camera is started by the onResume
     * that follows the permission dialog.
     */
    private void checkPermissionsAndStart() {
        //Check if camera permission is given
        if(ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            // Ask permissions
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUESTS);
        } else {
            try {
                mCameraView.start();
            } catch (RuntimeException e) {
                // A start failure (RuntimeException) is logged and shown in a snackbar instead of
                // ending the activity.
                e.printStackTrace();
                Snackbar.make(mCameraView, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUESTS) {
            // An empty result array, as when the request is interrupted, is treated the same as a
            // denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        // The timer is cancelled before the camera stops, so no new capture is queued against a
        // stopped camera.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mCameraView.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mDetector.release();
        super.onDestroy();
    }
}
