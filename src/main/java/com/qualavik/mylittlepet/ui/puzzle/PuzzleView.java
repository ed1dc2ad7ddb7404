package com.qualavik.mylittlepet.ui.puzzle;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualavik.mylittlepet.common.ControlUtil;

public class PuzzleView extends FrameLayout {
    /**
     * The board cell this view draws, returned unchanged by getPuzzleCell.
     */
    PuzzleCell puzzleCell;
    ImageView backImage;
    ImageView pieceImage;

    ImageView effectImage;

    ImageView overlayImage;  // 포션등 추가 이미지를 표시해야 할 때 사용

    public PuzzleView(@NonNull Context context, PuzzleCell cellInfo, Bitmap pieceImage, Bitmap backImage, int effectPadding) {
        super(context);

        puzzleCell = cellInfo;
        this.backImage = new ImageView(this.getContext());
        this.backImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.backImage.setImageBitmap(backImage);
        this.addView(this.backImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.pieceImage = new ImageView(this.getContext());
        this.pieceImage.setImageBitmap(pieceImage);
        this.pieceImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // effectPadding insets the piece on all sides, leaving a border of the cover visible
        // around it.
        this.pieceImage.setPadding(effectPadding, effectPadding, effectPadding, effectPadding);
        this.addView(this.pieceImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.effectImage = new ImageView(this.getContext());
        this.effectImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(this.effectImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public PuzzleCell getPuzzleCell() {
        return puzzleCell;
    }

    public void makeIce(Bitmap pieceImage, Bitmap coverImage) {
        backImage.setImageBitmap(coverImage);
        // The piece bitmap is drawn again on the effect layer, above the cover, while pieceImage
        // underneath stays as it was.
        effectImage.setImageBitmap(pieceImage);
    }

    public void makeNormal(Bitmap coverImage) {
        backImage.setImageBitmap(coverImage);
        pieceImage.setVisibility(VISIBLE);
        effectImage.setImageBitmap(null);
        if (overlayImage != null) {
            // Removing the overlay means the next setPortionImageDrawable or setPigImageDrawable
            // call builds a fresh one with its own settings.
            removeView(overlayImage); overlayImage = null;
        }
    }
    public void makePoison(Bitmap poisonImage, Bitmap coverImage) {
        backImage.setImageBitmap(coverImage);
        effectImage.setImageBitmap(poisonImage);
    }

    public void makeQuestion(Bitmap questionImage) {
        effectImage.setImageBitmap(questionImage);
        // The piece is hidden rather than removed, so makeNormal or applyPortion can show it
        // again.
        pieceImage.setVisibility(INVISIBLE);
    }

    public void setPuzzleScale(float scale) {
        // Only the piece scales; the cover and effect layers keep their size.
        pieceImage.setScaleX(scale);
        pieceImage.setScaleY(scale);
    }

    public void setPortionImageDrawable(Drawable image, int effectPadding) {
        // The overlay is built once. Later calls only swap the drawable, so padding and scale type
        // stay as they were on the first call, even if effectPadding changes.
        if (overlayImage == null) {
            overlayImage = new ImageView(this.getContext());
            overlayImage.setScaleType(ImageView.ScaleType.FIT_XY);
            int bottomPadding = effectPadding;
            // Padding is applied to the right and bottom edges only, which pulls the image toward
            // the top-left corner.
            overlayImage.setPadding(0, 0, bottomPadding, bottomPadding);
            this.addView(overlayImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        overlayImage.setImageDrawable(image);
    }

    public void applyPortion(Bitmap coverImage) {
        pieceImage.setVisibility(VISIBLE);
        backImage.setImageBitmap(coverImage);
        effectImage.setImageBitmap(null);
    }

    public void setPigImageDrawable(Drawable png_image) {
        // If an overlay already exists, for example from setPortionImageDrawable, its FIT_XY
        // scaling is kept and the piece's visibility is left unchanged.
        if (overlayImage == null) {
            overlayImage = new ImageView(this.getContext());
            overlayImage.setScaleType(ImageView.ScaleType.CENTER);
            this.addView(overlayImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pieceImage.setVisibility(INVISIBLE);
        }
        overlayImage.setImageDrawable(png_image);
    }

    // 블럭이 깨지는 애니메이션을 실행
    public void crash(long duration) {
        // 블럭의 크기는 2배로 키우고, piece의 크기를 줄였다가 다시 키운다
        bringToFront();
        // Pivots are set at the centre so the view and its children scale in place around the
        // cell's middle.
        this.setPivotX(getWidth()/2);
        this.setPivotY(getHeight()/2);
        // 그리고 각각의 요소들을 자신의 크기 기준으로 scale을 적용
        this.setScaleX(2.0f); this.setScaleY(2.0f);
        // Doubling the whole view and halving the cover keeps the cover at its original size on
        // screen, while the piece and effect layers can grow past the cell's edges.
        backImage.setPivotX(backImage.getWidth()/2); backImage.setPivotY(backImage.getHeight()/2);
        backImage.setScaleX(0.5f); backImage.setScaleY(0.5f);

        ValueAnimator va = new ValueAnimator();
        va.setDuration(duration);
        va.setTarget(pieceImage);
        // These values are halved in the listener, then doubled by the view's 2x scale. The piece
        // therefore appears at 1.0, 0.6, 1.27 and finally 2.0 times its normal size.
        va.setFloatValues(1.0f, 0.6f, 1.27f, 2.0f);

        va.addUpdateListener(new ControlUtil.SimpleValueAnimationUpdateListener(null) {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                float factor = ((Float)animator.getAnimatedValue());
                factor = factor / 2f;
                pieceImage.setScaleX(factor); pieceImage.setScaleY(factor);
                effectImage.setScaleX(factor); effectImage.setScaleY(factor);
                // alpha 값은 50%까지 100%로 유지하다가 100%일때 0%가 되도록
                float fAlpha = Math.min(1.0f, 2.0f - (float)(animator.getCurrentPlayTime() / (float)animator.getDuration()) * 2f);
                // The alpha is 2 - 2t, capped at 1, where t is the elapsed fraction of the
                // animation. For example, at t = 0.75 it is 0.5, and at t = 1 it is 0.
                PuzzleView.this.setAlpha(fAlpha);
            }
        });
        // 애니메이션이 끝나면 GarbageViewManager에 넘긴다
        va.addListener(new ControlUtil.SimpleValueAnimationListener(this) {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The view is not removed here; ownership passes to GarbageViewManager once the
                // animation ends.
                GarbageViewManager.getInstance().addGarbageView(PuzzleView.this);
            }
        });

        va.start();
    }


}
