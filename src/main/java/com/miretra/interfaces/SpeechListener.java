/*
 * Receives the EditText that holds the text from a finished speech recognition.
 */
package com.miretra.interfaces;

import android.widget.EditText;

public interface SpeechListener {
    void  onResults(EditText editText);
}
