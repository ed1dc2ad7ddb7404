/*
 * A room decoration view tied to one PlayingToy. It always faces left and listens for dispatcher
 * event 52 from the time its resources load until clearAll. When that event carries its own toy,
 * it fades its alpha with the toy's remaining time. Taps that come less than a second after the
 * last handled tap are ignored.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import app.pattern.EventDispatcher;

import com.qualavik.mylittlepet.data.PlayingToy;

// 방의 장식품 표시/상호작용
public class ToyControl extends ObjDecoControl {
    protected PlayingToy playingToy;
    protected ItemInfo.ToyType toyType;

    public ToyControl(Context context, boolean isMyHouse, PlayingToy playingToy) {
        super(context, isMyHouse);
        this.playingToy = playingToy;

        // The toy type comes from the item id; the AttributeSet constructor sets neither
        // playingToy nor toyType, so both stay null there.
        toyType = ItemInfo.getToyTypeFromItemId(playingToy.itemId);
        petDirection = PetDirection.Left;
    }

    public ToyControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        petDirection = PetDirection.Left;
    }

    public PlayingToy getPlayingInfo() {
        return playingToy;
    }

    public ItemInfo.ToyType getToyType() {
        return toyType;
    }

    @Override
    public void onObjResourceResult(ObjResource res) {
        super.onObjResourceResult(res);
        // Registration waits for the resource result and is undone in clearAll, so alpha updates
        // only reach a loaded view.
        EventDispatcher.getInstance().registerObserver(52, this);
    }

    protected long lastTapTime;
    @Override
    protected void handleSingleTapScenario() {
        long tapTime = SystemClock.elapsedRealtime();
        // A rejected tap does not move lastTapTime, so the one-second window counts from the last
        // tap that was actually handled.
        if (tapTime - lastTapTime < 1000) return;
        super.handleSingleTapScenario();
        lastTapTime = tapTime;
    }

    @Override
    public void clearAll(boolean fullCleanup) {
        super.clearAll(fullCleanup);
        EventDispatcher.getInstance().unregisterObserver(52, this);
    }

    @Override
    public void onEventDispatched(int notifId, Object data) {
        // The toy is matched by identity, so only the event whose data is this exact PlayingToy
        // instance changes the alpha.
        if (notifId == 52 && data == playingToy) {
            updateAlpha();
        }
        super.onEventDispatched(notifId, data);
    }

    void updateAlpha() {
        // Maps remaining time linearly onto 0.3 to 1.0: 0 gives 0.3, 5000 gives 0.65, 10000 gives
        // 1.0, and anything above 10000 is capped at 1.
        float newAlpha = playingToy.remainTime * 0.7f / 10000 + 0.3f;
        setAlpha((newAlpha > 1) ? 1 : newAlpha);
    }
}
