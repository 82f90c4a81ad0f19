/*
 * Drives a microphone ImageView and an EditText from the Android speech recognizer's callbacks.
 * onReadyForSpeech saves the field's current text, tints the icon and starts a java.util.Timer
 * whose ticks post a color swap to the UI thread. Partial and final results rewrite the field as
 * the saved text plus the top hypothesis. End of speech, errors and final results all go through
 * onStopListening, which cancels the timer, restores the idle tint and clears the flag that
 * isListening reports.
 */
package com.miretra.listeners;

import android.app.Activity;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.miretra.base.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SimpleSpeechRecognitionListener implements RecognitionListener {

    /**
     * The recognizer ranks hypotheses by confidence, so index 0 of the results list is the best
     * guess.
     */
    private final static int MOST_ACCURATE_RESULT_INDEX = 0;

    private static final int NOT_RECORDING_DEFAULT_COLOR = R.color.widgets_blue2;
    private static final int RECORDING_DEFAULT_COLOR_1 = R.color.pink_fluo;
    private static final int RECORDING_DEFAULT_COLOR_2 = R.color.pink;

    /**
     * Delay in milliseconds before the first blink tick; after that, ticks repeat every
     * BLINKING_TIME_PERIOD milliseconds.
     */
    private static final int BLINKING_START_TIME = 10;
    private static final int BLINKING_TIME_PERIOD = 500;

    private Activity mActivity;
    private ImageView mMicrophone;
    private EditText mEditText;

    /**
     * Read by the blink runnable on the UI thread. Once this is false, a tick that was already
     * queued paints the idle color instead of swapping.
     */
    private boolean timerRunning = false;
    private Timer timer;

    private boolean listening = false;
    /**
     * Holds the last blink color and is not reset between sessions. Starting at COLOR_2 means the
     * first tick sets COLOR_1, which matches the color onReadyForSpeech has just applied, so the
     * first visible swap happens on the second tick.
     */
    private int recordingColor = RECORDING_DEFAULT_COLOR_2;

    /**
     * Field contents saved when listening starts. Every result is appended to this snapshot, so
     * later partial results replace earlier ones instead of piling up.
     */
    private String text;

    public SimpleSpeechRecognitionListener(@NonNull Activity activity, ImageView microphone, EditText editText) {
        mActivity = activity;
        mMicrophone = microphone;
        mEditText = editText;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d(getClass().getName(), "Listo para recibir el speech");
        listening = true;
        // Example: the field holds "Hola " and partial results "buen" then "buenos días" arrive.
        // The field shows "Hola buen", then "Hola buenos días".
        text = mEditText.getText().toString();
        setMicrophoneButtonColor(RECORDING_DEFAULT_COLOR_1);
        startBlinking();
        Toast.makeText(mActivity, R.string.MATODZ, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(getClass().getName(), "Empieza el speech");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        Log.d(getClass().getName(), "RMS cambiado");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.d(getClass().getName(), "Buffer recibido");
    }

    @Override
    public void onEndOfSpeech() {
        Log.d(getClass().getName(), "Termina el speech");
        // End of speech and final results can both reach onStopListening in one session. A second
        // call only repeats the same idle settings.
        onStopListening();
    }

    @Override
    public void onError(int error) {
        // getErrorCause turns the numeric code into a name for the log only; every error ends
        // listening in the same way.
        Log.e(getClass().getName(), "Error al reconocer audio - Causa: " + getErrorCause(error));
        onStopListening();
    }

    @Override
    public void onResults(Bundle results) {
        Log.d(getClass().getName(), "Resultado final del speech");

        // Just add the most accurate result to the editText
        ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // The cast is needed because data is a raw ArrayList.
        String actualText = (String) data.get(MOST_ACCURATE_RESULT_INDEX);

        // The trailing space leaves a separator for the next session's snapshot: "Hola " + "buenos
        // días" gives "Hola buenos días ".
        mEditText.setText(text + actualText + " ");
        // Moves the cursor to the end so typing continues after the dictated text.
        mEditText.setSelection(mEditText.getText().length());
        onStopListening();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.d(getClass().getName(), "Resultado parcial del speech");

        // Just add the most accurate result to the editText
        ArrayList data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String actualText = (String) data.get(MOST_ACCURATE_RESULT_INDEX);
        // Partial results get no trailing space; the next partial or final result overwrites this
        // one from the same snapshot.
        mEditText.setText(text + actualText);
        mEditText.setSelection(mEditText.getText().length());
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.d(getClass().getName(), "Evento");
    }

    private void onStopListening() {
        setMicrophoneButtonColor(NOT_RECORDING_DEFAULT_COLOR);
        stopBlinking();
        listening = false;
    }

    /**
     * Timer threads must not touch views, so each tick only posts the runnable through
     * runOnUiThread.
     */
    private void startBlinking() {
        timerRunning = true;
        final Runnable r = new Runnable() {
            public void run() {
                if (timerRunning) {
                    if (recordingColor == RECORDING_DEFAULT_COLOR_2) {
                        setMicrophoneButtonColor(RECORDING_DEFAULT_COLOR_1);
                        recordingColor = RECORDING_DEFAULT_COLOR_1;
                    } else {
                        setMicrophoneButtonColor(RECORDING_DEFAULT_COLOR_2);
                        recordingColor = RECORDING_DEFAULT_COLOR_2;
                    }
                } else {
                    setMicrophoneButtonColor(NOT_RECORDING_DEFAULT_COLOR);
                }
            }
        };

        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {

                mActivity.runOnUiThread(r);

            }
        };
        // A new Timer is created for each session; stopBlinking cancels whichever one this field
        // holds.
        timer = new Timer();
        timer.scheduleAtFixedRate(doAsynchronousTask, BLINKING_START_TIME, BLINKING_TIME_PERIOD);
    }

    private void stopBlinking() {
        if (timer != null) {
            // cancel stops further ticks, and purge drops the cancelled task from the timer's
            // queue.
            timer.cancel();
            timer.purge();
        }
        timerRunning = false;
        setMicrophoneButtonColor(NOT_RECORDING_DEFAULT_COLOR);
    }

    private void setMicrophoneButtonColor(int colorToSet) {
        // colorToSet is a color resource id, resolved against the activity before it is applied as
        // a tint.
        mMicrophone.setColorFilter(ContextCompat.getColor(mActivity, colorToSet));
    }

    public boolean isListening() {
        return listening;
    }

    private String getErrorCause(int error) {
        String errorDescription;
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorDescription = "ERROR_AUDIO";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorDescription = "ERROR_CLIENT";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorDescription = "ERROR_INSUFFICIENT_PERMISSIONS";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorDescription = "ERROR_NETWORK";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorDescription = "ERROR_TIMEOUT";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorDescription = "ERROR_NO_MATCH";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorDescription = "ERROR_RECOGNIZER_BUSY";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorDescription = "ERROR_ERROR_SERVER";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorDescription = "ERROR_SPEECH_TIMEOUT";
                break;
            // Any code not listed above is logged as ERROR_UNKNOWN.
            default:
                errorDescription = "ERROR_UNKNOWN";
                break;
        }
        return errorDescription;
    }
}
