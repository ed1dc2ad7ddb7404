/*
 * Places a balloon content view next to or above the pet control and sizes itself to fit the
 * measured content. initControls builds the content by parsing the balloon text, records which way
 * the pet faces and measures the view once into viewSize. calcDecoViewBounds then combines that
 * cached size with the pet bounds to place the balloon, and onMeasure reports the same cached
 * size. Subclasses decide whether placement follows the pet direction and may add a background
 * image before measuring.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import app.util.DisplayUtil;

public abstract class BaseBalloonDecoView extends BaseDecoView {
    /**
     * Shared by every instance and set to 25dp in pixels on the first construction. It is the
     * lowest top edge a direction-aware balloon may take.
     */
    static int minTopMargin;

    View balloonView;
    float balloonAlpha = 1.f;
    PetBalloon balloon;
    BalloonContentView.IBalloonTagDecoder tagDecoder;
    String[] scenarioStates;
    ObjControlBase.PetDirection direction;
    Point viewSize;

    public BaseBalloonDecoView(Context context, boolean isDecoView, IDecoControl petView, PetBalloon balloon, BalloonContentView.IBalloonTagDecoder tagDecoder) {
        super(context, isDecoView, petView);
        if (minTopMargin == 0) {
            minTopMargin = DisplayUtil.PixelFromDP(25);
        }
        this.balloon = balloon;
        this.tagDecoder = tagDecoder;
    }

    public boolean isValidBaloon() {
        return balloonView != null;
    }

    public String[] getScenarioStates() {
        return scenarioStates;
    }

    public void setScenarioStates(String[] scenarioStates) {
        this.scenarioStates = scenarioStates;
    }

    @Override
    public Rect calcDecoViewBounds(int screenWidth, int screenHeight) {
        // viewSize is only set by initControls, so this method needs a successful init first; show
        // calls initControls before it.
        int x = viewSize.x;
        int y = viewSize.y;
        Rect petBounds = decoControl.getDecoControlBounds();
        bounds.set(0, 0, viewSize.x, viewSize.y);
        if (supportDirection()) {
            float scale = decoControl.getDecoControlViewScale();
            // The margins scale with the pet. At scale 2 they are 40 and 60 px, so the balloon's
            // bottom overlaps the pet's top by 60 px.
            int x_margin = (int)(20 * scale), top_margin = (int)(30 * scale);
            int top = 0;

            top = petBounds.top - y + top_margin;
            // When the balloon would rise above minTopMargin, it is pinned there and x_margin
            // drops to 0 so it sits fully beside the pet.
            if (top < minTopMargin) {
                top = minTopMargin;
                x_margin = 0;
            }
            // Facing right puts the balloon's left edge at the pet's right edge, less the margin.
            // Otherwise its right edge goes at the pet's left edge, plus the margin.
            if (direction == ObjControlBase.PetDirection.Right)
                bounds.offset(petBounds.right - x_margin, top);
            else
                bounds.offset(petBounds.left - x + x_margin, top);
        } else {
            // Without direction the balloon is centred horizontally and sits directly on top of
            // the pet bounds.
            bounds.offset(petBounds.centerX() - x / 2, petBounds.top - y);
        }

        // In-app mode shifts the balloon back on screen horizontally. For example, screenWidth
        // 1080, width 300 and left 900 becomes 780..1080.
        if (!isDesktopMode) {
            if (bounds.left < 0)
                bounds.offset(-bounds.left, 0);
            else if (bounds.left + x > screenWidth)
                bounds.set(screenWidth - x, bounds.top, screenWidth, bounds.bottom);
        } else {
            // Desktop mode does not shift the balloon; it fades it fully out whenever part of it
            // lies off screen horizontally.
            setBalloonAlpha((bounds.left >= 0 && bounds.left + x <= screenWidth) ? 1.f : 0.f);
        }

        return bounds;
    }

    public void setBalloonAlpha(float alpha) {
        // The stored alpha changes only while a content view exists, so a call made before
        // initControls is dropped.
        if (balloonAlpha != alpha && balloonView != null) {
            balloonAlpha = alpha;
            balloonView.setAlpha(alpha);
        }
    }

    @Override
    protected boolean initControls() {
        BalloonContentView contentView = new BalloonContentView(getContext());
        // If parsing fails, balloonView stays null, isValidBaloon reports false and show returns
        // false without attaching.
        if (!contentView.parsePetBalloonText(balloon.getBalloonText(), tagDecoder)) {
            balloonView = null;
            return false;
        }

        balloonView = contentView;
        direction = decoControl.getDecoControlDirection();
        applyBackgroundImage();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(balloonView, lp);
        // Measured after the content and any background are added, so the cached size covers both.
        viewSize = DisplayUtil.getViewSize(this);
        return true;
    }

    protected abstract boolean supportDirection();
    protected void applyBackgroundImage() {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default measure applies until initControls has cached a size.
        if (viewSize == null)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else {
            setMeasuredDimension(viewSize.x, viewSize.y);
        }
    }

    @Override
    public View getContentView() {
        return balloonView;
    }
}
