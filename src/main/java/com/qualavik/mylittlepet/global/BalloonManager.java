/*
 * Manages the tutorial guide balloons shown over a pet: it decides from preferences whether a
 * guide may be shown, shows it on a pet moved to the screen center, and records when one was seen.
 * Per-guide flags and timestamps are stored under keys built from the GuideType ordinal. The
 * singleton registers for balloon shown and closed events on creation; when a guide balloon closes
 * after more than three seconds on screen, its time is recorded, which restarts the two-hour wait
 * that canShowGuideBalloon enforces.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.graphics.Point;

import app.pattern.EventDispatcher;
import app.util.DisplayUtil;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.pet.PetBalloon;
import com.qualavik.mylittlepet.pet.PetControl;

// 가이드 Balloon 관리.
public class BalloonManager implements EventDispatcher.OnEventDispatchedListener {

    /**
     * Runs once through getInstance; events 7 and 8 reach the manager only after that first call.
     */
    BalloonManager() {

        // 7 : Balloon 표시, 8 : Balloon 닫힘
        EventDispatcher.getInstance().registerObserver(7, this);
        EventDispatcher.getInstance().registerObserver(8, this);

    }

    static BalloonManager instance;
    public static BalloonManager getInstance() {
        if( instance == null ) instance = new BalloonManager();
        return instance;
    }

    PetControl currentPetControl;

    // 현재 선택 화면에 설정되어 있는 PetControl 설정
    public void setCurrentPetControl( PetControl petControl ) {
        currentPetControl = petControl;
    }

    public PetControl getCurrentPetControl() {
        return this.currentPetControl;
    }

    /**
     * Keys depend on ordinal, so reordering or inserting constants moves stored flags to other
     * types; e.g. Petting is "Guide_1_CanShow".
     */
    public enum GuideType {
        SingleTap,
        Petting,
        Dragging,
        MainMenu,
        Speech,
        NoPet,
        DoubleTap
    }

    public boolean canShowGuide( Context context, GuideType guideType ) {
        String key = "Guide_" + guideType.ordinal() + "_CanShow";
        // Defaults to true, so a guide is allowed until setCanShowGuide disables it.
        return PrefUtil.getConfigBool(context, key, true);
    }

    public boolean canShowGuideBalloon( Context context, GuideType guideType ) {
        // Only SingleTap, Petting and Dragging, the constants before MainMenu, can show as
        // balloons.
        if( guideType.ordinal() >= GuideType.MainMenu.ordinal()) return false;

        if( canShowGuide(context, guideType) == false ) return false;

        String key = "Guide_" + guideType.ordinal() + "_LastBalloonTime";
        long currentTime = AppConfig.getCurrentServerTime();
        // A missing time defaults to now, so the first check stores the current time and returns
        // false; a balloon is allowed only once more than two hours (7200000 ms) have passed since
        // the stored time.
        long lastTime = PrefUtil.getConfigLong(context, key, currentTime);

        // 2 시간 단위 체크한다.
        if( currentTime > lastTime + (long)(3600000 * 2) ) return true;

        // 저장된 시간이 없으면 현재 시간으로 기록한다.
        if( currentTime == lastTime ) {
            PrefUtil.setConfigLong(context, key, currentTime);
        }
        return false;
    }

    public void setCanShowGuide( Context context, GuideType guideType, boolean enabled ) {
        String key = "Guide_" + guideType.ordinal() + "_CanShow";
        PrefUtil.setConfigBool(context, key, enabled);
    }

    public void setGuideBalloonTime( Context context, GuideType guideType) {
        String key = "Guide_" + guideType.ordinal() + "_LastBalloonTime";
        // Uses server time, the same clock canShowGuideBalloon compares against.
        PrefUtil.setConfigLong(context, key, AppConfig.getCurrentServerTime() );
    }

    public void showGuideBalloon( PetControl petControl, GuideType guideType ) {
        Point viewSize = DisplayUtil.getDisplaySize(true);
        Point center = new Point();
        center.set( viewSize.x / 2, viewSize.y / 2);
        petControl.setInitialCenter(true);
        // The pet is moved to the screen center before the balloon appears.
        petControl.moveObjPosition(center, false);

        // guideType is passed as the balloon's data so onBalloonClosed can read which guide to
        // record.
        String message = getGuideBalloonMessage(guideType);
        // tag 1 : 가이드 Balloon
        petControl.showBalloon(new PetBalloon(PetBalloon.BalloonType.General, message, 5000, 0, PetBalloon.TAG_GUIDE, guideType), false);
    }

    public String getGuideBalloonMessage( GuideType guideType ) {
        switch( guideType ) {
            case SingleTap:
                return Constants.getResString(R.string.tutorial_ui_guide_tap);
            case Petting:
                return Constants.getResString(R.string.tutorial_ui_guide_petting);
            case Dragging:
                return Constants.getResString(R.string.tutorial_ui_guide_drag);
            case MainMenu:
            // Guides without a balloon message, including MainMenu, get an empty string.
            default:
                return "";
        }
    }

    @Override
    public void onEventDispatched(int eventCode, Object arg) {
        // arg must be the PetControl whose balloon changed; other codes are ignored.
        switch( eventCode ) {
            case 7:
                onBalloonShown( (PetControl)arg );
                break;
            case 8:
                onBalloonClosed( (PetControl)arg );
                break;
        }
    }

    // Balloon 표시 이벤트 처리
    void onBalloonShown(PetControl petControl) {
        PetBalloon balloon = petControl.getCurrentBalloon();

        if( balloon == null ) return;
        if( balloon.getTag() != PetBalloon.TAG_GUIDE ) return;
    }

    // Balloon 표시된지 3초 이상된 경우에는 설정 처리한다.
    void onBalloonClosed(PetControl petControl) {
        PetBalloon balloon = petControl.getCurrentBalloon();

        if( balloon == null ) return;
        if( balloon.getTag() != PetBalloon.TAG_GUIDE ) return;

        // Balloons closed within three seconds leave the stored time unchanged, so the same guide
        // can be offered again on the next check.
        if( balloon.getShowDuration() > 3000 ) {
            GuideType guideType = (GuideType) balloon.getData();
            setGuideBalloonTime(AppInfo.getInstance().getContext(), guideType);
        }
    }



}
