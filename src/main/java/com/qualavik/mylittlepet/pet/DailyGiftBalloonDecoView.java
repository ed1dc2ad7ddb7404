/*
 * Shows a gift balloon centred above the pet, with an animated gift box. Tapping it opens the
 * gift-receiving screen and then hides the balloon. A static field tracks the instance currently
 * attached to a window, so other code can ask through hasInstance whether one is showing.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity;
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity2;

public class DailyGiftBalloonDecoView extends BaseBalloonDecoView {
    /**
     * Set when attached and cleared on detach only if it still points to this view, so a newer
     * balloon is not unregistered by an older one.
     */
    static DailyGiftBalloonDecoView instance;

    public static boolean hasInstance() {
        return (instance != null);
    }

    protected UserPetInfo petInfo;

    public DailyGiftBalloonDecoView(Context context, boolean isDesktopMode, IDecoControl decoControl, UserPetInfo petInfo) {
        // No balloon text or tag decoder is passed, because initControls here inflates a fixed
        // layout instead of parsing text.
        super(context, isDesktopMode, decoControl, null, null);
        this.petInfo = petInfo;
    }

    @Override
    protected boolean supportDirection() {
        return false;
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.TodayGift;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        instance = this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (instance == this) instance = null;
    }

    @Override
    protected boolean initControls() {
        LinearLayout decoView = (LinearLayout) safeInflate(R.layout.view_small_gift_balloon);
        balloonView = decoView;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(decoView, lp);
        decoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startReceiveGiftActivity();
            }
        });

        ImageView ivGiftBox = (ImageView) decoView.findViewById(R.id.iv_giftbox);
        AnimationDrawable drawable = (AnimationDrawable) ivGiftBox.getDrawable();
        // Starts the gift box frame animation when the image holds a drawable.
        if (drawable != null) drawable.start();

        // Measures the whole deco view, so the size also covers the inflated layout's padding.
        viewSize = DisplayUtil.getViewSize(this);
        return true;
    }

    @Override
    public boolean isTouchable() {
        return true;
    }

    protected void startReceiveGiftActivity() {
        // The tap is ignored while the pet blocks deco clicks. The cast assumes the control view
        // is a PetControl.
        if (((PetControl) decoControl.getDecoControlView()).isDecoClickBlocked) return;

        Context context = getContext();
        Intent intent;

        // Desktop mode starts from a context outside an activity, which needs
        // FLAG_ACTIVITY_NEW_TASK. It also asks for the "gift" menu.
        if (isDesktopMode) {
            intent = new Intent(context, ReceiveGiftActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("menu", "gift");
        } else {
            intent = new Intent(context, ReceiveGiftActivity2.class);
        }
        intent.putExtra("isSmallGift", true);
        intent.putExtra("petInfo", petInfo);
        context.startActivity(intent);
        // The balloon goes away once the screen has been launched.
        hide();
    }
}
