/*
 * Drives voice search for either an AppCompat SearchView, or an EditText paired with a
 * SpeechListener; the constructor used decides which target is set. When the recognizer is ready,
 * the listener focuses the target, shows a toast and starts blinking the microphone. The blink
 * alternates two colors from a Timer thread, with each change posted back to the UI thread. End of
 * speech, an error or a final result stops the blink and sets the not-recording color. Partial
 * results overwrite the target's text, while a final result submits the SearchView query or hands
 * the EditText to the listener.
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
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.miretra.base.R;
import com.miretra.interfaces.SpeechListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listener usado en la aplicacion para el reconocimiento de voz.
 *
 */
public class SearchViewSpeechRecognitionListener implements RecognitionListener {

    /**
     * Time between color changes while listening, so one full pink_fluo and pink cycle takes 1000
     * ms.
     */
    private static final int BLINKING_TIME_PERIOD = 500; // ms
    /**
     * Delay before the first color change.
     */
    private static final int BLINKING_START_TIME = 10; // ms
    private static final int NOT_RECORDING_DEFAULT_COLOR = R.color.light_gray;
    private static final int RECORDING_DEFAULT_COLOR_1 = R.color.pink_fluo;
    private static final int RECORDING_DEFAULT_COLOR_2 = R.color.pink;

    /**
     * Recognizers rank their hypotheses with the best first, so index 0 is taken.
     */
    private static final int MOST_ACCURATE_RESULT_INDEX = 0; // A menor indice mas alto esta en la lista

    /**
     * Read by the blinking runnable; when false, the next tick paints the not-recording color
     * instead of switching colors.
     */
    private boolean timerRunning;
    /**
     * True from onReadyForSpeech until onStopListening; exposed through isListening.
     */
    private boolean listening;
    /**
     * Color applied by the last blink tick; it starts at the second color, so the first tick on a
     * new instance switches to the first color.
     */
    private int recordingColor;
    /**
     * Created again in each startBlinking call, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    private Timer timer;

    private ImageView mMicrophone;

    /**
     * The first constructor sets only searchView and the second sets only editText, so the
     * callbacks use whichever target is not null.
     */
    @Nullable private SearchView searchView;
    @Nullable private SpeechListener speechListener;
    @Nullable private EditText editText;
    private Activity mActivity;

    /**
     * Targets a SearchView; results are written with setQuery, and no SpeechListener is set.
     */
    public SearchViewSpeechRecognitionListener(Activity activity, ImageView microphoneImageView,
                                               @NonNull SearchView searchView) {
        timerRunning = false;
        listening = false;
        recordingColor = RECORDING_DEFAULT_COLOR_2;
        this.mActivity = activity;
        this.mMicrophone = microphoneImageView;
        this.searchView = searchView;
    }

    /**
     * Targets an EditText; speechListener receives the field after a final result.
     */
    public SearchViewSpeechRecognitionListener(Activity activity, ImageView microphoneImageView,
                                               @NonNull EditText searchView, @NonNull SpeechListener speechListener) {
        timerRunning = false;
        listening = false;
        recordingColor = RECORDING_DEFAULT_COLOR_2;
        this.mActivity = activity;
        this.mMicrophone = microphoneImageView;
        this.editText = searchView;
        this.speechListener = speechListener;
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        Log.d(getClass().getName(), "Listo para recibir el speech");
        listening = true;
        if (searchView != null) {
            searchView.setFocusable(true);
            searchView.requestFocusFromTouch();
        } else if (editText != null) {
            editText.setFocusable(true);
            editText.requestFocusFromTouch();
        }
        // Paints the first recording color at once; on a new instance the first tick 10 ms later
        // keeps that color, and after that the color changes every 500 ms.
        setMicrophoneButtonColor(RECORDING_DEFAULT_COLOR_1);
        startBlinking();
        Toast.makeText(mActivity, R.string.MATODZ, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(getClass().getName(), "Empieza el speech");
    }

    @Override
    public void onEndOfSpeech() {
        Log.d(getClass().getName(), "Termina el speech");
        // Blinking stops as soon as speech ends, without waiting for onResults.
        onStopListening();
    }

    @Override
    public void onError(int errorCode) {
        // Only the error name is logged; the UI goes back to the not-recording state without a
        // message.
        Log.e(getClass().getName(), "Error al reconocer audio - Causa: " + getErrorCause(errorCode));
        onStopListening();
    }

    @Override
    public void onResults(Bundle bundle) {
        Log.d(getClass().getName(), "Resultado final del speech");
        List<String> resultsList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String result = resultsList.get(MOST_ACCURATE_RESULT_INDEX);
        // Listening stops before the text is applied, so isListening already returns false if
        // setQuery triggers a submit.
        onStopListening();
        if (searchView != null) {
            // Passing true submits the query, whereas partial results only update the text.
            searchView.setQuery(result, true);
        } else if (editText != null) {
            editText.setText(result);
            speechListener.onResults(editText);
        }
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
    public void onPartialResults(Bundle bundle) {
        Log.d(getClass().getName(), "Resultado parcial del speech");
        List<String> resultsList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String result = resultsList.get(MOST_ACCURATE_RESULT_INDEX);
        if (searchView != null) {
            // Passing false only shows the partial text without submitting it.
            searchView.setQuery(result, false);
        } else {
            editText.setText(result);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle bundle) {
        Log.d(getClass().getName(), "Evento");
    }

    /**
     * The runnable switches between the two recording colors on each tick while timerRunning is
     * true. The TimerTask runs on the Timer's background thread, so it posts the runnable to the
     * UI thread, where views can be changed. Example: on a new instance, ticks at 10, 510 and 1010
     * ms set pink_fluo, pink and pink_fluo.
     */
    private void startBlinking() {
        final Runnable runnable = new Runnable() {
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
        // Set before scheduling, so the first tick switches colors instead of resetting to the
        // not-recording color.
        timerRunning = true;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(runnable);
            }
        };
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, BLINKING_START_TIME, BLINKING_TIME_PERIOD);
    }

    /**
     * cancel stops future ticks and purge removes them from the Timer's queue. A runnable already
     * posted to the UI thread can still run, and because timerRunning is false by then, it paints
     * the not-recording color.
     */
    private void stopBlinking() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timerRunning = false;
        setMicrophoneButtonColor(NOT_RECORDING_DEFAULT_COLOR);
    }

    /**
     * Called on end of speech, on error and on a final result, so it can run twice in one session;
     * calling cancel on a Timer that is already cancelled does nothing.
     */
    private void onStopListening() {
        stopBlinking();
        setMicrophoneButtonColor(NOT_RECORDING_DEFAULT_COLOR);
        listening = false;
    }

    /**
     * Resolves the color resource against the activity and applies it as a color filter on the
     * microphone image.
     */
    private void setMicrophoneButtonColor(int colorId) {
        mMicrophone.setColorFilter(ContextCompat.getColor(mActivity, colorId));
    }

    public boolean isListening() {
        return listening;
    }

    // Traduce el codigo de error del reconocedor a un texto legible para el log
    private String getErrorCause(int errorCode) {
        String errorCause;
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorCause = "ERROR_AUDIO";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorCause = "ERROR_CLIENT";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorCause = "ERROR_SPEECH_TIMEOUT";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorCause = "ERROR_INSUFFICIENT_PERMISSIONS";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                // A network timeout is logged as ERROR_TIMEOUT instead of its constant's name.
                errorCause = "ERROR_TIMEOUT";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorCause = "ERROR_NO_MATCH";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorCause = "ERROR_RECOGNIZER_BUSY";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorCause = "ERROR_ERROR_SERVER";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorCause = "ERROR_NETWORK";
                break;
            // Any code not listed above is logged as ERROR_UNKNOWN.
            default:
                errorCause = "ERROR_UNKNOWN";
        }
        return errorCause;
    }
}
