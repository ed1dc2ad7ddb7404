/*
 * Runs Android's SpeechRecognizer, bound to a named recognition service, for Korean free-form
 * speech with partial results, and reports to a SpeechAdapterListener. start arms a 7-second
 * overall timeout alongside the recognizer. Each changed partial result is forwarded and re-arms a
 * 1-second quiet timer. When either timer fires or final results arrive, the recognizer is
 * released and notifyResult sends the last results or a Timeout failure. An error within 1.5
 * seconds of start gets one silent retry before it is reported.
 */
package com.qualavik.mylittlepet.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.Logger;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.SoundManager;

import java.util.ArrayList;

public class TextSpeechAdapter implements RecognitionListener, BaseSpeechAdapter {
    SpeechRecognizer recognizer;

    SpeechAdapterListener listener;
    /**
     * elapsedRealtime at start; onError uses it to decide whether an early error gets a retry.
     */
    long startTime;
    /**
     * Set once a retry has happened, so a second early error is reported instead of looping.
     */
    boolean retried;
    /**
     * The most recent non-empty hypothesis list; null means nothing was recognized, which
     * notifyResult reports as Timeout.
     */
    ArrayList<String> lastResults;
    DelayedCommand partialTimeoutCommand;
    DelayedCommand overallTimeoutCommand;

    @Override
    public SpeechType getSpeechType() {
        return SpeechType.Recognizer;
    }

    @Override
    public void start(Context context) {
        // If retried is still set from an earlier session, startTime becomes 0, so the 1.5-second
        // window has long passed and this session gets no retry.
        startTime = (retried) ? 0 : SystemClock.elapsedRealtime();
        retried = false;
        lastResults = null;
        startRecognizer();
        scheduleOverallTimeout();
    }

    @Override
    public void setListener(SpeechAdapterListener listener) {
        this.listener = listener;
    }

    void startRecognizer()
    {
        // Destroys any previous recognizer and cancels both timers with it, which is why
        // scheduleOverallTimeout must come after startRecognizer.
        releaseRecognizer();

        recognizer = SpeechRecognizer.createSpeechRecognizer(Logger.context,
                ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
        recognizer.setRecognitionListener(this);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,Logger.context.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        recognizer.startListening(intent);
    }

    void releaseRecognizer()
    {
        if(recognizer == null) return;

        recognizer.destroy();
        recognizer = null;
        // Cancelling here means a released recognizer cannot later trigger notifyResult from a
        // stale timer.
        cancelPartialTimeout();
        cancelOverallTimeout();
    }

    @Override
    public void stop() {
        releaseRecognizer();
        listener = null;
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        if(listener != null) listener.onRecordStarted();

        if(Constants.SPEECH_VOLUME_TYPE == 2)
        {
            SoundManager.getInstance().muteVolume(500);
        }
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float v) {
    }

    @Override
    public void onBufferReceived(byte[] bytes) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int errorCode) {
        if(Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_SPEECH, "Speech Error : " + errorCode);
        }

        // Example: a start at 10000 ms and an error at 10800 ms is 800 ms in, below 1500, so the
        // recognizer is rebuilt once. An error at 11600 ms, or any error after a retry, falls
        // through to reporting.
        if(!retried && (SystemClock.elapsedRealtime() - startTime < 1500))
        {
            if(Logger.canLog)
            {
                Logger.writeLog(Logger.TAG_SPEECH, "Retry Speech");
            }
            retried = true;
            startRecognizer();
            // startRecognizer cancelled the overall timer, so it is re-armed for a fresh 7
            // seconds.
            scheduleOverallTimeout();
            return;
        }

        // Maps recognizer codes to coarse SpeechError kinds, and unlisted codes stay Unknown.
        // NoMatch and speech timeout leave resid at 0, so a null message is passed.
        SpeechAdapterListener.SpeechError errorCodeForCapture = SpeechAdapterListener.SpeechError.Unknown;
        int resid = 0;
        switch(errorCode)
        {
            case SpeechRecognizer.ERROR_AUDIO: // 3 : 오디오 사용 오류
                errorCodeForCapture = SpeechAdapterListener.SpeechError.Device;
                resid = R.string.voice_error_in_use_audio;
                break;
            case SpeechRecognizer.ERROR_CLIENT: // 5 : 클라이언트 오류
                errorCodeForCapture = SpeechAdapterListener.SpeechError.Device;
                resid = R.string.voice_error_client;
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: // 9 : 권한 부족
                errorCodeForCapture = SpeechAdapterListener.SpeechError.Permission;
                resid = R.string.voice_error_permission;
                break;
            case SpeechRecognizer.ERROR_NETWORK: // 2 : 네트워크 연결 오류
                errorCodeForCapture = SpeechAdapterListener.SpeechError.Network;
                resid = R.string.voice_error_network;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH: // 7 : 일치하는 항목 없음
                errorCodeForCapture = SpeechAdapterListener.SpeechError.NoMatch;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: // 8 : RecognitionService 사용 중
                errorCodeForCapture = SpeechAdapterListener.SpeechError.Device;
                resid = R.string.voice_error_busy;
                break;
            case SpeechRecognizer.ERROR_SERVER: // 4 : 서버 오류
                errorCodeForCapture = SpeechAdapterListener.SpeechError.Network;
                resid = R.string.voice_error_server;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: // 6 : 음성 입력 없음
                errorCodeForCapture = SpeechAdapterListener.SpeechError.Timeout;
                break;
        }
        // Releasing before notifying matters: if the listener restarts from inside onFailed, a
        // later release would destroy the new recognizer.
        releaseRecognizer();
        if(listener != null) listener.onFailed(errorCodeForCapture, (resid != 0) ? Constants.getResString(resid) : null);
    }

    // listener of 'startListening'
    @Override
    public void onResults(Bundle results) {
        ArrayList<String> res = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Empty or missing final results keep the last partial list, so a phrase heard only as
        // partials is still reported.
        if(res != null && res.size() != 0) lastResults = res;
        releaseRecognizer();
        notifyResult();
    }

    @Override
    public void onPartialResults(Bundle results) {
        ArrayList<String> res = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Empty lists or an empty top hypothesis are dropped without touching lastResults or the
        // timer.
        if(res == null || res.size() == 0 || res.get(0).length() == 0) return;

        // lastResults only ever holds non-empty lists, so get(0) has an element; an unchanged top
        // hypothesis returns without re-arming the quiet timer.
        if(lastResults != null && lastResults.get(0).equals(res.get(0))) return;

        lastResults = res;
        if(listener != null) listener.onPartialRecognizedStrings(res);
        schedulePartialTimeout();
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
    }

    void schedulePartialTimeout()
    {
        cancelPartialTimeout();

        // 각각의 partial result가 들어올때마다 1초 카운트 다시 실행.
        partialTimeoutCommand = new DelayedCommand(1000);
        partialTimeoutCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // 1초동안 partialResult가 없음 -> listener 끝남
                releaseRecognizer();
                notifyResult();
            }
        });
        partialTimeoutCommand.execute();
    }

    void cancelPartialTimeout()
    {
        if(partialTimeoutCommand == null) return;

        partialTimeoutCommand.cancel();
        partialTimeoutCommand = null;
    }

    void notifyResult()
    {
        if(listener == null) return;

        if(lastResults == null)
        {
            listener.onFailed(SpeechAdapterListener.SpeechError.Timeout, null);
        }
        else {
            // The strings go out first, then onRecordSucceeded, so the text is already delivered
            // when success is signalled.
            listener.onResultRecognizedStrings(lastResults);
            listener.onRecordSucceeded();
        }
    }

    void scheduleOverallTimeout()
    {
        cancelOverallTimeout();

        // 시작 후 7초가 지나면 -> listener 끝남
        overallTimeoutCommand = new DelayedCommand(7000);
        overallTimeoutCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // releaseRecognizer also cancels the partial timer, so only the first of the two
                // timers to fire reports a result.
                releaseRecognizer();
                notifyResult();
            }
        });
        overallTimeoutCommand.execute();
    }

    void cancelOverallTimeout()
    {
        if(overallTimeoutCommand == null) return;

        overallTimeoutCommand.cancel();
        overallTimeoutCommand = null;
    }
}
