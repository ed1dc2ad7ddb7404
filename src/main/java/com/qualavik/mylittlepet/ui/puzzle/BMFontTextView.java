/*
 * Draws a string with bitmap-font glyphs cut from a BMFontInfo atlas, with an optional decoration
 * bitmap on the left, and can count a numeric text up or down over time. setText calls
 * measureText, which computes contentWidth and textTop; onMeasure then sizes the view from these,
 * and onDraw positions glyphs relative to them. The count animation runs as a chain of
 * DelayedCommand ticks: each tick ends in onCommandCompleted, then onAnimationFrame interpolates a
 * value and sends it through setText. setFontInfo must come before the first non-null setText,
 * because measureText reads the font without a null check.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import app.pattern.Command;
import app.pattern.DelayedCommand;

import com.qualavik.mylittlepet.common.ControlUtil;

import java.util.HashMap;

/**
 * BMFont 렌더러 View
 *
 * 크기값은 전부 scale 적용
 */
public class BMFontTextView extends View implements Command.OnCommandCompletedListener {
    /**
     * Reused for every glyph so onDraw allocates no rectangles per frame.
     */
    Rect srcRect = new Rect(), dstRect = new Rect();
    Paint paint = new Paint();
    BMFontInfo fontInfo;
    String text;
    /**
     * Multiplier from font pixels to view pixels, set to density / 2, so density 3.0 draws glyphs
     * at 1.5 times their atlas size.
     */
    float fontScale;

    int contentWidth, lineHeight;
    /**
     * Smallest scaled yOffset of the measured glyphs, subtracted in onDraw so the tallest glyph
     * touches the top edge.
     */
    int textTop;
    Bitmap decoBitmap;
    /**
     * Pixels by which the decoration bitmap overlaps the text; the text starts at the decoration
     * width minus this value.
     */
    int decoOverlap;

    // int value animation
    boolean animating;
    int startValue;
    int targetValue;
    long duration;
    /**
     * Counts down by real elapsed milliseconds, so a late tick still advances the animation by the
     * true time that passed.
     */
    long remainingTime;
    long lastTickTime;
    DelayedCommand frameCommand;
    ControlUtil.OnViewAnimationEnd onAnimationEnd;  // 애니메이션 완료 시 이벤트 핸들러

    public BMFontTextView(Context context) {
        super(context);
        fontScale = getContext().getResources().getDisplayMetrics().density / 2;
    }

    public BMFontTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        fontScale = getContext().getResources().getDisplayMetrics().density / 2;
    }

    /**
     * With refresh false the new image is only stored, and it is first used at the next layout and
     * draw.
     */
    public void setDecoImage(Bitmap bmp, int overlap, boolean refresh) {
        decoBitmap = bmp;
        decoOverlap = overlap;
        if (refresh) {
            invalidate();
            requestLayout();
        }
    }

    public void setText(String text) {
        // Covers null-to-null as well as equal strings, so animation frames that round to the same
        // value skip remeasuring and relayout.
        if (this.text == text || (this.text != null && this.text.equals(text)))
            return;

        this.text = text;

        // 텍스트 너비 계산
        measureText();

        // 다시 그리기 요청
        requestLayout();
        invalidate();
        requestLayout();
    }

    public void setFontScale(float scale) {
        // contentWidth is not recomputed here; only a later measureText uses the new scale.
        fontScale = scale * getContext().getResources().getDisplayMetrics().density / 2;
    }

    /**
     * The handler is cleared along with the pending frame, so a stopped animation never fires its
     * end callback.
     */
    public void stopAnimatedScore() {
        animating = false;
        onAnimationEnd = null;
        if (frameCommand != null) {
            frameCommand.cancel();
            frameCommand = null;
        }
    }

    /**
     * Starts from the number currently shown. For example, text "120" with target 200 over 1000 ms
     * shows 160 at 500 ms. Null or non-numeric text restarts from 0 and displays "0". When there
     * is a delay, any pending frame is cancelled first so it cannot run alongside the delayed
     * start.
     */
    public void setAnimatedScore(int targetValue, long delay, long duration, ControlUtil.OnViewAnimationEnd handler) {
        animating = true;
        try {
            startValue = Integer.valueOf(text);
        } catch (Throwable t) {
            startValue = 0;
            setText("0");
        }
        this.targetValue = targetValue;
        this.onAnimationEnd = handler;
        this.duration = duration;

        // 지연시간이 있으면 시간 예약
        if (delay > 0) {
            cancelFrameTimer();

            frameCommand = new DelayedCommand(delay);
            frameCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    startAnimation();
                }
            });
            frameCommand.execute();
        } else
            startAnimation();
    }

    void startAnimation() {
        // The first frame is computed at zero elapsed time, so it shows startValue before any
        // ticks are scheduled.
        remainingTime = duration;

        lastTickTime = SystemClock.elapsedRealtime();
        onAnimationFrame(lastTickTime);
    }

    /**
     * With animating false on entry, the handler field is cleared before the handler is called, so
     * a repeated or re-entrant call cannot fire it twice.
     */
    void onAnimationFrame(long curTime) {
        if (!animating) {
            // 애니메이션 종료
            if (onAnimationEnd != null) {
                ControlUtil.OnViewAnimationEnd handler = onAnimationEnd;
                onAnimationEnd = null;
                handler.onViewAnimationEnd();
            }
            return;
        }

        // 시간 누적
        long elapsedTime = curTime - lastTickTime;
        lastTickTime = curTime;
        remainingTime -= elapsedTime;

        // The last frame writes the exact target, because truncated interpolation may stop short
        // of it. The end handler runs on one more tick, 20 ms later. A duration of 0 lands here on
        // the first frame, so the division below never divides by zero.
        if (remainingTime <= 0) {
            setText("" + targetValue);
            // 중지 -> 다음 프레임에서 이벤트 핸들러 수행
            animating = false;
            scheduleNextFrame();
        } else {
            // Example: duration 1000 with 250 ms left gives 0.75, and start 100 with target 200
            // shows 175; the int cast truncates toward zero.
            float percent = (float)(duration - remainingTime) / (float)duration;
            int curValue = startValue + (int)((float)(targetValue - startValue) * percent);
            setText("" + curValue);

            scheduleNextFrame();
        }
    }

    /**
     * Only one tick is ever pending. Its completion goes to this view's onCommandCompleted, which
     * reads the clock again.
     */
    void scheduleNextFrame() {
        cancelFrameTimer();

        // 20ms 간격
        frameCommand = new DelayedCommand(20);
        frameCommand.setOnCommandResult(this);
        frameCommand.execute();
    }

    void cancelFrameTimer() {
        if (frameCommand == null) return;
        frameCommand.cancel();
        frameCommand = null;
    }

    public void setFontInfo(BMFontInfo info) {
        fontInfo = info;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pen position tx starts after the decoration. A character missing from the font neither
        // advances the pen nor resets prevChar, so kerning pairs the glyphs on either side of it.
        // Kerning shifts both the draw position and the advance: xAdvance 30 with kerning -2 at
        // scale 1.5 adds (int)(28 * 1.5) = 42.
        if (text == null || fontInfo == null) return;

        Bitmap bmp = fontInfo.getAtlasBitmap();
        HashMap<Character, BMFontChar> fontMap = fontInfo.getFontMap();
        HashMap<String, Integer> kerningMap = fontInfo.getKerningMap();

        BMFontChar prevChar = null;
        int tx = 0;
        int len = text.length();
        if (decoBitmap != null) tx += (decoBitmap.getWidth() - decoOverlap);
        for (int i = 0; i<len; i++) {
            BMFontChar curChar = fontMap.get(text.charAt(i));
            if (curChar == null) continue;

            int xOffset = curChar.xOffset;
            int kerningAmount = 0;
            if (prevChar != null) {
                Integer kerningInfo = kerningMap.get(prevChar.getCharId()+ "-" + curChar.getCharId());
                if (kerningInfo != null)
                    kerningAmount = kerningInfo;
            }

            // Only a negative width skips drawing; a zero-width glyph still advances the pen.
            if (curChar.getWidth() >= 0) {
                srcRect.set(0, 0, curChar.getWidth(), curChar.getHeight());
                srcRect.offset(curChar.getX(), curChar.getY());
                dstRect.set(0, 0,
                        (int)(curChar.getWidth() * fontScale), (int)((float)curChar.getHeight() * fontScale));
                int dy = (int)((float)curChar.getYOffset() * fontScale) - textTop;
                dstRect.offset(tx + (int)(((float)xOffset + kerningAmount) * fontScale), dy);

                canvas.drawBitmap(bmp, srcRect, dstRect, paint);
            }

            tx += (int)(((float)curChar.getXAdvance() + kerningAmount) * fontScale);
            prevChar = curChar;
        }

        if (decoBitmap != null) {
            // Drawn after the text so the overlapping part covers the glyphs, and centred
            // vertically in the canvas.
            canvas.drawBitmap(decoBitmap, 0, (canvas.getHeight() - decoBitmap.getHeight()) / 2, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops pending ticks so no frame callback reaches a detached view, and drops the end
        // handler so it never fires after detach.
        super.onDetachedFromWindow();
        cancelFrameTimer();
        if (onAnimationEnd != null)
            onAnimationEnd = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        switch(widthMode) {
            case MeasureSpec.EXACTLY:
                if (decoBitmap != null)
                    width += (decoBitmap.getWidth() - decoOverlap);
                break;
            case MeasureSpec.AT_MOST:
                width = contentWidth;
                if (decoBitmap != null)
                    width += (decoBitmap.getWidth() - decoOverlap);
                break;
            case MeasureSpec.UNSPECIFIED:
                width = 100;
                break;
            default:
                width = 0;
                break;
        }

        switch(heightMode) {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                height = (int)((float)lineHeight * fontScale);
                break;
            case MeasureSpec.UNSPECIFIED:
                height = 100;
                break;
            default:
                height = 0;
                break;
        }

        setMeasuredDimension(width, height);
    }

    void measureText() {
        // Width is the sum of scaled advances, except for the last glyph, which adds width plus
        // xOffset so that its trailing spacing is not counted. Example at scale 1: '1' with
        // xAdvance 20, then '2' with xOffset 1 and width 18, gives 20 + 19 = 39. Per-glyph
        // truncation matches the pen steps in onDraw. If the final character has no glyph, the
        // last glyph found is counted by its advance.
        contentWidth = 0;
        lineHeight = 0;
        if (text == null) return;

        HashMap<Character, BMFontChar> fontMap = fontInfo.getFontMap();
        HashMap<String, Integer> kerningMap = fontInfo.getKerningMap();

        contentWidth = 0;
        textTop = 0;

        lineHeight = fontInfo.getLineHeight();
        int len = text.length();

        BMFontChar prevChar = null;
        for (int i = 0; i<len; i++) {
            BMFontChar curChar = fontMap.get(text.charAt(i));
            if (curChar == null) continue;

            int xOffset = curChar.xOffset;
            int kerningAmount = 0;
            if (prevChar != null) {
                Integer kerningInfo = kerningMap.get(prevChar.getCharId()+ "-" + curChar.getCharId());
                if (kerningInfo != null)
                    kerningAmount = kerningInfo;
            }

            if (i < len-1)
                contentWidth += (int)((float)(curChar.getXAdvance() + kerningAmount) * fontScale);
            else
                contentWidth += (int)((float)(curChar.getWidth() + xOffset + kerningAmount) * fontScale);

            int offsetY = (int)((float)curChar.getYOffset() * fontScale);
            // The first found glyph sets textTop, and later glyphs can only lower it.
            if (prevChar == null || offsetY < textTop)
                textTop = offsetY;

            prevChar = curChar;
        }
    }

    @Override
    public void onCommandCompleted(Command command) {
        onAnimationFrame(SystemClock.elapsedRealtime());
    }
}
