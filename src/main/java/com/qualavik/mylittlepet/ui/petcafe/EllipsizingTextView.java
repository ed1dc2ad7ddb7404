/*
 * Shows text cut to a line limit and ends it with an ellipsis and a grey "more" label when the
 * text does not fit. setText keeps the caller's full Spanned text and raises needsEllipsizing, and
 * changes to max lines, size or padding can raise it too. onDraw then does the actual cut in
 * updateEllipsizedText, once the view has a width to lay the text out against. The limit is
 * maxLines or, when maxLines is Integer.MAX_VALUE, the number of whole lines that fit the view's
 * height. Listeners are told only when the cut or uncut state flips.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that cuts its text to the allowed lines and appends a "more" label.
 */
public class EllipsizingTextView extends TextView {
    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    /**
     * True while the shown text is the cut version; each new result is compared with it so
     * listeners fire only on a change.
     */
    private boolean ellipsized;
    private int maxLines;
    private boolean needsEllipsizing;
    /**
     * The grey-coloured label is the one shown, while the plain label with the same characters is
     * used only for measuring.
     */
    private final Spanned ellipsisMoreHtml = Html.fromHtml("… <FONT color='#999999'>" + Constants.getResString(R.string.petcafe_ui_more) + "</FONT>");
    private final Spanned ellipsisMorePlain = Html.fromHtml("… "+Constants.getResString(R.string.petcafe_ui_more));
    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    /**
     * Set while this class puts its own cut text in, so that setText does not take the cut text as
     * the new full text.
     */
    private boolean settingText;
    /**
     * The uncut text last given by a caller; every cut starts from it, not from what is currently
     * shown.
     */
    private Spanned fullText;

    /**
     * Creates a new instance of {@code EllipsizingTextView}.
     *
     * @param context A reference to the current context.
     */
    public EllipsizingTextView(final Context context) {
        this(context, null);
    }

    /**
     * Creates a new instance of {@code EllipsizingTextView}.
     *
     * @param context A reference to the current context.
     * @param attrs A set of attributes.
     */
    public EllipsizingTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a new instance of {@code EllipsizingTextView}.
     *
     * @param context
     *           A reference to the current context.
     * @param attrs
     *           A set of attributes.
     * @param defStyle
     *           A style definition.
     */
    public EllipsizingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Calls super directly because the overridden setEllipsize ignores every call; TextView's
        // own ellipsizing would otherwise clash with the manual cut.
        super.setEllipsize(null);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.maxLines});
        // With no android:maxLines attribute the value is Integer.MAX_VALUE, which selects fitting
        // to the view's height.
        setMaxLines(a.getInt(0, Integer.MAX_VALUE));
        a.recycle();
    }

    public void addEllipsizeListener(final EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }

        ellipsizeListeners.add(listener);
    }

    public void removeEllipsizeListener(final EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    public boolean isEllipsized() {
        return ellipsized;
    }

    @Override
    public void setMaxLines(final int maxLines) {
        super.setMaxLines(maxLines);

        // The value is kept here because the cut is computed from it, and needsEllipsizing makes
        // the next draw redo the cut.
        this.maxLines = maxLines;
        needsEllipsizing = true;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    /**
     * @return true when no line limit is set, so the text is cut at the last fully visible line.
     */
    public boolean ellipsizingLastFullyVisibleLine() {
        return maxLines == Integer.MAX_VALUE;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Stored so that createLayout measures with the same spacing the view draws with;
        // otherwise the measured line counts would not match the drawn ones.
        this.lineSpacingExtra = add;
        this.lineSpacingMultiplier = mult;

        super.setLineSpacing(add, mult);
    }

    @Override
    public void setEllipsize(final TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // Only Spanned text is captured; a plain String passes straight to TextView and leaves
        // fullText as it was.
        if (!settingText && text instanceof Spanned) {
            fullText = (Spanned) text;
            needsEllipsizing = true;
        }

        super.setText(text, type);
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldwidth, final int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);

        // In height-fitting mode the number of visible lines depends on the view's size, so a new
        // size needs a new cut.
        if (ellipsizingLastFullyVisibleLine()) {
            needsEllipsizing = true;
        }
    }

    @Override
    public void setPadding (int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);

        // Padding shrinks the text area, which in height-fitting mode changes how many lines fit.
        if (ellipsizingLastFullyVisibleLine()) {
            needsEllipsizing = true;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The cut is done at draw time because createLayout needs the final width and height.
        if (needsEllipsizing && fullText != null) {
            try {
                updateEllipsizedText();
            }
            catch(Throwable t){
                // If measuring or cutting fails, the text is cleared and the flag lowered so the
                // failing work is not retried on every frame.
                needsEllipsizing = false;
                super.setText("");
            }
        }

        super.onDraw(canvas);
    }

    private void updateEllipsizedText() {
        boolean ellipsizeStateChanged = false;

        Spanned newText = fullText;
        Layout layout = createLayout(fullText);
        int linesCount = getLinesCount();
        // A limit of 0, or a text that already fits, leaves the full text unchanged.
        if (linesCount != 0 && layout.getLineCount() > linesCount) {
            // We need to ellipsize
            ellipsizeStateChanged = true;
            // Example: with a limit of 2 and a text that lays out to 5 lines, cutEnd is the end
            // offset of line index 1, the last line that may stay.
            int cutEnd = layout.getLineEnd(linesCount - 1);
            // We try to cut at space if possible to avoid cut words
            Spanned toSettext = (Spanned) fullText.subSequence(0, cutEnd);
            // Each round adds the label and lays the text out again. If it still overflows, the
            // text is cut back to the last space or newline, or by one character when there is
            // neither. Trimming stops when one character or none remains.
            while (true) {
                // We try to subtract subrange until we find widthed text.
                Layout subLayout = createLayout((Spanned) TextUtils.concat(toSettext, ellipsisMorePlain));
                if (subLayout.getLineCount() <= linesCount) {
                    break;
                }

                String toSetTextStr = toSettext.toString();
                int spacePos = toSetTextStr.lastIndexOf(' ');
                int enterPos = toSetTextStr.lastIndexOf('\n');
                if(enterPos > spacePos)
                    spacePos = enterPos;
                if( spacePos == -1 ) {
                    spacePos = toSetTextStr.length() - 1;
                    if( spacePos < 1)
                        break;
                }
                toSettext = (Spanned)toSettext.subSequence(0, spacePos);
            }

            newText = (Spanned) TextUtils.concat(toSettext, ellipsisMoreHtml);
        }

        // Skipping an unchanged setText avoids a fresh layout and redraw that would come back
        // through onDraw.
        boolean newTextIsNotEqualToPrevious = !newText.equals(getText());
        if (newTextIsNotEqualToPrevious) {
            // We need to update
            settingText = true;
            try {
                setText(newText);
            }
            finally {
                settingText = false;
            }
        }

        needsEllipsizing = false;
        if (ellipsizeStateChanged != ellipsized) {
            ellipsized = ellipsizeStateChanged;

            for (final EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsizeStateChanged);
            }
        }
    }

    private int getLinesCount() {
        if (ellipsizingLastFullyVisibleLine()) {
            int fullyVisibleLinesCount = getFullyVisibleLinesCount();
            // A result of -1 is treated as one line.
            if (fullyVisibleLinesCount == -1) {
                return 1;
            }

            return fullyVisibleLinesCount;
        }

        return maxLines;
    }

    private int getFullyVisibleLinesCount() {
        // The layout of an empty text gives the height of one line through getLineBottom(0). For
        // example, 100 px of inner height with 24 px lines gives 4 whole lines, because integer
        // division drops the partial line.
        Layout layout = createLayout(new SpannedString(""));

        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return height / layout.getLineBottom(0);
    }

    private Layout createLayout(Spanned text) {
        // The width is the content width, meaning the view width minus left and right padding;
        // includepad is false.
        Layout layout = new StaticLayout(text, getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineSpacingExtra, false);
        return layout;
    }
}
