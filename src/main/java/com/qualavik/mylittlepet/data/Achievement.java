/*
 * Holds progress toward an achievement as a target point value and a current point value, and
 * carries both through an Android Parcel. A goal counts as completed once the current points reach
 * the target. The constructor and updatePoint set both values together, so callers always replace
 * the pair at once.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Achievement implements Parcelable {
    protected int maxPoint;
    protected int currentPoint;

    public Achievement(int max, int current) {
        maxPoint = max;
        currentPoint = current;
    }

    public int getMaxPoint() {
        return maxPoint;
    }

    public int getCurrentPoint() {
        return currentPoint;
    }

    public void updatePoint(int max, int current) {
        maxPoint = max;
        currentPoint = current;
    }

    /**
     * Completion is inclusive and uses no other state, so a target of 0 counts as completed right
     * away. Current points above the target also count, for example 12 against 10.
     */
    public boolean isCompleted() {
        return currentPoint >= maxPoint;
    }
    /**************************************************************
     * Parcelable implements
     **************************************************************/
    protected Achievement(Parcel in) {
        // Reads the two ints in the order writeToParcel writes them, target first and then
        // current. Reordering either side swaps the values.
        maxPoint = in.readInt();
        currentPoint = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxPoint);
        dest.writeInt(currentPoint);
    }

    public static final Creator<Achievement> CREATOR = new Creator<Achievement>() {
        @Override
        public Achievement createFromParcel(Parcel in) {
            return new Achievement(in);
        }

        @Override
        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };
}
