/*
 * Drops an item that only falls: it reuses the splash physics, is not touchable, and never
 * switches to the "fall" scenario.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;

public class FallingItemControl extends BaseSplashItemControl {
    public FallingItemControl(Context context, String itemName, String resetEvent, Point posFrom, int speedXRange, float speedY, float friction) {
        super(context, itemName, resetEvent, posFrom, speedXRange, speedY, friction);
        // Overrides the touchable setting that the base constructor turned on.
        setTouchable(false);
        moveObjPosition(posFrom, false);
    }

    /**
     * The physics are the same as in the parent, but without the rising check, so the "fall"
     * scenario is never played.
     */
    @Override
    protected void handleSplashMovement() {
        float addYSpeed = V_GRAVITY + speedY * mu;
        if (addYSpeed < 0) addYSpeed = 0;
        speedY -= addYSpeed * TIME_INTERVAL / 1000;
        float y = speedY * TIME_INTERVAL * baseImageScale / 1000.f;
        float x = speedX * TIME_INTERVAL * baseImageScale / 1000.f;
        Point pt = new Point((int)(lastX + x), (int)(lastY - y));
        lastX += x;
        lastY -= y;
        moveObjPosition(pt, true);
        if (controlEvent != null) controlEvent.onObjMoved(this, pt);
        scheduleMovement();
    }
}
