/*
 * Adapts the singleton VoiceRecodMngr recorder to BaseSpeechAdapter and forwards the recorder's
 * callbacks to a SpeechAdapterListener. start stops any running recording, then registers this
 * adapter and starts a new recording; stop halts recording and unregisters. Of the state changes,
 * only Recording reaches the listener, as onRecordStarted. A successful recording becomes
 * onRecordSucceeded, and a failed one becomes a Device error with no message.
 */
package com.qualavik.mylittlepet.voice;

import android.content.Context;

public class AudioSpeechAdapter implements BaseSpeechAdapter, VoiceRecodMngr.VoiceRecordListener {
    SpeechAdapterListener listener;

    @Override
    public SpeechType getSpeechType() {
        return SpeechType.Recorder;
    }

    @Override
    public void start(Context context) {
        // context is not used.
        VoiceRecodMngr.getInstance().stopRecord(true);
        VoiceRecodMngr.getInstance().setListener(this);
        VoiceRecodMngr.getInstance().startRecord(null);
    }

    @Override
    public void setListener(SpeechAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public void stop() {
        VoiceRecodMngr.getInstance().stopRecord(true);
        VoiceRecodMngr.getInstance().setListener(null);
    }

    @Override
    public void onRecordStateChanged(VoiceRecodMngr.VoiceRecordState state) {
        if(listener == null) return;

        switch(state)
        {
            case Recording:
                listener.onRecordStarted();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRecordSucceeded() {
        if(listener != null) listener.onRecordSucceeded();
    }

    @Override
    public void onRecordFailed() {
        if(listener != null) listener.onFailed(SpeechAdapterListener.SpeechError.Device, null);
    }
}
