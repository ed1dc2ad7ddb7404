/*
 * Holds the progress of one road task parsed from a slash-separated string, and carries it between
 * components as a Parcelable. A null string yields an inactive instance with default fields. The
 * stage value encodes status, with -1 meaning completed and any positive value meaning started.
 * Parcelling carries stage, goal, state, goalTargets and version, and rebuilds the activation flag
 * from state.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RoadProc implements Parcelable {
    int stage;          // state of progress
    String goal;        // target task
    String state;       // Current state
    String type;
    String goalTargets;
    int version;

    boolean activated;
    /**
     * Expects "stage/type/goal/state[/goalTargets[/version]]"; e.g. "2/walk/g1/s1" gives stage 2,
     * goalTargets null and version -1. Fewer than four parts, or a non-numeric stage or version,
     * throws.
     */
    public RoadProc(String roadInfo)
    {
        this.activated = roadInfo != null;
        if (!activated)
            return;

        String[] arInfo = roadInfo.split("/");
        stage = Integer.parseInt(arInfo[0]);
        type = arInfo[1];
        goal = arInfo[2];
        state = arInfo[3];
        goalTargets = arInfo.length > 4 ? arInfo[4] : null;
        version = arInfo.length > 5 ? Integer.parseInt(arInfo[5]) : -1;
    }

    /**
     * returns true if stage, goal and state are the same
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof RoadProc))
            return false;
        // Needs non-null goal and state on the argument.
        RoadProc proc = (RoadProc)o;
        return proc.stage == stage && proc.goal.equals(goal) && proc.state.equals(state);
    }

    public boolean isActivated() { return activated; }
    /**
     * Stage 0 counts as neither started nor completed.
     */
    public boolean isStarted() { return stage > 0; }
    public boolean isCompleted() { return stage == -1; }

    public int getStage() { return stage; }
    public String getGoal() { return goal; }
    public String getState() { return state; }
    public String getGoalTargets() { return goalTargets; }

    public int getVersion() { return version; }
    public String getType() { return type; }

    /**
     * Fields are read in writeToParcel's order; type is not in the parcel and stays null.
     */
    protected RoadProc(Parcel in) {
        stage = in.readInt();
        goal = in.readString();
        state = in.readString();
        goalTargets = in.readString();
        version = in.readInt();
        // Only an activated RoadProc has a state, so activated is derived instead of stored.
        activated = state != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stage);
        dest.writeString(goal);
        dest.writeString(state);
        dest.writeString(goalTargets);
        dest.writeInt(version);
    }

    public static final Parcelable.Creator<RoadProc> CREATOR = new Parcelable.Creator<RoadProc>() {
        @Override
        public RoadProc createFromParcel(Parcel in) {
            return new RoadProc(in);
        }

        @Override
        public RoadProc[] newArray(int size) {
            return new RoadProc[size];
        }
    };
}
