/*
 * Speech recognition callbacks that write dictated text into the description EditText of the
 * post-ad activity. When the recognizer becomes ready, the listener saves the field's current
 * text, starts the activity's intermittent message on a shared Timer and recolors the microphone.
 * Partial and final results are each appended to that saved text, so each new partial replaces the
 * previous one instead of piling up. A final result or an error stops the message and restores the
 * idle microphone color.
 */
package com.miretra.listeners;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.miretra.activities.PostAdDescriptionActivity;
import com.miretra.post.R;

import java.util.List;
import java.util.Timer;

/**
 * Listener usado en la aplicacion para el reconocimiento de speech. 
 */
@Deprecated
public class PostAdSpeechRecognitionListener implements RecognitionListener {
    
    /**
     * Recognizers rank their hypotheses with the best first, so index 0 is the most likely
     * transcription.
     */
    private static final int MOST_ACCURATE_RESULT_INDEX = 0; // A menor indice mas alto esta en la lista
 
    /**
     * The same Timer is passed to the activity both to start and to stop the intermittent message.
     */
    private Timer timer = new Timer();
    private PostAdDescriptionActivity mActivity;
    /**
     * Text that was in the description field when listening began; every result is appended to
     * this saved value.
     */
    private String text;

    public PostAdSpeechRecognitionListener(PostAdDescriptionActivity mapActivity){
        mActivity = mapActivity;
    }
    
    @Override
    public void onReadyForSpeech(Bundle bundle) {
        Log.d(getClass().getName(), "Listo para recibir el speech");
        if(mActivity != null){
            text = ((EditText)mActivity.findViewById(R.id.description_edit_text)).getText().toString();
            mActivity.startIntermittentMessage(mActivity, timer);
            mActivity.setMicrophoneButtonColor(com.miretra.base.R.color.pink_fluo);
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(getClass().getName(), "Empieza el speech");
    }

    @Override
    public void onRmsChanged(float v) {
        // Nada
    }

    @Override
    public void onBufferReceived(byte[] bytes) {
        // Nada
    }

    @Override
    public void onEndOfSpeech() {
        Log.d(getClass().getName(), "Termina el speech");
    }

    @Override
    public void onError(int i) {
        Log.e(getClass().getName(), "Error al reconocer audio");
        mActivity.stopIntermittentMessage(timer);
        mActivity.setMicrophoneButtonColor(com.miretra.base.R.color.widgets_blue2);
        String toastText = mActivity.getString(com.miretra.base.R.string.MPA35N);
        Toast.makeText(mActivity, toastText, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResults(Bundle bundle) {
        Log.d(getClass().getName(), "Resultado final del speech");
        List<String> resultsList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // The trailing space separates the next dictation. Example: an empty field plus the result
        // "red bike" becomes "red bike "; the next session saves "red bike ", and the result
        // "cheap" gives "red bike cheap ".
        String result = resultsList.get(MOST_ACCURATE_RESULT_INDEX) + " ";
        EditText editText  = (EditText)mActivity.findViewById(R.id.description_edit_text);
        editText.setText(text + result);
        // Moves the cursor to the end so that typing continues after the dictated text.
        editText.setSelection(editText.getText().length());
        mActivity.stopIntermittentMessage(timer);
        mActivity.setMicrophoneButtonColor(com.miretra.base.R.color.widgets_blue2);
    }

    @Override
    public void onPartialResults(Bundle bundle) {
        Log.d(getClass().getName(), "Resultado parcial del speech");
        List<String> resultsList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Partial results get no trailing space; the final result adds it once.
        String result = resultsList.get(MOST_ACCURATE_RESULT_INDEX);
        EditText editText  = (EditText)mActivity.findViewById(R.id.description_edit_text);
        editText.setText(text + result);
        editText.setSelection(editText.getText().length());
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
        // Nada
    }
}
