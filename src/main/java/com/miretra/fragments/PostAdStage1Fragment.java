/*
 * Runs the picture step of posting an ad: the user takes photos or picks them from the gallery,
 * sees them as a main picture plus a row of extra slots, and can remove them before moving on.
 * Both capture and picking go through CameraTakePhotosActivity, started for a result after the
 * runtime permission is checked, and a successful result moves the host PostAdActivity to its next
 * stage. The pictures live in the PhotosPostAdManager singleton. This fragment reads it in
 * onResume, changes it on removal, and redraws every preview each time. The category shown at the
 * top comes from data the host activity has already collected, and gatherData hands the category
 * and a camera flag back to it.
 */
package com.miretra.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.instantapps.InstantApps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.miretra.BaseApplication;
import com.miretra.activities.CameraTakePhotosActivity;
import com.miretra.activities.PostAdActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.constants.WebUrls;
import com.miretra.interfaces.PostAdFragmentState;
import com.miretra.interfaces.SelectPicture;
import com.miretra.models.ImageHolder;
import com.miretra.models.Item;
import com.miretra.models.Taxonomy;
import com.miretra.post.R;
import com.miretra.utils.PhotosPostAdManager;
import com.miretra.utils.TaxonomiesManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the host's stage state and passes itself as the listener to PictureUploadOptionsDialog
 * when an empty slot is tapped.
 */
public class PostAdStage1Fragment extends BaseFragment implements PostAdFragmentState,SelectPicture {

    private View rootView;
    /**
     * Set when the camera permission is denied. onResume then shows the explanation dialog, and
     * showCameraPermissionsConfirmationDialog clears the flag, so each denial yields one dialog.
     */
    private boolean isCameraPermissionsDialogPending = false;
    /**
     * Same deferral as the camera flag, for the storage permission and StoragePermissionDialog.
     */
    private boolean isStoragePermissionsDialogPending = false;
    /**
     * Copied from the host activity in onCreateView. It decides whether the item's existing
     * pictures are loaded and whether help and next buttons appear, and it is passed to the
     * capture activity.
     */
    private boolean isEditionMode = false;
    private Item itemForEdition;
    /**
     * Request code for CameraTakePhotosActivity in both camera and gallery modes; onActivityResult
     * advances only on this code with RESULT_OK.
     */
    private static final int PHOTOS_SELECTION_REQ_CODE = 33;
    public static final int CAM_PERMISSIONS_REQUEST = 11;
    public static final int STORAGE_PERMISSIONS_REQUEST = 22;
    private View buttonsLayout;
    private View previewsLayout;
    /**
     * Seven extra slots. Index i holds extra_pic(i+1), which shows the picture at position i+1 in
     * the manager; the main picture is position 0.
     */
    private ImageView[] extraPreviews;
    /**
     * Used only when the fragment arguments carry no taxonomyID. The intents send it when it is
     * above 1, while gatherData sends it when it is non-zero. So with the default 1, the intents
     * omit it and gatherData returns 1.
     */
    private int taxonomySelected = 1;
    /**
     * Set true when either the camera path or the gallery path starts the capture activity;
     * gatherData returns it as cameraUsed.
     */
    private boolean wasCameraUsed = false;

    /**
     * Intent extra key telling CameraTakePhotosActivity whether an existing item is being edited.
     */
    public static final String IS_EDITION_MODE = "is_edition_mode";
    /**
     * Set by setHelpBtnVisible; lets loadImages show the help and next buttons even in edition
     * mode.
     */
    private boolean shouldShowHelpBtn = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_postad_stage1,container,false);
        // The layout's own toolbar becomes the activity's action bar. Title, home icon and up
        // arrow are turned off, so only the custom title view and its buttons show.
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(com.miretra.base.R.string.MWZV2R);
        // The previous-stage arrow is shown when posting a new ad and hidden in edition mode.
        if(!((PostAdActivity)getActivity()).isEditionMode()) {
            toolbar.findViewById(R.id.btn_toolbar_prev).setVisibility(View.VISIBLE);
        }else{
            toolbar.findViewById(R.id.btn_toolbar_prev).setVisibility(View.GONE);
        }
        // Both next buttons and cancel start hidden; loadImages or setHelpBtnVisible reveal the
        // next buttons later.
        toolbar.findViewById(R.id.btn_toolbar_next).setVisibility(View.GONE);
        toolbar.findViewById(R.id.btn_toolbar_cancel).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_next).setVisibility(View.GONE);
        buttonsLayout = rootView.findViewById(R.id.buttons_layout);
        previewsLayout = rootView.findViewById(R.id.previews_layout);
        // Sized for the seven extra_pic views; backToButtonsLayout indexes all seven, so a new
        // slot needs an entry here and there.
        extraPreviews = new ImageView[7];
        extraPreviews[0] = (ImageView) previewsLayout.findViewById(R.id.extra_pic1);
        extraPreviews[1] = (ImageView) previewsLayout.findViewById(R.id.extra_pic2);
        extraPreviews[2] = (ImageView) previewsLayout.findViewById(R.id.extra_pic3);
        extraPreviews[3] = (ImageView) previewsLayout.findViewById(R.id.extra_pic4);
        extraPreviews[4] = (ImageView) previewsLayout.findViewById(R.id.extra_pic5);
        extraPreviews[5] = (ImageView) previewsLayout.findViewById(R.id.extra_pic6);
        extraPreviews[6] = (ImageView) previewsLayout.findViewById(R.id.extra_pic7);
        // Below API 23 the left icon of each picture button is tinted blue in code with MULTIPLY.
        // Index 0 of getCompoundDrawables is the left drawable, which may be null.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            Drawable[] drawables = ((Button) rootView.findViewById(R.id.btn_take_pic)).getCompoundDrawables();
            if (drawables[0] != null) {
                drawables[0].setColorFilter(ContextCompat.getColor(getActivity(),com.miretra.base.R.color.widgets_blue), PorterDuff.Mode.MULTIPLY);
            }
            Drawable[] drawables2 = ((Button) rootView.findViewById(R.id.btn_select_pic)).getCompoundDrawables();
            if (drawables2[0] != null) {
                drawables2[0].setColorFilter(ContextCompat.getColor(getActivity(),com.miretra.base.R.color.widgets_blue), PorterDuff.Mode.MULTIPLY);
            }
        }
        // Read once here; the value later goes into the capture intents and gates the buttons in
        // loadImages.
        isEditionMode = ((PostAdActivity)getActivity()).isEditionMode();
        if(isEditionMode){
            // Seeding the manager here means the first onResume, which runs after onCreateView,
            // draws the item's pictures through loadImages.
            itemForEdition = ((PostAdActivity)getActivity()).getItemForEdition();
            loadPicturesForEdition();
        }

        loadTaxonomyData();
        setListeners();

        return rootView;
    }

    /**
     * Shows the chosen category and its ancestor path from the taxonomyID the host has collected.
     * Bundle.getInt yields 0 for a missing key, so an absent category, like any ID of 1 or below,
     * hides the block with INVISIBLE and keeps its space.
     */
    private void loadTaxonomyData() {
        int taxonomyID = ((PostAdActivity)getActivity()).getPostDataCollected().getInt("taxonomyID");
        if(taxonomyID > 1) {
            Taxonomy tax = TaxonomiesManager.getInstance().findTaxonomy(taxonomyID);
            // A category with an empty name hides the block as if none were chosen.
            if(TextUtils.isEmpty(tax.getNameString())){
                rootView.findViewById(R.id.taxonomy_info_layout).setVisibility(View.INVISIBLE);
                return;
            }
            ((TextView) rootView.findViewById(R.id.taxonomy_name)).setText(tax.getNameString());
            StringBuilder path = new StringBuilder();
            // The path lists ancestors from the top down and stops at the first ancestor whose ID
            // is 1 or below. Example: a category under B (ID 5), under A (ID 3), under ID 1 gives
            // "A > B". A category whose father has ID 1 gets no path line at all.
            if(tax.hasFather() && tax.getFather().getID() > 1) {
                Taxonomy parent = tax.getFather();
                path.append(parent.getNameString());
                while (parent.hasFather() && parent.getFather().getID() > 1) {
                    parent = parent.getFather();
                    // Each higher ancestor is prepended (separator at 0, then the name at 0), so
                    // the nearest parent stays last.
                    path.insert(0, " > ").insert(0, parent.getNameString());
                }
                ((TextView) rootView.findViewById(R.id.taxonomy_path)).setText(path);
                rootView.findViewById(R.id.taxonomy_path).setVisibility(View.VISIBLE);
            }else{
                rootView.findViewById(R.id.taxonomy_path).setVisibility(View.GONE);
            }
            rootView.findViewById(R.id.taxonomy_info_layout).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.taxonomy_info_layout).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wires every button and slot. It reads rootView, so it must run after the inflation in
     * onCreateView.
     */
    private void setListeners() {
        rootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed();
            }
        });

        rootView.findViewById(R.id.btn_toolbar_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed();
            }
        });

        // Previous and cancel both step back through the host activity, which owns stage
        // navigation.
        rootView.findViewById(R.id.btn_toolbar_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostAdActivity) getActivity()).backToPreviousStage();
            }
        });

        rootView.findViewById(R.id.btn_toolbar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostAdActivity) getActivity()).backToPreviousStage();
            }
        });

        rootView.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebUrls.showHelpPage(getContext());
            }
        });

        rootView.findViewById(R.id.btn_take_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPictureFromCamera();
            }
        });

        // Instant apps get no gallery button; its listener is still set below, but a GONE view
        // cannot be tapped.
        if (InstantApps.isInstantApp(getActivity())) {
            rootView.findViewById(R.id.btn_select_pic).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.btn_select_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPictureFromGallery();
            }
        });

        // Analytics events fire only for users who are not logged in; nextPressed then runs its
        // own tracking before advancing.
        rootView.findViewById(R.id.btn_offer_without_pics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
                    Map<String,String> bundle = new HashMap<>();
                    bundle.put("type", "nopic");
                    TrackersManager.INSTANCE.trackEvent("postFunnel2PhotoTake", bundle);
                    TrackersManager.INSTANCE.trackEvent("postFunnel3PhotoNext",null);
                }
                nextPressed();
            }
        });

        // The delete button passes itself, whose ID matches no extra slot, so
        // getImageViewPositionById returns 0 and the main picture is removed.
        rootView.findViewById(R.id.btn_delete_thumbnail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePicture(v);
            }
        });

        // A slot with no drawable counts as empty and opens the upload choices; a slot showing a
        // picture removes it. This depends on backToButtonsLayout clearing every drawable before
        // each redraw.
        rootView.findViewById(R.id.extra_pic1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((ImageView) v).getDrawable() == null){
                    showPictureUploadOptions();
                }else {
                    removePicture(v);
                }
            }
        });

        rootView.findViewById(R.id.extra_pic2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((ImageView) v).getDrawable() == null){
                    showPictureUploadOptions();
                }else {
                    removePicture(v);
                }
            }
        });

        rootView.findViewById(R.id.extra_pic3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((ImageView) v).getDrawable() == null){
                    showPictureUploadOptions();
                }else {
                    removePicture(v);
                }
            }
        });

        rootView.findViewById(R.id.extra_pic4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((ImageView) v).getDrawable() == null){
                    showPictureUploadOptions();
                }else {
                    removePicture(v);
                }
            }
        });

        rootView.findViewById(R.id.extra_pic5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((ImageView) v).getDrawable() == null){
                    showPictureUploadOptions();
                }else {
                    removePicture(v);
                }
            }
        });

        rootView.findViewById(R.id.extra_pic6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((ImageView) v).getDrawable() == null){
                    showPictureUploadOptions();
                }else {
                    removePicture(v);
                }
            }
        });

        // Same empty-or-remove rule as the other slots; extra_pic7 maps to position 7, the eighth
        // picture.
        rootView.findViewById(R.id.extra_pic7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((ImageView) v).getDrawable() == null){
                    showPictureUploadOptions();
                }else {
                    removePicture(v);
                }
            }
        });
    }

    /**
     * Shared by both next buttons, the no-pictures button and a successful capture result. It
     * tracks the funnel step for anonymous users, then asks the host to advance.
     */
    private void nextPressed() {
        if(!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            TrackersManager.INSTANCE.trackEvent("postFunnel3PhotoNext",null);
        }
        ((PostAdActivity) getActivity()).goToNextStage();
    }

    @Override
    public void loadData() {

    }

    /**
     * Redraws the previews from the manager on every resume, which covers returns from the capture
     * activity and from permission prompts. When a bottom navigation bar exists, the work runs
     * only while its sell item is selected; without the bar it always runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("Postad1", "onResume");
        View navBar = getActivity().findViewById(com.miretra.base.R.id.bottom_navigation);
        if(navBar != null ) {
            BottomNavigationView bottomNavigationView = (BottomNavigationView) navBar;
            if (bottomNavigationView.getSelectedItemId() == com.miretra.base.R.id.action_sell) {
                // Shows any explanation dialog left pending by a denial in
                // onRequestPermissionsResult.
                if (isCameraPermissionsDialogPending) showCameraPermissionsConfirmationDialog();
                if (isStoragePermissionsDialogPending)
                    showStoragePermissionsConfirmationDialog();
                loadImages();
                // Posted so the scroll runs after the slots made visible by loadImages are laid
                // out; fullScroll(FOCUS_RIGHT) then brings the rightmost visible slot into view.
                rootView.findViewById(R.id.images_row).post(new Runnable() {
                    public void run() {
                        ((HorizontalScrollView) rootView.findViewById(R.id.images_row)).fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
        }else{
            // Same steps as the sell-tab branch, for hosts with no bottom navigation bar.
            if (isCameraPermissionsDialogPending) showCameraPermissionsConfirmationDialog();
            if (isStoragePermissionsDialogPending)
                showStoragePermissionsConfirmationDialog();
            loadImages();
            rootView.findViewById(R.id.images_row).post(new Runnable() {
                public void run() {
                    ((HorizontalScrollView) rootView.findViewById(R.id.images_row)).fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    /**
     * Clears the pending flag before showing, so a later resume does not repeat the dialog; it is
     * added to the child fragment manager under its class name.
     */
    private void showCameraPermissionsConfirmationDialog() {
        isCameraPermissionsDialogPending = false;
        CameraPermissionsDialog dialog = new CameraPermissionsDialog();
        dialog.show(getChildFragmentManager(), dialog.getClass().getName());
    }

    /**
     * Same as the camera dialog, for the storage permission.
     */
    private void showStoragePermissionsConfirmationDialog() {
        isStoragePermissionsDialogPending = false;
        StoragePermissionDialog dialog = new StoragePermissionDialog();
        dialog.show(getChildFragmentManager(), dialog.getClass().getName());
    }

    /**
     * Continues the flow started by uploadPictureFromCamera or uploadPictureFromGallery when the
     * permission was not yet held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAM_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted goes straight to the capture activity, the same call made when the
                    // permission was already held.
                    loadPictureFromCamera();

                } else {
                    Log.e("PostAd", "No se garantizaron los permisos para el manejo de la camara, se sale de la actividad");
                    // The explanation dialog is shown on the next resume.
                    isCameraPermissionsDialogPending = true;
                }
                return;
            }
            case STORAGE_PERMISSIONS_REQUEST:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPictureFromGallery();

                } else {
                    Log.e("PostAd", "No se garantizaron los permisos para el acceso a la galería, se sale de la actividad");
                    isStoragePermissionsDialogPending = true;
                }
               return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the capture request advances. A cancel or other code just
        // logs and leaves the user here, where onResume redraws whatever pictures the manager now
        // holds.
        if(requestCode == PHOTOS_SELECTION_REQ_CODE && resultCode == Activity.RESULT_OK){
            nextPressed();
        }else{
            Log.e(getClass().getSimpleName(), "resultCode: " + resultCode);
        }
    }

    /**
     * has_other_photos is added only when the manager already holds pictures. taxonomyID comes
     * from the fragment arguments when present, else from taxonomySelected when it is above 1.
     */
    private void loadPictureFromCamera() {
        final Intent captureIntent = new Intent(getActivity(), CameraTakePhotosActivity.class);
        if(PhotosPostAdManager.getInstance().hasImages())
            captureIntent.putExtra("has_other_photos", true);
        if(getArguments() != null && getArguments().containsKey("taxonomyID"))
            captureIntent.putExtra("taxonomyID", getArguments().getInt("taxonomyID"));
        else if(taxonomySelected > 1)
            captureIntent.putExtra("taxonomyID", taxonomySelected);
        wasCameraUsed = true;
        captureIntent.putExtra(IS_EDITION_MODE, isEditionMode);
        startActivityForResult(captureIntent, PHOTOS_SELECTION_REQ_CODE);
    }

    /**
     * Same target activity and extras as the camera path; photoFromDocuments set true is the only
     * difference in the intent.
     */
    private void loadPictureFromGallery() {
        final Intent pickIntent = new Intent(getActivity(), CameraTakePhotosActivity.class);
        pickIntent.putExtra("photoFromDocuments", true);
        if(PhotosPostAdManager.getInstance().hasImages())
            pickIntent.putExtra("has_other_photos", true);
        if(getArguments() != null && getArguments().containsKey("taxonomyID"))
            pickIntent.putExtra("taxonomyID", getArguments().getInt("taxonomyID"));
        else if(taxonomySelected > 1)
            pickIntent.putExtra("taxonomyID", taxonomySelected);
        wasCameraUsed = true;
        pickIntent.putExtra(IS_EDITION_MODE, isEditionMode);
        startActivityForResult(pickIntent, PHOTOS_SELECTION_REQ_CODE);
    }

    /**
     * On API 23 and above the camera permission is checked at run time. If it is missing, the flow
     * continues in onRequestPermissionsResult; older versions go straight to capture.
     */
    @Override
    public void uploadPictureFromCamera() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAM_PERMISSIONS_REQUEST);
            } else {
                loadPictureFromCamera();
            }
        }else{
            loadPictureFromCamera();
        }
    }

    /**
     * Same flow as the camera upload, for READ_EXTERNAL_STORAGE with STORAGE_PERMISSIONS_REQUEST.
     */
    @Override
    public void uploadPictureFromGallery() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST);
            } else {
                loadPictureFromGallery();
            }
        }else{
            loadPictureFromGallery();
        }
    }

    /**
     * Rebuilds the preview area from the manager's count. Example: with 3 pictures, execution
     * enters at case 3 and loads picture 2 into extra_pic2, showing extra_pic3. It then loads
     * picture 1 into extra_pic1, showing extra_pic2, and picture 0 into main_picture before
     * swapping to the previews. extra_pic3 stays empty and opens the upload options when tapped.
     */
    private void loadImages() {
        // Resets to the empty state first, so slots left over from a larger previous count keep no
        // stale picture or visibility.
        backToButtonsLayout();
        // Cases fall through: each one loads a picture and reveals the next free slot.
        switch(PhotosPostAdManager.getInstance().getImagesCount()){
            // Counts above 7 enter here. Position 7 goes into extra_pic7, then the earlier cases
            // follow; positions past 7 get no slot.
            default:
                ((ImageHolder) PhotosPostAdManager.getInstance().getImages().get(7)).loadImageView((ImageView) rootView.findViewById(R.id.extra_pic7));
            case 7:
                ((ImageHolder) PhotosPostAdManager.getInstance().getImages().get(6)).loadImageView((ImageView) rootView.findViewById(R.id.extra_pic6));
                rootView.findViewById(R.id.extra_pic7).setVisibility(View.VISIBLE);
            case 6:
                ((ImageHolder) PhotosPostAdManager.getInstance().getImages().get(5)).loadImageView((ImageView) rootView.findViewById(R.id.extra_pic5));
                rootView.findViewById(R.id.extra_pic6).setVisibility(View.VISIBLE);
            case 5:
                ((ImageHolder) PhotosPostAdManager.getInstance().getImages().get(4)).loadImageView((ImageView) rootView.findViewById(R.id.extra_pic4));
                rootView.findViewById(R.id.extra_pic5).setVisibility(View.VISIBLE);
            case 4:
                ((ImageHolder) PhotosPostAdManager.getInstance().getImages().get(3)).loadImageView((ImageView) rootView.findViewById(R.id.extra_pic3));
                rootView.findViewById(R.id.extra_pic4).setVisibility(View.VISIBLE);
            case 3:
                ((ImageHolder) PhotosPostAdManager.getInstance().getImages().get(2)).loadImageView((ImageView) rootView.findViewById(R.id.extra_pic2));
                rootView.findViewById(R.id.extra_pic3).setVisibility(View.VISIBLE);
            case 2:
                ((ImageHolder) PhotosPostAdManager.getInstance().getImages().get(1)).loadImageView((ImageView) rootView.findViewById(R.id.extra_pic1));
                rootView.findViewById(R.id.extra_pic2).setVisibility(View.VISIBLE);
            // Every non-zero count reaches this case. It hides the capture buttons, shows the
            // previews and hides the host's bottom bar.
            case 1:
                ((ImageHolder) PhotosPostAdManager.getInstance().getImages().get(0)).loadImageView((ImageView) rootView.findViewById(R.id.main_picture));
                buttonsLayout.setVisibility(View.GONE);
                previewsLayout.setVisibility(View.VISIBLE);
                // Tries the base module's bottom_layout, then this module's bottom_layout_post; if
                // neither is found, nothing is hidden.
                View bottomBar = getActivity().findViewById(com.miretra.base.R.id.bottom_layout);
                if(bottomBar == null) bottomBar = getActivity().findViewById(R.id.bottom_layout_post);
                if(bottomBar != null) bottomBar.setVisibility(View.INVISIBLE);
                // Help and next appear only outside instant apps, and in edition mode only after
                // setHelpBtnVisible has run.
                if(!InstantApps.isInstantApp(getActivity()) && (!isEditionMode || shouldShowHelpBtn)) {
                    rootView.findViewById(R.id.btn_help).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.btn_toolbar_next).setVisibility(View.VISIBLE);
                }
                break;
            // With no pictures nothing more happens, and the buttons layout set by
            // backToButtonsLayout stays.
            case 0:
                break;
        }
    }

    /**
     * Replaces the manager's images with the item's picture hashes. It needs itemForEdition set
     * first, as onCreateView does.
     */
    private void loadPicturesForEdition() {
        List<String> pics = itemForEdition.getPicsHashes();
        PhotosPostAdManager.getInstance().setImagesFromItem(pics);
    }

    /**
     * Maps the slot to a manager position and removes it only when that position exists. The
     * redraw runs either way, so a tap on a slot past the count just refreshes.
     */
    private void removePicture(View clicked){
        int picturePosition = getImageViewPositionById(clicked);
        if(PhotosPostAdManager.getInstance().getImagesCount() > picturePosition)
            PhotosPostAdManager.getInstance().removeAtPosition(picturePosition);
        loadImages();
    }

    /**
     * Extra slot N maps to position N, matching loadImages where extra_picN shows picture N. Any
     * other view, such as the delete button, maps to 0, the main picture.
     */
    private int getImageViewPositionById(View clicked) {
        if(clicked.getId() == R.id.extra_pic1)
            return 1;
        else if(clicked.getId() == R.id.extra_pic2)
            return 2;
        else if(clicked.getId() == R.id.extra_pic3)
            return 3;
        else if(clicked.getId() == R.id.extra_pic4)
            return 4;
        else if(clicked.getId() == R.id.extra_pic5)
            return 5;
        else if(clicked.getId() == R.id.extra_pic6)
            return 6;
        else if(clicked.getId() == R.id.extra_pic7)
            return 7;
        else
            return 0;
    }

    /**
     * Reports this stage as complete whatever the picture count.
     */
    @Override
    public boolean isMandatoryDataFulfilled() {
        return true;
    }

    /**
     * Returns to the no-pictures state: previews hidden, buttons shown, all seven drawables
     * cleared and extra slots 2 to 7 hidden. extra_pic1 is never hidden, so the first extra slot
     * is always offered once previews show. Clearing the drawables matters because slot clicks
     * treat a null drawable as an empty slot.
     */
    private void backToButtonsLayout(){
        previewsLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        extraPreviews[0].setImageDrawable(null);
        extraPreviews[1].setImageDrawable(null);
        extraPreviews[2].setImageDrawable(null);
        extraPreviews[3].setImageDrawable(null);
        extraPreviews[4].setImageDrawable(null);
        extraPreviews[5].setImageDrawable(null);
        extraPreviews[6].setImageDrawable(null);
        extraPreviews[1].setVisibility(View.GONE);
        extraPreviews[2].setVisibility(View.GONE);
        extraPreviews[3].setVisibility(View.GONE);
        extraPreviews[4].setVisibility(View.GONE);
        extraPreviews[5].setVisibility(View.GONE);
        extraPreviews[6].setVisibility(View.GONE);
        // Restores the host bottom bar that loadImages hides while pictures are shown, using the
        // same two-ID lookup.
        View bottomBar = getActivity().findViewById(com.miretra.base.R.id.bottom_layout);
        if(bottomBar == null) bottomBar = getActivity().findViewById(R.id.bottom_layout_post);
        if(bottomBar != null) bottomBar.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_toolbar_cancel).setVisibility(View.GONE);
    }

    /**
     * Opens the take-or-pick dialog with this fragment set as its listener, tagged with the
     * dialog's simple class name.
     */
    @Override
    public void showPictureUploadOptions(){
        PictureUploadOptionsDialog dialog = new PictureUploadOptionsDialog();
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), PictureUploadOptionsDialog.class.getSimpleName());
    }

    /**
     * Returns what this stage contributes to the host's collected data: the category, chosen as in
     * the capture intents but with a non-zero test, and the cameraUsed flag. The pictures are not
     * in the bundle; they stay in the manager.
     */
    @Override
    public Bundle gatherData() {
        Bundle data = new Bundle();
        if(getArguments() != null && getArguments().containsKey("taxonomyID"))
            data.putInt("taxonomyID", getArguments().getInt("taxonomyID"));
        else if(taxonomySelected != 0) data.putInt("taxonomyID", taxonomySelected);
        data.putBoolean("cameraUsed", wasCameraUsed);
        return data;
    }

    /**
     * May run before the view exists. The flag makes the next loadImages honour it, and the
     * buttons show at once only when rootView is already set. The instant-app check uses the
     * application context rather than getActivity().
     */
    @Override
    public void setHelpBtnVisible() {
        shouldShowHelpBtn = true;
        if (!InstantApps.isInstantApp(BaseApplication.getContext()) && rootView != null) {
                rootView.findViewById(R.id.btn_help).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btn_toolbar_next).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts into options-menu callbacks for the toolbar that onCreateView installs as the
        // action bar.
        setHasOptionsMenu(true);
    }
}
