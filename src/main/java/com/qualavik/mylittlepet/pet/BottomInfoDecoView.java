/*
 * Shows a remaining-time label centred just below the pet; it cannot be touched or clicked.
 * initControls inflates the layout, fills in the text and caches its measured size. setText
 * changes the text, measures again and repositions the label using the last screen size.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;

public class BottomInfoDecoView extends BaseDecoView {
    View infoView;
    int marginTop = DisplayUtil.PixelFromDP(5);
    Point viewSize;
    String remainTimeText;
    /**
     * Records the screen size from the last bounds calculation so that setText can reposition
     * without being given it.
     */
    int lastPosX, lastPosY;

    @Override
    public boolean isTouchable() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    public BottomInfoDecoView(Context context, boolean isDecoView, IDecoControl petView, String remainTime) {
        super(context, isDecoView, petView);
        remainTimeText = remainTime;
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.InDate;
    }

    @Override
    public Rect calcDecoViewBounds(int screenWidth, int screenHeight) {
        lastPosX = screenWidth;
        lastPosY = screenHeight;
        Rect petBounds = decoControl.getDecoControlBounds();
        // Centred on the pet: a pet centerX of 500 and a width of 200 give left 400. The top sits
        // 5dp below the pet's bottom edge.
        int l = petBounds.centerX() - viewSize.x / 2;
        int t = petBounds.bottom + marginTop;
        bounds.set(l, t, l + viewSize.x, t + viewSize.y);
        return bounds;
    }

    @Override
    protected boolean initControls() {
        infoView = safeInflate(R.layout.view_in_date);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(infoView, lp);
        ControlUtil.setTextView(infoView, R.id.text_remain_time, remainTimeText);
        viewSize = DisplayUtil.getViewSize(infoView);
        return true;
    }

    @Override
    protected void finalizeControls() {
        super.finalizeControls();
    }

    @Override
    public View getContentView() {
        return infoView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always reports the cached size of the inflated layout.
        setMeasuredDimension(viewSize.x, viewSize.y);
    }

    /**
     * Must follow show, because updatePosition needs decoControl and, in desktop mode, manager.
     */
    public void setText(String text) {
        remainTimeText = text;
        ControlUtil.setTextView(infoView, R.id.text_remain_time, text);
        // Measured again because a different text can change the label's width, which changes
        // where its centred left edge goes.
        viewSize = DisplayUtil.getViewSize(infoView);
        updatePosition(lastPosX, lastPosY);
    }
}
