/*
 * Shows a popup that introduces today's game pet. It loads the pet into a PetControl and keeps the
 * message hidden until the pet's resource is ready. Then it fills the message with the pet's name
 * and the string TextUtil.getBottomLetterIGA returns for that name. Building the content also
 * clears GameDataManager's day-changed flag. The OK button starts PuzzleGameActivity and closes
 * the popup; the close button only closes it.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import app.util.DisplayUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class TodayGamePetPopupView extends LightPopupView {
    String petId;
    PetControl petControl;

    public TodayGamePetPopupView(Context context, LightPopupViewController controller, String id) {
        super(context, controller);
        this.petId = id;
    }

    @Override protected View getContentView()
    {
        contentView = safeInflate(R.layout.popup_today_game_pet);
        // The message stays hidden until updateDescription has real text for it, so an unfilled
        // template is never shown.
        contentView.findViewById(R.id.text_message).setVisibility(View.INVISIBLE);
        petControl = (PetControl)contentView.findViewById(R.id.pet_control);
        petControl.setObjResourceEvent(new ObjControlBase.OnObjResourceReadyEvent() {
            @Override   public void onObjResourceReady(ObjControlBase objControl)
            {       // 리소스가 로딩되면 입장 메시지 출력
                updateDescription();
            }
            @Override   public void onObjResourceFailed(ObjControlBase objControl)
            {
            }
        });
        petControl.setTouchable(false); petControl.setDraggable(false);
        // Places the pet 50 dp from the left and top, converted to pixels.
        petControl.moveObjPosition(new Point(DisplayUtil.PixelFromDP(50), DisplayUtil.PixelFromDP(50)), true);
        // The ready listener is registered before setResInfo starts loading, so the callback that
        // fills in the message is already in place.
        petControl.setResInfo("pet", petId);

        // GameDataManager 의 플래그 OFF
        GameDataManager.getInstance().resetDayChanged();

        // The flag is cleared as soon as the popup's content is built, whichever button the user
        // later presses.
        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPuzzleGame();
                dismiss();      // 입장 Popup을 닫음
            }
        });

        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();      // 입장 Popup을 닫음
        }});
        return contentView;
    }

    void startPuzzleGame() {
        // The game activity is started from the controller's activity rather than from this view's
        // context.
        Activity activity = controller.getActivity();

        Intent intent = new Intent(activity, PuzzleGameActivity.class);
        activity.startActivity(intent);
    }

    void updateDescription() {
        ObjResource objRes = petControl.getObjResource();
        // Returns without changing anything if the resource is not available, so the message stays
        // hidden.
        if (objRes == null) {
            return;     // 아직 로딩 안됨
        }
        String petName = objRes.getObjInfo().getName();
        String iga = TextUtil.getBottomLetterIGA(petName);
        // The format string receives the pet's name first and the result of getBottomLetterIGA
        // second.
        String description = String.format(getContext().getString(R.string.game_ui_today_gamepet_desc), petName, iga);
        ControlUtil.setTextView(contentView, R.id.text_message, description);
        contentView.findViewById(R.id.text_message).setVisibility(View.VISIBLE);
    }
}
