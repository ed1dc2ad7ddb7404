/*
 * Keeps a list of the deco views attached to this pet, filled and emptied by the views'
 * notifyAddDecoView and notifyRemoveDecoView calls. It passes overlay-mode, position and
 * hidden-image changes on to each view. It also answers the views' questions about direction,
 * bounds, scale, side and hiding state from the pet's own state.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ObjDecoControl extends ObjControl implements BaseDecoView.IDecoControl {

    protected ArrayList<BaseDecoView> decoViews = new ArrayList<>();

    public ObjDecoControl(Context context, boolean isDesktopMode) {
        super(context, isDesktopMode);
    }

    public ObjDecoControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // BaseDecoView.IDecoControl

    @Override
    public void notifyAddDecoView(BaseDecoView decoView) {
        decoViews.add(decoView);

    }
    @Override
    public void notifyRemoveDecoView(BaseDecoView decoView) {
        decoViews.remove(decoView);
    }

    @Override
    public void notifyEventDecoView(BaseDecoView decoView, String event, int eventValue)
    {

    }

    @Override
    public ObjControlBase.PetDirection getDecoControlDirection() {
        return getPetDirection();
    }
    @Override
    public Rect getDecoControlBounds() {
        // Refills and returns the same Rect on every call, so a caller that keeps it sees it
        // change on the next call.
        getObjHitRect(rtHit);
        return rtHit;
    }
    protected Rect rtHit = new Rect();

    @Override
    public View getDecoControlView() {
        return this;
    }

    @Override
    public float getDecoControlViewScale() { return getViewScale(); }
    @Override
    public boolean isDecoControlLeftSide() { return isLeftSide(); }
    /**
     * Overlay mode is the opposite of isTypePhone, the same value handleOverlayModeChange passes
     * to each view.
     */
    @Override
    public boolean isDecoControlOverlayMode() { return !isTypePhone; }
    @Override
    public boolean isDecoControlHidingAction() { return isHidingAction; }

    @Override
    public void clearAll(boolean keepState) {
        super.clearAll(keepState);
        if(isDesktopMode || keepState) {
            // Relies on each hide() removing its view from decoViews through notifyRemoveDecoView;
            // the loop ends only when the list is empty. In the other branch the views are
            // forgotten without being hidden.
            while(decoViews.size() > 0) {
                decoViews.get(0).hide();
            }
        }
        else {
            decoViews.clear();
        }
    }

    @Override
    protected void handleOverlayModeChange() {
        super.handleOverlayModeChange();
        for(BaseDecoView decoView : decoViews) {
            decoView.changeOverlayMode(!isTypePhone);
        }
    }

    // 움직여지는 경우 DecoView 위치 재 지정
    @Override
    public void moveObjPosition(Point pt, boolean updateStates)
    {
        super.moveObjPosition(pt, updateStates);
        for(BaseDecoView decoView : decoViews) {
            decoView.updatePosition(getBGWidth(), getBGHeight());
        }
    }

    @Override
    protected void handleApplyHiddenImage(boolean hidden) {
        super.handleApplyHiddenImage(hidden);
        for(BaseDecoView decoView : decoViews) {
            decoView.onApplyHiddenPetImage(this, hidden);
        }
    }
}
