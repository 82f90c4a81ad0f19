/*
 * Runs the fourth step of the ad-posting flow: the description, with dictation, the category and
 * its vertical attributes, and the location, taken from GPS or picked by hand. A PostAdActivity
 * hosts the fragment. It reads earlier steps from that activity's collected data, asks it to move
 * between steps, and gets this step's values back through gatherData once isMandatoryDataFulfilled
 * passes. A category can come from a prediction event, the taxonomy selector, a selection event or
 * the stored item in edit mode; each path ends in setCategorySelected, which rebuilds the
 * attribute list. Location state lives in latitude, longitude and locationType, and the two
 * location buttons' selected flags must agree with that state for the step to count as complete.
 */
package com.miretra.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.instantapps.InstantApps;
import com.google.gson.Gson;
import com.miretra.BaseApplication;
import com.miretra.activities.CarBrandSelectorActivity;
import com.miretra.activities.DynamicTaxonomySelectorActivity;
import com.miretra.activities.LocationSelectActivity;
import com.miretra.activities.PostAdActivity;
import com.miretra.activities.TrackedActivity;
import com.miretra.activities.VerticalSelectorActivity;
import com.miretra.activities.VerticalSelectorInputActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.constants.CurrencyConstants;
import com.miretra.constants.WebUrls;
import com.miretra.events.ItemUpdatedEvent;
import com.miretra.events.TaxonomyPredictionEvent;
import com.miretra.events.TaxonomySelectedEvent;
import com.miretra.interfaces.LocationPermissionRequestInterface;
import com.miretra.interfaces.PostAdFragmentState;
import com.miretra.listeners.SimpleSpeechRecognitionListener;
import com.miretra.models.AddressWrapper;
import com.miretra.models.ImageHolder;
import com.miretra.models.Item;
import com.miretra.models.Taxonomy;
import com.miretra.models.TaxonomyNoChildren;
import com.miretra.models.TaxonomyPrediction;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalAttribute.Holder;
import com.miretra.models.VerticalValue;
import com.miretra.post.R;
import com.miretra.services.FetchAddressIntentService;
import com.miretra.utils.AddressUtils;
import com.miretra.utils.PhotosPostAdManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.views.MonitoringEditText;
import com.miretra.views.SoftKeyboardHandlerLinearLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves three roles for the host: it takes picks from the prediction dialog, forwards
 * location-permission requests to the activity, and exposes the validate, gather and load hooks
 * the activity calls for each step.
 */
public class PostAdStage4Fragment extends BaseFragment implements TaxonomyPredictionsDialog.OnPredictionSelectedListener, LocationPermissionRequestInterface, PostAdFragmentState {

    private final String TAG = PostAdStage4Fragment.class.getSimpleName();
    /**
     * Request codes tell callbacks apart: the two permission codes come back in
     * onRequestPermissionsResult, and TAXONOMY_REQ_CODE, LOCATION_REQ_CODE and REQUEST_ATTRIBUTE
     * come back in onActivityResult.
     */
    private static final int PERMISSIONS_LOCATION = 5;
    private static final int REQUEST_ATTRIBUTE = 0x919;
    private static final int TAXONOMY_REQ_CODE = 2;
    private static final int LOCATION_REQ_CODE = 3;
    /**
     * Passed to startResolutionForResult with the activity as target, so the settings dialog
     * reports to the activity; this fragment's onActivityResult has no branch for this code.
     */
    public static final int REQUEST_CHECK_SETTINGS = 565;
    /**
     * Preference keys: updateManualLocation writes the option and the address data, while
     * updateAutoLocation writes only the option, set to LAST_LOCATION_AUTO.
     */
    public static final String PREF_LAST_LOCATION_OPTION_SELECTED = "lastLocationOption";
    /**
     * Holds the Gson JSON of an AddressWrapper, and only a manual selection writes it.
     */
    public static final String PREF_LAST_LOCATION_DATA = "lastLocationData_";
    public static final String LAST_LOCATION_MANUAL = "manualLocation";
    public static final String LAST_LOCATION_AUTO = "autoLocation";
    private static final int PERMISSION_TO_RECORD_AUDIO = 4;
    /**
     * Sent to the recognizer as the silence length, so dictation stops after 5000 ms without
     * speech.
     */
    private static final int END_SILENCE_TIME_IN_MILLIS = 5000;

    /**
     * Mirrors the share switch and the "FacebookBackgroundShare" preference; gatherData exports it
     * as "postOnFacebook".
     */
    private boolean postOnFacebook;

    /**
     * Records which source last set latitude and longitude. GPS comes from updateAutoLocation,
     * MANUAL from updateManualLocation and STORED from loadItemLocation. NONE is set whenever a
     * new choice starts or is cancelled, which keeps the step invalid until a fresh value arrives.
     */
    @LocationType
    @SuppressWarnings("WeakerAccess")
    private int locationType = LocationType.NONE;

    /**
     * Checked by getPermissionsToRequest before any GPS fetch; only fine location is required.
     */
    public static final List<String> requiredLocationPermissions = Arrays.asList(new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
    });
    private View locationAutoBtn;
    private View locationManualBtn;
    /**
     * Zero means no location yet: isMandatoryDataFulfilled rejects an exact 0 on either axis, and
     * gatherData sends these values as they are.
     */
    private Double latitude = 0d;
    private Double longitude = 0d;
    private Taxonomy taxonomySelected; //taxonomy selected by the user after prediction.
    private TaxonomyPrediction taxonomyPrediction; //taxonomy predictions
    /**
     * Cleared whenever the user picks a category through the selector or a TaxonomySelectedEvent;
     * gatherData sends 0 while it is null.
     */
    private Integer taxPredictionSelected; //taxonomy selected by the user from prediction.
    /**
     * Null whenever the current category has no vertical attributes, so every use checks it first.
     */
    private VerticalsSelectorAdapter adapter;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * At most one callback stays registered: checkLocationSettings removes the old one before it
     * registers a new one, and onDestroy unregisters it.
     */
    private LocationCallback locationCallback;
    private View rootView;
    /**
     * Read from the host activity in onCreateView; it picks the button labels, the location layout
     * and the extra STORED case in validation.
     */
    private boolean isEditionMode = false;
    /**
     * Set to true on any tap that starts dictation, even if the audio permission is later refused.
     */
    private boolean micUsed = false;
    /**
     * Only the paste callback writes this flag, setting it to true; no shown code resets it.
     */
    private boolean pastedText = false;
    /**
     * The recognizer is rebuilt on each start. The listener's isListening flag decides whether a
     * mic tap starts dictation or stops it.
     */
    private SpeechRecognizer speechRecognizer;
    private SimpleSpeechRecognitionListener speechRecognitionListener;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LocationType.NONE, LocationType.GPS, LocationType.MANUAL, LocationType.STORED})
    @interface LocationType {
        int NONE = 0;
        int GPS = 1;
        int MANUAL = 2;
        int STORED = 3;
    }

    /**
     * The fused location client is created once, here, before any view exists, because each later
     * location call uses this one field.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
    }

    /**
     * On return to the page, hides the share row outside instant apps and always hides the help
     * button; setHelpBtnVisible is the only shown way to reveal it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!InstantApps.isInstantApp(getActivity())) {
            rootView.findViewById(R.id.fb_share_layout).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.btn_help).setVisibility(View.GONE);
    }

    /**
     * Stops a running dictation so the recognizer does not keep capturing audio while the page is
     * in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        rootView.findViewById(R.id.fb_share_layout).setVisibility(View.INVISIBLE);

        if (speechRecognitionListener != null && speechRecognitionListener.isListening()) {
            speechRecognizer.stopListening();
        }
    }

    /**
     * Releases the location callback and the recognizer before the parent's teardown; each field
     * is nulled so a repeated call skips the release.
     */
    @Override
    public void onDestroy() {
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the view once and adapts it to the mode. Edit mode loads the stored item and shows
     * its saved location row. A new ad pre-fills the category and description from earlier steps
     * and shows the GPS/manual toggle. Listeners are attached last, after all pre-filled values
     * are in place.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_postad_stage4, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);

        (((AppCompatActivity) getActivity())).setSupportActionBar(toolbar);
        (((AppCompatActivity) getActivity())).getSupportActionBar().setDisplayShowTitleEnabled(false);
        (((AppCompatActivity) getActivity())).getSupportActionBar().setDisplayShowHomeEnabled(false); //show icon
        (((AppCompatActivity) getActivity())).getSupportActionBar().setDisplayHomeAsUpEnabled(false); //show back button

        // Must be read before the label and layout branches below, since both depend on it.
        isEditionMode = ((PostAdActivity) getActivity()).isEditionMode();

        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(com.miretra.base.R.string.MDGZJX);
        toolbar.findViewById(R.id.btn_toolbar_prev).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.btn_toolbar_cancel).setVisibility(View.GONE);
        // Toolbar and bottom buttons get the same label, and onKeyboardHides restores that label
        // by the same rule.
        if (isEditionMode) {
            ((TextView) toolbar.findViewById(R.id.btn_toolbar_next)).setText(com.miretra.base.R.string.M0CI50);
            ((Button) rootView.findViewById(R.id.btn_next)).setText(com.miretra.base.R.string.M0CI50);
        } else {
            ((TextView) toolbar.findViewById(R.id.btn_toolbar_next)).setText(com.miretra.base.R.string.MWQOQF);
            ((Button) rootView.findViewById(R.id.btn_next)).setText(com.miretra.base.R.string.MWQOQF);
        }
        toolbar.findViewById(R.id.btn_toolbar_next).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_next).setVisibility(View.VISIBLE);

        if (isEditionMode) {
            loadItemDataForEdition(((PostAdActivity) getActivity()).getItemForEdition());
            rootView.findViewById(R.id.edited_item_location_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.toggle_location).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.edited_item_location_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.toggle_location).setVisibility(View.VISIBLE);

            // 1 is the default when no category was sent, so only another ID is applied, and only
            // if none is selected yet; an ID of 7 would select taxonomy 7 here.
            int taxonomyIdSent = ((PostAdActivity) getActivity()).getPostDataCollected().getInt("taxonomyID", 1);

            if (taxonomyIdSent != 1 && taxonomySelected == null) {
                Taxonomy taxSent = TaxonomiesManager.getInstance().findTaxonomy(taxonomyIdSent);
                setCategorySelected(taxSent);
            }

            String description = ((PostAdActivity) getActivity()).getPostDataCollected().getString("description", "");
            if (!description.isEmpty()) {
                ((TextView) rootView.findViewById(R.id.item_description)).setText(description);
            }
        }


        // Instant apps keep the share row's space as INVISIBLE, while onResume and loadData use
        // GONE for other apps.
        if (InstantApps.isInstantApp(getActivity())) {
            rootView.findViewById(R.id.fb_share_layout).setVisibility(View.INVISIBLE);
        }
        // The switch is restored from the preference before setListeners attaches its change
        // listener, so this restore does not write the preference back.
        postOnFacebook = PreferencesManager.INSTANCE.read().getBoolean("FacebookBackgroundShare", false);
        ((SwitchCompat) rootView.findViewById(R.id.switch_fb_share)).setChecked(postOnFacebook);

        setListeners();

        return rootView;
    }

    /**
     * Accepts a category prediction only while the category is unset or still the default ID 1, so
     * a real choice is never replaced. A main prediction is applied at once. Two or more
     * alternatives are handed to the activity to show in a dialog. Exactly one alternative is
     * applied and recorded as the chosen suggestion. Null or empty alternatives change nothing.
     */
    @Subscribe
    public void onTaxonomyPredicted(TaxonomyPredictionEvent taxonomyPredictionEvent) {
        if (taxonomySelected == null || taxonomySelected.getID().equals(1)) {
            taxonomyPrediction = taxonomyPredictionEvent.getPrediction();
            if (taxonomyPrediction != null) {
                if (taxonomyPrediction.getMain() != null) {
                    Taxonomy taxFound = TaxonomiesManager.getInstance().findTaxonomy(taxonomyPrediction.getMain());
                    setCategorySelected(taxFound);
                } else {
                    final List<Integer> others = taxonomyPrediction.getOthers();
                    if (others != null && others.size() > 1) {
                        //prompt the user to select a category between the suggested
                        ((PostAdActivity) getActivity()).setPredictionsDialogToShow(taxonomyPrediction);
                    } else {
                        if (others != null && others.size() == 1) {
                            // Unlike the main-prediction path, this records the pick, so
                            // gatherData later sends it as "suggestedTaxonomySelected".
                            taxPredictionSelected = taxonomyPrediction.getOthers().get(0);
                            Taxonomy taxFound = TaxonomiesManager.getInstance().findTaxonomy(taxPredictionSelected);
                            setCategorySelected(taxFound);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the description and category from the stored item. Integer.valueOf fails on a
     * non-numeric taxonomy, and a taxonomy that is not found fails on hasVerticalAttributes; the
     * catch prints either failure and skips loading attributes.
     */
    private void loadItemDataForEdition(Item item) {
        if (!TextUtils.isEmpty(item.getDescription())) {
            ((TextView) rootView.findViewById(R.id.item_description)).setText(item.getDescription());
        }

        Integer taxonomyId;
        try {
            taxonomyId = Integer.valueOf(item.getTaxonomy());
            Taxonomy tax = TaxonomiesManager.getInstance().findTaxonomy(taxonomyId);
            setCategorySelected(tax);
            // Relies on setCategorySelected having just built the adapter, because the attribute
            // loader reads the adapter's holder list.
            if (tax.hasVerticalAttributes()) {
                loadVerticalAttributesForEdition(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stored item's values into each attribute holder. Brand holders take the item's
     * brand and model. Every other holder looks up its field name in the item and gets a value
     * made from the stored string only, with the other constructor arguments blank or zero. Null
     * or empty stored values leave the holder unselected.
     */
    private void loadVerticalAttributesForEdition(Item item) {
        List<Holder> holders = adapter.getList();
        for (Holder holder : holders) {
            if (holder instanceof VerticalAttribute.CarBrandHolder) {
                Log.d("leadVerticals", "brandModel");
                VerticalValue verticalValueLoaded = new VerticalValue.BrandModelValue(item.getBrand(), item.getModel());
                holder.setSelectedValue(verticalValueLoaded);
            } else {
                String valueStored = item.getField(holder.getField());
                Log.d("leadVerticals", "" + valueStored);
                if (valueStored != null && !valueStored.isEmpty()) {
                    VerticalValue verticalValueLoaded = new VerticalValue("", "", valueStored, 0);
                    holder.setSelectedValue(verticalValueLoaded);
                }
            }
        }
        // Holders were changed in place, so the list must be redrawn to show the new subtitles.
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs only when the page is resumed and visible to the user, so hidden pages in the flow
     * leave the shared button alone. The bottom button then becomes a keyboard-dismiss button with
     * inverted colours, and its click listener is replaced for this state.
     */
    private void onKeyboardShows() {
        if (isResumed() && getUserVisibleHint()) {
            rootView.findViewById(R.id.fb_share_layout).setVisibility(View.GONE);
            Button btnNext = rootView.findViewById(R.id.btn_next);
            btnNext.setText(com.miretra.base.R.string.MLIAHE);
            btnNext.setTextColor(ContextCompat.getColor(getActivity(), com.miretra.base.R.color.widgets_blue));
            btnNext.setBackgroundColor(ContextCompat.getColor(getActivity(), com.miretra.base.R.color.lightest_gray));
            // This listener replaces the next-stage one until onKeyboardHides puts it back.
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((TrackedActivity) getActivity()).hideKeyboard();
                    onKeyboardHides();
                }
            });
        }
    }

    /**
     * Restores the bottom button's label, colours and next-stage click behaviour, matching what
     * setListeners first attached; the same resumed-and-visible guard applies.
     */
    private void onKeyboardHides() {
        if (isResumed() && getUserVisibleHint()) {
            rootView.findViewById(R.id.fb_share_layout).setVisibility(View.GONE);
            Button btnNext = rootView.findViewById(R.id.btn_next);
            if (isEditionMode) {
                btnNext.setText(com.miretra.base.R.string.M0CI50);
            } else {
                btnNext.setText(com.miretra.base.R.string.MWQOQF);
            }
            btnNext.setTextColor(ContextCompat.getColor(getActivity(), com.miretra.base.R.color.white));
            btnNext.setBackgroundColor(ContextCompat.getColor(getActivity(), com.miretra.base.R.color.widgets_blue));
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    (((PostAdActivity) getActivity())).goToNextStage();
                    if (isEditionMode)
                        EventBus.getDefault().post(new ItemUpdatedEvent());
                }
            });
        }
    }

    private void setListeners() {
        // The description field reports paste actions and text changes; both feed the data
        // exported by gatherData.
        MonitoringEditText description = rootView.findViewById(R.id.item_description);
        description.setListener(new MonitoringEditText.MonitoringEditTextListener() {
            @Override
            public void onCopy() {
            }

            @Override
            public void onPaste() {
                pastedText = true;
            }

            @Override
            public void onCut() {
            }
        });
        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Shows the erase button only while the description has text, so clearing it through
            // that button also hides the button.
            @Override
            public void afterTextChanged(Editable s) {
                if (description.getText().toString().isEmpty()) {
                    rootView.findViewById(R.id.btn_erase).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.btn_erase).setVisibility(View.VISIBLE);
                }
            }
        });

        // The keyboard-shown callback below is empty, so a tap on the description is the only
        // trigger for the keyboard-mode button.
        description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onKeyboardShows();
            }
        });
        rootView.findViewById(R.id.btn_erase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                description.setText("");
            }
        });

        // The layout's hide callback restores the normal next button whenever the soft keyboard
        // goes away, by any means.
        SoftKeyboardHandlerLinearLayout softKeyboardHandlerLinearLayout = rootView.findViewById(R.id.main_layout);
        softKeyboardHandlerLinearLayout.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandlerLinearLayout.SoftKeyboardVisibilityChangeListener() {
            @Override
            public void onSoftKeyboardShow() {
            }

            @Override
            public void onSoftKeyboardHide() {
                onKeyboardHides();
            }
        });

        rootView.findViewById(R.id.category_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTaxonomySelector();
            }
        });

        locationAutoBtn = rootView.findViewById(R.id.location_auto);
        locationManualBtn = rootView.findViewById(R.id.location_manual);

        // A first tap switches to GPS and starts the permission and fetch chain. A tap while GPS
        // is already selected only checks the settings again, which registers a fresh update
        // callback or shows the settings dialog again.
        locationAutoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!locationAutoBtn.isSelected()) {
                    View spinner = rootView.findViewById(R.id.gps_progress_spinner);
                    TextView locationStatusText = rootView.findViewById(R.id.location_status_text);
                    spinner.setVisibility(View.GONE);
                    locationStatusText.setVisibility(View.GONE);
                    //is not selected
                    toggleAutoLocation();
                } else {
                    checkLocationSettings();
                }
            }
        });

        // Each tap reopens the location picker, even when manual is already selected, so the user
        // can change the chosen place.
        locationManualBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View spinner = rootView.findViewById(R.id.gps_progress_spinner);
                TextView locationStatusText = rootView.findViewById(R.id.location_status_text);
                spinner.setVisibility(View.GONE);
                locationStatusText.setVisibility(View.GONE);

                toggleManualLocation();
            }
        });

        // Edit mode only: shows the GPS/manual toggle again and resets the type to NONE, so
        // validation fails until a new location is picked, even though the stored coordinates are
        // still in the fields.
        rootView.findViewById(R.id.btn_change_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.toggle_location).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.edited_item_location_layout).setVisibility(View.GONE);
                locationType = LocationType.NONE;
            }
        });

        // The bottom button and the toolbar button do the same thing. In edit mode each also posts
        // ItemUpdatedEvent after asking the activity to advance.
        rootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostAdActivity) getActivity()).goToNextStage();
                if (isEditionMode)
                    EventBus.getDefault().post(new ItemUpdatedEvent());
            }
        });

        rootView.findViewById(R.id.btn_toolbar_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostAdActivity) getActivity()).goToNextStage();
                if (isEditionMode)
                    EventBus.getDefault().post(new ItemUpdatedEvent());
            }
        });

        // Restores the normal button and hides the keyboard before stepping back, so the previous
        // page does not inherit the keyboard-mode button.
        rootView.findViewById(R.id.btn_toolbar_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyboardHides();
                ((TrackedActivity) getActivity()).hideKeyboard();
                (((PostAdActivity) getActivity())).backToPreviousStage();
            }
        });

        rootView.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebUrls.showHelpPage(getContext());
            }
        });

        // Toggles dictation: with no recognizer listening it starts one, asking for the audio
        // permission first on API 23 and above; otherwise it stops the session in progress.
        rootView.findViewById(R.id.btn_microphone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (speechRecognitionListener == null || !speechRecognitionListener.isListening()) {
                    micUsed = true;

                    // Below API 23 permissions are granted at install time, so no runtime check is
                    // made.
                    if (Build.VERSION.SDK_INT < 23) {
                        startSpeechRecognizer();
                    } else {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            startSpeechRecognizer();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_TO_RECORD_AUDIO);
                        }
                    }
                } else {
                    speechRecognizer.stopListening();
                }
            }
        });

        ((SwitchCompat) rootView.findViewById(R.id.switch_fb_share)).setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The field and the preference are updated together, so gatherData and the next
                // screen creation see the same value.
                postOnFacebook = b;
                PreferencesManager.INSTANCE.edit().putBoolean("FacebookBackgroundShare", b).apply();
            }
        });
    }

    /**
     * Marks manual as selected before the picker returns; a cancelled result clears that mark in
     * onActivityResult, and an accepted one goes on to updateManualLocation.
     */
    private void toggleManualLocation() {
        locationAutoBtn.setSelected(false);
        locationManualBtn.setSelected(true);
        Intent locationIntent = new Intent(getActivity(), LocationSelectActivity.class);
        locationIntent.putExtra("fromPostAd", true);
        startActivityForResult(locationIntent, LOCATION_REQ_CODE);
    }

    /**
     * Switches to GPS mode, shows the waiting status, and then fetches at once or asks for the
     * missing permissions first; a grant resumes in onRequestPermissionsResult.
     */
    public void toggleAutoLocation() {
        locationManualBtn.setSelected(false);
        locationAutoBtn.setSelected(true);

        // Resets the type so earlier manual coordinates cannot pass validation while GPS is
        // selected; the step stays incomplete until updateAutoLocation accepts a fix.
        locationType = LocationType.NONE;

        TrackersManager.INSTANCE.trackEvent("waitingForGps", null);

        View spinner = rootView.findViewById(R.id.gps_progress_spinner);
        TextView locationStatusText = rootView.findViewById(R.id.location_status_text);
        spinner.setVisibility(View.VISIBLE);
        locationStatusText.setTextColor(ContextCompat.getColor(getContext(), com.miretra.base.R.color.red));
        locationStatusText.setText(com.miretra.base.R.string.M84DE9);
        locationStatusText.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT < 23) {
            fetchLocation();
        } else {
            // An empty list means every needed permission is already granted, so the fetch starts
            // without a dialog.
            List<String> permissionsToRequest = getPermissionsToRequest(requiredLocationPermissions);
            if (permissionsToRequest.size() > 0) {
                requestPermissions(permissionsToRequest.toArray(new String[0]), PERMISSIONS_LOCATION);
            } else {
                fetchLocation();
            }
        }
    }

    /**
     * Returns the subset of the given permissions not yet granted, keeping the input order; an
     * empty input gives an empty list.
     */
    private List<String> getPermissionsToRequest(List<String> permissions) {
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                permissionsToRequest.add(permission);
            }
        }
        return permissionsToRequest;
    }

    /**
     * Treats every permission as granted below API 23, where there are no runtime checks.
     */
    private boolean hasPermission(String permission) {
        return (Build.VERSION.SDK_INT < 23 || getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Opens the category selector with the current category preselected when there is one. A
     * TaxonomyNoChildren wrapper is first replaced by its inner taxonomy, so the selector gets the
     * plain taxonomy. The answer returns under TAXONOMY_REQ_CODE.
     */
    private void openTaxonomySelector() {
        if (taxonomySelected != null) {
            if (taxonomySelected instanceof TaxonomyNoChildren)
                taxonomySelected = ((TaxonomyNoChildren) taxonomySelected).getTaxonomy();
            startActivityForResult(new Intent(getActivity(), DynamicTaxonomySelectorActivity.class).putExtra("taxonomySelected", taxonomySelected), TAXONOMY_REQ_CODE);
        } else {
            startActivityForResult(new Intent(getActivity(), DynamicTaxonomySelectorActivity.class), TAXONOMY_REQ_CODE);
        }
    }

    /**
     * Validates the step and, as a side effect, shows what is missing: a red message under the
     * location and a toast listing unfilled mandatory attributes. It returns true only when both
     * the location and the attributes pass.
     */
    @Override
    public boolean isMandatoryDataFulfilled() {
        boolean locationValid = false;
        if (!isEditionMode) {
            // Both coordinates must be non-zero, and the selected button must match the source.
            // For example, manual selected with locationType GPS fails, and so does auto selected
            // with MANUAL.
            if (latitude != null && latitude != 0d && longitude != null && longitude != 0d) {
                if (locationAutoBtn.isSelected() && locationType == LocationType.GPS || locationManualBtn.isSelected() && locationType == LocationType.MANUAL) {
                    locationValid = true;
                }
            }
        } else {
            if (latitude != null && latitude != 0d && longitude != null && longitude != 0d) {
                // Edit mode also accepts STORED coordinates from loadItemLocation whichever button
                // is selected; btn_change_location resets the type to NONE, which removes this
                // pass.
                if (locationAutoBtn.isSelected() && locationType == LocationType.GPS ||
                        locationManualBtn.isSelected() && locationType == LocationType.MANUAL ||
                        (locationType == LocationType.STORED)) {
                    locationValid = true;
                }
            }
        }
        if (!locationValid) {
            TextView locationStatusText = rootView.findViewById(R.id.location_status_text);
            locationStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            locationStatusText.setText(R.string.MHOCZZ);
            locationStatusText.setVisibility(View.VISIBLE);
        }

        // A mandatory attribute counts as missing while its holder has no selected value; with no
        // adapter nothing is missing.
        List<VerticalAttribute.Holder> mandatoryAttrMissing = new ArrayList<>();
        if (adapter != null) {
            for ( VerticalAttribute.Holder holder: adapter.getList()){
                if (holder.isMandatory()){
                    if (holder.getSelectedValue() == null){
                        mandatoryAttrMissing.add(holder);
                    }
                }
            }
        }

        if (!mandatoryAttrMissing.isEmpty()) {
            //contains labels for missing attributes
            StringBuilder missingAttrLabels = new StringBuilder();
            // Joins the labels with commas and no trailing separator: missing labels A and B give
            // "A, B".
            for (int i = 0; i < mandatoryAttrMissing.size(); i++) {
                missingAttrLabels.append(mandatoryAttrMissing.get(i).getAttribute().getLocale());
                if (i + 1 < mandatoryAttrMissing.size()) {
                    missingAttrLabels.append(", ");
                }
            }
            // The ":1" placeholder in the message resource is replaced with the joined labels.
            String error = getString(R.string.MPDSYV).replace(":1", missingAttrLabels);
            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
        }

        return locationValid && mandatoryAttrMissing.isEmpty();
    }

    /**
     * Packs this step's values into a Bundle for the activity. Keys and defaults are fixed here:
     * an empty suggestion list and 0 for the chosen suggestion when there was no prediction.
     * Attribute values are added only when a category with vertical attributes and its adapter
     * both exist.
     */
    @Override
    public Bundle gatherData() {
        Bundle bundle = new Bundle();

        // Sent as 1 when the manual button is selected and 0 otherwise, whatever locationType
        // holds.
        bundle.putInt("customLocation", rootView.findViewById(R.id.location_manual).isSelected() ? 1 : 0);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);

        bundle.putString("description", ((EditText) rootView.findViewById(R.id.item_description)).getText().toString());
        bundle.putBoolean("micused", micUsed);

        bundle.putBoolean("pastedText", pastedText);

        bundle.putBoolean("postOnFacebook", postOnFacebook);

        // The prediction list is copied into a new ArrayList, the form that putIntegerArrayList
        // requires.
        if (taxonomyPrediction != null && taxonomyPrediction.getOthers() != null) {
            bundle.putIntegerArrayList("suggestedTaxonomies", new ArrayList<>(taxonomyPrediction.getOthers()));
        } else {
            bundle.putIntegerArrayList("suggestedTaxonomies", new ArrayList<Integer>());
        }

        if (taxPredictionSelected != null) {
            bundle.putInt("suggestedTaxonomySelected", taxPredictionSelected);
        } else {
            bundle.putInt("suggestedTaxonomySelected", 0);
        }

        if (taxonomySelected != null) {
            bundle.putInt("taxonomyID", taxonomySelected.getID());
            if (taxonomySelected.hasVerticalAttributes() && adapter != null) {
                HashMap<String, String> hashMap = new HashMap<>();
                for (Holder holder : adapter.getList()){
                    if ( holder.getSelectedValue() != null) {
                        // Brand holders go under the fixed key "model" and hold the model ID, or
                        // the brand ID when no model was picked; brand 12 with no model gives
                        // "model" = "12".
                        if (holder.getSelectedValue() instanceof VerticalValue.BrandModelValue) {
                            VerticalValue.BrandModelValue brandModelValue = (VerticalValue.BrandModelValue) holder.getSelectedValue();
                            if (brandModelValue.getModel() != null)
                                hashMap.put("model", String.valueOf(brandModelValue.getModel().getId()));
                            else
                                hashMap.put("model", String.valueOf(brandModelValue.getBrand().getId()));//no model selected: send the brand id

                        } else {
                            // Every other attribute is keyed by the attribute ID and holds the
                            // selected value's raw value string; holders without a selection are
                            // left out of the map.
                            hashMap.put(holder.getAttribute().getId(), holder.getSelectedValue().getValue());
                        }
                    }
                }
                bundle.putSerializable("verticalAttributes", hashMap);
            }
        }

        return bundle;
    }

    /**
     * Refreshes the item preview from earlier steps: the first photo, a photo count shown only
     * when there are two or more, the title and the formatted price. It does nothing until the
     * view exists.
     */
    @Override
    public void loadData() {
        PostAdActivity activity = (PostAdActivity) getActivity();
        if (rootView != null) {
            List<ImageHolder> imagesHolder = PhotosPostAdManager.getInstance().getImages();
            ImageView itemPic = rootView.findViewById(R.id.item_pic);

            if (imagesHolder != null && !imagesHolder.isEmpty()) {
                imagesHolder.get(0).loadImageView(itemPic);
                if (imagesHolder.size() > 1) {//show number of photos in case the user had uploaded more than one
                    ((TextView) rootView.findViewById(R.id.number_of_photos)).setText(String.valueOf(imagesHolder.size()));
                    rootView.findViewById(R.id.number_of_photos_layout).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.number_of_photos_layout).setVisibility(View.GONE);
                }
            } else {
                rootView.findViewById(R.id.number_of_photos_layout).setVisibility(View.GONE);
                // With no photos the preview shows the placeholder drawable, and the count row
                // stays hidden.
                itemPic.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.noimage));
            }

            if (activity != null) {
                String title = activity.getPostDataCollected().getString("title");
                ((TextView) rootView.findViewById(R.id.item_title)).setText(title);
                String price = activity.getPostDataCollected().getString("price");
                String currency = activity.getPostDataCollected().getString("currency");
                ((TextView) rootView.findViewById(R.id.item_price)).setText(CurrencyConstants.formatPrice(price, currency));

                // Outside instant apps the share row is hidden here too, since the host may call
                // loadData while this page is not resumed.
                if (!InstantApps.isInstantApp(activity)){
                    rootView.findViewById(R.id.fb_share_layout).setVisibility(View.GONE);
                }
            }
            rootView.findViewById(R.id.btn_help).setVisibility(View.GONE);
        }
    }

    /**
     * Called by the host; instant apps never get the help button.
     */
    @Override
    public void setHelpBtnVisible() {
        //do not display help button if is instant app
        if (!InstantApps.isInstantApp(getActivity())) {
            rootView.findViewById(R.id.btn_help).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies an address picked by hand. It stores the coordinates and type MANUAL, and saves the
     * address as JSON under the last-location preferences. If reading the address throws an
     * IllegalStateException or NullPointerException, manual is deselected, the type goes back to
     * NONE and a toast is shown.
     */
    public void updateManualLocation(Address address) {
        try {
            latitude = address.getLatitude();
            longitude = address.getLongitude();
            locationType = LocationType.MANUAL;

            TrackersManager.INSTANCE.trackEvent("manualLocationSelected", null);

            AddressWrapper addressWrapper = new AddressWrapper(address);
            String addressStr = new Gson().toJson(addressWrapper);

            PreferencesManager.INSTANCE.edit()
                    .putString(PREF_LAST_LOCATION_OPTION_SELECTED, LAST_LOCATION_MANUAL)
                    .putString(PREF_LAST_LOCATION_DATA, addressStr)
                    .apply();

            setLocationText(address);
        } catch (IllegalStateException | NullPointerException e) {
            // The exception message goes to the Crashlytics log before the selection is undone.
            e.printStackTrace();
            Crashlytics.log(e.getMessage());
            rootView.findViewById(R.id.location_manual).setSelected(false);
            locationType = LocationType.NONE;

            TrackersManager.INSTANCE.trackEvent("noLocationSelected", null);

            Toast.makeText(getContext(), com.miretra.base.R.string.M45U6O, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the GPS spinner with the first text from AddressUtils, shown in the "changed" blue
     * colour.
     */
    private void setLocationText(Address address) {
        View spinner = rootView.findViewById(R.id.gps_progress_spinner);
        spinner.setVisibility(View.GONE);
        TextView locationStatusText = rootView.findViewById(R.id.location_status_text);
        locationStatusText.setText(AddressUtils.getFirstText(address));
        locationStatusText.setTextColor(ContextCompat.getColor(getContext(), com.miretra.base.R.color.widgets_blue));
        locationStatusText.setVisibility(View.VISIBLE);
    }

    /**
     * Routes successful results by request code: a category from the selector, an address from the
     * location picker, or a value for the attribute the adapter last opened. A cancelled
     * manual-location pick undoes the manual selection; other cancellations are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TAXONOMY_REQ_CODE) {
                // This local shadows the field, and setCategorySelected is what assigns the field.
                Taxonomy taxonomySelected = (Taxonomy) data.getSerializableExtra("taxonomySelected");
                taxPredictionSelected = null;
                setCategorySelected(taxonomySelected);

                int categoryChagedColor = getWidgetChangedColor();
                TextView category = rootView.findViewById(R.id.category_name);
                // Recolours the label only when it differs from the resource string M1MKQM; a null
                // result leaves the previous label, so this check then sees the old text.
                if (!category.getText().toString().equals(getString(com.miretra.base.R.string.M1MKQM))) {
                    category.setTextColor(categoryChagedColor);
                }
            } else if (requestCode == LOCATION_REQ_CODE) {
                // The picker returns the address as JSON of an AddressWrapper, which is turned
                // back into an Address before it is applied.
                String addressSerialized = data.getStringExtra("location_select_result");
                AddressWrapper addressWrapper = new Gson().fromJson(addressSerialized, AddressWrapper.class);
                Address address = addressWrapper.toAddress();
                updateManualLocation(address);
            } else if (requestCode == REQUEST_ATTRIBUTE) {
                VerticalValue attributeSelected;
                // List and input selectors return a VerticalValue under "vertical_value_result".
                // The brand selector returns a whole CarBrandHolder, and its selected value is
                // taken from that.
                if (data.hasExtra("vertical_value_result")){
                    attributeSelected = (VerticalValue) data.getSerializableExtra("vertical_value_result");
                } else {
                    //case for modal (car brand)
                    VerticalAttribute.CarBrandHolder holder = (VerticalAttribute.CarBrandHolder) data.getSerializableExtra("vertical_holder_result");
                    attributeSelected = holder.getSelectedValue();
                }
                Crashlytics.log("taxonomySelected: " + (taxonomySelected == null ? "null" : taxonomySelected.getID()));
                if (adapter != null) {
                    // getSelectedAttribute is the holder saved by openSelector just before the
                    // launch, so the value goes to the row that was tapped.
                    adapter.getSelectedAttribute().setSelectedValue(attributeSelected);
                    adapter.notifyDataSetChanged();
                    // Chains straight to the next unselected attribute, so a user filling three
                    // empty attributes moves from one selector to the next without tapping each
                    // row.
                    adapter.openNextEmptySelector();
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Clears the manual selection that toggleManualLocation set in advance, and resets the
            // type, so a cancelled pick cannot count as a location.
            if (requestCode == LOCATION_REQ_CODE) {
                locationManualBtn.setSelected(false);
                locationType = LocationType.NONE;

                TrackersManager.INSTANCE.trackEvent("noLocationSelected", null);

                rootView.findViewById(R.id.location_status_text).setVisibility(View.GONE);
                rootView.findViewById(R.id.gps_progress_spinner).setVisibility(View.GONE);
            }
        }
    }

    private int getWidgetChangedColor() {
        return ContextCompat.getColor(getContext(), com.miretra.base.R.color.widget_changed_text);
    }

    /**
     * Stores the new category and rebuilds its attribute list. A null argument stores null and
     * returns, leaving the old label and list on screen. Otherwise the name comes from a fresh
     * TaxonomiesManager lookup by ID, and a new adapter is made over the taxonomy's attribute
     * holders, or the list and its dividers are hidden when there are none.
     */
    private void setCategorySelected(Taxonomy taxonomySelected) {
        this.taxonomySelected = taxonomySelected;
        if (this.taxonomySelected == null) return;
        TextView category = rootView.findViewById(R.id.category_name);
        Taxonomy taxonomyRemote = TaxonomiesManager.getInstance().findTaxonomy(taxonomySelected.getID());
        category.setText(taxonomyRemote.getNameString());
        category.setTextColor(getWidgetChangedColor());

        // vertical attributes

        RecyclerView verticalsListView = rootView.findViewById(R.id.verticals_listview);
        verticalsListView.setLayoutManager(new LinearLayoutManager(getContext()));
        verticalsListView.setNestedScrollingEnabled(false);
        // This method runs on every category change, so the divider is added only the first time
        // to avoid stacking dividers.
        if (verticalsListView.getItemDecorationCount() == 0)
            verticalsListView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        if (taxonomySelected.hasVerticalAttributes()) {
            verticalsListView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.divider6).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.divider7).setVisibility(View.VISIBLE);

            adapter = new VerticalsSelectorAdapter(this, taxonomySelected.getVerticalAttributeHolders());
            verticalsListView.setAdapter(adapter);
        } else {
            // The adapter is cleared so validation and gatherData skip attributes from the
            // previous category.
            adapter = null;
            verticalsListView.setVisibility(View.GONE);
            rootView.findViewById(R.id.divider6).setVisibility(View.GONE);
            rootView.findViewById(R.id.divider7).setVisibility(View.GONE);
        }
    }

    /**
     * Delegates to the host activity, which owns the permission flow for this interface.
     */
    @Override
    public void requestLocationPermissions(boolean force) {
        ((PostAdActivity) getActivity()).requestLocationPermissions(force);
    }

    /**
     * Runs on the main thread because it updates views; like a selector pick, it clears the
     * recorded suggestion.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaxonomySelectedEvent(TaxonomySelectedEvent taxonomySelectedEvent) {
        taxPredictionSelected = null;
        setCategorySelected(taxonomySelectedEvent.taxonomy);
    }

    /**
     * Called by the predictions dialog; the ID is kept so gatherData reports which suggestion was
     * chosen.
     */
    @Override
    public void onTaxonomyPredictionSelected(int taxonomyId) {
        taxPredictionSelected = taxonomyId;
        setCategorySelected(TaxonomiesManager.getInstance().findTaxonomy(taxonomyId));
    }

    /**
     * The dialog's fallback: it opens the full category selector.
     */
    @Override
    public void selectAnother() {
        openTaxonomySelector();
    }

    /**
     * Row views for one vertical attribute: the attribute label and its chosen value.
     */
    private static class VerticalViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;

        VerticalViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_textview);
            subtitle = itemView.findViewById(R.id.row_textview_subtitle);
        }
    }

    /**
     * Lists the attributes of the current category. It remembers the row last opened, so the
     * selector's result can be written back to it, and it can move on to the next empty row.
     */
    private static class VerticalsSelectorAdapter extends RecyclerView.Adapter<VerticalViewHolder> {

        private final List<Holder> list;
        private final PostAdStage4Fragment fragment;
        /**
         * Set by openSelector before each selector launch and read in onActivityResult.
         */
        private Holder selectedAttribute;

        private VerticalsSelectorAdapter(PostAdStage4Fragment fragment, List<Holder> list) {
            this.fragment = fragment;
            this.list = list;
        }

        @NonNull
        @Override
        public VerticalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.vertical_attr_selector_row, parent, false);
            return new VerticalViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VerticalViewHolder holder, int position) {
            // The subtitle is set only when a value is selected; otherwise the layout's own
            // subtitle text stays.
            holder.title.setText(list.get(position).getAttribute().getLocale());
            VerticalValue selectedValue = list.get(position).getSelectedValue();
            if (selectedValue != null) {
                holder.subtitle.setText(selectedValue.getLocale());
                holder.subtitle.setTextColor(ContextCompat.getColor(fragment.getContext(), com.miretra.base.R.color.widget_changed_text));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than bind time, so the row still
                    // maps to the right holder if items move.
                    openSelector(list.get(holder.getAdapterPosition()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Opens the selector that matches the attribute type. "numeric" and "free-text" open the
         * input screen, "carBrand" opens the brand picker, and any other type opens the list
         * selector. All of them answer under REQUEST_ATTRIBUTE.
         */
        private void openSelector(@NonNull Holder attribute) {
            Log.d("post4", attribute.getAttribute().getType());
            // Recorded before the launch because the result callback has no other way to know
            // which holder to fill.
            setSelectedAttribute(attribute);
            if (attribute.getAttribute().getType().equals("numeric")
                    || attribute.getAttribute().getType().equals("free-text")) {
                Intent intent = new Intent(fragment.getContext(), VerticalSelectorInputActivity.class);
                intent.putExtra("attribute", attribute.getAttribute());
                intent.putExtra("selector_filter", false);
                fragment.startActivityForResult(intent, REQUEST_ATTRIBUTE);
            } else if (attribute.getAttribute().getType().equals("carBrand")) {
                Intent intent = new Intent(fragment.getContext(), CarBrandSelectorActivity.class);
                intent.putExtra("isFromPostAd", true);
                fragment.startActivityForResult(intent, REQUEST_ATTRIBUTE);
            } else {
                Intent i = new Intent(fragment.getContext(), VerticalSelectorActivity.class);
                i.putExtra("vertical attribute", attribute.getAttribute());
                i.putExtra("selector_filter", false);
                fragment.startActivityForResult(i, REQUEST_ATTRIBUTE);
            }
        }

        /**
         * Opens the first holder that has no value, skipping brand holders, and stops after one.
         * With rows [brand (empty), colour (set), size (empty)] it opens size; with none empty it
         * does nothing.
         */
        public void openNextEmptySelector(){
            for ( Holder holder: getList()){
                if (holder.getSelectedValue() == null && !holder.getAttribute().getType().equals("carBrand")) {
                    openSelector(holder);
                    break;
                }
            }
        }

        private void setSelectedAttribute(Holder attributeSelected) {
            this.selectedAttribute = attributeSelected;
        }

        public Holder getSelectedAttribute() {
            return this.selectedAttribute;
        }

        public List<Holder> getList() {
            return list;
        }
    }

    /**
     * For location, it checks the grant state again instead of reading grantResults. Any refusal
     * deselects GPS, hides the status, and shows a rationale dialog when the system allows it; OK
     * in that dialog asks again. A full grant continues to fetchLocation. For audio, dictation
     * starts only if the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_LOCATION) {
            // Recomputes what is still missing now that the dialog has closed; an empty list means
            // every needed permission was granted.
            final List<String> permissionsToRequest = getPermissionsToRequest(requiredLocationPermissions);
            List<String> permissionsRejected = new ArrayList<>();
            for (String permission : permissionsToRequest) {
                if (!hasPermission(permission)) {
                    permissionsRejected.add(permission);
                }
            }
            if (permissionsRejected.size() > 0) {
                locationAutoBtn.setSelected(false);
                rootView.findViewById(R.id.gps_progress_spinner).setVisibility(View.GONE);
                rootView.findViewById(R.id.location_status_text).setVisibility(View.GONE);
                // Android reports false here after a permanent refusal, so no dialog is shown and
                // GPS stays deselected.
                if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(com.miretra.base.R.string.MDXNBF)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        requestPermissions(permissionsRejected.toArray(new String[0]), PERMISSIONS_LOCATION);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                            .show();
                }
            } else {
                fetchLocation();
            }
        } else if (requestCode == PERMISSION_TO_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSpeechRecognizer();
            }
        }
    }

    /**
     * Checks that device settings satisfy the high-accuracy request. On success, if GPS is still
     * selected, it replaces any earlier callback and starts periodic updates. On a resolvable
     * failure it shows the system dialog that lets the user change the settings. Both outcomes are
     * ignored once the user has switched away from GPS.
     */
    public void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(getLocationRequest());
        SettingsClient client = LocationServices.getSettingsClient(getContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.d(TAG, "LocationSettingsResponse success");
                // Checked again because the settings task finishes later, after the user may have
                // chosen manual.
                if (locationAutoBtn.isSelected()) {
                    if (locationCallback != null)
                        fusedLocationClient.removeLocationUpdates(locationCallback);
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            if (locationResult == null) {
                                Log.d(TAG, "locationResult null");
                            } else if (!locationAutoBtn.isSelected()) {
                                Log.d(TAG, "locationAuto no seleccionada");
                            } else {
                                Log.d(TAG, "updateAutoLocation: " + locationResult.getLocations().get(0));
                                updateAutoLocation(locationResult.getLocations().get(0));
                            }
                        }
                    };
                    fusedLocationClient.requestLocationUpdates(getLocationRequest(), locationCallback, null);
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (!locationAutoBtn.isSelected())
                    return;
                // The dialog's result goes to the activity under REQUEST_CHECK_SETTINGS; this
                // fragment does not start updates by itself afterwards, but a later tap on the
                // selected auto button checks the settings again.
                if (e instanceof ResolvableApiException) {
                    try {
                        Log.d(TAG, "LocationSettingsResponse resolvable exception");
                        // Show the dialog that lets the user change the location settings.
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        Log.d(TAG, "LocationSettingsResponse sendIntent exception");
                        // Ignore the error.
                    }
                } else {
                    Log.d(TAG, "LocationSettingsResponse UNresolvable exception");
                }
            }
        });
    }

    /**
     * Tries the cached last location for a quick answer and starts the settings check and live
     * updates in parallel; both paths go through updateAutoLocation and its accuracy filter.
     */
    @SuppressLint("MissingPermission")
    private void fetchLocation() {
        fusedLocationClient.getLastLocation()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // A cached location is used only if the task succeeded, a location exists
                        // and GPS is still selected.
                        if (locationAutoBtn.isSelected() && task.isSuccessful() && task.getResult() != null) {
                            updateAutoLocation(task.getResult());
                        }
                    }
                });

        checkLocationSettings();
    }

    /**
     * Accepts a fix only if it reports accuracy of at most 1000 m: 1500 m or no accuracy is
     * ignored, while 30 m sets the coordinates and type GPS and starts reverse geocoding for the
     * status text. Without a Geocoder the status is just hidden.
     */
    private void updateAutoLocation(Location location) {
        if (!location.hasAccuracy() || location.getAccuracy() > 1000)
            return;

        // Only the option is stored for GPS; the address preference keeps whatever a manual pick
        // last saved.
        PreferencesManager.INSTANCE.edit()
                .putString(PREF_LAST_LOCATION_OPTION_SELECTED, LAST_LOCATION_AUTO)
                .apply();

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        locationType = LocationType.GPS;

        TrackersManager.INSTANCE.trackEvent("gpsLocationSelected", null);

        TextView locationStatusText = rootView.findViewById(R.id.location_status_text);
        View spinner = rootView.findViewById(R.id.gps_progress_spinner);

        if (!Geocoder.isPresent()) {
            Log.d(TAG, "no hay geocoder");
            locationStatusText.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "geocoding...");
            startGeocodingService(location, new AddressResultReceiver(new Handler()));
        }
    }

    /**
     * Sets the coordinates from the stored item's strings with type STORED. Double.valueOf throws
     * on a non-numeric value before any field changes. The address is shown in the item_location
     * row by StoredAddressResultReceiver, or that row is hidden when there is no Geocoder.
     */
    public void loadItemLocation(Item item) {
        latitude = Double.valueOf(item.getLat());
        longitude = Double.valueOf(item.getLong());
        locationType = LocationType.STORED;

        if (!Geocoder.isPresent()) {
            Log.d(TAG, "no hay geocoder");
            rootView.findViewById(R.id.item_location).setVisibility(View.GONE);
        } else {
            Log.d(TAG, "geocoding...");
            Location location = new Location("item");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            startGeocodingService(location, new StoredAddressResultReceiver(new Handler()));
        }
    }

    /**
     * Starts a fresh dictation session into the description field. Any previous recognizer is
     * destroyed first, so only one session holds the microphone. The listener drives the mic
     * button and writes the text. The request asks for free-form speech, partial results and the
     * device's current language.
     */
    private void startSpeechRecognizer() {
        ImageView micButton = rootView.findViewById(R.id.btn_microphone);
        EditText itemDescription = rootView.findViewById(R.id.item_description);

        if (speechRecognizer != null)
            speechRecognizer.destroy();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());

        speechRecognitionListener = new SimpleSpeechRecognitionListener(getActivity(), micButton, itemDescription);
        speechRecognizer.setRecognitionListener(speechRecognitionListener);
        final Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Recognizers expect a BCP 47 style tag, so a Locale string such as en_US becomes en-US.
        String currentLocalString = getCurrentLocaleString().replace('_', '-');
        Log.d(getClass().getSimpleName(), "Recognizer language: " + currentLocalString);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, currentLocalString);
        recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", END_SILENCE_TIME_IN_MILLIS); //silence after speaking before the recording stops
        speechRecognizer.startListening(recognizerIntent);
    }

    /**
     * API 24 and above read the first entry of the locale list; older versions use the single
     * deprecated locale field.
     */
    private String getCurrentLocaleString() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0).toString(); //Android Nougat
        } else {
            return getResources().getConfiguration().locale.toString();
        }
    }

    /**
     * Queues reverse geocoding with the application context; the service sends the address back
     * through the given receiver under the key "result".
     */
    private void startGeocodingService(Location location, ResultReceiver resultReceiver) {
        Intent intent = new Intent(BaseApplication.getContext(), FetchAddressIntentService.class);
        intent.putExtra("receiver", resultReceiver);
        intent.putExtra("location", location);
        FetchAddressIntentService.enqueueWork(BaseApplication.getContext(), intent);
    }

    /**
     * Shows a GPS fix's address in the status line. The Handler built on the main thread makes the
     * callback run there.
     */
    class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The spinner is hidden even when no data comes back, so a failed lookup does not
            // leave it spinning.
            rootView.findViewById(R.id.gps_progress_spinner).setVisibility(View.GONE);
            if (resultData == null) {
                return;
            }

            // Display the address string
            String addressOutput = resultData.getString("result");
            // Skipped when the fragment is detached, because the colour lookup needs a Context; an
            // empty result leaves the status line as it was.
            if (!TextUtils.isEmpty(addressOutput) && getContext() != null) {
                TextView locationStatusText = rootView.findViewById(R.id.location_status_text);
                locationStatusText.setText(addressOutput);
                locationStatusText.setTextColor(ContextCompat.getColor(getContext(), com.miretra.base.R.color.widgets_blue));
                locationStatusText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the saved item's address in the item_location row; unlike the GPS receiver, it leaves
     * the spinner and the status line alone.
     */
    class StoredAddressResultReceiver extends ResultReceiver {

        StoredAddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultData == null) {
                return;
            }

            // Display the address string
            String addressOutput = resultData.getString("result");
            if (!TextUtils.isEmpty(addressOutput) && getContext() != null) {
                TextView locationStatusText = rootView.findViewById(R.id.item_location);
                locationStatusText.setText(addressOutput);
                locationStatusText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the request used for both the settings check and the live updates: high accuracy,
     * updates no more often than every 7000 ms, and only after the device moves at least 50 m.
     */
    private LocationRequest getLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(7000);
        locationRequest.setFastestInterval(7000);
        locationRequest.setSmallestDisplacement(50);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }
}
