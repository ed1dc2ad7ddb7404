/*
 * Builds a popup for a package event. It shows a description with the user's nickname, an animated
 * pet image and a countdown to the profile's package end date. updateRemainTime redraws the
 * countdown and, while time remains, starts a DelayedCommand of 200 whose completion calls
 * updateRemainTime again. This loop runs until the time reaches zero or the popup is dismissed.
 * The join button fires UI command 18 and closes the popup.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class PackageChancePopupView extends LightPopupView implements Command.OnCommandCompletedListener {
    /**
     * Holds the one pending refresh; startTimer cancels any earlier one first, so two refresh
     * loops never run at once.
     */
    DelayedCommand refreshTimer;

    public PackageChancePopupView(Context context, LightPopupViewController controller, UICommandIntf listener) {
        super(context, controller);
        setUiCommandListener(listener);
    }

    @Override
    protected View getContentView() {
        contentView = safeInflate(R.layout.popup_package_chance);
        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        contentView.findViewById(R.id.btn_join_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinEvent();
            }
        });

        String nickname = MyProfile.getProfile().getNickname(false);
        Context context = getContext();
        String desc = String.format(context.getString(R.string.myroom_ui_package_chance_desc), nickname);
        // Html.fromHtml treats plain newlines as spaces, so line breaks are turned into BR tags
        // before parsing.
        desc = desc.replace("\n", "<BR/>");
        ((TextView)contentView.findViewById(R.id.tv_chance_desc)).setText(Html.fromHtml(desc));

        // Starting the animation is wrapped so that a missing drawable, or one that is not an
        // AnimationDrawable, does not stop the popup from opening.
        try {
            ImageView ivPet = (ImageView)contentView.findViewById(R.id.iv_pet_anim);
            AnimationDrawable animation = (AnimationDrawable)ivPet.getDrawable();
            animation.start();
        }catch(Throwable t) {
        }

        updateRemainTime();
        return contentView;
    }

    void joinEvent() {
        fireUICommand(18);
        dismiss();
    }

    @Override
    public void dismiss() {
        // Cancels the pending refresh first so no callback touches the view after the popup
        // closes.
        stopTimer();
        super.dismiss();
    }

    void startTimer() {
        stopTimer();
        refreshTimer = new DelayedCommand(200);
        refreshTimer.setOnCommandResult(this);
        refreshTimer.execute();
    }

    void stopTimer() {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Drops the finished command before updateRemainTime schedules the next one.
        stopTimer();
        updateRemainTime();
    }

    void updateRemainTime() {
        long endTime = MyProfile.getProfile().getPackageEndDate();
        long now = AppConfig.getCurrentServerTime();
        // Clamped at zero so an expired package shows all zeros and ends the refresh loop.
        long millis = Math.max(0, endTime - now);
        int seconds = (int)(millis / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int days = hours / 24;
        Context context = getContext();
        // The total is split into days, hours, minutes and seconds. For example, 90,061,000 ms
        // gives 90061 s, 1501 min, 25 h and 1 day, which displays as 1, 1, 1, 1.
        String time = String.format(context.getString(R.string.myroom_ui_remain_chance_time), days, hours - days * 24, minutes - hours * 60, seconds - minutes * 60);
        ControlUtil.setTextView(contentView, R.id.tv_remain_time, time);
        // Refreshing continues while time remains.
        if(millis > 0)
            startTimer();
    }
}
