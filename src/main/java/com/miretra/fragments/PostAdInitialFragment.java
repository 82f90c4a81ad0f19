/*
 * Drives the first step of posting an ad. The user either picks a category from an expandable
 * list, or adds photos with the camera or gallery, and then moves on to PostAdActivity.
 * onCreateView builds the views, wires the click listeners and then chooses a starting mode from
 * an A/B test alternative and a stored preference. After that, the selected state of the two mode
 * buttons is the shared flag read by onResume, nextPressed and the tracking calls. Photos are kept
 * in the PhotosPostAdManager singleton, and loadImages redraws the main picture and up to seven
 * extra previews from it. A camera or gallery permission denial sets a flag so that a permissions
 * dialog is shown at the next onResume.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.instantapps.InstantApps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.CameraTakePhotosActivity;
import com.miretra.activities.PostAdActivity;
import com.miretra.adapters.PostAdTaxonomiesAdapter;
import com.miretra.analytics.TrackersManager;
import com.miretra.constants.WebUrls;
import com.miretra.interfaces.OnTaxonomySelectedListener;
import com.miretra.interfaces.SelectPicture;
import com.miretra.models.ImageHolder;
import com.miretra.utils.ABTestingManager;
import com.miretra.utils.PhotosPostAdManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.TaxonomiesManager;

import java.util.HashMap;
import java.util.Map;

public class PostAdInitialFragment extends BaseFragment implements SelectPicture {

    /**
     * Preferences key that remembers which mode button the user last picked. It is written by both
     * mode click listeners and read by setInitialOption for the "_initial" test alternatives.
     */
    private final String PREF_LAST_OPTION_SELECTED_WAS_CATEGORY = "lastSelectedWasCategory";

    /**
     * Request code for CameraTakePhotosActivity. onActivityResult only continues to nextPressed
     * when a result comes back with this code and RESULT_OK.
     */
    private static final int PHOTOS_SELECTION_REQ_CODE = 33;
    /**
     * Request codes for the runtime permission prompts, matched in onRequestPermissionsResult to
     * decide whether to open the camera or the gallery flow.
     */
    private static final int CAM_PERMISSIONS_REQUEST = 11;
    private static final int STORAGE_PERMISSIONS_REQUEST = 22;

    /**
     * Set when a permission is denied and cleared when the matching dialog is shown. This defers
     * the explanation dialog to onResume instead of showing it inside the permission callback.
     */
    private boolean isCameraPermissionsDialogPending = false;
    private boolean isStoragePermissionsDialogPending = false;

    private View rootView;
    private View buttonsLayout;
    private View previewsLayout;
    /**
     * Holds the seven extra preview slots in order, so index 0 is extra_pic1 and index 6 is
     * extra_pic7. backToButtonsLayout uses it to clear and hide them.
     */
    private ImageView[] extraPreviews;

    /**
     * Starts at 1, and nextPressed and the load methods only forward values greater than 1. This
     * means a category id reaches the next activity only after the taxonomy listener has stored
     * one.
     */
    private int taxonomySelected = 1;
    private PostAdTaxonomiesAdapter taxonomiesAdapter;

    /**
     * Set in loadPictureFromCamera and sent to PostAdActivity as the "cameraUsed" extra.
     */
    private boolean wasCameraUsed = false;

    /**
     * Checked in loadImages together with the instant-app check before the help button is shown.
     */
    private boolean shouldShowHelpBtn = false;

    public PostAdInitialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment contribute to the host activity's options menu.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_postad_initial, container, false);

        buttonsLayout = rootView.findViewById(R.id.buttons_layout);
        previewsLayout = rootView.findViewById(R.id.previews_layout);

        // Seven slots, matching the seven extra_pic ids that loadImages fills from image indices 1
        // to 7.
        extraPreviews = new ImageView[7];
        extraPreviews[0] = previewsLayout.findViewById(R.id.extra_pic1);
        extraPreviews[1] = previewsLayout.findViewById(R.id.extra_pic2);
        extraPreviews[2] = previewsLayout.findViewById(R.id.extra_pic3);
        extraPreviews[3] = previewsLayout.findViewById(R.id.extra_pic4);
        extraPreviews[4] = previewsLayout.findViewById(R.id.extra_pic5);
        extraPreviews[5] = previewsLayout.findViewById(R.id.extra_pic6);
        extraPreviews[6] = previewsLayout.findViewById(R.id.extra_pic7);

        // Before Android M the left compound drawable of both picture buttons is tinted blue with
        // MULTIPLY. Index 0 of getCompoundDrawables is the left drawable, and it may be null if
        // the layout sets none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Button btnTakePic = (Button) rootView.findViewById(R.id.btn_take_pic);
            Drawable[] btnTakenPicCompoundDrawables = btnTakePic.getCompoundDrawables();
            if(btnTakenPicCompoundDrawables[0] != null) {
                btnTakenPicCompoundDrawables[0].setColorFilter(ContextCompat.getColor(getActivity(), R.color.widgets_blue), PorterDuff.Mode.MULTIPLY);
            }
            Button btnSelectPic = (Button) rootView.findViewById(R.id.btn_select_pic);
            Drawable[] btnSelectPicCompoundDrawables = btnSelectPic.getCompoundDrawables();
            if(btnSelectPicCompoundDrawables[0] != null) {
                btnSelectPicCompoundDrawables[0].setColorFilter(ContextCompat.getColor(getActivity(), R.color.widgets_blue), PorterDuff.Mode.MULTIPLY);
            }
        }

        // Reset the existing photos
        PhotosPostAdManager.getInstance().reset();

        RecyclerView taxonomiesList = rootView.findViewById(R.id.postad_taxonomies_list);
        taxonomiesAdapter = new PostAdTaxonomiesAdapter(getContext(), TaxonomiesManager.getInstance().getTaxonomies());
        // Picking a category stores its id and immediately continues through nextPressed, so in
        // category mode there is no separate confirm step.
        taxonomiesAdapter.setOnTaxonomySelectedListener(new OnTaxonomySelectedListener() {
            @Override
            public void onTaxonomySelected(Integer taxonomyID) {
                // Funnel events are only tracked for users who are not logged in, and the same
                // rule is used in the mode listeners and in nextPressed.
                if (!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("taxonomyID", taxonomyID.toString());
                    TrackersManager.INSTANCE.trackEvent("postFunnel1bSelectCat", parameters);
                }

                taxonomySelected = taxonomyID;
                nextPressed();
            }
        });
        taxonomiesList.setAdapter(taxonomiesAdapter);
        taxonomiesList.setLayoutManager(new LinearLayoutManager(getContext()));

        // Set the listeners
        setListeners();

        // Set the initial option according to the AB test and the previously selected option
        setInitialOption();

        return rootView;
    }

    private void setListeners() {
        final View startWCategoryBtn = rootView.findViewById(R.id.btn_start_with_category);
        final View startWPhotosBtn = rootView.findViewById(R.id.btn_start_with_photos);
        startWCategoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the mode that is already active does nothing. Without this check, a
                // repeat click would reset the photo manager and discard the user's photos.
                if(startWCategoryBtn.isSelected()) {
                    return;
                }

                // Save the selected option to load it next time
                PreferencesManager.INSTANCE.edit().putBoolean(PREF_LAST_OPTION_SELECTED_WAS_CATEGORY, true).apply();

                if (!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
                    TrackersManager.INSTANCE.trackEvent("postFunnel1ShowCatSelect", null);
                }

                startWPhotosBtn.setSelected(false);
                startWCategoryBtn.setSelected(true);

                // Switching to category mode discards any photos. backToButtonsLayout clears the
                // previews and shows the buttons layout, which the next line hides again so that
                // only the taxonomy list is visible.
                PhotosPostAdManager.getInstance().reset();
                backToButtonsLayout();

                buttonsLayout.setVisibility(View.GONE);
                rootView.findViewById(R.id.postad_taxonomies_list).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.option_description)).setText(R.string.M2OO73);
            }
        });

        startWPhotosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the category button. Re-entering photo mode does nothing, so the
                // current previews are kept.
                if(startWPhotosBtn.isSelected()) {
                    return;
                }

                // Save the selected option to load it next time
                PreferencesManager.INSTANCE.edit().putBoolean(PREF_LAST_OPTION_SELECTED_WAS_CATEGORY, false).apply();


                if (!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
                    TrackersManager.INSTANCE.trackEvent("postFunnel1ShowPhotoSelect", null);
                }

                startWCategoryBtn.setSelected(false);
                startWPhotosBtn.setSelected(true);

                // Collapses any expanded category before the list is hidden, so it comes back
                // collapsed if the user switches back. Photos are not reset in this direction.
                taxonomiesAdapter.collapseAll();
                rootView.findViewById(R.id.postad_taxonomies_list).setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.option_description)).setText(R.string.MAKEE6);
            }
        });

        rootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPressed();
            }
        });

        rootView.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebUrls.showHelpPage(getContext());
            }
        });

        rootView.findViewById(R.id.btn_take_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadPictureFromCamera();
            }
        });

        // Instant apps hide the gallery button. Its listener is still attached below, but a GONE
        // view cannot be clicked.
        if (InstantApps.isInstantApp(getActivity())) {
            rootView.findViewById(R.id.btn_select_pic).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.btn_select_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadPictureFromGallery();
            }
        });

        // The delete-thumbnail button passes its own view to removePicture. Its id matches no
        // extra_pic id, so it resolves to position 0 and removes the main picture.
        rootView.findViewById(R.id.btn_delete_thumbnail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removePicture(view);
            }
        });

        // An extra slot with no drawable is the "add" slot and opens the upload options. A slot
        // with a drawable holds a photo and removes it on tap. The seven listeners below differ
        // only in their id.
        rootView.findViewById(R.id.extra_pic1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView extraImage = (ImageView) view;
                if (extraImage.getDrawable() == null) showPictureUploadOptions();
                else removePicture(view);
            }
        });

        rootView.findViewById(R.id.extra_pic2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView extraImage = (ImageView) view;
                if (extraImage.getDrawable() == null) showPictureUploadOptions();
                else removePicture(view);
            }
        });

        rootView.findViewById(R.id.extra_pic3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView extraImage = (ImageView) view;
                if (extraImage.getDrawable() == null) showPictureUploadOptions();
                else removePicture(view);
            }
        });

        rootView.findViewById(R.id.extra_pic4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView extraImage = (ImageView) view;
                if (extraImage.getDrawable() == null) showPictureUploadOptions();
                else removePicture(view);
            }
        });

        rootView.findViewById(R.id.extra_pic5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView extraImage = (ImageView) view;
                if (extraImage.getDrawable() == null) showPictureUploadOptions();
                else removePicture(view);
            }
        });

        rootView.findViewById(R.id.extra_pic6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView extraImage = (ImageView) view;
                if (extraImage.getDrawable() == null) showPictureUploadOptions();
                else removePicture(view);
            }
        });

        rootView.findViewById(R.id.extra_pic7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView extraImage = (ImageView) view;
                if (extraImage.getDrawable() == null) showPictureUploadOptions();
                else removePicture(view);
            }
        });
    }

    /**
     * Selects the starting mode by simulating a click on a mode button, which also runs that
     * listener's tracking and preference write. An alternative that matches none of the four cases
     * leaves neither mode button selected.
     */
    private void setInitialOption() {
        String version = ABTestingManager.getAlternativeFromTest("PostRoute_and");
        switch (version) {
            // "category_always" and "photo_always" ignore the stored preference. The click still
            // stores the matching choice, which only matters if the user later falls into an
            // "_initial" alternative.
            case "category_always":
                rootView.findViewById(R.id.btn_start_with_category).callOnClick();
                return;
            case "category_initial":
                // The "_initial" alternatives follow the user's last choice when one is stored.
                // They differ only in the mode used when the key is missing: category here, photos
                // below. The default of true in getBoolean is never used, because contains has
                // already been checked.
                if (PreferencesManager.INSTANCE.read().contains(PREF_LAST_OPTION_SELECTED_WAS_CATEGORY)) {
                    if (PreferencesManager.INSTANCE.read().getBoolean(PREF_LAST_OPTION_SELECTED_WAS_CATEGORY, true)) {
                        rootView.findViewById(R.id.btn_start_with_category).callOnClick();
                    } else {
                        rootView.findViewById(R.id.btn_start_with_photos).callOnClick();
                    }
                } else {
                    rootView.findViewById(R.id.btn_start_with_category).callOnClick();
                }
                return;
            case "photo_always":
                rootView.findViewById(R.id.btn_start_with_photos).callOnClick();
                return;
            case "photo_initial":
                if (PreferencesManager.INSTANCE.read().contains(PREF_LAST_OPTION_SELECTED_WAS_CATEGORY)) {
                    if (PreferencesManager.INSTANCE.read().getBoolean(PREF_LAST_OPTION_SELECTED_WAS_CATEGORY, true)) {
                        rootView.findViewById(R.id.btn_start_with_category).callOnClick();
                    } else {
                        rootView.findViewById(R.id.btn_start_with_photos).callOnClick();
                    }
                } else {
                    rootView.findViewById(R.id.btn_start_with_photos).callOnClick();
                }
                return;

        }
    }

    /**
     * Opens PostAdActivity with the context gathered on this screen. It is called from the next
     * button, from category selection and from a successful photo activity result.
     */
    private void nextPressed() {
        Intent intent = new Intent(getActivity(), PostAdActivity.class);

        if (!BaseApplication.getApplication().getLoginManager().isUserLogged() && rootView.findViewById(R.id.btn_start_with_photos).isSelected()) {
            TrackersManager.INSTANCE.trackEvent("postFunnel3PhotoNext", null);
        }

        // A taxonomyID passed in the fragment arguments takes precedence over the one picked here.
        // For example, if the arguments carry 12 and the user tapped 30, then 12 is sent.
        if (getArguments() != null && getArguments().containsKey("taxonomyID")) {
            // If it was called with the prior taxonomyID info we pass it to the next activity
            intent.putExtra("taxonomyID", getArguments().getInt("taxonomyID"));
        } else {
            if (taxonomySelected > 1) {
                intent.putExtra("taxonomyID", taxonomySelected);
            }
        }

        if(rootView.findViewById(R.id.btn_start_with_category).isSelected()) {
            intent.putExtra("startedWithTaxonomy", true);
        }

        // Sent every time, so the next activity always receives an explicit true or false.
        intent.putExtra("cameraUsed", wasCameraUsed);

        startActivity(intent);

        // Once the next activity has started, this screen is returned to its entry state, but the
        // photo manager is not reset. In photo mode, onResume then redraws the previews from the
        // stored photos when the user comes back.
        if(rootView.findViewById(R.id.btn_start_with_photos).isSelected()) {
            backToButtonsLayout();
        } else {
            taxonomiesAdapter.collapseAll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the host has a bottom navigation bar, the pending dialogs and the preview refresh
        // only run while the sell tab is selected. Without a bar, the else branch runs the same
        // steps unconditionally.
        View bottomNavigation = getActivity().findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            int selectedItemID = ((BottomNavigationView) bottomNavigation).getSelectedItemId();

            if (selectedItemID == R.id.action_sell) {
                if (isCameraPermissionsDialogPending) {
                    showCameraPermissionsConfirmationDialog();
                }
                if (isStoragePermissionsDialogPending) {
                    showStoragePermissionsConfirmationDialog();
                }

                if (rootView.findViewById(R.id.btn_start_with_photos).isSelected()) {
                    loadImages();
                    // Posting the scroll lets it run after the new previews have been laid out.
                    // This lets fullScroll reach the real right edge, so the newest slot is
                    // visible.
                    rootView.findViewById(R.id.images_row).post(new Runnable() {
                        @Override
                        public void run() {
                            ((HorizontalScrollView) rootView.findViewById(R.id.images_row)).fullScroll(View.FOCUS_RIGHT);
                        }
                    });
                }
            }
        } else {
            if (isCameraPermissionsDialogPending) {
                showCameraPermissionsConfirmationDialog();
            }
            if (isStoragePermissionsDialogPending) {
                showStoragePermissionsConfirmationDialog();
            }

            if (rootView.findViewById(R.id.btn_start_with_photos).isSelected()) {
                loadImages();
                rootView.findViewById(R.id.images_row).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HorizontalScrollView) rootView.findViewById(R.id.images_row)).fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }

        }
    }

    private void showCameraPermissionsConfirmationDialog() {
        // Clearing the flag before showing makes each denial produce one dialog rather than one
        // per resume.
        isCameraPermissionsDialogPending = false;
        CameraPermissionsDialog cameraPermissionsDialog = new CameraPermissionsDialog();
        cameraPermissionsDialog.show(getChildFragmentManager(), cameraPermissionsDialog.getClass().getName());
    }

    private void showStoragePermissionsConfirmationDialog() {
        isStoragePermissionsDialogPending = false;
        // The dialog is tagged with its class name in the child fragment manager.
        StoragePermissionDialog cameraPermissionsDialog = new StoragePermissionDialog();
        cameraPermissionsDialog.show(getChildFragmentManager(), cameraPermissionsDialog.getClass().getName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CAM_PERMISSIONS_REQUEST:
                // An empty grantResults array counts as a denial, as it does when the prompt is
                // interrupted. A denial only logs and sets the pending flag, and the dialog
                // appears at the next onResume.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPictureFromCamera();
                } else {
                    Log.e("PostAd", "No se garantizaron los permisos para el manejo de la camara, se sale de la actividad");
                    isCameraPermissionsDialogPending = true;
                }
                break;
            case STORAGE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPictureFromGallery();
                } else {
                    Log.e("PostAd", "No se garantizaron los permisos para el acceso a la galería, se sale de la actividad");
                    isStoragePermissionsDialogPending = true;
                }
                break;
        }
    }

    private void loadPictureFromCamera() {
        Intent intent = new Intent(getActivity(), CameraTakePhotosActivity.class);
        // "has_other_photos" is only added when the manager already holds images, so its absence
        // means this is the first photo.
        if (PhotosPostAdManager.getInstance().hasImages()) {
            intent.putExtra("has_other_photos", true);
        }


        // Uses the same taxonomy rule as nextPressed: an argument id wins, otherwise a picked id
        // is only sent when greater than 1.
        if (getArguments() != null && getArguments().containsKey("taxonomyID")) {
            // If it was called with the prior taxonomyID info we pass it to the next activity
            intent.putExtra("taxonomyID", getArguments().getInt("taxonomyID"));
        } else {
            if (taxonomySelected > 1) {
                intent.putExtra("taxonomyID", taxonomySelected);
            }
        }

        // Set before the activity is launched, whatever its result, so even a cancelled camera
        // session is later reported as cameraUsed.
        this.wasCameraUsed = true;

        startActivityForResult(intent, PHOTOS_SELECTION_REQ_CODE);
    }

    /**
     * Uses the same activity as the camera flow. The "photoFromDocuments" extra and the missing
     * wasCameraUsed update are the only differences.
     */
    private void loadPictureFromGallery() {
        Intent intent = new Intent(getActivity(), CameraTakePhotosActivity.class);
        intent.putExtra("photoFromDocuments", true);
        if (PhotosPostAdManager.getInstance().hasImages()) {
            intent.putExtra("has_other_photos", true);
        }

        if (getArguments() != null && getArguments().containsKey("taxonomyID")) {
            // If it was called with the prior taxonomyID info we pass it to the next activity
            intent.putExtra("taxonomyID", getArguments().getInt("taxonomyID"));
        } else {
            if (taxonomySelected > 1) {
                intent.putExtra("taxonomyID", taxonomySelected);
            }
        }

        startActivityForResult(intent, PHOTOS_SELECTION_REQ_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK skips this screen and goes straight on to PostAdActivity. Any other result,
        // such as a cancel, only logs, and onResume then refreshes the previews.
        if (requestCode == PHOTOS_SELECTION_REQ_CODE && resultCode == Activity.RESULT_OK) {
            nextPressed();
        } else {
            Log.e(getClass().getSimpleName(), "resultCode: " + resultCode);
        }
    }

    @Override
    public void uploadPictureFromCamera() {
        // Runtime permission checks apply from Android M. Below M the permission is granted at
        // install, so the camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult with CAM_PERMISSIONS_REQUEST,
                // and the camera only opens from there if the permission was granted.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAM_PERMISSIONS_REQUEST);
            } else {
                loadPictureFromCamera();
            }
        } else {
            loadPictureFromCamera();
        }
    }

    @Override
    public void uploadPictureFromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Same flow as the camera, keyed by STORAGE_PERMISSIONS_REQUEST and the
                // READ_EXTERNAL_STORAGE permission.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST);
            } else {
                loadPictureFromGallery();
            }
        } else {
            loadPictureFromGallery();
        }
    }

    /**
     * Redraws the previews from the photo manager. It first clears everything back to the buttons
     * layout, then lets the switch cases fall through from the highest count down to case 1, which
     * shows the main picture. Image index i goes into extra_pic i, and the slot after the last
     * photo is made visible empty as the add slot. For example, with 3 images: case 3 fills
     * extra_pic2 and shows extra_pic3 empty, case 2 fills extra_pic1, and case 1 shows the main
     * picture.
     */
    private void loadImages() {
        // Start from the buttons layout
        backToButtonsLayout();

        // Cases fall through so that every picture up to the count gets loaded
        switch (PhotosPostAdManager.getInstance().getImagesCount()) {
            // With no photos the screen stays on the buttons layout that backToButtonsLayout has
            // just restored.
            case 0:
                break;
            // Any count other than 0 to 7 lands here. It fills extra_pic7 from index 7, so every
            // slot is filled and there is no empty add slot. Any images past index 7 are not
            // displayed.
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
            case 1:
                ImageHolder mainImage = (ImageHolder) PhotosPostAdManager.getInstance().getImages().get(0);
                ImageView mainImageView = (ImageView) rootView.findViewById(R.id.main_picture);
                mainImage.loadImageView(mainImageView);
                // From here on the previews replace the picture buttons, and the host's bottom bar
                // is hidden. Either of the two bottom layout ids may be present, depending on the
                // host activity. INVISIBLE keeps the bar's space in the layout, and
                // backToButtonsLayout shows it again.
                buttonsLayout.setVisibility(View.GONE);
                previewsLayout.setVisibility(View.VISIBLE);
                View bottomLayout = getActivity().findViewById(R.id.bottom_layout);
                if (bottomLayout == null) {
                    bottomLayout = getActivity().findViewById(R.id.bottom_layout_post);
                }
                if (bottomLayout != null) bottomLayout.setVisibility(View.INVISIBLE); // hide the bottom navigation buttons

                rootView.findViewById(R.id.btn_next).setVisibility(View.VISIBLE);

                // The help button needs both a non-instant app and shouldShowHelpBtn, and
                // backToButtonsLayout hides it again on every redraw.
                if(!InstantApps.isInstantApp(getActivity()) && shouldShowHelpBtn) {
                    rootView.findViewById(R.id.btn_help).setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    private void removePicture(View view) {
        // Maps the tapped view to a photo index: extra_picN gives N, and any other view gives 0,
        // the main picture. For example, tapping extra_pic2 with 3 photos gives position 2, and
        // since 3 > 2 the image at index 2 is removed, leaving 2.
        int position = getImageViewPositionById(view);


        // Removal only happens when an image exists at that index. Either way the previews are
        // redrawn, and after the main picture is removed the next image becomes the main one.
        if (PhotosPostAdManager.getInstance().getImagesCount() > position) {
            PhotosPostAdManager.getInstance().removeAtPosition(position);
        }

        loadImages();
    }

    /**
     * Positions 1 to 7 match image indices because index 0 is the main picture. This is the
     * inverse of the index-to-slot mapping used in loadImages.
     */
    private int getImageViewPositionById(View view) {
        if (view.getId() == R.id.extra_pic1) {
            return 1;
        } else if (view.getId() == R.id.extra_pic2) {
            return 2;
        } else if (view.getId() == R.id.extra_pic3) {
            return 3;
        } else if (view.getId() == R.id.extra_pic4) {
            return 4;
        } else if (view.getId() == R.id.extra_pic5) {
            return 5;
        } else if (view.getId() == R.id.extra_pic6) {
            return 6;
        } else if (view.getId() == R.id.extra_pic7) {
            return 7;
        } else {
            return 0;
        }
    }

    /**
     * Resets the view to the picture buttons: previews are hidden and all seven slot drawables are
     * cleared. The slot click listeners treat a null drawable as an add slot, so clearing them
     * here is what makes stale slots act as add buttons.
     */
    private void backToButtonsLayout() {
        rootView.findViewById(R.id.btn_help).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_next).setVisibility(View.GONE);
        previewsLayout.setVisibility(View.GONE);

        buttonsLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.post_title).setVisibility(View.VISIBLE);

        extraPreviews[0].setImageDrawable(null);
        extraPreviews[1].setImageDrawable(null);
        extraPreviews[2].setImageDrawable(null);
        extraPreviews[3].setImageDrawable(null);
        extraPreviews[4].setImageDrawable(null);
        extraPreviews[5].setImageDrawable(null);
        extraPreviews[6].setImageDrawable(null);

        // extraPreviews[0] is left visible, so extra_pic1 is the add slot shown after a single
        // photo. Slots 2 to 7 only reappear through loadImages.
        extraPreviews[1].setVisibility(View.GONE);
        extraPreviews[2].setVisibility(View.GONE);
        extraPreviews[3].setVisibility(View.GONE);
        extraPreviews[4].setVisibility(View.GONE);
        extraPreviews[5].setVisibility(View.GONE);
        extraPreviews[6].setVisibility(View.GONE);

        // The host activity has either bottom_layout or bottom_layout_post. When neither is found
        // the step is skipped.
        View bottomLayout = getActivity().findViewById(R.id.bottom_layout);
        if (bottomLayout == null) {
            bottomLayout = getActivity().findViewById(R.id.bottom_layout_post);
        }
        if (bottomLayout != null) bottomLayout.setVisibility(View.VISIBLE); // re-show the bottom navigation buttons
    }

    @Override
    public void showPictureUploadOptions() {
        PictureUploadOptionsDialog dialog = new PictureUploadOptionsDialog();
        // This fragment is the dialog's SelectPicture listener, and its uploadPictureFromCamera
        // and uploadPictureFromGallery methods start the permission-checked flows.
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), PictureUploadOptionsDialog.class.getSimpleName());
    }
}
