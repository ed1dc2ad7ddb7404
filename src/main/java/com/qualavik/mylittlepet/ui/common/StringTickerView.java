/*
 * Draws a looping strip of strings that scrolls left at a fixed speed, with the first string
 * highlighted, and reports a tapped string to a listener. setTickerItems lays the strings out once
 * along a strip of length totalWidth. draw and textAt both turn the time since startTime into an
 * offset within that strip. Dragging freezes the clock and moves the strip with the finger; on
 * release the pause and the drag are folded into startTime.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StringTickerView extends View {
    /**
     * Each message invalidates the current ticker and at once posts the next, so redraws repeat
     * with no delay until stopTicker removes them or currentTicker becomes null.
     */
    static Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(currentTicker == null) return;
            currentTicker.invalidate();
            tickHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Starting one ticker replaces any other as current, which ends the other's redraws.
     */
    static StringTickerView currentTicker;

    class TickerItem {
        String text;
        Rect bounds;
        int x;
        int color;
    }

    public StringTickerView(Context context) {
        super(context);
        init();
    }

    public StringTickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // variables
    float padding = 15;
    float textSize = 11;
    float speedDp = 30;

    int speed;
    int gap;
    int totalWidth;
    int moveX;
    long startTime;
    long frozenTime;
    boolean touching;
    int downX;
    int tapSlop;
    float tapSlopDp = 30;
    int highlightColor = Color.WHITE;
    int normalColor = 0xFF4B4C52;

    Paint paint;
    TickerItem items[];
    String pressedText;
    boolean attached;

    public interface OnClickTickerView {
        void onClickTickerView(StringTickerView tickerView, String text);
    }

    OnClickTickerView clickListener;

    public void setOnClickTickerView(OnClickTickerView listener) {
        clickListener = listener;
    }

    void init() {
        float density = getContext().getResources().getDisplayMetrics().density;
        // gap, speed and tapSlop are kept in pixels; at density 2 these are 30 px, 60 px per
        // second and 60 px.
        gap = (int)(padding * density);
        speed = (int)(speedDp * density);
        tapSlop = (int)(tapSlopDp * density);

        paint = new Paint();
        paint.setTextSize(textSize * density);
        paint.setTypeface(Typeface.create((String)null, Typeface.BOLD));
    }

    public void setTickerItems(String[] textList) {
        int count = textList.length;
        items = new TickerItem[count];
        totalWidth = 0;

        for(int i = 0;i < count;i++) {
            String text = textList[i];

            TickerItem item = new TickerItem();
            items[i] = item;

            item.text = text;
            item.bounds = new Rect();
            item.color = (i == 0) ? highlightColor : normalColor;

            // Each string is preceded by one gap: for widths 100 and 50 at density 1, item 0 sits
            // at x 15, item 1 at 130, and totalWidth ends at 180.
            item.x = totalWidth + gap;
            paint.getTextBounds(text, 0, text.length(), item.bounds);
            totalWidth += gap + item.bounds.width();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
        startTicker();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
        stopTicker();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(visibility == View.VISIBLE) {
            startTicker();
        } else {
            stopTicker();
        }
    }

    public void startTicker() {
        if(!attached) return;
        if(getVisibility() == View.INVISIBLE) return;
        tickHandler.removeMessages(1);
        currentTicker = this;
        startTime = SystemClock.elapsedRealtime();
        tickHandler.sendEmptyMessage(1);
    }

    public void stopTicker() {
        if(currentTicker != this) return;
        currentTicker = null;
        tickHandler.removeMessages(1);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if(items == null) return;
        int count = items.length;
        if(count == 0) return;

        int width = getWidth();
        int height = getHeight();

        long now = SystemClock.elapsedRealtime();
        int startX;

        // While touching, time stays at the last frame drawn before the touch and the strip
        // follows the finger; otherwise each frame records its time as frozenTime.
        if(touching) {
            now = frozenTime;
            startX = downX - moveX;
        } else {
            startX = 0;
            frozenTime = now;
        }

        // This is the offset into the strip, wrapped into 0..totalWidth-1: at 30 px/s after 2000
        // ms it is 60, and with totalWidth 180, 60 + 180 = 240 wraps back to 60.
        int dx = (int)(((now - startTime) * speed / 1000) + startX + totalWidth) % totalWidth;
        while(dx < 0) dx += totalWidth;

        int extraX = 0;
        TickerItem item = null;

        // find visible
        int index;
        // The walk starts at the first string whose right edge is not left of the offset; in the
        // example item 0 ends at 115, so it is drawn at x = 15 - 60 = -45.
        for(index = 0;index < count;index++) {
            item = items[index];
            if(item.x + item.bounds.width() < dx) continue;
            break;
        }
        if(index >= count) index = 0;

        // Strings are drawn in order, wrapping to item 0 with extraX raised by totalWidth, until
        // one would start past the right edge.
        for(; ;) {
            int x = item.x - dx + extraX;
            if(x > width) return;

            paint.setColor(index == 0 ? highlightColor : normalColor);
            // A baseline of (bounds height + view height) / 2 - bounds.bottom centres the text's
            // bounding box vertically.
            canvas.drawText(item.text, x, (item.bounds.height() + height) / 2 - item.bounds.bottom, paint);
            index++;
            index %= count;

            item = items[index];
            if(index == 0) extraX += totalWidth;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch(action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            touching = true;
            downX = (int)event.getX();
            moveX = downX;
            pressedText = textAt(downX);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            touching = false;
            // startTime is moved by the pause plus the drag turned into time: a 60 px drag right
            // at 30 px/s adds 2000 ms, which takes 60 px off the offset.
            startTime += SystemClock.elapsedRealtime() - frozenTime + (moveX - downX) * 1000 / speed;
            // Only ACTION_UP reports a tap, and the text reported is the one that was under the
            // finger at ACTION_DOWN.
            if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && pressedText != null && clickListener != null) {
                clickListener.onClickTickerView(this, pressedText);
            }
            pressedText = null;
            break;

        case MotionEvent.ACTION_MOVE:
            moveX = (int)event.getX();
            // Moving more than tapSlop away from the down point turns the touch into a drag and
            // cancels the tap.
            if(Math.abs(moveX - downX) > tapSlop) {
                pressedText = null;
            }
            break;
        }
        return touching;
    }

    /**
     * Hit-tests x against the strings as they stand on screen, using the same offset and walk as
     * draw; an x in a gap matches nothing, and null is returned once the walk passes the right
     * edge.
     */
    String textAt(int x) {
        if(items == null) return null;
        int count = items.length;
        if(count == 0) return null;

        int width = getWidth();

        long now = SystemClock.elapsedRealtime();
        int startX;

        if(touching) {
            now = frozenTime;
            startX = downX - moveX;
        } else {
            startX = 0;
            frozenTime = now;
        }

        int totalDx = (int)(((now - startTime) * speed / 1000) + startX + totalWidth) % totalWidth;
        while(totalDx < 0) totalDx += totalWidth;

        int extraX = 0;
        TickerItem item = null;

        // find visible
        int index;
        for(index = 0;index < count;index++) {
            item = items[index];
            if(item.x + item.bounds.width() < totalDx) continue;
            break;
        }
        if(index >= count) index = 0;

        for(; ;) {
            int dx = item.x - totalDx + extraX;
            if(dx > width) return null;

            if(x >= dx && x < dx + item.bounds.width()) return item.text;
            index++;
            index %= count;

            item = items[index];
            if(index == 0) extraX += totalWidth;
        }
    }
}
