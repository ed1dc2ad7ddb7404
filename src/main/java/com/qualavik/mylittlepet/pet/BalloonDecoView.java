/*
 * Plain speech-balloon decoration that supports direction: it picks a left-facing or default
 * background for the balloon and reports itself as neither clickable nor touchable.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;

import com.qualavik.mylittlepet.R;

public class BalloonDecoView extends BaseBalloonDecoView {
    public BalloonDecoView(Context context, boolean needShadow, BaseDecoView.IDecoControl decoControl, PetBalloon balloon, BalloonContentView.IBalloonTagDecoder tagDecoder) {
        super(context, needShadow, decoControl, balloon, tagDecoder);
    }

    @Override
    protected boolean supportDirection() {
        return true;
    }

    @Override
    protected void applyBackgroundImage() {
        // Left gets the left-pointing background; every other direction gets the default one.
        if (direction == ObjControlBase.PetDirection.Left) {
            balloonView.setBackgroundResource(R.drawable.bg_balloon_left);
        } else {
            balloonView.setBackgroundResource(R.drawable.bg_balloon);
        }
    }

    @Override
    public BaseDecoView.DecoViewType getDecoViewType() { return BaseDecoView.DecoViewType.Balloon; }

    @Override
    public boolean isClickable() { return false; }
    @Override
    public boolean isTouchable() {
        return false;
    }
}
