/*
 * Provides the base for decorations attached to a pet control. Each one is either added as its own
 * window through WindowManager in desktop mode, or added to the pet view's FrameLayout parent and
 * positioned by margins. show fixes the order: build the content, compute bounds from it, attach,
 * then notify the control. updatePosition recomputes the bounds and re-applies layout params, and
 * hide detaches the view, notifies the control and drops the reference to it. Subclasses supply
 * the content, bounds, type and touchability.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.util.AppUtil;

import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.ui.puzzle.GarbageViewManager;

// base class for decorational items
public abstract class BaseDecoView extends FrameLayout {
    public enum DecoViewType {
        Balloon, InfoBalloon, TodayGift, InDate, Heart, Sticker, SmallGift, SpeechOn, SpeechPlay, SpeechError, Exclamation,
    }

    protected WindowManager manager;
    protected boolean isDesktopMode;
    protected boolean isOverlayMode;
    protected IDecoControl decoControl;
    /**
     * Subclasses write this in calcDecoViewBounds, and both layout-param builders read it. It is
     * reused rather than reallocated.
     */
    protected Rect bounds = new Rect();
    protected boolean isControlHidden;

    public BaseDecoView(Context context, boolean isDesktopMode, IDecoControl decoControl) {
        super(context);

        this.isDesktopMode = isDesktopMode;
        this.decoControl = decoControl;
        isOverlayMode = decoControl.isDecoControlOverlayMode();
    }

    /**
     * When the pet image is hidden the content goes fully transparent; otherwise it is opaque.
     */
    public void onApplyHiddenPetImage(ObjDecoControl deco, boolean isHiddenPetImage) {
        isControlHidden = isHiddenPetImage;
        View view = getContentView();
        if (view == null) return;
        view.setAlpha(getContentAlpha());
    }

    protected float getContentAlpha() {
        return (isControlHidden) ? 0.f : 1.f;
    }

    // if deco view 은 터치되어도 되는가
    public abstract boolean isTouchable();

    public abstract DecoViewType getDecoViewType();
    public abstract Rect calcDecoViewBounds(int screenWidth, int screenHeight);
    protected abstract boolean initControls();
    public abstract View getContentView();

    protected void finalizeControls() {
    }

    public boolean show(int screenWidth, int screenHeight)
    {
        // This only ever switches clickable on; a non-touchable view keeps whatever state it
        // already had.
        if (isTouchable()) setClickable(true);

        // Content must exist before bounds are computed, because subclasses measure their size in
        // initControls.
        if (!initControls()) return false;

        calcDecoViewBounds(screenWidth, screenHeight);
        if (isDesktopMode) {
            // Without overlay permission, show fails after the content is built but before
            // anything is attached.
            if (!AppUtil.checkCanDrawOverlays(getContext())) return false;
            manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            manager.addView(this, createWindowManagerParams());
        } else {
            // Casts the pet view's parent to FrameLayout, so the pet view must live directly
            // inside one.
            FrameLayout parent = (FrameLayout) decoControl.getDecoControlView().getParent();
            parent.addView(this, createFrameLayoutParams());
        }
        decoControl.notifyAddDecoView(this);
        return true;
    }

    public void hide() {
        // decoControl is nulled at the end, so a second hide skips detaching and notifying.
        // finalizeControls still runs on every call.
        if (decoControl != null) {
            if (isDesktopMode) {
                // Any failure removing the window, such as a view that is not attached, is
                // ignored.
                try {
                    manager.removeView(this);
                } catch (Throwable ignored) {}
            } else {
                // In in-app mode the view is handed to GarbageViewManager instead of being removed
                // from its parent here.
                GarbageViewManager.getInstance().addGarbageView(this);
            }
            decoControl.notifyRemoveDecoView(this);
            decoControl = null;
        }
        finalizeControls();
        manager = null;
    }

    /**
     * This relies on show having run. In desktop mode it uses manager, which hide sets back to
     * null.
     */
    public void updatePosition(int screenWidth, int screenHeight) {
        calcDecoViewBounds(screenWidth, screenHeight);
        if (isDesktopMode)
            manager.updateViewLayout(this, createWindowManagerParams());
        else {
            setLayoutParams(createFrameLayoutParams());
        }
    }

    /**
     * manager is only set in desktop mode. Removing and re-adding the view is how the new overlay
     * flag takes effect.
     */
    public void changeOverlayMode(boolean overlayMode) {
        if (overlayMode == isOverlayMode)
            return;
        isOverlayMode = overlayMode;

        manager.removeView(this);
        manager.addView(this, createWindowManagerParams());
    }

    protected WindowManager.LayoutParams createWindowManagerParams() {
        // Passes the negation of isTouchable, so touchable views send false in this position.
        boolean canTouch = !isTouchable();
        return ControlUtil.getSystemWindowLayoutParams(bounds.left, bounds.top, bounds.width(), bounds.height(), canTouch, !isOverlayMode);
    }

    protected FrameLayout.LayoutParams createFrameLayoutParams() {
        // The size comes from bounds, and the top-left margins place the view inside the parent
        // FrameLayout.
        FrameLayout.LayoutParams params = new LayoutParams(bounds.width(), bounds.height());
        params.setMargins(bounds.left, bounds.top, 0, 0);
        return params;
    }

    public void handlePetClick() {
    }

    /**
     * After an OutOfMemoryError the inflate is retried once; a second error propagates to the
     * caller.
     */
    protected View safeInflate(int layoutId) {
        try {
            return LayoutInflater.from(getContext()).inflate(layoutId, null);
        } catch (OutOfMemoryError ignored) {
            return LayoutInflater.from(getContext()).inflate(layoutId, null);
        }

    }

    /**
     * The calls a deco view makes on its pet: where the pet is, how it is scaled and facing, and
     * notices when decorations are added, removed or fire events.
     */
    public interface IDecoControl {
        View getDecoControlView();
        Rect getDecoControlBounds();
        float getDecoControlViewScale();
        ObjControlBase.PetDirection getDecoControlDirection();
        boolean isDecoControlLeftSide();
        boolean isDecoControlHidingAction();
        boolean isDecoControlOverlayMode();
        void notifyAddDecoView(BaseDecoView view);
        void notifyRemoveDecoView(BaseDecoView view);
        void notifyEventDecoView(BaseDecoView view, String event, int direction);
    }
}
