/*
 * Static helpers that fill views with text and images, run alpha, translate and rotate view
 * animations, build overlay window parameters, attach compound drawables to text views, inflate
 * layouts with one retry, and show a grade star. The class keeps no static state. Each animation
 * helper builds its animation, starts it on the view, and hands any end callback to a listener
 * object that stores the callback or target view in its data field. Later work, such as hiding,
 * queuing the view with GarbageViewManager, or restarting a rotation, happens inside those
 * listeners when the animation ends.
 */
package com.qualavik.mylittlepet.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DisplayUtil;
import app.util.ImageUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.global.PetBitmapCache;
import com.qualavik.mylittlepet.ui.puzzle.GarbageViewManager;
import com.facebook.drawee.view.SimpleDraweeView;

public class ControlUtil {

    /**
     * Null or empty text is written as an empty string, so the view never keeps its previous text.
     */
    public static void setTextView(Activity activity, int resId, String text) {
        TextView textView = (TextView)activity.findViewById(resId);
        if (TextUtil.isEmpty(text)) {
            textView.setText("");
        } else {
            textView.setText(text);
        }
    }

    public static void setTextView(View v, int resId, String text) {
        TextView textView = (TextView)v.findViewById(resId);
        if (TextUtil.isEmpty(text)) {
            textView.setText("");
        } else {
            textView.setText(text);
        }
    }

    /**
     * An empty or null url calls setImageURI with a null Uri, which clears the drawee's image
     * instead of leaving the old photo showing.
     */
    public static void setPhotoImageView(SimpleDraweeView draweeView, String url) {
        if (TextUtil.isEmpty(url)) {
            draweeView.setImageURI((Uri) null);
        } else {
            draweeView.setImageURI(Uri.parse(url));
        }
    }

    /**
     * Does nothing if no view with resId exists under view, so layouts that leave out the photo
     * view can still share this call.
     */
    public static void setPhotoImageView(View view, int resId, String url) {
        SimpleDraweeView draweeView = (SimpleDraweeView) view.findViewById(resId);
        if (draweeView == null) {
            return;
        }
        setPhotoImageView(draweeView, url);
    }

    /**
     * Falls back to the friend's image url when url is empty. If the friend is null, or its url is
     * also empty, the delegate clears the image.
     */
    public static void setPhotoImageView(View view, int resId, String url, HelloPetFriend friend) {
        String url2 = url;
        if (TextUtil.isEmpty(url2)) {
            if (friend == null) {
                url2 = null;
            } else {
                url2 = friend.getImageUrl();
            }
        }
        setPhotoImageView(view, resId, url2);
    }

    /**
     * Same fallback as the View overload, but with the drawee already resolved, so there is no
     * lookup or missing-view check.
     */
    public static void setPhotoImageView(SimpleDraweeView draweeView, String url, HelloPetFriend friend) {
        String url2 = url;
        if (TextUtil.isEmpty(url2)) {
            if (friend == null) {
                url2 = null;
            } else {
                url2 = friend.getImageUrl();
            }
        }
        setPhotoImageView(draweeView, url2);
    }

    /**
     * A missing ImageView is skipped silently. The resource id is applied only when the lookup
     * succeeds.
     */
    public static void setImageView(View view, int resId, int resImage) {
        ImageView imgView = view.findViewById(resId);
        if (imgView != null) {
            imgView.setImageResource(resImage);
        }
    }

    public static void setImageView(Activity activity, int resId, int resImage) {
        ImageView imgView = activity.findViewById(resId);
        if (imgView != null) {
            imgView.setImageResource(resImage);
        }
    }

    public static void setImageView(View view, int resId, Bitmap bmp) {
        ImageView imgView = (ImageView) view.findViewById(resId);
        if (imgView != null) {
            imgView.setImageBitmap(bmp);
        }
    }

    /**
     * Starts at alpha 0.2 rather than 0, so the view never fully vanishes on the first frame. The
     * other fade-in overloads start at 0.
     */
    public static void fadeInView(View v, long dur) {
        AlphaAnimation anim = new AlphaAnimation(0.2F, 1.0F);
        anim.setDuration(dur);
        v.startAnimation(anim);
    }

    /**
     * The start offset delays the fade. Until the offset passes, the view is drawn at the
     * animation's start alpha.
     */
    public static void fadeInView(View v, long dur, long startOffset) {
        AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
        anim.setDuration(dur);
        anim.setStartOffset(startOffset);
        v.startAnimation(anim);
    }

    /**
     * Callback fired when a helper's animation finishes. The helpers store it in a listener's data
     * field.
     */
    public interface OnViewAnimationEnd {
        void onViewAnimationEnd();
    }

    /**
     * Adds a data slot so a callback implementation can carry its own context object.
     */
    public static abstract class SimpleOnViewAnimationEnd implements OnViewAnimationEnd {
        protected Object data;
        public SimpleOnViewAnimationEnd(Object data) {
            this.data = data;
        }
    }

    /**
     * Implements start and repeat as no-ops, so subclasses only write onAnimationEnd. The data
     * field passes the callback or target into anonymous subclasses.
     */
    public static abstract class SimpleAnimListener implements Animation.AnimationListener {
        protected Object data;

        public SimpleAnimListener() { }
        public SimpleAnimListener(Object data) {
            this.data = data;
        }

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    }

    /**
     * A null pListener is stored as null data and skipped at the end, so callers may omit the
     * callback.
     */
    public static void fadeInView(View v, long dur, long startOffset, OnViewAnimationEnd pListener) {
        AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
        anim.setDuration(dur);
        anim.setStartOffset(startOffset);
        anim.setAnimationListener(new SimpleAnimListener(pListener) {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (data != null) {
                    ((OnViewAnimationEnd)data).onViewAnimationEnd();
                }
            }
        });
        v.startAnimation(anim);
    }

    /**
     * The alpha change is only a view animation, not a change to the view's own alpha. The
     * callback is the place to hide or remove the view if it must stay invisible.
     */
    public static void fadeOutView(View v, long dur, OnViewAnimationEnd pListener) {
        AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
        anim.setDuration(dur);
        anim.setAnimationListener(new SimpleAnimListener(pListener) {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (data != null) {
                    ((OnViewAnimationEnd)data).onViewAnimationEnd();
                }
            }
        });
        v.startAnimation(anim);
    }

    /**
     * Identical to the two-argument fade-out except for the delay before fading begins.
     */
    public static void fadeOutView(View v, long dur, long startOffset, OnViewAnimationEnd pListener) {
        AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
        anim.setStartOffset(startOffset);
        anim.setDuration(dur);
        anim.setAnimationListener(new SimpleAnimListener(pListener) {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (data != null) {
                    ((OnViewAnimationEnd)data).onViewAnimationEnd();
                }
            }
        });
        v.startAnimation(anim);
    }

    /**
     * 특정 view를 서서히 fade out 시킨 후 소멸시킴
     * @param v   삭제할 view
     * @param fadeDuration fade out 시간
     * @param remDelay     fade out 시작까지 시간
     */
    public static void fadeOutAndRemoveView(View v, long fadeDuration, long remDelay) {
        // The listener holds the view and passes it to GarbageViewManager once the fade ends.
        FadeOutRemoveAnimListener listener = new FadeOutRemoveAnimListener(v);
        AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
        anim.setDuration(fadeDuration);
        anim.setStartOffset(remDelay);
        anim.setAnimationListener(listener);
        v.startAnimation(anim);
    }

    /**
     * 특정 view를 서서히 fade out 시킨 후 안보이게 함
     * @param v   숨길 view
     * @param fadeDuration fade out 시간
     * @param remDelay     fade out 시작까지 시간
     */
    public static void fadeOutAndHideView(View v, long fadeDuration, long remDelay) {
        // At the end the listener clears the animation first, then sets INVISIBLE. The view keeps
        // its layout space, unlike GONE.
        HideViewAnimListener listener = new HideViewAnimListener(v);
        AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
        anim.setDuration(fadeDuration);
        anim.setStartOffset(remDelay);
        anim.setAnimationListener(listener);
        v.startAnimation(anim);
    }

    /**
     * 애니메이션이 끝났을 때 v를 garbage collection 시키기 위한 listener
     */
    public static class FadeOutRemoveAnimListener implements Animation.AnimationListener {
        /**
         * Cleared to null after hand-off, so this listener no longer references the view.
         */
        View view;

        public FadeOutRemoveAnimListener(View v) {
            view = v;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Called once per finished animation. The view is queued with the manager rather than
            // detached here.
            GarbageViewManager.getInstance().addGarbageView(view);
            view = null;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Hides its view at the end of an animation. The null check makes any later end call a no-op.
     */
    static class HideViewAnimListener implements Animation.AnimationListener {
        View view;

        public HideViewAnimListener(View v) { view = v; }

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (view != null) {
                // Clearing the animation before hiding drops the finished animation from the view
                // before its visibility changes.
                view.clearAnimation();
                view.setVisibility(View.INVISIBLE);
                view = null;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * Gives code outside this class a HideViewAnimListener without access to its package-private
     * constructor.
     */
    public static HideViewAnimListener createHideAnimationListener(View v) {
        return new HideViewAnimListener(v);
    }

    /**
     * Uses a 400 ms duration with the caller's start offset.
     */
    public static void moveAndHideView(boolean move_in, View v, float movePos, float zero_line, long moveOffset) {
        moveAndHideView(move_in, v, movePos, zero_line, moveOffset, 400L);
    }

    /**
     * Plays a fade and a slide together in one AnimationSet. Offsets are RELATIVE_TO_SELF
     * fractions of the view's own size. With movePos 1.0 and zero_line 0, moving in slides from
     * one view width to the right back to its place while fading in. Moving out slides the other
     * way while fading out, then hides the view.
     */
    public static void moveAndHideView(boolean move_in, View v, float movePos, float zero_line, long moveOffset, long moveDuration) {
        AnimationSet aset = new AnimationSet(true);
        AlphaAnimation a1 = new AlphaAnimation(move_in ? 0.0F : 1.0F, move_in ? 1.0F : 0.0F);
        a1.setDuration(moveDuration);
        a1.setStartOffset(moveOffset);
        aset.addAnimation(a1);

        TranslateAnimation move;
        if (move_in) {
            // Made visible before the animation starts, so the fade-in is drawn even if the view
            // was hidden.
            v.setVisibility(View.VISIBLE);

            move = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, movePos,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                    TranslateAnimation.RELATIVE_TO_SELF, zero_line,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
            move.setInterpolator(new AccelerateInterpolator());
        } else {
            move = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                    TranslateAnimation.RELATIVE_TO_SELF, movePos,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                    TranslateAnimation.RELATIVE_TO_SELF, zero_line);
            move.setInterpolator(new DecelerateInterpolator());
            // Only the outgoing direction hides the view. The listener sits on the translate part
            // of the set.
            move.setAnimationListener(ControlUtil.createHideAnimationListener(v));
        }
        // Both parts use the same duration and offset, so fade and slide start and stop together.
        move.setDuration(moveDuration);
        move.setStartOffset(moveOffset);
        aset.addAnimation(move);

        v.startAnimation(aset);
    }

    /**
     * Runs with no start offset and the 400 ms default duration.
     */
    public static void moveAndHideView(boolean move_in, View v, float movePos, float zero_line) {
        moveAndHideView(move_in, v, movePos, zero_line, 0L);
    }

    /**
     * Passes 400 as the duration. The next overload then adds a zero start offset.
     */
    public static void moveAndHideView(boolean move_in, View v, float movePos, float zero_line, OnViewAnimationEnd listener) {
        moveAndHideView(move_in, v, movePos, zero_line, 400L, listener);
    }

    /**
     * Runs with no start offset.
     */
    public static void moveAndHideView(boolean move_in, View v, float movePos, float zero_line,
                                       long moveDuration, OnViewAnimationEnd listener) {
        moveAndHideView(move_in, v, movePos, zero_line, moveDuration, 0, listener);
    }

    /**
     * Same fade and slide as the variant above, but moving out does not hide the view. The
     * caller's listener runs at the end instead and must change visibility itself if needed.
     */
    public static void moveAndHideView(boolean move_in, View v, float movePos, float zero_line, long moveDuration, long moveOffset,
                                       final OnViewAnimationEnd listener) {
        AnimationSet aset = new AnimationSet(true);
        AlphaAnimation a1 = new AlphaAnimation(move_in ? 0.0F : 1.0F, move_in ? 1.0F : 0.0F);
        a1.setDuration(moveDuration);
        a1.setFillAfter(false);
        a1.setStartOffset(moveOffset);
        aset.addAnimation(a1);

        TranslateAnimation move;
        if (move_in) {
            v.setVisibility(View.VISIBLE);

            move = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, movePos,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, zero_line,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
            move.setInterpolator(new AccelerateInterpolator());
        } else {
            move = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                    TranslateAnimation.RELATIVE_TO_SELF, movePos,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, zero_line);
            move.setInterpolator(new DecelerateInterpolator());
        }
        // Without a listener the translate part gets no end handling at all.
        if (listener != null) {
            move.setAnimationListener(new SimpleAnimListener(listener) {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (data != null) {
                        ((OnViewAnimationEnd)data).onViewAnimationEnd();
                    }
                }
            });
        }
        move.setDuration(moveDuration);
        move.setStartOffset(moveOffset);
        aset.addAnimation(move);

        v.startAnimation(aset);
    }

    /**
     * Defaults to a 500 ms half-cycle down to alpha 0, so one blink lasts 1000 ms.
     */
    public static void blinkView(View v, OnViewAnimationEnd listener) {
        blinkView(v, 500, 0.0F, listener);
    }

    /**
     * Two alpha steps in one set: a1 drops from 1 to min_alpha, then a2 starts when a1 ends and
     * climbs back. With duration 300 and min_alpha 0.5, the view dims until 300 ms and is back to
     * full alpha at 600 ms.
     */
    public static void blinkView(View v, long duration, float min_alpha, OnViewAnimationEnd listener) {
        AnimationSet aset = new AnimationSet(true);
        AlphaAnimation a1 = new AlphaAnimation(1.0F, min_alpha);
        a1.setDuration(duration);
        a1.setStartOffset(0L);
        aset.addAnimation(a1);

        AlphaAnimation a2 = new AlphaAnimation(min_alpha, 1.0F);
        a2.setDuration(duration);
        a2.setStartOffset(0L + duration);
        aset.addAnimation(a2);

        // The callback is attached to the second half, so it refers to the return to full alpha
        // rather than the dimming.
        a2.setAnimationListener(new SimpleAnimListener(listener) {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (data != null) {
                    ((OnViewAnimationEnd)data).onViewAnimationEnd();
                }
            }
        });

        v.startAnimation(aset);
    }

    /**
     * From Android O on, TYPE_APPLICATION_OVERLAY is the overlay window type for apps. Earlier
     * releases choose TYPE_PHONE when phoneType is true and TYPE_SYSTEM_OVERLAY otherwise.
     */
    public static int getLayoutFlag(boolean phoneType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return phoneType ? WindowManager.LayoutParams.TYPE_PHONE
                    : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
    }

    /**
     * Gives TYPE_SYSTEM_ALERT before Android O and the app overlay type after it.
     */
    public static int getAlertFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

    /**
     * Builds wrap-content overlay params. FLAG_NOT_FOCUSABLE is always set. focusable only affects
     * touch: the window is touchable just when phoneType is true and focusable is false. Every
     * other combination adds FLAG_NOT_TOUCHABLE.
     */
    public static WindowManager.LayoutParams getSystemWindowLayoutParams(int x, int y, boolean focusable, boolean phoneType) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                getLayoutFlag(phoneType),
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        (phoneType && !focusable ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
                PixelFormat.TRANSLUCENT);
        // With TOP and LEFT gravity, x and y are pixel offsets from the screen's top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;

        return params;
    }

    /**
     * Same flag rules as the wrap-content version, but with an explicit width and height.
     */
    public static WindowManager.LayoutParams getSystemWindowLayoutParams(int x, int y, int w, int h, boolean focusable, boolean phoneType) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(w, h,
                getLayoutFlag(phoneType),
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        (phoneType && !focusable ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;

        return params;
    }

    /**
     * setCompoundDrawables draws nothing unless bounds are set, so the drawable is sized to its
     * intrinsic width and height first. A res_id of 0 clears all four sides. left chooses the left
     * slot, otherwise the right.
     */
    public static void setTextViewDrawable(Context context, TextView tv, int res_id, boolean left) {
        if (res_id == 0) {
            tv.setCompoundDrawables(null, null, null, null);
        } else {
            Drawable d = ImageUtil.getDrawable(context, res_id);
            int h = d.getIntrinsicHeight();
            d.setBounds(0, 0, d.getIntrinsicWidth(), h);

            if (left) {
                tv.setCompoundDrawables(d, null, null, null);
            } else {
                tv.setCompoundDrawables(null, null, d, null);
            }
        }
    }

    /**
     * Here left true puts the drawable above the text and false puts it below. A res_id of 0
     * clears all four sides.
     */
    public static void setTextViewVerticalDrawable(Context context, TextView tv, int res_id, boolean left) {
        if (res_id == 0) {
            tv.setCompoundDrawables(null, null, null, null);
        } else {
            Drawable d = ImageUtil.getDrawable(context, res_id);
            int h = d.getIntrinsicHeight();
            d.setBounds(0, 0, d.getIntrinsicWidth(), h);

            if (left) {
                tv.setCompoundDrawables(null, d, null, null);
            } else {
                tv.setCompoundDrawables(null, null, null, d);
            }
        }
    }

    /**
     * A null drawable clears all four sides. The caller's drawable gets new bounds, which affects
     * any other place it is drawn.
     */
    public static void setTextViewDrawable(Context context, TextView tv, Drawable d, boolean left) {
        if (d == null) {
            tv.setCompoundDrawables(null, null, null, null);
        } else {
            int h = d.getIntrinsicHeight();
            d.setBounds(0, 0, d.getIntrinsicWidth(), h);

            if (left) {
                tv.setCompoundDrawables(d, null, null, null);
            } else {
                tv.setCompoundDrawables(null, null, d, null);
            }
        }
    }

    /**
     * Returns early when tvId is not found under parent. Otherwise it follows the same rules as
     * the TextView overload.
     */
    public static void setTextViewDrawable(Context context, View parent, int tvId, int res_id, boolean left) {
        TextView tv = (TextView) parent.findViewById(tvId);
        if (tv == null) return;

        if (res_id == 0) {
            tv.setCompoundDrawables(null, null, null, null);
        } else {
            Drawable d = ImageUtil.getDrawable(context, res_id);
            int h = d.getIntrinsicHeight();
            d.setBounds(0, 0, d.getIntrinsicWidth(), h);

            if (left) {
                tv.setCompoundDrawables(d, null, null, null);
            } else {
                tv.setCompoundDrawables(null, null, d, null);
            }
        }
    }

    /**
     * No-op start, cancel and repeat for Animator listeners. Subclasses supply onAnimationEnd and
     * use data to reach their context.
     */
    public static abstract class SimpleValueAnimationListener implements Animator.AnimatorListener {
        protected Object data;
        public SimpleValueAnimationListener(Object data) {
            this.data = data;
        }

        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}
    }

    /**
     * Holds a data object for anonymous update listeners. Subclasses supply onAnimationUpdate.
     */
    public static abstract class SimpleValueAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        protected Object data;
        public SimpleValueAnimationUpdateListener(Object data) {
            this.data = data;
        }
    }

    /**
     * Swings the view about its center between -rotateDegree and +rotateDegree. Each end restarts
     * it with the direction reversed: with rotateDegree 10 it goes -10 to 10, then 10 to -10, and
     * so on. The listener restarts it every time, so it has no stop condition of its own.
     */
    public static void setRepeatingRotateAnim(final View view, final float rotateDegree, final long duration, final long offset) {
        // Pivot points are in pixels, so the measured size is halved with integer division to find
        // the center.
        Point viewSize = DisplayUtil.getViewSize(view);

        final float fromDegree = -rotateDegree;
        RotateAnimation anim = new RotateAnimation(fromDegree, -fromDegree,
                viewSize.x / 2, viewSize.y / 2);
        anim.setDuration(duration);
        anim.setStartTime(offset);
        anim.setAnimationListener(new SimpleAnimListener(view) {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Passing fromDegree as the next rotateDegree flips the swing direction. Later
                // swings use 0 as the offset.
                setRepeatingRotateAnim((View) data, fromDegree, duration, 0);
            }
        });
        view.startAnimation(anim);
    }

    /**
     * The view is created with attachToRoot false, so parent only supplies layout params. On any
     * Throwable, for example an OutOfMemoryError, the pet bitmap cache is cleared, a GC is
     * requested and inflation is tried once more. A second failure propagates to the caller.
     */
    public static View safeInflate(Context context, int resId, ViewGroup parent) {
        View v = null;
        try {
            v = LayoutInflater.from(context).inflate(resId, parent, false);
        } catch (Throwable ignored) {
            PetBitmapCache.getInstance().clearCache();
            System.gc();

            v = LayoutInflater.from(context).inflate(resId, parent, false);
        }

        return v;
    }

    /**
     * Same single retry after clearing the bitmap cache, using the caller's inflater.
     */
    public static View safeInflate(LayoutInflater inflater, int resId, ViewGroup parent) {
        View v = null;
        try {
            v = inflater.inflate(resId, parent, false);
        } catch (Throwable ignored) {
            PetBitmapCache.getInstance().clearCache();
            System.gc();
            v = inflater.inflate(resId, parent, false);
        }

        return v;
    }

    /**
     * Grades 1 to 5 each pick their own star image and show the view. Any other value, such as 0
     * or 6, leaves the image as it was and hides the view with GONE.
     */
    public static void setMasterGrade(ImageView starImg, int masterGrade) {
        if (starImg == null) return;

        switch(masterGrade) {
            case 1:
                starImg.setImageResource(R.drawable.img_profile_star_1);
                break;
            case 2:
                starImg.setImageResource(R.drawable.img_profile_star_2);
                break;
            case 3:
                starImg.setImageResource(R.drawable.img_profile_star_3);
                break;
            case 4:
                starImg.setImageResource(R.drawable.img_profile_star_4);
                break;
            case 5:
                starImg.setImageResource(R.drawable.img_profile_star_5);
                break;
        }

        // Visibility is set apart from the switch so that out-of-range grades still hide the star.
        starImg.setVisibility((masterGrade >= 1 && masterGrade <= 5) ? View.VISIBLE : View.GONE);
    }

}
