/*
 * Tracks a timed prompt for one feature area, with its interval, the time of its last action and
 * whether its mark is pending. The prompt's texts and actions come from the exclamation_info
 * string array, indexed by the enum ordinal. Each entry is split on '|'. Field 0 holds
 * '/'-separated messages, 1 and 3 hold the yes and no titles, 2 and 4 hold the yes and no
 * scenarios, and 6 and 7 hold the yes and no actions. State is saved to a Bundle under keys built
 * from the ordinal. getRemainTime reports how long remains before the interval has passed.
 */
package com.qualavik.mylittlepet.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.main.MainActivity;

public class ExclamationData implements Parcelable {
    public enum ExclamationType {
        CookieCharge, Adoption, PetCafe, PlayPet, MasterRoad, Game
    }
    ExclamationType type;
    long interval;
    long lastActionDate;
    /**
     * Saved in the Bundle but not written to the Parcel, so an unparcelled instance starts with it
     * false.
     */
    boolean exclamationFlag;

    public ExclamationData(ExclamationType type, long interval, long currentTime) {
        this.type = type;
        this.interval = interval;
        this.lastActionDate = currentTime;
    }

    public void loadFromBundle(Bundle bundle) {
        // Keys carry the enum ordinal, such as "lastActionDate_2" for PetCafe. Reordering
        // ExclamationType therefore changes which saved values load, and which array entry and
        // parcel value each type maps to.
        lastActionDate = bundle.getLong("lastActionDate_" + type.ordinal(), 0);
        exclamationFlag = bundle.getBoolean("hasExclamation_" + type.ordinal(), false);
    }

    public void saveToBundle(Bundle bundle) {
        bundle.putLong("lastActionDate_" + type.ordinal(), lastActionDate);
        bundle.putBoolean("hasExclamation_" + type.ordinal(), exclamationFlag);
    }

    public String getMessage() {
        Context context = AppInfo.getInstance().getContext();
        // The ordinal indexes the resource array, so the array needs one entry per enum constant,
        // in the same order.
        String strValues = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String[] values = strValues.split("\\|");
        // One message is picked at random from the '/'-separated list in field 0. With "a/b/c" the
        // result is one of the three.
        String messages[] = values[0].split("/");
        int n = Constants.getRandomInt(messages.length);
        return messages[n];
    }

    public String getYesTitle() {
        Context context = AppInfo.getInstance().getContext();
        String strValues = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String values[] = strValues.split("\\|");
        return values[1];
    }

    public String getNoTitle() {
        Context context = AppInfo.getInstance().getContext();
        String strValues = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String values[] = strValues.split("\\|");
        return values[3];
    }

    public String getYesScenario() {
        Context context = AppInfo.getInstance().getContext();
        String strValues = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String values[] = strValues.split("\\|");
        return values[2];
    }

    public String getNoScenario() {
        Context context = AppInfo.getInstance().getContext();
        String strValues = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String values[] = strValues.split("\\|");
        return values[4];
    }

    public void resetAction(long time, boolean flag) {
        lastActionDate = time;
        exclamationFlag = flag;
    }

    public boolean yesAction() {
        Context context = AppInfo.getInstance().getContext();
        String strValues = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String values[] = strValues.split("\\|");
        // An entry with fewer than 7 '|' fields has no yes action, and the method returns false
        // without doing anything.
        if(values.length < 7)
            return false;

        String yesAction = values[6];
        return runAction(context, yesAction);
    }

    public boolean noAction() {
        Context context = AppInfo.getInstance().getContext();
        String strValues = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String values[] = strValues.split("\\|");
        // The no action lives in field 7, so an entry needs at least 8 fields for it.
        if(values.length < 8)
            return false;

        String noAction = values[7];
        return runAction(context, noAction);
    }

    boolean runAction(Context context, String noAction) {
        // Null or one-character action strings do nothing and report false.
        if(noAction == null || noAction.length() < 2)
            return false;

        // A string containing "://" is treated as a URL and passed to AppUtil.executeUrl. Any
        // other string is passed to MainActivity.startMainMenu as a menu name, and the method
        // returns true.
        if(noAction.contains("://")) {
            return AppUtil.executeUrl(context, noAction);
        }
        MainActivity.startMainMenu(context, noAction);
        return true;
    }

    public long getRemainTime(long currentTime) {
        long dt = currentTime - lastActionDate;
        // Once more than interval has passed since the last action, the prompt is due and 0 is
        // returned.
        if(dt > interval) {
            // MasterRoad is due only when a road exists, is activated and is not completed.
            // Otherwise 10000 is returned instead of 0.
            if(type == ExclamationType.MasterRoad) {
                RoadProc roadProc = MyProfile.getProfile().getRoadProc();
                if(roadProc == null || !roadProc.isActivated() || roadProc.isCompleted())
                    return 10000;
            }
            return 0;
        }
        // Example: with an interval of 3,600,000, a last action at 1,000 and a current time of
        // 1,801,000, dt is 1,800,000 and the method returns 1,800,000.
        return interval - dt;
    }

    public long getInterval() {
        return interval;
    }

    public boolean hasExclamation() {
        return exclamationFlag;
    }

    public void clearExclamation() {
        exclamationFlag = false;
    }

    /**************************************************************
     * Parcelable implements
     **************************************************************/
    protected ExclamationData(Parcel in) {
        int version = in.readInt();
        // The type is restored by ordinal. This must match the same enum order that writeToParcel
        // wrote.
        type = ExclamationType.values()[in.readInt()];
        interval = in.readLong();
        lastActionDate = in.readLong();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
        dest.writeInt(type.ordinal());
        dest.writeLong(interval);
        dest.writeLong(lastActionDate);
    }

    public void test(long testTime) {
        // Moves the last action back 30 days, which is 2,592,000,000 ms computed in long
        // arithmetic through 1000L. Any interval shorter than that then reads as elapsed.
        lastActionDate = testTime - (1000L * 60 * 60 * 24 * 30);
    }

    @Override
    public String toString() {
        return type.toString();
    }

    public static final Creator<ExclamationData> CREATOR = new Creator<ExclamationData>() {
        @Override
        public ExclamationData createFromParcel(Parcel in) {
            return new ExclamationData(in);
        }

        @Override
        public ExclamationData[] newArray(int size) {
            return new ExclamationData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
