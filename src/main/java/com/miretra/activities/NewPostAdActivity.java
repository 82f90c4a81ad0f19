/*
 * Runs a camera-based ad posting flow. It gets camera and storage permissions, shows a camera
 * fragment, and posts the captured photo as a base64 field to the items endpoint. Control passes
 * from the permission request through onRequestPermissionsResult to onPostResume, which reads the
 * pendingCameraAfterPermissions flag and calls directPostFromCamera; the CameraHandler callbacks
 * then report capture results. A capture by a logged-out user goes through login and relaunches
 * this activity with the picture path, and onCreate posts it without the camera. Outcomes are sent
 * as ItemPublishedEvent on the EventBus, and a congrats fragment is shown while the request runs.
 */
package com.miretra.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.events.ItemPublishedEvent;
import com.miretra.fragments.CustomCamLegacyFragment;
import com.miretra.fragments.LoadingProgressDialog;
import com.miretra.fragments.PostAdCongratsFragment;
import com.miretra.fragments.PostOnboardFragment;
import com.miretra.helpers.BitmapLoader;
import com.miretra.interfaces.CameraHandler;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.CameraImageHandler;
import com.miretra.utils.PreferencesManager;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class NewPostAdActivity extends TrackedActivity implements CameraHandler {
    /**
     * The picture-path extra means a photo already exists and goes straight to posting. The
     * just-registered extra is set on the relaunch after login. The onboarding extra makes the
     * onboarding screen show before the camera.
     */
    public static final String BUNDLE_PICTURE_PATH = "picturePath";
    public static final String BUNDLE_JUST_REGISTERED = "justRegistered";
    public static final String BUNDLE_ONBOARDING_LAUNCH = "onboardingLaunch";
    public static final String BUNDLE_POST_ID = "postId";
    private LoadingProgressDialog mConnectionProgressDialog;
    private OrientationEventListener orientationEventListener;
    /**
     * Created once with the activity and reused by showCongratsScreen, which replaces it into the
     * congrats frame.
     */
    private PostAdCongratsFragment mCongratsFragment = new PostAdCongratsFragment();
    private final static int MY_PERMISSIONS_REQUEST_CAMERA = 123;
    public static final int NAV_BUTTONS_BOTTOM_PADDING_DP = 55;

    /**
     * Set when camera and storage access are known to be granted; onPostResume consumes it once
     * and opens the camera, since the permission result arrives before the activity resumes.
     */
    private boolean pendingCameraAfterPermissions = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window may draw beyond the screen's system bars from
        // the start; showCongratsScreen and showOnboardScreen later make the system UI visible
        // again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_postad);

        // Shows a rotation hint while the device is held sideways.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                Log.d("angle", String.valueOf(orientation));

                // The listener reports degrees 0 to 359, or -1 when the angle is unknown. For
                // example, 90 falls in the 45 to 135 band: the hint is rotated 270 and shifted 170
                // to the right. A reading of 270 falls in the 225 to 315 band: it is rotated 90
                // and shifted 160 to the left.
                if (orientation > 45 && orientation < 135) {
                    View rotationAdvice = NewPostAdActivity.this.findViewById(R.id.rotation_advice);
                    if (rotationAdvice != null) {
                        rotationAdvice.setTranslationX(170);
                        rotationAdvice.setRotation(270);
                        rotationAdvice.setVisibility(View.VISIBLE);
                    }
                }else if (orientation > 225 && orientation < 315) {
                    View rotationAdvice = NewPostAdActivity.this.findViewById(R.id.rotation_advice);
                    if (rotationAdvice != null) {
                        rotationAdvice.setTranslationX(-160);
                        rotationAdvice.setRotation(90);
                        rotationAdvice.setVisibility(View.VISIBLE);
                    }
                } else if (orientation > 0){
                    View rotationAdvice = NewPostAdActivity.this.findViewById(R.id.rotation_advice);
                    if (rotationAdvice != null) {
                        rotationAdvice.setVisibility(View.GONE) ;
                    }
                }
            }
        };

        Intent intent = getIntent();
        // Handle bundle initialization.
        if (intent == null || !intent.hasExtra(BUNDLE_PICTURE_PATH) ) {
            // Permissions are requested at once if there is no intent, if the API is below 23, or
            // if the intent lacks the onboarding extra. An onboarding launch on API 23 or later
            // waits for the onboarding screen's StartSellingEvent, which calls
            // requestCameraPermissions.
            if (intent == null || Build.VERSION.SDK_INT>= 23  && intent == null || Build.VERSION.SDK_INT>= 23 && !intent.hasExtra(BUNDLE_ONBOARDING_LAUNCH) || Build.VERSION.SDK_INT < 23) {
                requestCameraPermissions();
            }
        }
        else {
            // Reached when the relaunch after login carries the picture path, so posting starts
            // without showing the camera.
            prepareAndSendPostCreationRequest( intent.getExtras().getString(BUNDLE_PICTURE_PATH) );
        }
    }
    @Override
    protected void onPause() {
        super.onPause();

        // The listener is disabled here and enabled again in onPostResume, so sensor updates
        // arrive only while the screen is in front.
        orientationEventListener.disable();
        View rotationAdvice = NewPostAdActivity.this.findViewById(R.id.rotation_advice);
        if (rotationAdvice != null) {
            rotationAdvice.setVisibility(View.GONE);
        }
    }

    public void requestCameraPermissions() {
        // The runtime check applies only from API 23. Below that, or when both permissions are
        // already granted, the flag alone hands the camera start to onPostResume.
        if (Build.VERSION.SDK_INT >= 23 &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA },
                    MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            pendingCameraAfterPermissions = true;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        orientationEventListener.enable();

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(BUNDLE_ONBOARDING_LAUNCH)
                && (!pendingCameraAfterPermissions || Build.VERSION.SDK_INT < 23)) {
            showOnboardScreen();
        }
        if (pendingCameraAfterPermissions) {
            pendingCameraAfterPermissions = false;
            directPostFromCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    pendingCameraAfterPermissions = true;
                }
                else {
                    Log.e("PostAd", "No se garantizaron los permisos para el manejo de la camara, se sale de la actividad.");
                    finish();
                }
                return;
            }
        }
    }

    public void directPostFromCamera() {
        // Two levels of failure: if the photo-path bundle or the transaction fails, the activity
        // finishes. If building the image handler or fragment fails, the error is only logged and
        // the activity stays open with no camera.
        try {
            // Create our own image file handler.
            CameraImageHandler imageHandler = new CameraImageHandler(this);

            Fragment cameraLollipopFragment= getCameraFragment();

            try {
                // Add bundle extras with file path.
                Bundle bundle = imageHandler.getPhotoPathBundle();
                // The onboarding flag is passed on to the camera fragment in its arguments.
                if ( getIntent() != null && getIntent().hasExtra(BUNDLE_ONBOARDING_LAUNCH) ) {
                    bundle.putBoolean(BUNDLE_ONBOARDING_LAUNCH, true);
                }
                cameraLollipopFragment.setArguments(bundle);
                // Attach the fragment to the activity and commit.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_frame, cameraLollipopFragment, "Camera")
                        .commit();
            }
            catch ( Exception e ) {
                e.printStackTrace();
                Log.e(getClass().getName(), "No se pudo crear el archivo para la foto");
                finish();
            }
        }
        catch ( Exception e ) {
            // The image handler or the camera fragment could not be created.
            Log.e(getClass().getName(), "ERROR");
            e.printStackTrace();
        }
    }

    private Fragment getCameraFragment() {
        return new CustomCamLegacyFragment();
    }

    @Override
    public String getCameraIdBundleString() {
        return "useCamera";
    }


    @Override
    public void onPrecaptureSuccess() {
        // Stops the rotation hint once capture begins; retake turns the listener back on.
        orientationEventListener.disable();
        View rotationAdvice = NewPostAdActivity.this.findViewById(R.id.rotation_advice);
        if (rotationAdvice != null) {
            rotationAdvice.setVisibility(View.GONE);
        }
    }


    @Override
    public void onShowLoadingProgress() {
        // The null check means repeated calls show one dialog; sendPostCreationRequest dismisses
        // it later.
        if (mConnectionProgressDialog == null) {
            mConnectionProgressDialog = LoadingProgressDialog.show(this, null, null, true, false);
            mConnectionProgressDialog.setCancelable(false);
            mConnectionProgressDialog.show();
        }
    }

    @Override
    public void onCaptureSuccess(final String picturePath) {

        if (!TextUtils.isEmpty(picturePath)) {
            Log.e("Camara", "todo piola, path: " + picturePath);
        }
        else {
            Log.e("Camara", "no pude recuperar el filePath");
        }



        // Runs after a later login. It relaunches this activity with the picture path and the
        // just-registered flag, so onCreate resumes posting with that photo.
        final OnLoginCompletedCallback callback = new OnLoginCompletedCallback() {
            @Override
            public void call(final Context applicationContext) {
                final Intent createNewPostIntent = new Intent(NewPostAdActivity.this, NewPostAdActivity.class);
                createNewPostIntent.putExtra(BUNDLE_PICTURE_PATH, picturePath);
                createNewPostIntent.putExtra(BUNDLE_JUST_REGISTERED, true);
                NewPostAdActivity.this.startActivity(createNewPostIntent);
            }
        };

        // A logged-out user is sent to login and this instance finishes; the stored callback
        // carries the photo forward.
        if (!((BaseApplication)getApplication()).getLoginManager().isUserLogged()) {
            ((BaseApplication)getApplication()).getLoginManager().setOnLoginCompletedCallback(callback);
            startActivity(new Intent(this, MiretraLoginActivity.class));
            finish();
        }
        else {
            prepareAndSendPostCreationRequest(picturePath);
        }

    }

    @Override
    public void onCaptureFailed() {
        Log.e("Camara", "Error");
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void retake(Fragment cameraFragment) {
        Log.d("Camara", "Retake");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Detaching and re-attaching the same fragment rebuilds its view, which restarts the
        // camera preview without creating a new fragment.
        fragmentTransaction.detach(cameraFragment);
        fragmentTransaction.attach(cameraFragment);
        fragmentTransaction.commit();

        orientationEventListener.enable();
    }

    @Override
    public void switchCamera(boolean useCamera) {
        Log.d("Camara", "SwitchCamera");

        // Create our own image file handler.
        try {
            // Each switch builds a new camera fragment, with a fresh photo-path bundle and the
            // chosen camera flag, and replaces the current one.
            CameraImageHandler imageHandler = new CameraImageHandler(this);

            Fragment cameraFragment = getCameraFragment();

            // Select the Camera
            try {
                Bundle bundle = imageHandler.getPhotoPathBundle();
                bundle.putBoolean(getCameraIdBundleString(), useCamera);
                if ( getIntent() != null && getIntent().hasExtra(BUNDLE_ONBOARDING_LAUNCH) ) {
                    bundle.putBoolean(BUNDLE_ONBOARDING_LAUNCH, true);
                }
                cameraFragment.setArguments(bundle);
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e(getClass().getName(), "No se pudo crear el archivo para la foto");
                finish();
                // Returns after finishing so no fragment transaction is started on a closing
                // activity.
                return;
            }

            // Attach the fragment to the activity and commit.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.camera_frame, cameraFragment, "Camera")
                    .commit();
        }
        catch (Exception e) {
            Log.e(getClass().getName(), "ERROR");
            e.printStackTrace();
        }
    }


    private void prepareAndSendPostCreationRequest(String picturePath) {

        Map<String, String> params = new HashMap<>();

        SharedPreferences preferences = PreferencesManager.INSTANCE.read();

        // The escrow preference only adds the "stripeEnabled" field; when it is false or missing,
        // the field is left out rather than sent as false.
        if ( preferences.getBoolean("EscrowVisibility", false) == true ) {
            // Se debe infromar en la creación del item si va a usar el Escrow.
            params.put("stripeEnabled", "true");
        }


        // First, we will load the image to attach as a parameter to the request, since it could be a heavy operation.
        new AsyncTask<Map<String, String>, Void, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground(Map<String, String>... params) {
                return attachImageToPostParams(params[0]);
            }

            @Override
            protected void onPostExecute(Map<String, String> completeParams) {
                sendPostCreationRequest(completeParams);
            }

            public Map<String, String> attachImageToPostParams(Map<String, String> params) {
                params.put("image1", BitmapLoader.INSTANCE.imageToBase64(picturePath));
                return params;
            }
        }.execute(params);

    }

    private void sendPostCreationRequest(Map<String, String> params) {
        RequestBuilder requestBuilder = new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getItemsUrl(), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String itemId = null;
                try {
                    // If the reply has no "id", the JSONException is caught, itemId stays null and
                    // no ItemPublishedEvent is posted on success.
                    itemId = response.getString("id");

                    EventBus.getDefault().post(new ItemPublishedEvent(itemId));
                    Log.e("postad", "Item publicado con id " + itemId);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                Bundle fbParams = new Bundle();
                fbParams.putInt("fb_success", 1);
                fbParams.putString("fb_content_id", itemId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No need to display the error to the user, returned null.
                Log.e("postad", "Error al tratar de publicar item");
                // A null item id tells subscribers the publish failed.
                EventBus.getDefault().post(new ItemPublishedEvent(null));
                NewPostAdActivity.this.finish();
            }
        });

        try {
            // Any exception from dismissing is only logged so the flow continues, including when
            // no progress dialog was ever shown.
            mConnectionProgressDialog.dismiss();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        // Congrats appears before the request is queued, so that its fragment is listening when
        // the server answers; a later error still finishes the activity.
        showCongratsScreen();
        requestBuilder.enqueue();
    }

    private String getDefaultGeoGoogle() {
        return "";
    }

    private void showCongratsScreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        Bundle bundle = new Bundle();
        try {
            mCongratsFragment.setArguments(bundle);
            // commitAllowingStateLoss lets the transaction go through even after the activity has
            // saved its state, for example when it went to the background while the image was
            // being encoded; the catch covers any remaining IllegalStateException.
            getSupportFragmentManager().beginTransaction().replace(R.id.congrats_frame, mCongratsFragment, "Congrats").commitAllowingStateLoss();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void showOnboardScreen() {
        // Makes the system bars visible again before the onboarding fragment fills its frame.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        PostOnboardFragment onBoardingFragment = new PostOnboardFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.onboard_frame, onBoardingFragment, "Onboard").commit();
    }

    public void showThankYouScreen(@Nullable final String itemId) {
        // Only closes the activity; the item id is not used.
        finish();
    }

    @Subscribe
    public void onEvent(PostOnboardFragment.StartSellingEvent event) {
        // The onboarding path's way into the camera flow: permissions are requested here, and
        // onPostResume then opens the camera.
        requestCameraPermissions();
    }
}
