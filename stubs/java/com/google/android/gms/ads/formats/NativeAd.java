// Stand-in for Google Mobile Ads: native ad base with its image type.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    static Image placeholderImage() {
        return new Image() {
            public Drawable getDrawable() { return new ColorDrawable(0xFFDDDDDD); }
        };
    }
}
