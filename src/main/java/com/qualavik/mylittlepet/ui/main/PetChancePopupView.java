/*
 * Builds a popup for a pet chance event in two variants chosen by isSecondChance. The variant
 * picks the progress string, the animation drawable, the message text and the deadline. The
 * message shows how many steps remain, and for the second chance it also shows the reward pet's
 * name. A countdown is redrawn through repeated DelayedCommand refreshes until it reaches zero or
 * the popup is dismissed. The join button fires UI command 12, and in the first variant only, a
 * detail button opens an event URL.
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
import app.util.AppUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class PetChancePopupView extends LightPopupView implements Command.OnCommandCompletedListener {
    /**
     * Set once in the constructor; getContentView, getRemainCount and updateRemainTime all branch
     * on it.
     */
    boolean isSecondChance;
    DelayedCommand refreshTimer;

    public PetChancePopupView(Context context, LightPopupViewController controller, UICommandIntf listener, boolean isSecondChance) {
        super(context, controller);
        this.isSecondChance = isSecondChance;
        setUiCommandListener(listener);
    }

    @Override
    protected View getContentView() {
        contentView = safeInflate(R.layout.popup_pet_chance);
        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The second chance has no detail button, so it is hidden instead of being given a
        // listener.
        if(isSecondChance)
            contentView.findViewById(R.id.btn_event_detail).setVisibility(View.GONE);
        else {
            contentView.findViewById(R.id.btn_event_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openEventUrl();
                }
            });
        }
        contentView.findViewById(R.id.btn_join_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinEvent();
            }
        });

        contentView.findViewById(R.id.layer_pet_chance).setVisibility(View.VISIBLE);

        String remainCount = getRemainCount();
        ImageView ivControlView = (ImageView)contentView.findViewById(R.id.pet_control1);
        // The second chance swaps in its own animation before the drawable is fetched, so the cast
        // below applies to whichever drawable ends up in the view.
        if(isSecondChance)
            ivControlView.setImageResource(R.drawable.anim_pet_chance_2);
        AnimationDrawable animation = (AnimationDrawable)ivControlView.getDrawable();
        animation.start();

        String msg;
        if(isSecondChance) {
            String petId = MyProfile.getProfile().getPc2Reward();
            String petName = ObjResManager.getInstance().getPetName(petId);
            // The particle returned by TextUtil.getBottomLetterEulRul is passed as the third
            // format argument, next to the pet name.
            String josa = TextUtil.getBottomLetterEulRul(petName);

            msg = String.format(getContext().getString(R.string.myroom_ui_pet_chance_2), remainCount, petName, josa);
            msg = msg.replace("\n", "<BR/>");
        }
        else {
            msg = String.format(getContext().getString(R.string.myroom_ui_pet_chance), remainCount);
            msg = msg.replace("\n", "<BR/>");
        }
        ((TextView)contentView.findViewById(R.id.tv_message)).setText(Html.fromHtml(msg));

        updateRemainTime();
        return contentView;
    }

    /**
     * Reads a progress string as two numbers split by a slash and returns the second minus the
     * first. For example "3/5" gives "2". A missing string gives "0".
     */
    String getRemainCount() {
        String procInfo = null;
        if(isSecondChance)
            procInfo = MyProfile.getProfile().getPc2Proc();
        else
            procInfo = MyProfile.getProfile().getPcProc();
        if(procInfo == null)
            return "0";
        String[] tokens = procInfo.split("\\/");
        int remain = Integer.valueOf(tokens[1]) - Integer.valueOf(tokens[0]);
        return "" + remain;
    }

    void openEventUrl() {
        String url = getContext().getString(R.string.etc_url_pet_chance);
        AppUtil.executeUrl(getContext(), url);
        // The popup closes right after the URL is handed to AppUtil.executeUrl.
        dismiss();
    }

    void joinEvent() {
        fireUICommand(12);
        dismiss();
    }

    @Override
    public void dismiss() {
        // Stops the pending refresh so its callback cannot run after the popup is closed.
        stopTimer();
        super.dismiss();
    }

    /**
     * Cancels any earlier refresh, then schedules a DelayedCommand of 200 whose completion runs
     * onCommandCompleted.
     */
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
        stopTimer();
        updateRemainTime();
    }

    /**
     * For the second chance the deadline is one day after the profile's begin date, since
     * 1000*60*60*24 is 86,400,000 ms. Otherwise ChanceManager supplies the remaining time for the
     * current server time.
     */
    void updateRemainTime() {
        long millis;
        if(isSecondChance) {
            long beginTime = MyProfile.getProfile().getPc2BeginDate();
            long timeout = beginTime + 1000*60*60*24;
            long now = AppConfig.getCurrentServerTime();
            millis = timeout - now;
        }
        else
            millis = ChanceManager.getInstance().getRemainChanceTime(AppConfig.getCurrentServerTime());
        // Negative values are clamped, so a passed deadline shows zeros and the check below stops
        // further refreshes.
        if(millis < 0)
            millis = 0;
        int seconds = (int)(millis / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int days = hours / 24;
        Context context = getContext();
        // Splits the total the same way as elsewhere, e.g. 3,723,000 ms gives 3723 s, 62 min and 1
        // h, which displays as 0 days, 1 hour, 2 minutes, 3 seconds.
        String time = String.format(context.getString(R.string.myroom_ui_remain_chance_time), days, hours - days*24, minutes - hours*60, seconds - minutes*60);
        ControlUtil.setTextView(contentView, R.id.tv_remain_time, time);
        if(millis != 0)
            startTimer();
    }
}
