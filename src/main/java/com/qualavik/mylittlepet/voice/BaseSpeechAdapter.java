/*
 * Contract shared by the recognizer and recorder speech sources: start, stop and listener
 * registration.
 */
package com.qualavik.mylittlepet.voice;

import android.content.Context;

public interface BaseSpeechAdapter {
    public enum SpeechType { None, Recognizer, Recorder };

    SpeechType getSpeechType();
    void start(Context context);
    void setListener(SpeechAdapterListener listener);
    void stop();
}
