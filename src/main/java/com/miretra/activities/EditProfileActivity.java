/*
 * Displays the signed-in user's profile, read as JSON from shared preferences and refreshed by
 * update events, and lets the user replace the avatar and the phone number. An avatar change goes
 * through a picture-source dialog, a runtime permission check on API 23 and later, and then a
 * camera or gallery intent. onActivityResult loads the returned file into the avatar view, and
 * loadThumbnail then posts that file base64-encoded to the avatar endpoint. Phone edits are handed
 * to PhoneVerificationManager, and on success the user is requested again from the server.
 * profilePicturePath carries the image file between these steps and is kept in the saved instance
 * state.
 */
package com.miretra.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.miretra.BaseApplication;
import com.miretra.events.UserDataUpdateEvent;
import com.miretra.fragments.PictureUploadOptionsDialog;
import com.miretra.helpers.BitmapLoader;
import com.miretra.home.R;
import com.miretra.interfaces.SelectPicture;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.CameraImageHandler;
import com.miretra.utils.PhoneVerificationManager;
import com.miretra.utils.PreferencesManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Activity that shows the user's profile data and lets the user change the avatar
 * and the phone number
 */

public class EditProfileActivity extends TrackedActivity implements DatePickerDialog.OnDateSetListener, SelectPicture {

    /**
     * Request codes: onActivityResult branches on 1, 2 and 3, and onRequestPermissionsResult
     * branches on 11 and 22, so the codes in each group must differ.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_IMAGE_SELECTION = 2;
    static final int CAM_PERMISSIONS_REQUEST = 11;
    static final int STORAGE_PERMISSIONS_REQUEST = 22;
    static final int PHONE_EDITION_REQUEST = 3;

    /**
     * Path of the image to upload: it is set before the camera launches, as the file the capture
     * is written to, or taken from the gallery result.
     */
    private String profilePicturePath;
    private TextView displayDate;
    private User user;

    /**
     * Birth date parts; bMonth is zero-based like Calendar.MONTH, and all three stay 0 when the
     * user has no date of birth.
     */
    public int bYear = 0;
    public int bMonth = 0;
    public int bDay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending image path so that a camera result can still find its file if the
        // activity was recreated while the camera was open.
        if (savedInstanceState != null) {
            profilePicturePath = savedInstanceState.getString("profilePicturePath");
        }
        setContentView(R.layout.activity_editprofile);
        displayDate = findViewById(R.id.editprofile_editbirth);

        ((ImageView) this.findViewById(R.id.editprofile_changepic)).setImageResource(R.drawable.user_default_avatar);

        this.setListeners();

        SharedPreferences preferences = PreferencesManager.INSTANCE.read();
        Gson gson = new Gson();
        // With no stored user, "{}" yields a User whose fields are unset, which is why
        // loadUserData checks each field for null.
        user = gson.fromJson(preferences.getString("user", "{}"), User.class);
        loadUserData(user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the login manager to refresh the local user data each time the screen comes back to
        // the foreground.
        BaseApplication.getApplication().getLoginManager().updateUserLocalData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("profilePicturePath", profilePicturePath);
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver the event on the main thread, so the handler may
     * touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdate(UserDataUpdateEvent event) {
        loadUserData(event.getUser());
    }

    /**
     * Only non-null fields are written to the views, so a user with missing fields leaves any text
     * that is already shown in place.
     */
    private void loadUserData(User user) {
        this.user = user;
        if (user.getName() != null){
            ((TextView) this.findViewById(R.id.editprofile_editname)).setText(user.getName());
        }
        if (user.getSurname() != null){
            ((TextView) this.findViewById(R.id.editprofile_editname2)).setText(user.getSurname());
        }
        if (user.getBio() != null){
            ((TextView) this.findViewById(R.id.editprofile_editbio)).setText(user.getBio());
        }
        if (user.getPhotoUrl() != null) {
            user.loadUserImage(this.findViewById(R.id.editprofile_changepic));
        }
        setSex(user.getGender());

        // Date of birth set up
        if(user.getDateOfBirth() != null && !user.getDateOfBirth().equals(0L)) {
            Calendar date = Calendar.getInstance();
            date.setTime(new Date(user.getDateOfBirth()));
            bYear = date.get(Calendar.YEAR);
            bMonth = date.get(Calendar.MONTH);
            bDay = date.get(Calendar.DAY_OF_MONTH);
            // Produces text such as "Mar 05, 1990": a zero-padded day, with the month name in the
            // default locale.
            SimpleDateFormat dataFormatThree = new SimpleDateFormat("MMM dd, yyyy");
            dataFormatThree.setTimeZone(TimeZone.getDefault());
            displayDate.setText(dataFormatThree.format(user.getDateOfBirth()));
        }
        if (user.getPhone() != null){
            ((TextView)findViewById(R.id.editprofile_editphone_textview)).setText(user.getPhone());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editprofile, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    /**
     * Stores the picked date and shows it as a short month name followed by the day and the year.
     */
    private void updateDisplay(final int day, final int month, final int year) {
        bDay = day;
        bMonth = month;
        bYear = year;

        Calendar c = Calendar.getInstance();
        // The day is set to 1 before the month so the lenient Calendar cannot roll over. On the
        // 31st, setting February without this step would become March 3 and show the wrong month
        // name.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, bMonth);
        // Gives for example "Feb 5, 1990": the day is not padded here, unlike the format used in
        // loadUserData.
        displayDate.setText(new StringBuilder().append(c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())).append(" ").append(bDay).append(", ").append(bYear));
    }

    private void setListeners() {
        findViewById(R.id.editprofile_layoutphoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPictureUploadOptions();
            }
        });

        findViewById(R.id.editprofile_editphone_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneVerificationManager.getInstance().requestPhoneNumberEdition(EditProfileActivity.this, PHONE_EDITION_REQUEST);
            }
        });

        findViewById(R.id.editprofile_verify_identity_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfileActivity.this,AskVerifyIdentityActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Gender 0 and 1 each map to a string resource; any other value leaves the gender text
     * unchanged.
     */
    protected void setSex(int sex) {
        switch (sex) {
            case 0:
                ((TextView) this.findViewById(R.id.editprofile_gender_text)).setText(com.miretra.base.R.string.MWRVJE);
                break;
            case 1:
                ((TextView) this.findViewById(R.id.editprofile_gender_text)).setText(com.miretra.base.R.string.MLDKA4);
                break;
        }
    }

    /**
     * Starts loading the file scaled to the view's layout-param width and height, then calls
     * updateAvatar right away, so every thumbnail load here also starts an upload.
     */
    private void loadThumbnail(String path, ImageView imageView) {
        final ImageView imageViewToFill = imageView;
        imageViewToFill.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapLoader.INSTANCE.loadBitmapFromFile(
                path,
                imageView,
                this,
                imageViewToFill.getLayoutParams().width,
                imageViewToFill.getLayoutParams().height,
                false
        );
        updateAvatar();
    }

    @Override
    public void showPictureUploadOptions() {
        PictureUploadOptionsDialog dialog = new PictureUploadOptionsDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(),"uploadOptions");
    }

    @Override
    public void uploadPictureFromCamera() {
        // Runtime permissions exist only from API 23; on older versions the permission is granted
        // at install, so the camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAM_PERMISSIONS_REQUEST);
            } else {
                loadPictureFromCamera();
            }
        } else {
            // Run in API < 23 just open the camera
            loadPictureFromCamera();
        }
    }

    /**
     * CameraImageHandler supplies both the target file path and the capture intent. The path is
     * stored before launch because onActivityResult reads the image from it.
     */
    public void loadPictureFromCamera() {
        Intent takePictureIntent;

        try {
            CameraImageHandler imageHandler = new CameraImageHandler(this);
            profilePicturePath = imageHandler.getImagePath();
            Log.d("CAMARA", profilePicturePath);
            takePictureIntent = imageHandler.getPhotoActivityRequest();
            // These extras ask for the front camera; whether they are honoured depends on the
            // camera app.
            takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
            takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } catch (Exception e) {
            Log.d("CAMARA", "ERROR");
            e.printStackTrace();
        }
    }

    @Override
    public void uploadPictureFromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST);
            } else {
                loadPictureFromGallery();
            }
        } else {
            loadPictureFromGallery();
        }
    }

    public void loadPictureFromGallery() {
        Intent takePictureIntent;

        try {
            takePictureIntent = new Intent(Intent.ACTION_PICK);
            takePictureIntent.setType("image/*");
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_SELECTION);
        } catch (Exception e) {
            Log.d("GALERIA", "ERROR");
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for a single permission, so only grantResults[0] is checked; an empty
        // array is treated as denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAM_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPictureFromCamera();
                } else {
                    // Permission denied: only logged
                    Log.e("PostAd", "No se garantizaron los permisos para el manejo de la camara, se sale de la actividad");
                }
                break;
            case STORAGE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPictureFromGallery();
                } else {
                    // Permission denied: only logged
                    Log.e("PostAd", "No se garantizaron los permisos para el acceso a la galería, se sale de la actividad");
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("CAMARA", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and profilePicturePath keeps whatever value it
        // already had.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                ImageView imageView = this.findViewById(R.id.editprofile_changepic);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                this.loadThumbnail(profilePicturePath, imageView);
                Log.d("CAMARA", "onActResult picturePath: " + profilePicturePath);
            } else if (requestCode == REQUEST_IMAGE_SELECTION) {
                ImageView imageView = this.findViewById(R.id.editprofile_changepic);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // If the path cannot be resolved this is null, and updateAvatar then skips the
                // upload.
                profilePicturePath = getPathFromGalleryImage(data.getData());
                this.loadThumbnail(profilePicturePath, imageView);
                Log.d("GALERIA", "onActResult picturePath: " + profilePicturePath);
            } else if (requestCode == PHONE_EDITION_REQUEST){
                // Fetches the current user again to read back the phone number that was just
                // edited.
                RequestBuilder updatePhoneNumber = new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getUserMe(),new PhoneEditionResponseListener(this),new PhoneEditionErrorListener());
                updatePhoneNumber.enqueue();
            }
        }
    }

    /**
     * Reads the MediaStore DATA column of the first row for the URI. Any exception, including a
     * null cursor or an empty result, is caught and gives null. The cursor is closed in every
     * case.
     */
    private String getPathFromGalleryImage(Uri data) {
        String picturePath = null;
        Cursor cursor = null;
        try {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor
            cursor = getContentResolver().query(data, filePathColumn, null, null, null);
            // Move to first row
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
        } catch (Exception e) {
            Log.d("GALERIA", "ERROR al obtener el path");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return picturePath;
    }

    /**
     * Opens an in-app web view with a localized title and the profile-edit page URL.
     */
    public void editProfile() {
        Intent intent = new Intent(this,WebViewActivity.class);
        intent.putExtra("title",this.getString(com.miretra.base.R.string.MAH2NQ));
        intent.putExtra("url", "https://www.marketplace.example/editProfile");
        startActivity(intent);
    }

    /**
     * Uploads the image at profilePicturePath as base64 under "file", with the name "<userID>.jpg"
     * under "filename". For user ID 42 the name is "42.jpg". Nothing is sent when no path is set.
     */
    private void updateAvatar() {
        if (profilePicturePath == null) {
            return;
        }

        String encoded = BitmapLoader.INSTANCE.imageToBase64(profilePicturePath);

        Map<String,String> params = new HashMap<>();

        params.put("file",encoded);
        params.put("filename",user.getUserID()+".jpg");

        RequestBuilder postUserAvatar = new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getUserMeAvatar(),params,new UpdateAvatarResponseListener(this),new UpdateAvatarErrorListener(this));
        postUserAvatar.enqueue();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        updateDisplay(dayOfMonth, monthOfYear, year);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow behaves exactly like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }else if (id == R.id.action_edit) {
            //open the profile edition web page
            editProfile();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the activity only weakly so that a pending request does not keep a closed screen in
     * memory. The snackbar is shown only if the activity is still reachable.
     */
    private static class UpdateAvatarErrorListener implements Response.ErrorListener {
        private final WeakReference<Activity> activityWeakReference;

        UpdateAvatarErrorListener(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.d("PostUserAvatar", "Error: " + volleyError.getMessage());
            if (activityWeakReference.get() == null){
                return;
            }
            // Requires a main_frame_notification view in the activity's layout as the snackbar
            // anchor.
            Snackbar.make(activityWeakReference.get().findViewById(R.id.main_frame_notification), com.miretra.base.R.string.MYSQ1F, Snackbar.LENGTH_SHORT).show();
        }
    }

    private static class UpdateAvatarResponseListener implements Response.Listener<JSONObject> {
        private final WeakReference<Activity> activityWeakReference;

        UpdateAvatarResponseListener(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(JSONObject response) {
            if (activityWeakReference.get() == null){
                return;
            }

            Activity activity = activityWeakReference.get();
            ((BaseApplication)activity.getApplication()).getLoginManager().getUserAndSave();
            Snackbar.make(activityWeakReference.get().findViewById(R.id.main_frame_notification), activity.getString(com.miretra.base.R.string.M4WR7H), Snackbar.LENGTH_SHORT).show();
        }
    }

    private static class PhoneEditionResponseListener implements Response.Listener<JSONObject>{
        private final WeakReference<Activity> activityWeakReference;
        PhoneEditionResponseListener(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }
        @Override
        public void onResponse(JSONObject response) {
            if (activityWeakReference.get() == null){
                return;
            }

            Gson gson = new Gson();
            // The response is parsed back into a User with Gson only to read the updated phone
            // number.
            JsonElement jsonElement = new JsonParser().parse(response.toString());
            User userData =gson.fromJson(jsonElement,User.class);
            Activity activity = activityWeakReference.get();
            ((TextView)activity.findViewById(R.id.editprofile_editphone_textview)).setText(userData.getPhone());

            ((BaseApplication)activity.getApplication()).getLoginManager().getUserAndSave();

        }
    }

    /**
     * Keeps no activity reference, because on failure it only logs the error.
     */
    private static class PhoneEditionErrorListener implements Response.ErrorListener{

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.e(EditProfileActivity.class.getSimpleName(), error);
        }
    }
}
