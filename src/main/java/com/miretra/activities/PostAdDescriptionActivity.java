/*
 * Lets the user write or dictate an ad's description and sends it back to the calling activity as
 * a result. onCreate builds the toolbar and views, fills them from the launching intent through
 * loadView, then wires the buttons in setListeners. The microphone button checks the audio
 * permission and then startSpeechRecognizer, which creates a new SpeechRecognizer for each start
 * and keeps it in speechRecognizers until onDestroy destroys them all. The flags micUsed and
 * pastedText are collected along the way and returned together with the text.
 */
package com.miretra.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.miretra.listeners.PostAdSpeechRecognitionListener;
import com.miretra.models.ImageHolder;
import com.miretra.post.R;
import com.miretra.utils.PhotosPostAdManager;
import com.miretra.views.MonitoringEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class PostAdDescriptionActivity extends TrackedActivity {

    /**
     * Intent extra keys; EXTRA_ITEM_TITLE, EXTRA_ITEM_DESCRIPTION and EXTRA_ITEM_MICUSED are read
     * from the incoming intent, and the description, mic and paste keys are also written into the
     * result intent.
     */
    public static final String EXTRA_ITEM_TITLE = "itemTitle";
    public static final String EXTRA_ITEM_PIC_PATH = "itemPicPath";
    public static final String EXTRA_ITEM_DESCRIPTION = "itemDescription";
    public static final String EXTRA_ITEM_PASTEDTEXT = "pastedText";
    public static final String EXTRA_ITEM_MICUSED = "Mic used";

    private boolean micUsed = false;
    /**
     * Set only by the edit text's paste callback; nothing here resets it, so one paste marks the
     * whole session.
     */
    private boolean pastedText = false;
    /**
     * Read by the blinking-message runnable, so stopIntermittentMessage clears it to make the next
     * toggle leave the message visible.
     */
    private boolean isListening = false; //This boolean is used to recognize if the user is talking
    /**
     * Each microphone start adds a recognizer here, so several can exist at once; all are
     * destroyed and the list is cleared in onDestroy.
     */
    private final List<SpeechRecognizer> speechRecognizers = new ArrayList<>();
    /**
     * Request code for the audio permission, matched again in onRequestPermissionsResult.
     */
    static final int PERMISSION_TO_RECORD_AUDIO = 4;
    private static final int END_SILENCE_TIME_IN_MILLIS = 5000; //Used to determine how many time the microphone will be waiting for talk

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_postad_description);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(com.miretra.base.R.string.M9K7VK);

        MonitoringEditText editText = findViewById(R.id.description_edit_text);
        // Only onPaste records anything; cut and copy are ignored.
        editText.setListener(new MonitoringEditText.MonitoringEditTextListener() {
            @Override
            public void onPaste() {
                pastedText = true;
            }

            @Override
            public void onCut() {

            }

            @Override
            public void onCopy() {

            }
        });

        // The toolbar's own next button is hidden because the bottom btn_next, shown just below,
        // is the one wired to return the description.
        toolbar.findViewById(R.id.btn_toolbar_prev).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.btn_toolbar_next).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_next).setVisibility(View.VISIBLE);

        ((Button) findViewById(R.id.btn_next)).setText(com.miretra.base.R.string.MINS6G);

        // The views must be filled before setListeners runs, so a prefilled description is already
        // in place when the buttons can be used.
        loadView(getIntent());
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // Each recognizer holds its own connection to the recognition service, so every one
        // created by startSpeechRecognizer is released here before the activity goes away.
        for (SpeechRecognizer recognizer : speechRecognizers) {
            recognizer.destroy();
        }
        speechRecognizers.clear();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The toolbar shows its own title in toolbar_title, so the action bar's default title and
        // home and up controls are switched off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        return true;
    }

    private void loadView(Intent intent){
        //Load photo
        List<ImageHolder> images = PhotosPostAdManager.getInstance().getImages();
        // The preview always uses the first image from the shared PhotosPostAdManager; a null or
        // empty list falls back to the noimage drawable.
        if (images != null && !images.isEmpty()){
            ImageHolder imageHolder = images.get(0);
            imageHolder.loadImageView(((ImageView) findViewById(R.id.item_pic)));
        } else {
            ((ImageView) findViewById(R.id.item_pic)).setImageResource(R.drawable.noimage);
        }

        //Set title
        String title = intent.getStringExtra(EXTRA_ITEM_TITLE);
        // An empty or missing title leaves whatever item_title already shows from the layout.
        if (!TextUtils.isEmpty(title)){
            TextView textView = (TextView) findViewById(R.id.item_title);
            textView.setText(title);
        }

        if(getIntent().hasExtra(EXTRA_ITEM_DESCRIPTION)){
            EditText editText = (EditText) findViewById(R.id.description_edit_text);
            editText.setText(getIntent().getStringExtra(EXTRA_ITEM_DESCRIPTION));
            // Moves the cursor to the end of the prefilled text so dictated or typed text
            // continues after it.
            editText.setSelection(editText.length());
        }

        if(getIntent().hasExtra(EXTRA_ITEM_MICUSED)){
            micUsed = getIntent().getBooleanExtra(EXTRA_ITEM_MICUSED,false);
        }

    }

    //Method that attach listeners to the different views
    private void setListeners(){
        //Set listeners
        findViewById(R.id.btn_microphone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the permission check, so the flag stays true even when the permission
                // is then denied.
                micUsed = true;
                // Before Android M audio permission is granted at install time, so recognition
                // starts at once; from M on it must be checked at runtime and requested if
                // missing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    startSpeechRecognizer();
                } else {
                    if (ContextCompat.checkSelfPermission(PostAdDescriptionActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        startSpeechRecognizer();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_TO_RECORD_AUDIO);
                    }
                }
            }
        });

        findViewById(R.id.btn_delete_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.description_edit_text)).setText("");
            }
        });

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnWithDescription();
            }
        });

        //Toolbar listeners
        findViewById(R.id.btn_toolbar_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });

        findViewById(R.id.btn_toolbar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });
    }

    //Method that returns to the calling activity with the current description
    private void returnWithDescription(){
        Intent intent = new Intent();
        // Any non-empty text, including whitespace only, counts; with empty text the result is
        // RESULT_CANCELED and none of the extras, including the mic and paste flags, are sent.
        if (!TextUtils.isEmpty(((EditText) findViewById(R.id.description_edit_text)).getText().toString())) {
            intent.putExtra(EXTRA_ITEM_DESCRIPTION, ((EditText) findViewById(R.id.description_edit_text)).getText().toString());
            intent.putExtra(EXTRA_ITEM_MICUSED, micUsed);
            intent.putExtra(EXTRA_ITEM_PASTEDTEXT, pastedText);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }

        hideKeyboard();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        switch (requestCode) {
            case PERMISSION_TO_RECORD_AUDIO:
                // An empty grantResults array means the request was interrupted; only an explicit
                // grant starts recognition, and a denial leaves the screen unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSpeechRecognizer();
                }
                break;
            default:
                break;
        }
    }


    private void startSpeechRecognizer(){
        // The recognizer gets a listener holding this activity, so recognition callbacks can
        // update this screen.
        SpeechRecognizer sr = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizers.add(sr);
        sr.setRecognitionListener(new PostAdSpeechRecognitionListener(PostAdDescriptionActivity.this));
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true); //This parameter returns the partial result of speech recognition

        // Locale.toString() gives the underscore form, for example "en_US", so it is turned into
        // the hyphenated tag form, for example "en-US".
        String language = getCurrentLocaleString().replace('_', '-');

        Log.d(this.getClass().getSimpleName(), "Recognizer language: "+ language);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, PostAdDescriptionActivity.END_SILENCE_TIME_IN_MILLIS);  //This parameter determines how many time the microphone will be waiting for talk
        sr.startListening(intent);
    }

    /**
     * From Android N the configuration holds a LocaleList and its first entry is used; on older
     * versions the single deprecated locale field is read, giving the same underscore form such as
     * "en_US".
     */
    public String getCurrentLocaleString() {
        String currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = getResources().getConfiguration().getLocales().get(0).toString();
        } else{
            currentLocale = getResources().getConfiguration().locale.toString();
        }
        return currentLocale;
    }

    /**
     * Takes a color resource id, not a color value; it is resolved through ContextCompat before
     * being applied as a filter.
     */
    public void setMicrophoneButtonColor(int color) {
        ImageView mic = findViewById(R.id.icon_microphone);
        mic.setColorFilter(ContextCompat.getColor(this, color));
    }

    /**
     * The message blinks by toggling visibility every 800 ms after a 10 ms delay, for example
     * visible at 10 ms, hidden at 810 ms, visible again at 1610 ms. TimerTask runs on the timer's
     * background thread, so the toggle is posted to the UI thread through runOnUiThread. The
     * caller owns the Timer and must pass the same one to stopIntermittentMessage.
     */
    public void startIntermittentMessage(final Activity activity, Timer timer){
        isListening = true;
        final TextView microphone_message = findViewById(R.id.microphone_message);
        microphone_message.setVisibility(View.INVISIBLE);
        microphone_message.setText(com.miretra.base.R.string.MATODZ);
        microphone_message.setTextColor(ContextCompat.getColor(this, com.miretra.base.R.color.pink_fluo));
        final Runnable microphoneMessageRunnable = new Runnable() {
            @Override public void run() {
                // Hides only while listening; once isListening is false any toggle that still runs
                // shows the message instead.
                if (microphone_message.getVisibility() == View.VISIBLE && isListening) {
                    microphone_message.setVisibility(View.INVISIBLE);
                } else {
                    microphone_message.setVisibility(View.VISIBLE);
                }
            }
        };
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(microphoneMessageRunnable);
            }
        }, 10, 800);
    }

    public void stopIntermittentMessage(Timer timer){
        // A cancelled java.util.Timer cannot schedule new tasks, so each new blinking session
        // needs a fresh Timer.
        timer.cancel();
        isListening = false;
        TextView microphone_message = findViewById(R.id.microphone_message);
        microphone_message.setVisibility(View.INVISIBLE);
        microphone_message.setTextColor(ContextCompat.getColor(this, com.miretra.base.R.color.widgets_blue2));
        microphone_message.setText(com.miretra.base.R.string.MRBHNJ);
        microphone_message.setVisibility(View.VISIBLE);
    }

}
