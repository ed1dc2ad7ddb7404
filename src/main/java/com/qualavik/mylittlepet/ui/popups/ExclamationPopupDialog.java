/*
 * Overlay dialog that shows a pet asking a two-choice question and reacts to the answer. It is
 * built from either an ExclamationData or an InteractiveLog, and the constructor used leaves the
 * other field null. Every method picks its source by checking exclamationData. Answering runs the
 * source's yes or no action and, if a live PetControl was supplied, plays the matching scenario on
 * it. Balloon text tags are decoded through that PetControl or through a temporary one for the
 * user's first pet.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.InteractiveLog;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.pet.BalloonContentView;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.OverlayPopupDialog;

// ExclamationData 또는 InteractiveLog 의 선택지를 보여주는 팝업
public class ExclamationPopupDialog extends OverlayPopupDialog implements View.OnClickListener, BalloonContentView.IBalloonTagDecoder {
    ExclamationData exclamationData;
    InteractiveLog interactiveLog;
    /**
     * May be null; then the dialog shows the user's first pet and plays no scenarios.
     */
    PetControl petControl;  // for using scenario play function

    public ExclamationPopupDialog(Context context, ExclamationData exclamationInfo, PetControl petControl) {
        super(context, null);

        this.exclamationData = exclamationInfo;
        this.petControl = petControl;
    }
    public ExclamationPopupDialog(Context context, InteractiveLog interactiveLog, PetControl petControl) {
        super(context, null);

        this.interactiveLog = interactiveLog;
        this.petControl = petControl;
    }

    @Override
    protected View createContentView() {
        contentView = safeInflate(R.layout.popup_exclamation, null);

        // init pet controller
        PetControl petAni = (PetControl)contentView.findViewById(R.id.pet_control);
        // The preview pet ignores touches and stays in place, centered in a 320 by 140 dp area by
        // taking half of each size.
        petAni.setTouchable(false);
        petAni.setCanMove(false);

        int x = DisplayUtil.PixelFromDP(320) / 2;
        int y = DisplayUtil.PixelFromDP(140) / 2;
        petAni.moveObjPosition(new Point(x, y), true);

        petAni.setIgnorePositionOffset(true);
        petAni.setResetEvent("exclamation");    // set default image event.

        // The animated pet is the supplied controller's object when one is given, and otherwise
        // the user's first pet.
        if(petControl == null)
            petAni.setResInfo("pet", MyProfile.getPets().getMyPetInfos()[0].getPetId());  // pet id
        else
            petAni.setResInfo("pet", petControl.getObjId());  // pet id from petControl

        String message;
        String yesTitle, noTitle;

        if(exclamationData != null)
        {
            message = exclamationData.getMessage();
            yesTitle = exclamationData.getYesTitle();
            noTitle = exclamationData.getNoTitle();
        }
        else
        {
            // Picks the note at the log's resource index from the pet's info string array.
            String note = InteractiveLog.getInfoStringArray(interactiveLog.getPetId())[interactiveLog.getResIndex()];

            // Fields are split on '|' and positions 1, 2 and 4 are used, so a note like
            // 'k|Hello|Sure|x|Later' gives the message Hello, the yes title Sure and the no title
            // Later.
            String[] breakupNote = note.split("\\|");

            message = breakupNote[1];
            yesTitle = breakupNote[2];
            noTitle = breakupNote[4];
        }

        // The balloon wraps at 210 dp and is centered in layer_content.
        int max_width = DisplayUtil.PixelFromDP(210);
        BalloonContentView balloonView = new BalloonContentView(getContext(), true, max_width, 15, 0xFF5D4A4A);
        balloonView.setMaxWidthMargin(DisplayUtil.PixelFromDP(10));

        FrameLayout contents = (FrameLayout)contentView.findViewById(R.id.layer_content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        contents.addView(balloonView, params);

        // Tags in the message are resolved through decodeBalloonTag.
        balloonView.parsePetBalloonText(message, this);

        Button yesBtn = (Button)contentView.findViewById(R.id.btn_ok);
        yesBtn.setText(yesTitle);
        yesBtn.setOnClickListener(this);
        Button noBtn = (Button)contentView.findViewById(R.id.btn_cancel);
        noBtn.setText(noTitle);
        noBtn.setOnClickListener(this);

        // Tapping the backdrop counts as a no answer.
        contentView.findViewById(R.id.popup_bg).setOnClickListener(this);

        return contentView;
    }


    @Override
    public void onClick(View view) {
        // Each answer runs its action and scenario, then closes the dialog.
        switch(view.getId())
        {
            case R.id.btn_ok:   // yes action
                playYesScenario();
                dismiss();
                break;
            case R.id.btn_cancel:   // no action
            case R.id.popup_bg:
                playNoScenario();
                dismiss();
                break;
        }
    }

    void playNoScenario()
    {
        String scenario = null;

        if(exclamationData != null)
        {
            exclamationData.noAction();
            scenario = exclamationData.getNoScenario();
        }
        else
        {
            interactiveLog.noAction();
            scenario = interactiveLog.getNoScenario();
        }

        // The no action is recorded whether or not a scenario can be played; playback needs a
        // petControl that is not stopped.
        if(petControl != null && !petControl.isPlayStopped())
            petControl.playNewScenarioByEvent(scenario, true);
    }

    void playYesScenario()
    {
        String scenario = null;

        if(exclamationData != null)
        {
            exclamationData.yesAction();
            scenario = exclamationData.getYesScenario();
        }
        else
        {
            interactiveLog.yesAction();
            scenario = interactiveLog.getYesScenario();
        }

        // Same rule as playNoScenario, applied to the yes answer.
        if(petControl != null && !petControl.isPlayStopped())
            petControl.playNewScenarioByEvent(scenario, true);
    }

    @Override
    public String decodeBalloonTag(String tag) {
        PetControl tmpPetController = petControl;

        // Without a supplied controller, a throwaway PetControl for the first pet decodes the tag,
        // and a new one is created on each call.
        if(tmpPetController == null)
        {
            tmpPetController = new PetControl(getContext(), true);
            tmpPetController.setUserPetInfo(MyProfile.getPets().getMyPetInfos()[0]);
        }

        return tmpPetController.decodeBalloonTag(tag);
    }
}
