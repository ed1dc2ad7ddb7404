/*
 * Keeps each achievement's progress and the reward definitions in memory and on disk. init builds
 * the achievement list from a string array resource of "key,name" entries and fills it from two
 * Bundle files: one holding progress, the account-reward flags and a serial, and one holding
 * reward infos. Server JSON arrives through updateAcheivementInfo and updateRawData, which change
 * the maps and then rewrite their file. The achievement array, the name array and the key map
 * share the same objects, so lookups by key and by position agree.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import app.util.FileUtil;
import app.util.JSONUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.Achievement;
import com.qualavik.mylittlepet.data.AchievementRewardInfo;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AchievementManager {
    /**
     * Position n matches entry n of the resource array, and the same order is used when the array
     * is saved to and read back from the data file.
     */
    Achievement[] achievements=null;
    /**
     * Maps each resource key to the same Achievement object stored in the achievements array, not
     * to a copy.
     */
    HashMap<String, Achievement> achievementsByKey;
    HashMap<String, AchievementRewardInfo> rewardInfos;
    /**
     * These two flags together give three states: received and confirmed, received but not
     * confirmed (a pending reward), or neither.
     */
    boolean accountRewardReceived;
    boolean accountRewardConfirmed;
    String[] achievementNames;
    /**
     * Read from "txno" in the data file or the server JSON, and written back in saveDataToFile.
     */
    int serial;

    static AchievementManager instance;

    public static AchievementManager getInstance()
    {
        if (instance == null) {
            instance=new AchievementManager();
        }
        return instance;
    }

    /**
     * With no data file, both flags stay true, so isAccountRewardReceived reports no pending
     * reward.
     */
    public void init(Context context) {
        String items[]=context.getResources().getStringArray(R.array.achievements);
        int nCount=items.length;
        accountRewardReceived =true;
        accountRewardConfirmed =true;
        achievements=new Achievement[nCount];
        achievementNames=new String[nCount];
        achievementsByKey=new HashMap<>();
        rewardInfos=new HashMap<String, AchievementRewardInfo>();
        try{
            // each entry is "key,name"
            Bundle bundle= FileUtil.readBundleFromFile(Achievement.class.getClassLoader(), getAchievementDataPath());
            Parcelable[] aParaces;
            if (bundle==null) {
                aParaces=new Parcelable[0];
            }
            else {
                // Saved achievements are matched to resource entries by position. If the resource
                // list has grown since the save, the extra entries start as new Achievement(1, 0).
                aParaces=bundle.getParcelableArray("avm");
            }
            for (int n=0; n<nCount; n++) {
                String keys[]=items[n].split(",");
                achievementNames[n]=keys[1];
                achievements[n]=(n<aParaces.length) ? (Achievement)aParaces[n] : new Achievement(1, 0);
                achievementsByKey.put(keys[0], achievements[n]);
            }
            if (bundle!=null) {
                accountRewardReceived=bundle.getBoolean("accountRewardReceived");
                accountRewardConfirmed =bundle.getBoolean("accountRewardConfirmed");
                serial=bundle.getInt("txno");
            }
            else {
                serial=0;
            }
            bundle= FileUtil.readBundleFromFile(Achievement.class.getClassLoader(), getAchievementInfoPath());
            if (bundle!=null) {
                Parcelable[] rawInfos=bundle.getParcelableArray("reward");
                for (Parcelable p : rawInfos) {
                    AchievementRewardInfo ari=(AchievementRewardInfo)p;
                    rewardInfos.put(ari.getGoal(), ari);
                }
            }
        } catch (Throwable e) {
            FileUtil.deleteFileWthBackup(getAchievementDataPath());
            FileUtil.deleteFileWthBackup(getAchievementInfoPath());

            init(context);
        }
    }

    /**
     * Removes the progress file and its "_" companion and then reloads. The reward-info file is
     * left as it is.
     */
    public void clear()
    {
        FileUtil.deleteFile(getAchievementDataPath());
        FileUtil.deleteFile(getAchievementDataPath()+"_");
        AppInfo appInfo=AppInfo.getInstance();
        init(appInfo.getContext());
    }

    /**
     * Reward infos are replaced only when "achievementRewards" is present. The info file is
     * rewritten either way.
     */
    public void updateRawData(JSONObject jsonObject)
    {
        JSONArray rawArray=JSONUtil.getJsonArray(jsonObject, "achievementRewards");
        if (rawArray!=null) {
            rewardInfos.clear();

            int count=rawArray.length();
            for (int n=0; n<count; n++) {
                JSONObject raw=JSONUtil.getJsonObject(rawArray, n);
                AchievementRewardInfo ari=new AchievementRewardInfo(raw);
                rewardInfos.put(ari.getGoal(), ari);
            }
        }
        saveInfoFile();
    }

    /**
     * Keys not in the resource list are skipped. A value of "Y" becomes updatePoint(1, 1), "N"
     * becomes updatePoint(1, 0), and any other value is split on a comma, so "3,5" becomes
     * updatePoint(3, 5).
     */
    public void updateAcheivementInfo(JSONObject jsonObject)
    {
        if (jsonObject==null)
            return;

        Iterator<String> iter=jsonObject.keys();
        while (iter.hasNext()) {
            String key=iter.next();
            Achievement avm=achievementsByKey.get(key);
            if (avm==null)
                continue;

            String value=JSONUtil.getJsonString(jsonObject, key);
            if (value.compareToIgnoreCase("Y")==0) {
                avm.updatePoint(1, 1);
            }
            else if (value.compareToIgnoreCase("N")==0) {
                avm.updatePoint(1, 0);
            }
            else {
                String point[]=value.split(",");
                avm.updatePoint(Integer.valueOf(point[0]), Integer.valueOf(point[1]));
            }
        }
        serial=JSONUtil.getJsonInt(jsonObject, "txno", 0);

        // Compares the "sync" achievement with the received flag. Losing it clears both flags.
        // Newly gaining it sets received with confirmed false, which makes isAccountRewardReceived
        // return true until setAccountRewardConfirmed is called.
        boolean achieved=getInstance().isAchieved("sync");
        if (accountRewardReceived) {
            if (achieved==false) {
                accountRewardReceived =false;
                accountRewardConfirmed =false;
            }
        }
        else if (achieved) {
            accountRewardReceived =true;
            accountRewardConfirmed =false;
        }
        saveDataToFile();
    }

    public void setAccountRewardConfirmed()
    {
        accountRewardConfirmed =true;
        saveDataToFile();
    }

    public boolean isAccountRewardReceived()
    {
        return (accountRewardReceived && (accountRewardConfirmed ==false));
    }

    public Achievement getAchievement(String key)
    {
        return achievementsByKey.get(key);
    }

    public boolean isAchieved(String key)
    {
        Achievement avm=achievementsByKey.get(key);
        if (avm==null)
            return false;
        return avm.isCompleted();
    }

    public AchievementRewardInfo getAchievementReward(String goal)
    {
        return rewardInfos.get(goal);
    }

    /**
     * The map gives the object and the names are stored by position, so the method finds the index
     * by reference equality against the achievements array.
     */
    public String getAchievementName(String key)
    {
        Achievement avm=achievementsByKey.get(key);
        if (avm==null)
            return null;

        int nCount=achievements.length;
        for (int n=0; n<nCount; n++) {
            if (avm==achievements[n])
                return achievementNames[n];
        }
        return null;
    }

    String getAchievementDataPath()
    {
        Context context=AppInfo.getInstance().getContext();
        return context.getFilesDir()+"/AVM.dat";
    }

    String getAchievementInfoPath()
    {
        Context context=AppInfo.getInstance().getContext();
        return context.getFilesDir()+"/AVMInfo.dat";
    }

    public void saveDataToFile()
    {
        String path=getAchievementDataPath();
        Bundle bundle=new Bundle();
        bundle.putParcelableArray("avm", achievements);
        bundle.putBoolean("accountRewardReceived", accountRewardReceived);
        bundle.putBoolean("accountRewardConfirmed", accountRewardConfirmed);
        bundle.putInt("txno", serial);
        FileUtil.saveBundleToFile(bundle, path);
    }

    public void saveInfoFile()
    {
        String path=getAchievementInfoPath();
        Bundle bundle=new Bundle();
        bundle.putParcelableArray("reward", rewardInfos.values().toArray(new AchievementRewardInfo[0]));
        FileUtil.saveBundleToFile(bundle, path);
    }

    public int getSerial()
    {
        return serial;
    }

    public String getSectionKey() { return "achievements"; }
}
