/*
 * Draws one bitmap over the whole view: stretched to the view's size, mirrored left to right when
 * flipped, or tiled through a repeating BitmapShader. setImageBitmap sets the bitmap and mode and
 * requests a redraw. onDraw renders the bitmap, and if it has been recycled, first asks the
 * listener held by weak reference for a replacement.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.util.Logger;

import java.lang.ref.WeakReference;

public class ObjImageView extends View
{
    Bitmap bitmap;
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    float patternScale = 1.0f;
    boolean flipped;
    boolean ownsBitmap;
    boolean tiled;

    public interface OnNeedObjImageBitmap {
        Bitmap onNeedObjImageBitmap();
    }
    /**
     * Weak, so the view does not keep its supplier alive; onDraw gets nothing from it once the
     * supplier is gone.
     */
    WeakReference<OnNeedObjImageBitmap> listener;

    public ObjImageView(Context context) {
        super(context);
        initControl();
    }

    public ObjImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public void setListener(OnNeedObjImageBitmap l) { listener = new WeakReference<>(l); }

    protected void initControl() {
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    /**
     * Read only in setImageBitmap's tiled branch, so it must be set before the bitmap to take
     * effect.
     */
    public void setPatternScale(float scale) {
        patternScale = scale;
    }

    /**
     * Only forgets the reference and the ownership flag; nothing is recycled here.
     */
    void releaseOwnedBitmap() {
        if(ownsBitmap) {
            if(bitmap != null) {
                bitmap = null;
            }
            ownsBitmap = false;
        }
    }

    public void setImageBitmap(Bitmap bmp, boolean flip, boolean pattern, boolean adoptBitmap)
    {
        // The same bitmap with the same flip returns at once, even when the pattern or adopt flag
        // differs.
        if(bitmap == bmp && flipped == flip)
            return;
        releaseOwnedBitmap();
        ownsBitmap = adoptBitmap;
        bitmap = bmp;
        flipped = flip;
        tiled = pattern;
        if(bitmap != null)
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if(pattern) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            matrix.setScale(patternScale, patternScale);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            // Opaque white so the paint's alpha does not fade the tiles.
            paint.setColor(0xffffffff);
        }
        else {
            paint.setShader(null);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A recycled bitmap leads to a request for a fresh one on each draw. A replacement keeps
        // the flip and tiled settings already in place.
        if(bitmap == null || bitmap.isRecycled()) {
            if(bitmap != null) {
                OnNeedObjImageBitmap listener = this.listener.get();
                if(listener != null) {
                    Bitmap bmp = listener.onNeedObjImageBitmap();
                    if(bmp != null) {
                        bitmap = bmp;
                        srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
                        if(tiled) {
                            // In tiled mode the matrix still holds the scale set in setImageBitmap.
                            BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            shader.setLocalMatrix(matrix);
                            paint.setShader(shader);
                        }
                    }
                }
            }
            if(bitmap == null || bitmap.isRecycled()) {
                if(Logger.canLog)
                    Logger.writeLog(Logger.TAG_CACHE, "ObjImageView No Bitmap!!");
                return;
            }
        }
        int width = getWidth();
        int height = getHeight();
        dstRect.set(0, 0, width, height);
        if(tiled) {
            canvas.drawRect(0, 0, width, height, paint);
        }
        else {
            if (flipped) {
                // The negative x scale mirrors the image, and the shift by width brings it back
                // into view: with a 100-wide source in a 200-wide view, source x 0 lands at 200
                // and x 100 lands at 0.
                matrix.setScale(-(float) width / srcRect.width(), (float) height / srcRect.height());
                matrix.postTranslate(width, 0);
                canvas.drawBitmap(bitmap, matrix, paint);
            } else {
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            }
        }
    }
}
