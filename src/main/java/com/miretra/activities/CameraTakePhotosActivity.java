package com.miretra.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.miretra.R;
import com.miretra.fragments.CustomCamLegacyFragment;
import com.miretra.fragments.PostAdStage1Fragment;
import com.miretra.interfaces.CameraHandler;
import com.miretra.models.ImageHolder;
import com.miretra.utils.CameraImageHandler;
import com.miretra.utils.PhotosPostAdManager;

/**
 * Camera screen of the post-an-item flow: every picture taken is added to PhotosPostAdManager and
 * shown in the strip of eight slots, where a tap removes it and a drag reorders or deletes it.
 * With the "photoFromDocuments" extra the gallery picker (MultiPhotoSelectActivity) is used
 * instead. The result is RESULT_OK when photos were chosen outside edition mode, as in the gallery
 * picker.
 * <p>
 * Extras: "has_other_photos" keeps the photos already chosen, "is_edition_mode", "taxonomyID".
 */
public class CameraTakePhotosActivity extends ImageSelectorBaseActivity implements CameraHandler {

    private static final String TAG = "CameraTakePhotos";
    public static final String PHOTO_FROM_DOCUMENTS = "photoFromDocuments";
    private static final int CAMERA_PERMISSIONS_REQUEST = 124;
    private static final int GALLERY_REQ_CODE = 322;
    private static final String CAMERA_FRAGMENT_TAG = "Camera";

    private boolean pendingCameraAfterPermissions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        isEditionMode = getIntent().getBooleanExtra(PostAdStage1Fragment.IS_EDITION_MODE, false);

        if (getIntent().getBooleanExtra(PHOTO_FROM_DOCUMENTS, false)) {
            // The gallery picker answers for this screen.
            if (savedInstanceState == null) {
                openGallery(getIntent().getBooleanExtra(MultiPhotoSelectActivity.HAS_OTHER_PHOTOS, false));
            }
            return;
        }

        setContentView(R.layout.activity_camera_take_photos);

        // Without HAS_OTHER_PHOTOS the selection starts empty.
        if (!getIntent().getBooleanExtra(MultiPhotoSelectActivity.HAS_OTHER_PHOTOS, false)) {
            PhotosPostAdManager.getInstance().reset();
        }
        loadImages();
        setupDeleteListeners();
        setupDragAndDrop();
        setListeners();

        if (savedInstanceState == null) {
            requestCameraPermissions();
        }
    }

    private void setListeners() {
        findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithPhotos();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As in the gallery picker, cancelling clears the whole selection.
                PhotosPostAdManager.getInstance().reset();
                finish();
            }
        });

        findViewById(R.id.btn_select_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery(true);
            }
        });
    }

    private void finishWithPhotos() {
        if (!isEditionMode && PhotosPostAdManager.getInstance().hasImages()) {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void openGallery(boolean keepPhotos) {
        Intent intent = new Intent(this, MultiPhotoSelectActivity.class);
        intent.putExtra(MultiPhotoSelectActivity.HAS_OTHER_PHOTOS, keepPhotos);
        intent.putExtra(PostAdStage1Fragment.IS_EDITION_MODE, isEditionMode);
        int taxonomyID = getIntent().getIntExtra("taxonomyID", 1);
        if (taxonomyID > 1) {
            intent.putExtra("taxonomyID", taxonomyID);
        }
        startActivityForResult(intent, GALLERY_REQ_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery picker ends this screen too, with its own result.
        if (requestCode == GALLERY_REQ_CODE) {
            setResult(resultCode);
            finish();
        }
    }

    private void requestCameraPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST);
        } else {
            openCamera(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSIONS_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Fragment transactions wait until the activity has resumed.
                pendingCameraAfterPermissions = true;
            } else {
                Log.e(TAG, "camera permission refused");
                finish();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingCameraAfterPermissions) {
            pendingCameraAfterPermissions = false;
            openCamera(null);
        }
    }

    /**
     * A new camera fragment writes its picture into a new file of its own; useFront, when given,
     * picks the camera.
     */
    private void openCamera(@Nullable Boolean useFront) {
        try {
            Bundle arguments = new CameraImageHandler(this).getPhotoPathBundle();
            if (useFront != null) {
                arguments.putBoolean(getCameraIdBundleString(), useFront);
            }
            Fragment cameraFragment = new CustomCamLegacyFragment();
            cameraFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.camera_frame, cameraFragment, CAMERA_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "no file for the picture", e);
            finish();
        }
    }

    @Override
    public void onShowLoadingProgress() {
        showLoading();
    }

    @Override
    public void onPrecaptureSuccess() {
    }

    /**
     * The picture joins the selection and the camera is made ready for the next one.
     */
    @Override
    public void onCaptureSuccess(String imagePath) {
        hideLoading();
        if (PhotosPostAdManager.getInstance().canAddImage()) {
            PhotosPostAdManager.getInstance().add(new ImageHolder.File(imagePath));
        }
        loadImages();
        if (PhotosPostAdManager.getInstance().canAddImage()) {
            openCamera(null);
        } else {
            finishWithPhotos();
        }
    }

    @Override
    public void onCaptureFailed() {
        hideLoading();
        Toast.makeText(this, R.string.MYSQ1F, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void switchCamera(boolean front) {
        openCamera(front);
    }

    @Override
    public void retake(Fragment fragment) {
        // Detaching and attaching again rebuilds the camera view with the same arguments.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.detach(fragment);
        transaction.attach(fragment);
        transaction.commit();
    }

    @Override
    public String getCameraIdBundleString() {
        return "useCamera";
    }
}
