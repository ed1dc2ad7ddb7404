/*
 * Builds a frame that holds an item count view and a bitmap-font label, and plays a short "item
 * applied" effect on them. `init` must run once before `setApplied` or `setSelected`, since both
 * use the count view it creates. `setApplied` can float the given text upward and then runs one
 * 800 ms animation. The animation lifts, enlarges and spins the count view, then resets it, while
 * a sound plays.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import app.util.DisplayUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.GameDataManager;

public class GameItemView extends FrameLayout {
    GameItemCountView countView;
    BMFontTextView appliedTextView;
    int originY = -1;

    float animDistance;

    public GameItemView(@NonNull Context context) {
        super(context);
    }

    public GameItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Context context, GameDataManager.GameItemType itemType, BMFontInfo fontInfo) {
        // Only the first call builds the children, so a later call with another item type or font
        // changes nothing.
        if (countView != null)
            return;

        animDistance = DisplayUtil.PixelFromDP(15);
        int margin = DisplayUtil.PixelFromDP(4);
        int margin2 = DisplayUtil.PixelFromDP(10);
        countView = new GameItemCountView(context);
        countView.setItemType(itemType, false);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(margin, margin2, margin, 0);
        lp.gravity = Gravity.CENTER;
        addView(countView, lp);
        // Scaling the camera distance by screen density keeps the Y-axis spin's perspective alike
        // on every density; a small distance would stretch the view strongly while it turns.
        countView.setCameraDistance(getResources().getDisplayMetrics().density * 1280);

        appliedTextView = new BMFontTextView(context);
        appliedTextView.setFontInfo(fontInfo);
        // Stays hidden until `setApplied` gets non-empty text.
        appliedTextView.setVisibility(INVISIBLE);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.setMargins(0, 0, 0, DisplayUtil.PixelFromDP(40));
        addView(appliedTextView, lp);
    }

    public void setApplied(String appliedText) {
        // With empty text the label is skipped, but the count view animation below still runs.
        if (TextUtil.isEmpty(appliedText) == false) {
            appliedTextView.setText(appliedText);
            appliedTextView.setVisibility(VISIBLE);
            ControlUtil.moveAndHideView(false, appliedTextView, 0, -0.5f, 0, 1000L);
        }
        // The pivot and resting Y are taken on the first call, after layout has sized the view, so
        // scaling grows from the centre. Later calls reuse the saved Y, so a call during a running
        // animation does not take a raised position as the origin.
        if (originY == -1) {
            countView.setPivotX(countView.getWidth() / 2);
            countView.setPivotY(countView.getHeight() / 2);
            originY = (int)countView.getY();
        }

        ValueAnimator anim = new ValueAnimator();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float)animation.getAnimatedValue();
                countView.setY(originY - animDistance * scale);
                // Scale runs from 1 up to 1.3 while the animated value peaks at 1.
                float newScale = 1 + scale * 0.3f;
                countView.setScaleX(newScale);
                countView.setScaleY(newScale);
                // Rotation follows elapsed play time, not the keyframed value, so it climbs
                // steadily. At 400 ms, playRate is 0.5, giving 1440 degrees; at 800 ms it is 2880
                // degrees, eight full turns, which ends facing front.
                float playRate = animation.getCurrentPlayTime() / 800.0f;
                countView.setRotationY(playRate * 2880);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The last frame may not land exactly on the keyframe, so the end listener forces
                // position, scale and rotation back to rest.
                countView.setY(originY);
                countView.setScaleX(1);
                countView.setScaleY(1);
                countView.setRotationY(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Keyframes 0, 1, 1, 0 lift the view over about the first third, hold it, then bring it
        // down in the last third.
        anim.setFloatValues(0, 1, 1, 0);
        anim.setDuration(800);
        anim.setTarget(countView);
        anim.start();
        // Plays once (loop count 0) with no delay.
        GameSoundPool.getInstance().playSound("pg_passive", 0, 0);
    }

    @Override
    public void setSelected(boolean b) {
        super.setSelected(b);
        // Forwards the selection state to the count view, which exists only after `init`.
        countView.setSelected(b);
    }
}
