/*
 * Shows a one-off tutorial popup for a gesture or screen feature chosen by the guide type passed
 * to the constructor. createContentView inflates a shared frame, fills the title and description
 * strings for that type, and clears the guide's can-show flag in BalloonManager. Tapping close
 * ends the dialog, and for the Speech guide it first sends the start-speech action to the
 * listener. Every other click goes to OverlayPopupDialog.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.view.View;

import app.util.PrefUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.BalloonManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.common.OverlayPopupDialog;

public class GuidePopupDialog extends OverlayPopupDialog {
    enum GuideStep {
        Start,
        Step1,
        Step2
    }

    BalloonManager.GuideType guideType;
    GuideStep step= GuideStep.Start;
    public GuidePopupDialog(Context context, OverlayPopupDialog.OverlayPopupDialogEvent listener, BalloonManager.GuideType guideType) {
        super(context, listener);
        this.guideType = guideType;
    }

    @Override
    protected View createContentView()
    {
        String msg= null;
        String title= null;
        // The close listener is wired before the switch so every guide type can close. The
        // exception is MainMenu, which hides close and shows the next-step button instead.
        contentView= safeInflate(R.layout.popup_guide_frame, null);
        contentView.findViewById(R.id.btn_close).setOnClickListener(this);
        switch( guideType )
        {
            case SingleTap:
            {
                title= Constants.getResString(R.string.popup_ui_guide_tap);
                // The setting is stored as a string. "1" picks the alternative tap description,
                // and any other value, including the default "0" when unset, picks the standard
                // one.
                String touchType= PrefUtil.getConfigString(getContext(), "setting.home.touch_voice", "0");
                if( "1".equals(touchType) ) msg= Constants.getResString(R.string.popup_ui_guide_tap_desc_2);
                else msg= Constants.getResString(R.string.popup_ui_guide_tap_desc);
            }
                break;
            case DoubleTap: {
                title= Constants.getResString(R.string.popup_ui_guide_double_tap);
                msg= Constants.getResString(R.string.popup_ui_guide_double_tap_desc);
            }
                break;
            case Petting: {
                title= Constants.getResString(R.string.popup_ui_guide_petting);
                msg= Constants.getResString(R.string.popup_ui_guide_petting_desc);
            }
                break;
            case Dragging:{
                title= Constants.getResString(R.string.popup_ui_guide_drag);
                msg= Constants.getResString(R.string.popup_ui_guide_drag_desc);
            }
                break;
            case MainMenu: {
                title= Constants.getResString(R.string.popup_ui_guide_menu);
                msg= Constants.getResString(R.string.popup_ui_guide_menu_desc);
                // MainMenu swaps close for a next-step button, so this guide is left through
                // onNextStep rather than the close path.
                contentView.findViewById(R.id.btn_close).setVisibility(View.GONE);
                contentView.findViewById(R.id.btn_next_step).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.btn_next_step).setOnClickListener(this);
            }
                break;
            case Speech:{
                title= Constants.getResString(R.string.popup_ui_guide_voice);
                msg= Constants.getResString(R.string.popup_ui_guide_voice_desc);
            }
                break;
            case NoPet:{
                title= Constants.getResString(R.string.popup_ui_guide_no_pet);
                msg= Constants.getResString(R.string.popup_ui_guide_no_pet_desc);
            }
                break;
        }
        ControlUtil.setTextView(contentView, R.id.tv_title, title);
        // Title and description start as null and stay null if the switch matches no case, and
        // then both text views are hidden.
        contentView.findViewById(R.id.tv_title).setVisibility(title==null? View.GONE: View.VISIBLE);
        contentView.findViewById(R.id.tv_desc).setVisibility(msg!=null? View.VISIBLE: View.GONE);
        ControlUtil.setTextView(contentView, R.id.tv_desc, msg);

        // The flag is cleared when the content is built, so the guide counts as shown even if the
        // user never taps close.
        BalloonManager.getInstance().setCanShowGuide(getContext(), guideType, false);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() )
        {
            case R.id.btn_next_step:
            {
                onNextStep();
            }
            break;
            case R.id.btn_close: {
                // The listener may be null; close still dismisses, just without the follow-up
                // action.
                if( listener!=null ) {
                    // close 시 command 실행
                    switch( guideType )
                    {
                        // Closing the voice guide sends btn_start_speech to the listener as a menu
                        // action before the dialog closes.
                        case Speech: listener.onPetPoupMenuAction(R.id.btn_start_speech);
                            break;
                    }
                }
                closeDialog();
            }
            break;
            default:
                // Any other id is passed to OverlayPopupDialog's handler.
                super.onClick(v);
        }
    }

    void onNextStep() {
    }
}
