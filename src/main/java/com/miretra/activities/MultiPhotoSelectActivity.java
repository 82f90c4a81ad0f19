/*
 * Lets the user browse device photos grouped by folder and collect picks in the shared
 * PhotosPostAdManager, with a switch to the camera screen. Opening without has_other_photos clears
 * the manager's images; with it, earlier picks are loaded. Gallery loading needs storage read
 * permission: if it is missing, the request is made and loading resumes from
 * onRequestPermissionsResult. The MediaStore query builds folders that feed a spinner, and the
 * spinner's selection swaps the images shown in a three-column grid. Done, cancel and a return
 * from the camera all finish the screen, reporting RESULT_OK only outside edition mode and only
 * when the manager holds images.
 */
package com.miretra.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.miretra.BaseApplication;
import com.miretra.adapters.MultiPhotoImageAdapter;
import com.miretra.analytics.TrackersManager;
import com.miretra.models.ImageHolder;
import com.miretra.post.R;
import com.miretra.utils.PhotosPostAdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MultiPhotoSelectActivity extends ImageSelectorBaseActivity {

    /**
     * Intent extra: when true, the images already held by PhotosPostAdManager are kept instead of
     * cleared.
     */
    public static final String HAS_OTHER_PHOTOS = "has_other_photos";
    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_FOR_STORAGE_PERMISSION = 123;
    private static final int SWITCH_TO_CAMERA_REQ_CODE = 321;
    private MultiPhotoImageAdapter imageAdapter;

    /**
     * Gallery folders in spinner order: the all-images folder first, then buckets by descending
     * image count. Null until gallery loading succeeds.
     */
    private ArrayList<Folder> mFolders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flags are set before super.onCreate and
        // setContentView, because requestWindowFeature must be called before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_multi_photo_select);

        if (!getIntent().getBooleanExtra(HAS_OTHER_PHOTOS, false))
            PhotosPostAdManager.getInstance().reset();
        else
            loadImages();
        isEditionMode = getIntent().getBooleanExtra("is_edition_mode", false);

        findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MultiPhotoSelectActivity.this, CameraTakePhotosActivity.class);
                intent.putExtra(HAS_OTHER_PHOTOS, true);
                intent.putExtra("is_edition_mode", isEditionMode);
                // taxonomyID defaults to 1 and is forwarded only when it is greater than 1, so 7
                // is passed on and 1 is dropped.
                int taxonomyID = getIntent().getIntExtra("taxonomyID", 1);
                if (taxonomyID > 1) {
                    intent.putExtra("taxonomyID", taxonomyID);
                }
                startActivityForResult(intent, SWITCH_TO_CAMERA_REQ_CODE);
            }
        });

        findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The funnel event is tracked only for logged-out users, tagged type=nopic when
                // nothing was picked.
                if (!((BaseApplication) getApplication()).getLoginManager().isUserLogged()) {
                    Map<String, String> attributes = new HashMap<>();
                    if(!PhotosPostAdManager.getInstance().hasImages()) {
                        attributes.put("type", "nopic");
                    }
                    TrackersManager.INSTANCE.trackEvent("postFunnel2PhotoTake", attributes);
                }
                // Otherwise the result is left at the activity default, RESULT_CANCELED.
                if (!isEditionMode && PhotosPostAdManager.getInstance().hasImages()) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel drops every image from the shared manager, including ones kept through
                // has_other_photos.
                PhotosPostAdManager.getInstance().reset();
                finish();
            }
        });

        setupDeleteListeners();
        // May stop here until permission is granted; the spinner and grid then appear from
        // onRequestPermissionsResult.
        populateImagesFromGallery();

        setupDragAndDrop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the camera closes this screen too, whatever the camera's result.
        // RESULT_OK is forwarded under the same rule as the done button.
        switch (requestCode) {
            case SWITCH_TO_CAMERA_REQ_CODE:
                if (resultCode == RESULT_OK && !isEditionMode && PhotosPostAdManager.getInstance().hasImages())
                    setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void deleteImageAt(int position) {
        // Positions at or past the manager's image count are ignored. A file-backed image is first
        // passed to the grid adapter's delete by its URI, then the base class removes the entry.
        if (PhotosPostAdManager.getInstance().getImagesCount() > position) {
            ImageHolder imageHolder = PhotosPostAdManager.getInstance().getImages().get(position);
            if (imageHolder instanceof ImageHolder.File) {
                imageAdapter.delete(((ImageHolder.File) imageHolder).getUri());
            }
            super.deleteImageAt(position);
        }

    }

    /**
     * Stops quietly while permission is pending or when no media cursor could be opened; folders
     * and the spinner are set up only after both checks pass.
     */
    private void populateImagesFromGallery() {
        if (!mayRequestGalleryImages()) {
            return;
        }
        mFolders = loadPhotosFromNativeGallery();
        if (mFolders == null) {
            return;
        }
        setupSpinner();
    }

    private void setupSpinner() {
        Spinner mSpinner = findViewById(R.id.folder_spinner);
        // create an adapter
        ArrayAdapter<Folder> adapter = new ArrayAdapter<Folder>(this, R.layout.folder_spinner_item, mFolders) {

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView,
                                @NonNull ViewGroup
                                        parent) {
                View returnView = super.getView(position, convertView, parent);
                TextView textView = returnView.findViewById(android.R.id.text1);
                textView.setText(getItem(position).folderName);
                return returnView;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView,
                                        @NonNull ViewGroup
                                                parent) {
                View returnView = super.getDropDownView(position, convertView, parent);
                TextView textView = returnView.findViewById(android.R.id.text1);
                String name = getItem(position).folderName == null ? "" : getItem(position).folderName;
                textView.setText(name.substring(0, (Math.min(name.length(), 18))) + "(" +
                        getItem(position).images.size() + ")");
                return returnView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        mSpinner.setAdapter(adapter);

        // Choosing a folder goes through initializeRecyclerView, which reuses the existing
        // adapter, so only the image list changes.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                initializeRecyclerView(mFolders.get(i).images);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Index 0 always exists, because the all-images folder is added even when the query
        // returns no rows.
        initializeRecyclerView(mFolders.get(0).images);
    }

    /**
     * Below Android 6 storage permission is granted at install time. Otherwise, if permission is
     * missing, it issues the request and returns false; the answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean mayRequestGalleryImages() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager
                .PERMISSION_GRANTED) {
            return true;
        }

        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_FOR_STORAGE_PERMISSION);

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, is ignored. On denial
        // the rationale snackbar lets the user ask again; when the system gives no rationale, only
        // a toast pointing to settings appears.
        if (requestCode == REQUEST_FOR_STORAGE_PERMISSION) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    populateImagesFromGallery();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionRationaleSnackBar();
                } else {
                    Toast.makeText(this, "Go to settings and enable permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Queries external storage first and falls back to internal storage if no cursor comes back;
     * null means neither could be queried. Rows arrive newest first by DATE_TAKEN, so allImages
     * and each folder's list keep that order. Images are grouped by bucket display name, so
     * buckets with the same name merge into one folder.
     */
    private ArrayList<Folder> loadPhotosFromNativeGallery() {
        final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, orderBy);
        if (cursor == null) {
            cursor = getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, null,
                    null, orderBy);
        }

        if (cursor == null) {
            return null;
        }

        ArrayList<String> allImages = new ArrayList<>();
        Map<String, Folder> folderMap = new HashMap<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String imagePath =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            allImages.add(imagePath);

            String folderName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            Folder folder = folderMap.get(folderName);
            if (folder == null) {
                folder = new Folder(folderName);
                folderMap.put(folderName, folder);
            }
            folder.getImages().add(imagePath);
        }
        cursor.close();

        // Sorted by image count, largest first: for folders of 3 and 10 images, compare(3, 10)
        // returns 10 - 3 = 7, which puts the 10-image folder ahead.
        ArrayList<Folder> folders = new ArrayList<>(folderMap.values());
        Collections.sort(folders, new Comparator<Folder>() {
            @Override
            public int compare(Folder f1, Folder f2) {
                return f2.images.size() - f1.images.size();
            }
        });

        // The all-images folder, named from a string resource, is inserted at index 0 after
        // sorting, so it always leads the list.
        Folder folder = new Folder(getString(com.miretra.base.R.string.MCB0MU));
        folder.setImages(allImages);
        folders.add(0, folder);

        for (Folder f : folders) {
            Log.d("Folder", f.folderName + " " + f.images.size());
        }

        return folders;
    }

    /**
     * The first call builds the adapter and a three-column grid with item offsets. Later calls
     * only swap the adapter's image list, so the decoration is added once.
     */
    private void initializeRecyclerView(ArrayList<String> images) {

        if (imageAdapter == null) {
            this.imageAdapter = new MultiPhotoImageAdapter(this, images);

            GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);

            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new MultiPhotoSelectActivity.ItemOffsetDecoration(this, R.dimen.item_offset));
            recyclerView.setAdapter(imageAdapter);
        } else {
            imageAdapter.setImages(images);
        }
    }

    /**
     * The indefinite snackbar stays until its OK action asks for the permission again, which leads
     * back to onRequestPermissionsResult.
     */
    private void showPermissionRationaleSnackBar() {
        Snackbar.make(findViewById(R.id.camera_button), R.string.MBOCDE,
                Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request permission
                ActivityCompat.requestPermissions(MultiPhotoSelectActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_FOR_STORAGE_PERMISSION);
            }
        }).show();
    }

    /**
     * Named group of image paths; loadPhotosFromNativeGallery fills images through getImages.
     */
    public class Folder {

        private String folderName;
        private ArrayList<String> images;

        public Folder(String name) {
            folderName = name;
            images = new ArrayList<>();
        }

        public String getFolderName() {
            return folderName;
        }

        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }

        public ArrayList<String> getImages() {
            return images;
        }

        public void setImages(ArrayList<String> images) {
            this.images = images;
        }
    }

    /**
     * Adds the same offset on every side of each cell, so neighbouring cells end up two offsets
     * apart; an offset of 4 px gives 8 px between cells.
     */
    public static class ItemOffsetDecoration
            extends RecyclerView.ItemDecoration {


        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        /**
         * Resolves the dimension resource to whole pixels for the current display.
         */
        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);

        }
    }
}
