/*
 * Lays out a speech balloon's content as a vertical stack of horizontal rows holding text runs and
 * icons. parsePetBalloonText splits the text on [tag] markers into addText and addBitmap calls.
 * Both of those append to currentRow and open a new row when the next piece would pass maxWidth
 * minus maxWidthMargin. While doing so they track the current row's width and height, the widest
 * row and the summed content height.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.DisplayUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.commands.FindContactCommand;
import com.qualavik.mylittlepet.commands.PetContact;
import com.qualavik.mylittlepet.ui.common.CustomFontTextView;

public class BalloonContentView extends FrameLayout {
    /**
     * Turns a bracketed tag name into replacement text; it is asked only after the drawable, pet
     * icon and photo lookups all miss.
     */
    public interface IBalloonTagDecoder {
        String decodeBalloonTag(String tagName);
    }
    LinearLayout rowsContainer;
    LinearLayout currentRow;
    /**
     * Width and tallest piece of the row being filled; startNewRow resets both.
     */
    int rowWidth, rowHeight;
    /**
     * maxRowWidth is the widest row so far; contentHeight sums only finished rows, because the
     * current row is added when the next row starts.
     */
    int maxRowWidth, contentHeight;
    int imageMargin, minHeight, rowSpacing;
    boolean centered;
    int maxWidth;
    float textSize = 12.0f;
    Paint textPaint = new Paint();
    Rect textBounds = new Rect();
    int maxWidthMargin = 2;
    int textColor = Color.BLACK;

    public BalloonContentView(Context context) {
        super(context);
        centered = false;
        maxWidth = DisplayUtil.PixelFromDP(85);
        initView(context);
    }

    public BalloonContentView(Context context, boolean centered) {
        super(context);
        this.centered = centered;
        maxWidth = DisplayUtil.PixelFromDP(85);
        initView(context);
    }

    public BalloonContentView(Context context, boolean centered, int maxWidth) {
        super(context);
        this.centered = centered;
        this.maxWidth = maxWidth;
        initView(context);
    }

    public BalloonContentView(Context context, boolean centered, int maxWidth, float textSize, int textColor) {
        super(context);
        this.centered = centered;
        this.maxWidth = maxWidth;
        this.textSize = textSize;
        this.textColor = textColor;
        initView(context);
    }

    public void setMaxWidthMargin(int margin) {
        this.maxWidthMargin = margin;
    }

    void initView(Context context) {
        // In the layout editor, fixed pixel values replace the DP conversions.
        minHeight = isInEditMode() ? 100 : DisplayUtil.PixelFromDP(25);
        rowSpacing = isInEditMode() ? 4 : DisplayUtil.PixelFromDP(2);
        imageMargin = isInEditMode() ? 6 : DisplayUtil.PixelFromDP(3);
        rowsContainer = new LinearLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        addView(rowsContainer, layoutParams);

        // 텍스트 드로잉시 사용할 페인트 설정
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));

        // Text widths are measured with textPaint at the same sp size that createTextView gives
        // each TextView, so measured widths match the drawn text.
        setMinimumHeight(minHeight);
    }

    public boolean parsePetBalloonText(String text, IBalloonTagDecoder tagDecoder) {
        if (text == null) return false;

        // Each pass consumes one plain-text run or one tag. Text before a '[' is added first, so
        // every tag is handled with the text starting at '['.
        while (text.length() > 0) {
            int tagPos = text.indexOf('[');
            if (tagPos == -1) {
                addText(text);
                break;
            }
            if (tagPos > 0) {
                addText(text.substring(0, tagPos));
                text = text.substring(tagPos);
                continue;
            }
            int endTagPos = text.indexOf(']');
            // An unclosed tag stops parsing and returns false, keeping what was already added.
            if (endTagPos == -1) return false;

            // A tag at the very end of the text gets no right margin on its icon.
            boolean atEnd = (endTagPos + 1 == text.length());

            String tag = text.substring(tagPos + 1, endTagPos).toLowerCase();
            String refName = ("e_" + tag).toLowerCase();
            Context context = getContext();
            Resources resources = context.getResources();
            // Lookup order: a drawable named "e_"+tag, then a pet icon, then a contact photo for
            // tags ending in "_photo", then the decoder.
            int resId = resources.getIdentifier(refName, "drawable", context.getPackageName());

            if (resId != 0) {
                addBitmap(resId, atEnd);
            } else {
                Bitmap bm = null;
                // For tag "cat_smile", refName is "e_cat_smile", petName is "cat" and the file is
                // "e_cat_smile.png"; tags shorter than four characters skip this lookup.
                if (refName.length() >= 6) {
                    String resPrefix = refName.substring(2);
                    String petName = resPrefix.split("_")[0];
                    bm = ObjResManager.getInstance().loadPetIconBitmap(petName, refName + ".png", 0);
                }
                if (bm != null) {
                    addBitmap(bm, atEnd);
                } else if (tag.toLowerCase().endsWith("_photo")) {
                    bm = loadContactPhoto(tag);
                    if (bm != null) addBitmap(bm, atEnd);
                } else {
                    String decodedText = tagDecoder.decodeBalloonTag(tag);
                    if (!TextUtil.isEmpty(decodedText)) {
                        // Decoded text that contains tags replaces the current tag in front of the
                        // remaining text and is parsed again, which expands nested tags.
                        if (decodedText.contains("[")) {
                            text = decodedText + text.substring(endTagPos + 1);
                            continue;
                        } else {
                            addText(decodedText);
                        }
                    }
                }
            }

            text = text.substring(endTagPos + 1);
        }

        // The result looks only at the last row: it is true when that row holds at least one view.
        return !isEmpty();
    }

    public boolean isEmpty() {
        return (currentRow == null || currentRow.getChildCount() == 0);
    }

    /**
     * Fits text by trying the whole remainder, then shrinking the cut until it fits. Each time the
     * cut does not fit, it moves back to the last space in the cut, or else drops one character.
     * For "hello big world" that is too wide, the cut becomes "hello big", the skipped space is
     * dropped, and "world" goes on the next row.
     */
    protected void addText(String text) {
        if (TextUtil.isEmpty(text)) return;
        ensureRow();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;

        int originalLength = text.length();
        int curLength = originalLength;
        // 1 when the current cut ends on a SPACE char that must be skipped
        int deltaLen = 0;
        while (text.length() > 0) {
            boolean makeNewLine = false;

            String part = text.substring(0, curLength);
            int lastSpace = part.lastIndexOf(' ');
            // A space at index 0 is not a break point, because cutting there would leave an empty
            // part.
            if (lastSpace == 0) lastSpace = -1; // leading space has no effect

            // check if current row can hold this text
            textPaint.getTextBounds(part, 0, part.length(), textBounds);

            int partWidth = textBounds.width();
            if (rowWidth + partWidth > maxWidth - maxWidthMargin) {
                // check if we can line-break on SPACE char
                if (lastSpace == -1) {
                    curLength--;
                    deltaLen = 0;
                } else {
                    curLength = lastSpace;
                    deltaLen = 1;
                }

                // handle the case where 1 word is too long ( > maxWidth)
                if (curLength == 0) {
                    startNewRow();
                    curLength = text.length();
                }
                continue;
            } else if (curLength < originalLength) {
                // When the fitting cut came from dropping characters but still contains a space,
                // the line breaks at that space instead, so a word is not split.
                if (deltaLen == 0 && lastSpace != -1) {
                    // found. this one will fit
                    part = text.substring(0, lastSpace);
                    textPaint.getTextBounds(part, 0, part.length(), textBounds);
                    curLength = lastSpace;
                    deltaLen = 1;
                }
                makeNewLine = true;
            }

            // create sub-TextView and add to row
            CustomFontTextView subTextView = createTextView();
            if (makeNewLine) subTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            subTextView.setText(part);
            currentRow.addView(subTextView, layoutParams);

            rowWidth += textBounds.width();
            if (maxRowWidth < rowWidth) maxRowWidth = rowWidth;
            if (rowHeight < textBounds.height()) rowHeight = textBounds.height();

            // deltaLen 1 skips the space at the break, so the next row does not start with it.
            text = text.substring(curLength + deltaLen);
            originalLength = text.length();
            curLength = originalLength;
            deltaLen = 0;

            if (makeNewLine) startNewRow();
        }
    }

    CustomFontTextView createTextView() {
        CustomFontTextView subTextView = new CustomFontTextView(getContext());
        subTextView.setTextColor(textColor);
        subTextView.setTextSize(textSize);

        return subTextView;
    }

    protected void addBitmap(int resId, boolean atEnd) {
        addBitmap(BitmapFactory.decodeResource(getResources(), resId), atEnd);
    }

    protected void addBitmap(Bitmap bm, boolean atEnd) {
        if (bm == null) return;

        ensureRow();

        ImageView iconView = new ImageView(getContext());
        iconView.setImageBitmap(bm);

        int iewWidth = bm.getWidth();
        int iewHeight = bm.getHeight();
        // The left margin is dropped at the start of a row and the right margin for an icon that
        // ends the text. With a row 150 wide, a 20-wide icon and margins of 6, the total 182
        // exceeds 170−2, so the icon starts a new row that is 26 wide.
        int lMargin = (rowWidth == 0) ? 0 : imageMargin;
        int rMargin = (atEnd) ? 0 : imageMargin;
        if (rowWidth + iewWidth + lMargin + rMargin > maxWidth - maxWidthMargin) {
            startNewRow();
            lMargin = 0;
        }

        LinearLayout.LayoutParams iconLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconLayoutParam.setMargins(lMargin, 0, rMargin, 0);
        iconLayoutParam.gravity = Gravity.BOTTOM;
        currentRow.addView(iconView, iconLayoutParam);

        rowWidth += iewWidth + lMargin + rMargin;
        if (maxRowWidth < rowWidth) maxRowWidth = rowWidth;
        if (rowHeight < iewHeight) rowHeight = iewHeight;
    }

    public void setMinBalloonHeight(int height) {
        minHeight = height;
        setMinimumHeight(minHeight);
    }

    void ensureRow() {
        if (currentRow == null) {
            startNewRow();
        }
    }

    void startNewRow() {
        currentRow = new LinearLayout(getContext());
        currentRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Only rows after the first get rowSpacing above them.
        layoutParams.setMargins(0, (rowsContainer.getChildCount() == 0) ? 0 : rowSpacing, 0, 0);
        if (centered) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            layoutParams.gravity = Gravity.LEFT;
        }
        rowsContainer.addView(currentRow, layoutParams);

        rowWidth = 0;

        // The first call adds nothing because rowHeight is still 0. The second call records the
        // first row's height, and later calls add each finished row's height plus rowSpacing.
        if (contentHeight == 0) {
            contentHeight = rowHeight;
        } else {
            contentHeight += rowHeight + rowSpacing;
        }
        rowHeight = 0;
    }

    Bitmap loadContactPhoto(String tag) {
        PetContact contact = null;
        // Only "sms_photo" and "call_photo" resolve to a contact; any other "_photo" tag gives
        // null and adds nothing.
        if (tag.equals("sms_photo")) {
            contact = FindContactCommand.getLastSMSContact();
            if (contact == null) return null;
        } else if (tag.equals("call_photo")) {
            contact = FindContactCommand.getLastCallContact();
        }
        if (contact != null) return contact.photoBitmap;
        return null;
    }
}
