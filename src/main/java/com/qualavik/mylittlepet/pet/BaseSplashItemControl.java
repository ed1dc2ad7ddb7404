/*
 * Animates an item thrown from a point. It starts with a random horizontal speed and a given
 * vertical speed that gravity and friction reduce every 20 ms tick. Ticks are a chain of
 * DelayedCommands that starts once the item's resource loads. Each tick moves the object, reports
 * the move and schedules the next tick, and clearControls cancels whatever is still pending.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;

import app.pattern.Command;
import app.pattern.DelayedCommand;

import com.qualavik.mylittlepet.global.Constants;

import java.util.ArrayList;

public class BaseSplashItemControl extends ObjControl {
    /**
     * Float positions carry the fractional movement between ticks; only the copy passed to
     * moveObjPosition is truncated.
     */
    protected float lastX, lastY;
    protected float speedX, speedY, mu;
    /**
     * Holds the pending tick commands. movementListener removes each one when it completes, and
     * clearControls cancels the rest.
     */
    protected ArrayList<Command> managedCommands = new ArrayList<>();
    protected static final long TIME_INTERVAL = 20; // ms
    protected static final float V_GRAVITY = 2000.f;

    protected Command.OnCommandCompletedListener movementListener = new Command.OnCommandCompletedListener() {
        @Override
        public void onCommandCompleted(Command command) {
            managedCommands.remove(command);
            handleSplashMovement();
        }
    };

    public BaseSplashItemControl(Context context, String itemName, String resetEvent, Point posFrom, int speedXRange, float speedY, float friction) {
        super(context, false);

        // Subtracting speedXRange centres the random horizontal speed on zero, so the item can fly
        // left or right.
        speedX = Constants.getRandomInt(speedXRange * 2) - speedXRange;
        this.speedY = speedY;
        this.mu = friction;
        this.objId = itemName;
        lastX = posFrom.x;
        lastY = posFrom.y;

        setTouchable(true);
        setDraggable(false);
        setCanMove(true);
        setResetEvent(resetEvent);
        moveObjPosition(posFrom, false);
        setResInfo("item", this.objId);
    }

    @Override
    protected void clearControls() {
        for(Command cmd : managedCommands) cmd.cancel();
        managedCommands.clear();
        super.clearControls();
    }

    @Override
    protected Boolean checkRealtimeState(int hash) {
        if (hash == Constants.STATE_HASH_BUBBLE) return true;
        return super.checkRealtimeState(hash);
    }

    @Override
    public void onObjResourceResult(ObjResource res) {
        super.onObjResourceResult(res);
        // Movement starts only once a resource has actually arrived.
        if (res != null) scheduleMovement();
    }

    void scheduleMovement() {
        DelayedCommand cmd = new DelayedCommand(TIME_INTERVAL);
        managedCommands.add(cmd);
        cmd.setOnCommandResult(movementListener);
        cmd.execute();
    }

    protected void handleSplashMovement() {
        // Deceleration is gravity plus speedY times friction, never negative. With speedY 1000 and
        // mu 0.5 it is 2500, so speedY drops by 50 this tick.
        float addYSpeed = V_GRAVITY + speedY * mu;
        if (addYSpeed < 0) addYSpeed = 0;
        boolean isRising = (speedY > 0);
        speedY -= addYSpeed * TIME_INTERVAL / 1000;
        // Positive speedY means rising, so it is subtracted from screen y, which grows downward.
        float y = speedY * TIME_INTERVAL * baseImageScale / 1000.f;
        float x = speedX * TIME_INTERVAL * baseImageScale / 1000.f;
        Point pt = new Point((int)(lastX + x), (int)(lastY - y));
        lastX += x;
        lastY -= y;
        moveObjPosition(pt, true);
        if (controlEvent != null) controlEvent.onObjMoved(this, pt);
        // The "fall" scenario plays once, on the tick where the vertical speed crosses from
        // positive to zero or below.
        if (isRising && speedY <= 0) playNewScenarioByEvent("fall", true);
        // The next tick is always scheduled; the motion stops only when clearControls cancels the
        // pending command.
        scheduleMovement();
    }
}
