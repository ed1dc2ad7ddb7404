/*
 * Shows a reward earned with hearts, described by a JSON object, and lets the user jump to a
 * screen related to it. The constructor reads petId and actionId (-1 when absent) and wraps the
 * JSON in a HeartReward. getContentView then builds either a non-interactive ItemControl preview
 * for Item, Pet and Action rewards or a static gift image for any other type, and adds the reward
 * message. The check button opens an activity chosen by reward type, and close dismisses.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.DisplayUtil;
import app.util.JSONUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HeartReward;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.petpark.CookieHistoryActivity;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;

import org.json.JSONObject;

public class HeartRewardPopupView extends LightPopupView implements View.OnClickListener{
    /**
     * The raw reward JSON is kept so the "message" field can be read when the view is built.
     */
    JSONObject rewardJson;

    String petId;
    int actionId;
    HeartReward reward;
    public HeartRewardPopupView(Context context, LightPopupViewController controller, JSONObject reward) {
        super(context, controller);
        rewardJson= reward;

        petId= JSONUtil.getJsonString(rewardJson, "petId");
        // -1 means no fixed action, and addRewardView only pins an action and attaches the
        // resource listener when this differs.
        actionId= JSONUtil.getJsonInt(rewardJson, "actionId", -1);
        this.reward= new HeartReward(rewardJson);
        // The screen view is logged at construction, so building the popup counts even if it is
        // never shown.
        AppInfo.getInstance().trackScreenView("하트 보상 팝업");
    }

    @Override
    protected View getContentView() {
        contentView= safeInflate(R.layout.popup_heart_reward);
        FrameLayout fl= (FrameLayout)contentView.findViewById(R.id.container);
        setupRewardView(fl);
        return contentView;
    }

    void setupRewardView(FrameLayout container) {
        switch( reward.getRewardType() ) {
            case Item:
            case Pet:
            // Item, Pet and Action fall through to the same preview path, and addRewardView then
            // decides the resource type and id.
            case Action: addRewardView(container, reward);
                break;
            default: addGiftIcon(container, reward);
                break;
        }
        ControlUtil.setTextView(contentView, R.id.text_reward_desc, JSONUtil.getJsonString(rewardJson, "message"));
        contentView.findViewById(R.id.btn_close).setOnClickListener(this);
        contentView.findViewById(R.id.popup_bg).setOnClickListener(this);
        contentView.findViewById(R.id.btn_check_reward).setOnClickListener(this);
    }

    void addRewardView(FrameLayout container, HeartReward reward) {
        // Item and Pet use the reward value as the id, with type "item" or "pet". Action shows
        // this popup's own petId with type "pet".
        String resType= null;
        String resId= null;
        switch( reward.getRewardType() ) {
            case Item: {
                resType = "item";
                resId = reward.getReward();
            }
            break;
            case Pet: {
                resType = "pet";
                resId = reward.getReward();
            }
            break;
            case Action:
                resType = "pet";
                resId= petId;
                break;
            default:
                break;
        }
        ItemControl ic= new ItemControl(getContext(), false);
        // The preview is fixed in place: it has no moving, no touch, no position offset and no
        // caching.
        ic.setCanMove(false);
        ic.setIgnorePositionOffset(true);
        ic.setTouchable(false);
        ic.setNeedCache(false);
        // Item rewards start on the "preview" reset event in preview mode.
        if( resType.equals("item")) {
            ic.setResetEvent("preview");
            ic.setIsPreview(true);
        }
        if( actionId!=-1 ) {
            ic.setFixedActionId(actionId);
            // The scale check has to wait until the resource is ready, because getObjActionById
            // reads from the loaded resource.
            ic.setObjResourceEvent(new ObjControlBase.OnObjResourceReadyEvent() {
                @Override
                public void onObjResourceReady(ObjControlBase frameLayout) {
                    final ObjAction action = frameLayout.getObjResource().getObjActionById(actionId);
                    // Actions in the "event" category are shrunk to 0.2 scale, and the image sizes
                    // are recalculated to match.
                    if (action != null && action.isCategory("event")) {
                        frameLayout.setViewScale(0.2f);
                        frameLayout.recalcImageViewSize();
                    }
                }

                @Override
                public void onObjResourceFailed(ObjControlBase frameLayout) {
                }
            });
        }
        int sz= DisplayUtil.PixelFromDP(74);
        // The object is placed at 74dp on both axes, converted to pixels for the current display.
        ic.moveObjPosition(new Point(sz, sz), false);
        container.addView(ic);
        // Resource info is set last, after the listener is attached and the view is in the
        // container.
        ic.setResInfo(resType, resId);
    }

    void addGiftIcon(FrameLayout container, HeartReward reward) {
        // The Action type picks the action gift image, and any other type picks the cookie image.
        int giftRes= reward.getRewardType()== HeartReward.HeartRewardType.Action? R.drawable.img_gift_action:
                                                                                R.drawable.img_gift_cookie;
        ImageView iv= new ImageView(getContext());
        iv.setImageResource(giftRes);
        FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity= Gravity.CENTER;
        container.addView(iv, lp);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() )
        {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.btn_check_reward:
                openRewardTarget();
                break;
        }
    }
    void openRewardTarget() {
        Intent intent= null;
        // Cookie opens the cookie history, and Action opens the pet detail screen with this petId.
        // Any other type uses the main menu intent for "myroom".
        switch( reward.getRewardType() ) {
            case Cookie:
                intent= new Intent(getContext(), CookieHistoryActivity.class);
                break;
            case Action:
                intent = new Intent(getContext(), PetDetailActivity.class);
                intent.putExtra("petId", petId);
                break;
            default:
            {
                intent = MainActivity.getMainMenuIntent(getContext(), "myroom");
            }
                break;
        }
        // The popup is not dismissed here, so it stays open behind the started activity.
        getContext().startActivity(intent);
    }
}
