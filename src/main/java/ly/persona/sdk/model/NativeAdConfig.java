/*
 * Carries native ad display options through chainable setters that each return the same instance.
 * A call like create().setVideoMuted(true).setCreativeType(...) therefore configures one object.
 */
package ly.persona.sdk.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public final class NativeAdConfig {

    public static NativeAdConfig create() {
        return new NativeAdConfig();
    }

    /**
     * Defaults: video autoplays and loops with sound on, and creativeType is "all".
     */
    private boolean videoAutoPlay = true;
    private boolean videoLooping = true;
    private boolean videoMuted = false;
    private String creativeType = "all";

    public boolean isVideoAutoPlay() {
        return videoAutoPlay;
    }

    public NativeAdConfig setVideoAutoPlay(boolean videoAutoPlay) {
        this.videoAutoPlay = videoAutoPlay;
        return this;
    }

    public boolean isVideoLooping() {
        return videoLooping;
    }

    public NativeAdConfig setVideoLooping(boolean videoLooping) {
        this.videoLooping = videoLooping;
        return this;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public NativeAdConfig setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
        return this;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public NativeAdConfig setCreativeType(@NonNull String creativeType) {
        // A null or empty value is ignored and the earlier creativeType stays. Because the field
        // starts as "all", getCreativeType never returns null or empty.
        if (!TextUtils.isEmpty(creativeType)) {
            this.creativeType = creativeType;
        }
        return this;
    }
}
