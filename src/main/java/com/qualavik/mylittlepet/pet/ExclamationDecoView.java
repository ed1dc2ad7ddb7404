/*
 * Shows an animated exclamation mark centred above the pet, built in one of two ways. One uses
 * condition-based ExclamationData with text; the other uses a time-based InteractiveLog that
 * expires ten minutes after the log's time. A tap opens a popup for whichever source is set and
 * then finishes the balloon. Time-based ones also report expiry to InteractiveBalloonMngr, and
 * hide cancels any pending expiry timer.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.InteractiveLog;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr;
import com.qualavik.mylittlepet.ui.popups.ExclamationPopupDialog;

public class ExclamationDecoView extends BaseDecoView {
    /**
     * Only one source is set: the first constructor sets exclamation and the second sets
     * interactiveLog. showPopup branches on exclamation being null.
     */
    ExclamationData exclamation;
    String text;
    Point viewSize;
    InteractiveLog interactiveLog;
    DelayedCommand hideCommand;
    ImageView imageView;

    public ExclamationDecoView(Context context, boolean isDecoView, IDecoControl decoControl, ExclamationData data, String text) {
        super(context, isDecoView, decoControl);
        exclamation = data;
        this.text = text;
    }

    public ExclamationDecoView(Context context, boolean isDesktopMode, IDecoControl decoControl, InteractiveLog log) {
        super(context, isDesktopMode, decoControl);
        interactiveLog = log;
    }

    public boolean isInteractive() {
        return (interactiveLog != null);
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.Exclamation;
    }

    @Override
    public Rect calcDecoViewBounds(int screenWidth, int screenHeight) {
        Rect petBounds = decoControl.getDecoControlBounds();
        int l = petBounds.centerX() - viewSize.x / 2;
        // The bottom edge sits on the pet's top edge, centred horizontally like the other
        // decorations.
        int t = petBounds.top - viewSize.y;
        bounds.set(l, t, l + viewSize.x, t + viewSize.y);

        return bounds;
    }

    @Override
    protected boolean initControls() {
        imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.anim_exclamation);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup();
            }
        });

        AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
        if (drawable != null) drawable.start();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(imageView, lp);
        viewSize = DisplayUtil.getViewSize(imageView);
        // The timer starts only when the view is built by show, and only for log-based
        // exclamations.
        scheduleExpiry();
        return true;
    }

    @Override
    public View getContentView() {
        return imageView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewSize.x, viewSize.y);
    }

    public void showPopup() {
        // hide nulls decoControl, so a tap after hiding does nothing.
        if (decoControl == null) return;
        PetControl pet = (PetControl) decoControl.getDecoControlView();
        if (pet.isDecoClickBlocked) return;
        if (exclamation != null) {
            // The exclamation is cleared and saved before the dialog opens, so it stays cleared
            // even if the dialog fails.
            exclamation.clearExclamation();
            ExclamationMngr.getInstance().saveToFile(getContext());
            // Dialog or tracking failures are swallowed, so the balloon still finishes afterwards.
            try {
                new ExclamationPopupDialog(AppInfo.getInstance().getContext(), exclamation, pet).show();
                AppInfo.getInstance().trackScreenView("느낌표(조건)");
            } catch (Throwable ignored) {
            }
        } else {
            try {
                new ExclamationPopupDialog(AppInfo.getInstance().getContext(), interactiveLog, pet).show();
                AppInfo.getInstance().trackScreenView("느낌표(시간)");
            } catch (Throwable ignored) {

            }
        }
        // A tap passes true for remove; expiry passes false.
        finishBalloon(true);
    }

    void finishBalloon(boolean remove) {
        // Only log-based exclamations report to the balloon manager; condition-based ones just
        // hide.
        if (interactiveLog != null) {
            InteractiveBalloonMngr.getInstance().expireCurrentBalloon(interactiveLog, remove);
        }
        hide();
    }

    @Override
    public void hide() {
        // The timer is cancelled first so it cannot fire finishBalloon after the view has been
        // hidden.
        cancelExpiry();
        super.hide();
    }

    // hides the balloon 10 minutes after the log time
    void scheduleExpiry() {
        if (interactiveLog == null) return;
        // Any earlier timer is cancelled so only one pending expiry exists.
        cancelExpiry();
        long curTime = System.currentTimeMillis();
        long timeFrom = interactiveLog.getTime();
        // Adds 600000 ms, ten minutes, then subtracts now to get the delay left. A log from 3
        // minutes ago gives 420000 ms.
        timeFrom += 600000L;
        timeFrom -= curTime;
        // An already expired log still goes through the timer path, with a 1 ms delay.
        if (timeFrom <= 0) timeFrom = 1;
        hideCommand = new DelayedCommand(timeFrom);
        hideCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                finishBalloon(false);
            }
        });
        hideCommand.execute();
    }

    void cancelExpiry() {
        if (hideCommand == null) return;
        hideCommand.cancel();
        hideCommand = null;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isTouchable() {
        return true;
    }
}
