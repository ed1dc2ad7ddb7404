/*
 * Holds one pet interaction record and turns it into actions. The record's index picks a
 * '|'-separated line from the pet's balloon strings. Fields 3 and 5 of that line are the yes and
 * no scenario text, and fields 6 and 7 are the links each answer runs. updateInfo can point the
 * record at another pet and line while keeping its time. runScenario is the shared dispatcher for
 * both answers.
 */
package com.qualavik.mylittlepet.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.ui.main.MainActivity;

public class InteractiveLog implements Parcelable {
    String petUid;
    String petId;
    long time;
    /**
     * Index into the array returned by getInfoStringArray(petId); it is not bounds-checked here,
     * so it must fit that array.
     */
    int resIndex;

    public InteractiveLog(String petUid, String petId, long time, int resIndex) {
        this.petUid = petUid;
        this.petId = petId;
        this.time = time;
        this.resIndex = resIndex;
    }

    public String getPetUid()
    {
        return petUid;
    }
    public String getPetId()
    {
        return petId;
    }

    public long getTime()
    {
        return time;
    }

    public int getResIndex()
    {
        return resIndex;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    protected InteractiveLog(Parcel in) {
        petUid = in.readString();
        petId = in.readString();
        time = in.readLong();
        resIndex = in.readInt();
    }

    public void updateInfo(String _petUid, String _petId, int resIndex)
    {
        petUid = _petUid;
        petId = _petId;
        this.resIndex = resIndex;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(petUid);
        dest.writeString(petId);
        dest.writeLong(time);
        dest.writeInt(resIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InteractiveLog> CREATOR = new Creator<InteractiveLog>() {
        @Override
        public InteractiveLog createFromParcel(Parcel in) {
            return new InteractiveLog(in);
        }

        @Override
        public InteractiveLog[] newArray(int size) {
            return new InteractiveLog[size];
        }
    };

    public void yesAction()
    {
        Context context = AppInfo.getInstance().getContext();
        // String.split drops trailing empty fields, so a line such as a|b|c|d|e|f|| yields 6 parts
        // and the yes action is skipped.
        String[] infoStr = getInfoStringArray(petId)[resIndex].split("\\|");
        if(infoStr.length < 7)
            return;
        runScenario(context, infoStr[6]);
    }

    public void noAction()
    {
        Context context = AppInfo.getInstance().getContext();
        String[] infoStr = getInfoStringArray(petId)[resIndex].split("\\|");
        if(infoStr.length < 8)
            return;
        runScenario(context, infoStr[7]);
    }

    void runScenario(Context context, String url)
    {
        // A value shorter than two characters, including an empty field, means no action.
        if(url == null || url.length() < 2)
            return;
        // Checked in order: anything with a scheme separator opens as a link, then a value ending
        // in petDetail opens that pet, and any other value is passed as a main menu key.
        if(url.contains("://"))
            AppUtil.executeUrl(context, url);
        else if(url.endsWith("petDetail"))
        {
            // The pet is looked up by uid to hand its current pet id to the detail screen.
            UserPetInfo petInfo = MyProfile.getPets().findMyPetInfoFromPetUid(petUid);
            MainActivity.startPetDetail(context, petInfo.getPetId());
        }
        else
            MainActivity.startMainMenu(context, url);
    }
    
    public String getYesScenario()
    {
        String[] infoStr = getInfoStringArray(petId)[resIndex].split("\\|");
        // Unlike the actions, there is no length check here: a line with fewer than 4 fields
        // throws ArrayIndexOutOfBoundsException.
        return infoStr[3];
    }

    public String getNoScenario()
    {
        String[] infoStr = getInfoStringArray(petId)[resIndex].split("\\|");
        return infoStr[5];
    }

    @Override
    public String toString() {
        return petUid + " | " + TimeUtil.getDateTimeString(time) + " | " + resIndex;
    }

    public static String[] getInfoStringArray(String petId)
    {
        return ObjResManager.getInstance().loadPetInteractiveBalloons(petId);
    }
}
