/*
 * Wraps an Android SpeechRecognizer that reports back to this object, and forwards speech start,
 * speech end and final result lists to the SpeechListener. The listening flag is set by
 * startListening and cleared by stopListening and destroy. After a result or an error, listenAgain
 * starts a new session only while both listening and continuous are set, so continuous mode keeps
 * listening until the caller stops it. Partial results, sound levels, buffers and other recogniser
 * events are dropped.
 */
package com.honeywell.plugins.ar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

/**
 * Listens through the platform's speech recogniser and tells a {@link SpeechListener} what it
 * heard; in continuous mode it listens again after each result or error.
 */
public class SpeechInput implements RecognitionListener {
    private final SpeechRecognizer recognizer;
    private SpeechListener listener;
    private boolean continuous;
    /**
     * Set by startListening and cleared by stopListening and destroy, so a result or error that
     * arrives after a stop does not restart listening, even in continuous mode.
     */
    private boolean listening;

    public SpeechInput(Context context) {
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);
    }

    public static boolean isRecognitionAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public void setSpeechListener(SpeechListener listener) {
        this.listener = listener;
    }

    public void startListening() {
        listening = true;
        // A new free-form intent is built for each session, including the restarts made by
        // listenAgain.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }

    public void stopListening() {
        listening = false;
        recognizer.stopListening();
    }

    public void destroy() {
        listening = false;
        recognizer.destroy();
    }

    private void listenAgain() {
        if (continuous && listening) {
            startListening();
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        if (listener != null) listener.onBeginningOfSpeech();
    }

    @Override
    public void onEndOfSpeech() {
        if (listener != null) listener.onEndOfSpeech();
    }

    @Override
    public void onResults(Bundle results) {
        if (listener != null) {
            // The list comes straight from the results bundle under the recognition key;
            // listenAgain still runs after it when no listener is set.
            listener.onSpeachRecognition(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
        }
        listenAgain();
    }

    @Override
    public void onError(int error) {
        // The error code is not read; in continuous mode any error just starts a new session.
        listenAgain();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
