/*
 * Runs a full-screen camera capture for the host activity. onCreateView builds the preview and
 * shutter. onResume opens the camera and onPause closes it. A shutter press goes through
 * takePicture, and the camera's onPictureTaken callback passes the JPEG bytes to savePicture,
 * which writes them on a background thread. The capturing flag and the shutter's enabled state are
 * shared across these steps; the capture's end, saved or failed, clears the flag and reports to
 * the activity.
 */
package com.miretra.fragments;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.cameraview.CameraView;
import com.miretra.base.R;
import com.miretra.interfaces.CameraHandler;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Full-screen camera of the quick post flow: a preview and a shutter button. The picture is
 * written to the file whose URI the activity passes under MediaStore.EXTRA_OUTPUT, and the
 * activity, a CameraHandler, is told of each step of the capture.
 */
public class CustomCamLegacyFragment extends Fragment {

    private static final String TAG = "Camara";
    private static final int SHUTTER_MARGIN_DP = 24;

    private CameraView cameraView;
    private View shutterButton;
    /**
     * True from a shutter press until the picture is saved or fails, so a second press in between
     * starts no new capture.
     */
    private boolean capturing = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());

        cameraView = new CameraView(inflater.getContext());
        cameraView.setFlash(CameraView.FLASH_OFF);
        cameraView.addCallback(new CameraView.Callback() {
            @Override
            public void onPictureTaken(CameraView view, byte[] data) {
                savePicture(data);
            }
        });
        root.addView(cameraView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton shutter = new ImageButton(inflater.getContext());
        shutter.setImageResource(R.drawable.ic_camera_48);
        shutter.setBackgroundColor(Color.TRANSPARENT);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        FrameLayout.LayoutParams shutterParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The 24 dp margin is turned into pixels by screen density, for example 24 × 2.0 gives 48
        // px on a density-2 screen.
        shutterParams.bottomMargin = (int) (SHUTTER_MARGIN_DP * getResources().getDisplayMetrics().density);
        root.addView(shutter, shutterParams);
        shutterButton = shutter;

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity asks for the camera permission before adding this fragment.
        try {
            cameraView.start();
        } catch (RuntimeException e) {
            // The failure is logged and reported to the handler instead of being thrown, so the
            // fragment stays up without a preview.
            Log.e(TAG, "Camera could not start", e);
            getHandler().onCaptureFailed();
        }
    }

    @Override
    public void onPause() {
        // The camera is released while the fragment is paused and opened again in the next
        // onResume.
        cameraView.stop();
        super.onPause();
    }

    private CameraHandler getHandler() {
        // The host activity must implement CameraHandler, or this cast throws ClassCastException.
        return (CameraHandler) getActivity();
    }

    private void takePicture() {
        // One capture at a time; a press before the camera is open does nothing.
        if (capturing || !cameraView.isCameraOpened()) {
            return;
        }
        // The flag is set and the shutter disabled before the capture starts, so repeated taps
        // during the capture are ignored.
        capturing = true;
        shutterButton.setEnabled(false);
        // The handler hears of the precapture and the loading progress before the camera delivers
        // the picture.
        getHandler().onPrecaptureSuccess();
        getHandler().onShowLoadingProgress();
        cameraView.takePicture();
    }

    /**
     * Writes the JPEG off the main thread, then reports the file path, or the failure.
     */
    private void savePicture(final byte[] data) {
        Bundle args = getArguments();
        final String outputUri = args != null ? args.getString(MediaStore.EXTRA_OUTPUT) : null;
        // Without an output location or picture data the capture ends here: the flag is cleared,
        // the shutter enabled again and the handler told of the failure.
        if (outputUri == null || data == null) {
            capturing = false;
            shutterButton.setEnabled(true);
            getHandler().onCaptureFailed();
            return;
        }
        final String path = Uri.parse(outputUri).getPath();

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(path);
                    out.write(data);
                    // True only after the whole array is written; the stream is closed in finally
                    // either way, and a close error is printed without changing the result.
                    return true;
                } catch (IOException e) {
                    Log.e(TAG, "Picture could not be written to " + path, e);
                    return false;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // The activity may have closed meanwhile.
                if (getActivity() == null) {
                    return;
                }
                // On success the shutter stays disabled, since the handler now has the picture's
                // path.
                capturing = false;
                if (saved) {
                    getHandler().onCaptureSuccess(path);
                } else {
                    shutterButton.setEnabled(true);
                    getHandler().onCaptureFailed();
                }
            }
        }.execute();
    }
}
