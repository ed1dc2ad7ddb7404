/*
 * Holds one parsed animation frame: timing, image file, position mode and point, alpha, per-axis
 * scale, rotation, pivot and a pattern flag. It is built either from JSON or from a Parcel.
 * writeToParcel and readFromParcel must keep the same field order. Both construction paths run
 * validateScale.
 */
package com.qualavik.mylittlepet.pet;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.Logger;

import org.json.JSONObject;

public class ActionFrame implements Parcelable {
    String filename;
    ObjAction.PositionMode positionMode;
    PointF position;
    float alpha;
    float scaleX;
    float scaleY;
    float rotateAngle;
    PointF pivot;
    String resKey;
    long duration;
    boolean usePattern;

    /**
     * filename, alpha and rotate are required, so a missing key makes the JSON getters throw out
     * of the constructor; the other fields fall back to defaults.
     */
    public ActionFrame(String resPrefix, JSONObject frameData, long defaultDuration) throws Throwable {

        this.duration = JSONUtil.getJsonLong(frameData, "duration", defaultDuration);
        this.filename = frameData.getString("filename");
        try {
            // posMode is 1-based in JSON, so posMode 1 selects the first PositionMode constant; a
            // missing, zero or out-of-range value falls back to ObjBase.
            this.positionMode = ObjAction.PositionMode.values()[frameData.getInt("posMode") - 1];
        } catch (Throwable e) {
            this.positionMode = ObjAction.PositionMode.ObjBase;
        }
        this.position = JSONUtil.getJsonPointF(frameData, "pos", new PointF(0, 0));
        this.alpha = (float) frameData.getDouble("alpha");

        // A single "scale" key overrides scaleX and scaleY, so "scale": 2 gives 2 on both axes;
        // otherwise each axis defaults to 1.0 separately.
        if (frameData.has("scale")) {
            this.scaleX = JSONUtil.getJsonFloat(frameData, "scale", 1.0f);
            this.scaleY = this.scaleX;
        } else {
            this.scaleX = JSONUtil.getJsonFloat(frameData, "scaleX", 1.0f);
            this.scaleY = JSONUtil.getJsonFloat(frameData, "scaleY", 1.0f);
        }
        validateScale();

        this.rotateAngle = (float) frameData.getDouble("rotate");
        this.pivot = JSONUtil.getJsonPointF(frameData, "pivot", new PointF(0.5f, 0.5f));

        this.resKey = resPrefix + filename;
        // The flag is true only for the string "1"; any other value or a missing key gives false.
        this.usePattern = "1".equals(JSONUtil.getJsonString(frameData, "pattern", null));
    }

    /**
     * Accepts 0 to 10 inclusive on both axes; outside that range it logs, and the integer division
     * by zero raises ArithmeticException to the caller.
     */
    void validateScale() {
        if (this.scaleX < 0 || this.scaleX > 10 || this.scaleY < 0 || this.scaleY > 10) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Scale Error!!");
            int x = 10/0;
            Logger.writeLog(Logger.TAG_LIFECYCLE, "" + x);
        }
    }

    public ActionFrame(Parcel src) {
        readFromParcel(src);
    }

    public String getResKey() { return resKey; }
    public long getDuration() { return duration; }
    public String getFilename() { return filename; }
    public ObjAction.PositionMode getPositionMode() { return positionMode; }
    public PointF getPosition() { return position; }
    public float getAlpha() { return alpha; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getRotateAngle() { return rotateAngle; }
    public PointF getPivot() { return pivot; }
    public boolean getUsePattern() { return usePattern; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(duration);
        dest.writeString(filename);
        // The mode is written as its 0-based ordinal, unlike the 1-based JSON value, and
        // readFromParcel indexes values() with it directly.
        dest.writeInt(positionMode.ordinal());
        // Nullable points are written behind a presence byte, 0 for null and 1 followed by x and
        // y; readFromParcel reads that byte before deciding whether to read the floats.
        if (position == null) {
            dest.writeByte((byte)0);
        } else {
            dest.writeByte((byte)1);
            dest.writeFloat(position.x);
            dest.writeFloat(position.y);
        }
        dest.writeFloat(alpha);
        dest.writeFloat(scaleX);
        dest.writeFloat(scaleY);
        dest.writeFloat(rotateAngle);
        if (pivot == null) {
            dest.writeByte((byte)0);
        } else {
            dest.writeByte((byte)1);
            dest.writeFloat(pivot.x);
            dest.writeFloat(pivot.y);
        }
        dest.writeString(resKey);
        dest.writeInt(usePattern ? 1 : 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; any change to one method must be
     * mirrored in the other.
     */
    public void readFromParcel(Parcel src) {
        this.duration = src.readLong();
        this.filename = src.readString();
        try {
            // An ordinal outside values() falls back to ObjBase instead of failing the read.
            this.positionMode = ObjAction.PositionMode.values()[src.readInt()];
        } catch (Throwable e) {
            this.positionMode = ObjAction.PositionMode.ObjBase;
        }
        this.position = src.readByte() == 1 ? new PointF() : null;
        if (this.position != null) {
            this.position.x = src.readFloat();
            this.position.y = src.readFloat();
        }
        this.alpha = src.readFloat();
        this.scaleX = src.readFloat();
        this.scaleY = src.readFloat();
        validateScale();
        this.rotateAngle = src.readFloat();
        this.pivot = src.readByte() == 1 ? new PointF() : null;
        if (this.pivot != null) {
            this.pivot.x = src.readFloat();
            this.pivot.y = src.readFloat();
        }
        this.resKey = src.readString();
        this.usePattern = (src.readInt() == 1);
    }

    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public ActionFrame createFromParcel(Parcel in) {
                    return new ActionFrame(in);
                }

                public ActionFrame[] newArray(int s) {
                    return new ActionFrame[s];
                }
            };
}
