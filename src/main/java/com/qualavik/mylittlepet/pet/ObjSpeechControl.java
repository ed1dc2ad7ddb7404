/*
 * Abstract view base that adds speech-recognition hooks to the object control. Subclasses supply
 * normalizeRecognizedTexts and may override the empty UI hooks, and clearing the view also stops
 * its speech session.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.util.AttributeSet;

import com.qualavik.mylittlepet.global.SpeechSessionMngr;

public abstract class ObjSpeechControl extends ObjDecoControl {
    public static String currentContactName;

    public ObjSpeechControl(Context context, boolean useHW) {
        super(context, useHW);
    }

    public ObjSpeechControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 음성인식 관련 메소드
    abstract public void normalizeRecognizedTexts(final String[] ret);

    /**
     * Voice recording is reported only for object id "1014".
     */
    public boolean supportVoiceRecord() {
        if ("1014".equals(objId)) return true;
        return false;
    }

    /**
     * The UI hooks do nothing by default; subclasses override the ones they use.
     */
    public void showSpeechStartUI() {}

    public void showSpeechErrorUI() {}

    public void showSpeechPlayUI() {}

    public void hideSpeechUI() {}

    @Override
    public void clearAll(boolean immediate) {
        super.clearAll(immediate);
        SpeechSessionMngr.getInstance().stopSession(this, false);
    }
}
