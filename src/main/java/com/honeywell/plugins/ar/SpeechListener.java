package com.honeywell.plugins.ar;

import java.util.ArrayList;

/**
 * Receives what {@link SpeechInput} hears.
 */
public interface SpeechListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    /**
     * Gets the recogniser's candidate texts for one utterance, as one list.
     */
    void onSpeachRecognition(ArrayList<String> speechResults);
}
