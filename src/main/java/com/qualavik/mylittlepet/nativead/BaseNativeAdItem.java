/*
 * Defines the shared contract for native ad items from different networks. A subclass starts an
 * asynchronous load in loadAd and reports back through fireOnSuccess or fireOnError to the single
 * registered listener. Later it renders into a parent view through getLayoutId and setContentView.
 * The class also holds the absolute expiry timestamp that subclasses set, and it supplies a random
 * pet icon used to decorate call-to-action views.
 */
package com.qualavik.mylittlepet.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.pet.ObjResManager;

public abstract class BaseNativeAdItem {

    /**
     * Both callbacks pass the item itself, so one listener can tell several items apart.
     */
    public interface NativeAdItemListener {
        void onNativeAdItemLoaded(BaseNativeAdItem item);
        void onNativeAdItemError(BaseNativeAdItem item, String description);
    }

    /**
     * Absolute wall-clock milliseconds. It stays 0 unless a subclass sets it, and then any
     * positive time counts as expired.
     */
    protected long expireTime;
    protected NativeAdItemListener listener;

    public boolean isExtraLayout() { return false; }
    public boolean isExpired(long time) {
        // The comparison is strict, so an item is still valid at exactly its expiry instant.
        return time > getExpireTime();
    }
    public long getExpireTime() { return expireTime; }
    public void setAdListener(NativeAdItemListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set, results are silently dropped; setAdListener should be called before
     * loadAd.
     */
    public void fireOnError(String desc) {
        if (listener != null)
            listener.onNativeAdItemError(this, desc);
    }
    public void fireOnSuccess() {
        if (listener != null)
            listener.onNativeAdItemLoaded(this);
    }

    public abstract void loadAd();
    public abstract int getLayoutId();
    public abstract void setContentView(ViewGroup parent);

    protected Drawable getPetFaceDrawable() {
        RawDataPet[] petArray = RawData.getInstance().getPetRawData();
        // Picks a pet at random from the raw data, using its object id to name the small icon
        // file.
        RawDataPet pet = petArray[Constants.getRandomInt(petArray.length)];
        String petObjId = pet.getObjId();
        Bitmap bitmap = ObjResManager.getInstance().loadPetIconBitmap(petObjId, "pet_small_"+petObjId+".png", R.drawable.pet_small_default);
        // When no bitmap is available the result is null, and every caller shown checks for null
        // before setting bounds.
        if (bitmap == null) return null;
        Context context = AppInfo.getInstance().getContext();
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        return drawable;
    }
}
