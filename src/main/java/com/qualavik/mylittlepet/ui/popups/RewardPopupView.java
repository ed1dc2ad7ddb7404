/*
 * Shows a reward for a pet action: the pet playing the rewarded action, plus title text that is
 * filled in once the pet resource is ready. The constructor reads petId and actionId from the
 * JSON. getContentView inflates the pet layout with placeholder text, and onObjResourceReady later
 * replaces it with the pet and action names. centerClose chooses between an action button with a
 * close button and a single centred close. The action button sends UI command 1 with the pet and
 * action, then dismisses.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetInfo;

import org.json.JSONObject;

public class RewardPopupView extends LightPopupView implements View.OnClickListener, ObjControlBase.OnObjResourceReadyEvent {
    JSONObject rewardJson;
    PopupWindow popupWindow;

    String petId;
    int actionId;

    boolean centerClose;    // false: action and close buttons, true: centered close button only

    public RewardPopupView(Context context, LightPopupViewController controller, JSONObject _reward, boolean _centerClose) {
        super(context, controller);

        rewardJson = _reward;
        centerClose = _centerClose;

        petId = JSONUtil.getJsonString(rewardJson, "petId");
        actionId = JSONUtil.getJsonInt(rewardJson, "actionId", 0);

        // The screen view is tracked under a fixed label when the popup is constructed.
        AppInfo.getInstance().trackScreenView("동작 보상");
    }

    @Override
    protected View getContentView() {
        View frame = null;

        if (!TextUtil.isEmpty(petId)) {
            frame = getPetRewardView();
        }

        frame.findViewById(R.id.btn_close).setOnClickListener(this);
        frame.findViewById(R.id.btn_action).setOnClickListener(this);
        frame.findViewById(R.id.btn_close_center).setOnClickListener(this);

        // Only one button layout is shown. INVISIBLE rather than GONE keeps the hidden buttons'
        // space in the layout.
        frame.findViewById(R.id.btn_action).setVisibility(centerClose ? View.INVISIBLE : View.VISIBLE);
        frame.findViewById(R.id.btn_close_center).setVisibility(centerClose ? View.VISIBLE : View.INVISIBLE);
        frame.findViewById(R.id.btn_close).setVisibility(centerClose ? View.INVISIBLE : View.VISIBLE);

        return frame;
    }

    View getPetRewardView()
    {
        View frame = safeInflate(R.layout.popup_reward_pet, this);
        ObjControl petControl = (ObjControl)frame.findViewById(R.id.pet_control);

        petControl.setInitialCenter(true);
        petControl.setCanMove(false);
        petControl.setIgnorePositionOffset(true);
        petControl.setTouchable(false);
        // The preview is pinned to the rewarded action.
        petControl.setFixedActionId(actionId);
        // This popup is registered for the resource callbacks before setResInfo names the
        // resource.
        petControl.setObjResourceEvent(this);
        petControl.setNeedCache(false);
        petControl.setResInfo("pet", petId);

        // Placeholders: loading text for the action and empty titles, until onObjResourceReady
        // fills them.
        ControlUtil.setTextView(frame, R.id.text_pet_action, Constants.getResString(R.string.common_ui_loading));
        ControlUtil.setTextView(frame, R.id.text_main_title, "");
        ControlUtil.setTextView(frame, R.id.text_sub_title, "");

        return frame;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onObjResourceReady(ObjControlBase ctrl) {
        ObjResource res = ctrl.getObjResource();
        // Only pet-type resources update the text.
        if ("pet".equals(res.getResType())) {
            updateRewardText(ctrl, res);
        }
    }

    @Override
    public void onObjResourceFailed(ObjControlBase ctrl) {

    }

    void updateRewardText(ObjControlBase ctrl, ObjResource res)
    {
        PetInfo info = (PetInfo)(res.getObjInfo());
        ObjAction action = res.getObjActionById(actionId);

        ObjAction[] actions = res.getActionsByType(ObjAction.ActionType.General);
        // Actions are matched by reference among the General actions, and the title shows the
        // 1-based position. Example: if the rewarded action is the third General action, k is 2
        // and the title shows 3. With no match, the main title stays empty.
        for (int k = 0; k < actions.length; k++) {
            if (actions[k] == action) {
                String mainTitle = String.format(Constants.getResString(R.string.popup_ui_achieved_action),
                        info.getName(), (k+1), action.getName());
                ControlUtil.setTextView(contentView, R.id.text_main_title, mainTitle);
                break;
            }
        }

        ControlUtil.setTextView(contentView, R.id.text_sub_title, "");

        // An actionId the resource lacks gives null, and the loading text stays.
        if (action != null) {
            String actionName = action.getName();
            ControlUtil.setTextView(contentView, R.id.text_pet_action, actionName);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
            case R.id.btn_close_center:
                dismiss();
                break;
            case R.id.btn_action:
                performAction();
                break;
        }
    }

    void performAction()
    {
        // Sends command code 1 with the pet id and action id, then closes the popup.
        fireUICommand(1, petId, actionId);
        dismiss();
    }
}
