/*
 * Callbacks a speech adapter sends its client: start, success, failure with an error kind and
 * optional message, and partial or final recognized text.
 */
package com.qualavik.mylittlepet.voice;

import java.util.ArrayList;

public interface SpeechAdapterListener {
    public enum SpeechError { Success, Unknown, Network, Timeout, Device, Permission, NoMatch };
    void onRecordStarted();
    void onRecordSucceeded();
    void onFailed(SpeechError errorCode, String errorMessage);
    void onPartialRecognizedStrings(ArrayList<String> result);
    void onResultRecognizedStrings(ArrayList<String> result);
}
