/*
 * Holds the app-wide catalog the server sends (pets, items, heart rewards, heart tables, packages,
 * themes and missions) along with ad and chance settings, and keeps it on disk between runs. A
 * single shared instance is created lazily, and init loads the saved copy: loadFromFile reads a
 * Bundle from raw.dat in the app's files directory and hands it to restoreInstanceState. Server
 * data arrives through updateRawData, which runs applyJsonData and then saveToFile, and through
 * the narrower updateSaleInfo, updateItemSaleInfo and updateMissionData, each of which also writes
 * the file. saveInstanceState and restoreInstanceState must agree on every key and on the prefixed
 * per-entry layout, so a field added to one needs the matching line in the other.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import app.pattern.EventDispatcher;
import app.util.FileUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.CookieInfo;
import com.qualavik.mylittlepet.data.HeartReward;
import com.qualavik.mylittlepet.data.HeartTable;
import com.qualavik.mylittlepet.data.MissionData;
import com.qualavik.mylittlepet.data.PackageItemInfo;
import com.qualavik.mylittlepet.data.RawDataBase;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjResManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RawData {
    /**
     * Selects which of a record's URLs getResourceUrl returns; Media maps to the zip URL.
     */
    public enum ZipResType {
        Info,
        Scenario,
        Media,
        Icon
    }

    static RawData instance;
    /**
     * Creates the instance on the first call and reuses it afterwards; no context is involved, so
     * pets and items stay null until init or updateRawData fills them.
     */
    public static RawData getInstance() {
        if (instance == null)
            instance = new RawData();
        return instance;
    }

    /**
     * Must run with a context before the getters are relied on; a missing or unreadable file
     * leaves the state as restoreInstanceState leaves it.
     */
    public void init(Context context) {
        loadFromFile(context);
    }

    /**
     * Version of the catalog last applied; updateRawData writes it into the JSON before
     * applyJsonData reads it back, and a failed restore resets it to 0.
     */
    int dataVersion;
    RawDataPet[] pets;
    /**
     * Set from the "updateDate" of a pet sale update, or from the clock in seconds when that value
     * is missing or 0.
     */
    int petsDate;
    /**
     * Milliseconds; applyJsonData multiplies the third "/"-field of the packages period by 1000.
     */
    long packagePeriod;
    /**
     * Comma-separated list that getFreeOfferWalls splits.
     */
    String offerWalls;
    /**
     * Starts as an empty array and is replaced only when an update or the saved bundle carries a
     * cookies array.
     */
    CookieInfo[] cookieInfos = new CookieInfo[0];
    /**
     * Comma-joined ids of the pets matched during the last updateSaleInfo, in the order the update
     * listed them.
     */
    String petSequence;

    /**
     * Filters by isStarting and keeps the order of the pets array, so the result follows catalog
     * order.
     */
    public RawDataPet[] getStartingPets() {
        ObjResManager.getInstance();
        AppInfo appInfo = AppInfo.getInstance();
        Context context = appInfo.getContext();

        ArrayList<RawDataPet> arr = new ArrayList<RawDataPet>();
        for (RawDataPet pet: getPetRawData()) {
            if (pet.isStarting())
                arr.add(pet);
        }
        return arr.toArray(new RawDataPet[0]);
    }

    public CookieInfo[] getCookieInfos() {
        return cookieInfos;
    }

    /**
     * Linear scan that returns the first entry with an equal item id, or null when none matches.
     */
    public CookieInfo findCookieInfo(String itemId) {
        if (cookieInfos == null)
            return null;
        for (CookieInfo cookieInfo: cookieInfos) {
            if (cookieInfo.getItemId().equals(itemId))
                return cookieInfo;
        }
        return null;
    }

    /**
     * Maps the first letter of the pet's grade to an index counted from 'A', so grade "C" gives 2.
     * Unknown pets and empty grades give 0, the same result as grade "A".
     */
    public int getPetGradeIndex(String petId) {
        RawDataPet pet = findPetData(petId);
        if (pet == null)
            return 0;
        String grade = pet.getGrade();
        if (TextUtil.isEmpty(grade))
            return 0;
        int gradeIdx = grade.charAt(0) - 'A';
        return  gradeIdx;
    }

    /**
     * The version is put into the JSON first because applyJsonData reads dataVersion from it with
     * getInt. A JSONException skips saveToFile and the name reload, leaving in memory whatever
     * fields applyJsonData had already set.
     */
    public void updateRawData(Context context, JSONObject jsonData, int dataVersion) {
        try {
            jsonData.put("dataVersion", dataVersion);
            applyJsonData(jsonData);
            saveToFile(context);
            // Runs after the new pets array is in place so names are rebuilt from the new catalog.
            ObjResManager.getInstance().reloadPetNames(); // update Pet names
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getFilePath(Context context) {
        // Resolves to raw.dat in the app's private files directory.
        return context.getFilesDir()+"/raw.dat";
    }

    void saveToFile(Context context) {
        // Everything goes through saveInstanceState into one Bundle, so the file and any other
        // saved state share one key layout.
        Bundle bundle = new Bundle();
        saveInstanceState(bundle);
        FileUtil.saveBundleToFile(bundle, getFilePath(context));
    }

    boolean loadFromFile(Context context) {
        // The class loader lets the parcelable cookie array be rebuilt on read. The result is
        // false when the file yields no bundle or the restore fails.
        Bundle bundle = FileUtil.readBundleFromFile(getClass().getClassLoader(), getFilePath(context));
        return restoreInstanceState(bundle);
    }

    /**
     * Each array is written as a count key followed by entries whose keys begin with a type prefix
     * and index; the second pet, for example, uses prefix "RDP_1_". A null array is written with
     * count 0, so it comes back as an empty array rather than null.
     */
    public void saveInstanceState(Bundle bundle) {
        bundle.putInt("DV", dataVersion);
        // petData
        int nPetData = (pets == null) ? 0 : pets.length;
        bundle.putInt("RDP_Count", nPetData);
        for (int i=0; i<nPetData; i++) {
            pets[i].saveInstanceState(bundle, "RDP_"+i+"_");
        }
        bundle.putString("ads", offerWalls);
        // Cookie infos are stored as one parcelable array instead of prefixed entries;
        // restoreInstanceState casts them back element by element.
        bundle.putParcelableArray("cookies", cookieInfos);
        bundle.putInt("rawDataPetsDate", petsDate);
        bundle.putInt("rawDataItemsDate", itemsDate);

        // itemData
        int nItemData = (items == null) ? 0 : items.length;
        bundle.putInt("RDI_Count", nItemData);
        for (int i=0; i<nItemData; i++) {
            items[i].saveInstanceState(bundle, "RDI_"+i+"_");
        }
        // heartRewards
        int nHeartRewards = (heartRewards == null) ? 0 : heartRewards.length;
        bundle.putInt("RDH_Count", nHeartRewards);
        for (int i=0; i<nHeartRewards; i++) {
            heartRewards[i].saveInstanceState(bundle, "RDH_"+i+"_");
        }
        // heartTables
        int nHeartTables = (heartTables == null) ? 0 : heartTables.length;
        bundle.putInt("RHM_Count", nHeartTables);
        for (int i=0; i<nHeartTables; i++) {
            heartTables[i].saveInstanceState(bundle, "RHM_"+i+"_");
        }

        bundle.putLong("packagePeriod", packagePeriod);
        // packageItems
        int nPackages = (packages == null) ? 0 : packages.length;
        bundle.putInt("RPI_Count", nPackages);
        for (int i=0; i<nPackages; i++) {
            packages[i].saveInstanceState(bundle, "RPI_"+i+"_");
        }

        bundle.putLong("heartReqInterval", heartReqInterval);
        bundle.putFloat("heartRewardRate", heartRewardRate);
        bundle.putInt("cookieForSpin", cookieForSpin);

        // themes
        int nThemes = (themes == null) ? 0 : themes.length;
        bundle.putInt("THM_Count", nThemes);
        for (int i=0; i<nThemes; i++) {
            themes[i].saveInstanceState(bundle, "THM_"+i+"_");
        }

        // Only the raw chance strings are stored; the derived millisecond timings are recomputed
        // on restore.
        bundle.putString("ccInfo", ccInfo);
        bundle.putString("pcInfo", pcInfo);
        bundle.putString("c2Info", c2Info);
        bundle.putString("pc2Info", pc2Info);
        bundle.putString("petCafeAdView", petCafeAdView);
        bundle.putString("petCafeAdSeq", petCafeAdSeq);
        bundle.putString("petCafeType", petCafeType);
        bundle.putString("videoAdView", videoAdView);
        bundle.putString("videoAds", videoAds);
        bundle.putInt("videoPerDay", videoPerDay);
        bundle.putString("gameAd", gameAd);
        bundle.putString("petSequence", petSequence);

        // The road version is saved with the missions so that after a restart the version check in
        // updateMissionData still matches the stored missions.
        bundle.putInt("roadVersion", roadVersion);
        int nMissions = (missions == null) ? 0 : missions.length;
        bundle.putInt("MIS_Count", nMissions);
        for (int i=0; i<nMissions; i++) {
            missions[i].saveInstanceState(bundle, "MIS_"+i+"_");
        }
    }

    /**
     * Pet and cookie chance timings, in milliseconds, derived by parseChanceSettings from pcInfo
     * and ccInfo.
     */
    long petChanceDuration;
    long petChanceStartDate;
    long petChanceEndDate;

    long cookieChanceDuration;
    long cookieChanceInterval;
    long cookieChanceStartDate;
    long cookieChanceEndDate;
    /**
     * Fields are "/"-separated and are read only when the first field is "1". For pcInfo "1/x/30"
     * the duration becomes 30000 ms; for ccInfo "1/60/30" the interval becomes 60000 ms and the
     * duration 30000 ms. Start and end dates, given in seconds in fields 5 and 6, are read only
     * when there are at least seven fields; otherwise they keep their previous values. Durations
     * and the cookie interval are reset to 0 first, so a disabled or absent setting reads as 0.
     */
    void parseChanceSettings() {
        // pcInfo
        petChanceDuration = 0;
        if (pcInfo != null) {
            String[] arrs = pcInfo.split("\\/");
            if ("1".equals(arrs[0])) {
                petChanceDuration = Integer.valueOf(arrs[2]) * 1000L;
                // start, end date as seconds
                if (arrs.length > 6) {
                    petChanceStartDate = Long.valueOf(arrs[5]) * 1000L;
                    petChanceEndDate = Long.valueOf(arrs[6]) * 1000L;
                }
            }
        }

        // ccInfo
        cookieChanceDuration = 0;
        cookieChanceInterval = 0;
        if (ccInfo != null) {
            String[] arrs = ccInfo.split("\\/");
            if ("1".equals(arrs[0])) {
                cookieChanceInterval = Integer.valueOf(arrs[1]) * 1000L;
                cookieChanceDuration = Integer.valueOf(arrs[2]) * 1000L;
                // start, end date as seconds
                if (arrs.length > 6) {
                    cookieChanceStartDate = Long.valueOf(arrs[5]) * 1000L;
                    cookieChanceEndDate = Long.valueOf(arrs[6]) * 1000L;
                }
            }
        }
    }

    /**
     * Reads back what saveInstanceState wrote. A missing count key reads as 0 and gives an empty
     * array. Any exception, including a number parse failure inside parseChanceSettings, clears
     * dataVersion and pets and returns false; fields read before the failure keep their new
     * values.
     */
    public boolean restoreInstanceState(Bundle bundle) {
        if (bundle == null)
            return false;

        try {
            dataVersion = bundle.getInt("DV");

            int nPetData = bundle.getInt("RDP_Count");
            pets = new RawDataPet[nPetData];
            for (int i=0; i<nPetData; i++) {
                pets[i] = new RawDataPet(bundle, "RDP_"+i+"_");
            }
            petsDate = bundle.getInt("rawDataPetsDate");
            offerWalls = bundle.getString("ads");
            // Has its own try so that a cookie array that cannot be read or cast becomes empty
            // without failing the whole restore.
            try {
                Parcelable[] parcels = bundle.getParcelableArray("cookies");
                // When the bundle has no cookies key, the current array is kept.
                if (parcels != null) {
                    cookieInfos = new CookieInfo[parcels.length];
                    for (int i = 0; i < parcels.length; i++) {
                        cookieInfos[i] = (CookieInfo) parcels[i];
                    }
                }
            } catch (Throwable e) {
                cookieInfos = new CookieInfo[0]; // just skip
            }

            // item Data
            int nItemData = bundle.getInt("RDI_Count");
            items = new RawDataItem[nItemData];
            for (int i=0; i<nItemData; i++) {
                items[i] = new RawDataItem(bundle, "RDI_"+i+"_");
            }
            itemsDate = bundle.getInt("rawDataItemsDate");

            // HeartRewards
            int nHeartRewards = bundle.getInt("RDH_Count");
            heartRewards = new HeartReward[nHeartRewards];
            for (int i=0; i<nHeartRewards; i++) {
                heartRewards[i] = new HeartReward(bundle, "RDH_"+i+"_");
            }

            // heartTables
            int nHeartTables = bundle.getInt("RHM_Count");
            heartTables = new HeartTable[nHeartTables];
            for (int i=0; i<nHeartTables; i++) {
                heartTables[i] = new HeartTable(bundle, "RHM_"+i+"_");
            }

            packagePeriod = bundle.getLong("packagePeriod");
            // packageItems
            int nPackages = bundle.getInt("RPI_Count");
            packages = new PackageItemInfo[nPackages];
            for (int i=0; i<nPackages; i++) {
                packages[i] = new PackageItemInfo(bundle, "RPI_"+i+"_");
            }

            heartReqInterval = bundle.getLong("heartReqInterval");
            // These defaults match the ones applyJsonData uses when the JSON lacks the field: rate
            // 2, 20 cookies per spin, and 10 videos per day below.
            heartRewardRate = bundle.getFloat("heartRewardRate", 2.0f);
            cookieForSpin = bundle.getInt("cookieForSpin", 20);

            // themes
            int nThemes = bundle.getInt("THM_Count");
            themes = new ThemeData[nThemes];
            for (int i=0; i<nThemes; i++) {
                themes[i] = new ThemeData(bundle, "THM_"+i+"_");
            }

            ccInfo = bundle.getString("ccInfo");
            pcInfo = bundle.getString("pcInfo");
            c2Info = bundle.getString("c2Info");
            pc2Info = bundle.getString("pc2Info");
            // Must follow the reads of ccInfo and pcInfo, because the derived timings are not in
            // the bundle.
            parseChanceSettings();

            petCafeAdView = bundle.getString("petCafeAdView");
            petCafeAdSeq = bundle.getString("petCafeAdSeq");
            petCafeType = bundle.getString("petCafeType");
            videoAdView = bundle.getString("videoAdView");
            videoAds = bundle.getString("videoAds");
            videoPerDay = bundle.getInt("videoPerDay", 10);
            gameAd = bundle.getString("gameAd");
            petSequence = bundle.getString("petSequence");

            roadVersion = bundle.getInt("roadVersion", 0);
            int nMissions = bundle.getInt("MIS_Count");
            missions = new MissionData[nMissions];
            for (int i=0; i<nMissions; i++) {
                missions[i] = new MissionData(bundle, "MIS_" + i + "_");
            }

        } catch (Throwable th) {
            dataVersion = 0;
            pets = null;
            return false;
        }
        return true;
    }

    /**
     * Merges a sale update into pets that are already loaded. Unknown pet ids are skipped and
     * never added, and nothing changes when the update has no "pets" array. For example, ids "p1",
     * "zz", "p2" with only p1 and p2 known give petSequence "p1,p2".
     */
    public void updateSaleInfo(JSONObject jsonData) {
        JSONArray valueArr = JSONUtil.getJsonArray(jsonData, "pets");
        if (valueArr == null)
            return;

        petsDate = JSONUtil.getJsonInt(jsonData, "updateDate", 0);
        if (petsDate == 0)
            petsDate = (int)(System.currentTimeMillis() / 1000);

        StringBuffer sbPets = new StringBuffer();
        int nCount = valueArr.length();
        for (int i=0; i<nCount; i++) {
            JSONObject value = JSONUtil.getJsonObject(valueArr, i);
            String petId = JSONUtil.getJsonString(value, "id");
            RawDataPet petRawData = findPetData(petId);
            if (petRawData == null)
                continue;
            petRawData.updateSaleInfo(value);

            if (sbPets.length() > 0)
                sbPets.append(',');
            sbPets.append(petId);
        }
        petSequence = sbPets.toString();

        // offerWalls is always overwritten with whatever getJsonString yields, while cookies are
        // replaced only when the array is present.
        offerWalls = JSONUtil.getJsonString(jsonData, "ads");
        valueArr = JSONUtil.getJsonArray(jsonData, "cookies");
        if (valueArr != null) {
            nCount = valueArr.length();
            cookieInfos = new CookieInfo[nCount];
            for (int i=0; i<nCount; i++) {
                JSONObject value = JSONUtil.getJsonObject(valueArr, i);
                cookieInfos[i] = new CookieInfo(value);
            }
        }

        // Persists immediately so the merged sale data survives a restart.
        saveToFile(AppInfo.getInstance().getContext());
    }

    int itemsDate;
    RawDataItem[] items;

    /**
     * Follows the same pattern as updateSaleInfo for items, without a sequence string, ads or
     * cookies; unknown item ids are skipped.
     */
    public void updateItemSaleInfo(JSONObject jsonData) {
        JSONArray valueArr = JSONUtil.getJsonArray(jsonData, "items");
        if (valueArr == null)
            return;

        itemsDate = JSONUtil.getJsonInt(jsonData, "updateDate", 0);
        if (itemsDate == 0)
            itemsDate = (int)(System.currentTimeMillis() / 1000);

        int nCount = valueArr.length();
        for (int i=0; i<nCount; i++) {
            JSONObject value = JSONUtil.getJsonObject(valueArr, i);
            String itemId = JSONUtil.getJsonString(value, "id");
            RawDataItem itemRawData = findItemData(itemId);
            if (itemRawData == null)
                continue;
            itemRawData.updateSaleInfo(value);
        }
        saveToFile(AppInfo.getInstance().getContext());
    }

    /**
     * Returned as long but stored as int seconds.
     */
    public long getRawDataPetsDate() {
        return petsDate;
    }
    public long getRawDataItemsDate() {
        return itemsDate;
    }
    public String getPetSequence() {
        return petSequence;
    }

    /**
     * May be null before any load or update, or after a failed restore.
     */
    public RawDataPet[] getPetRawData() {
        return pets;
    }
    public RawDataItem[] getItemRawData() {
        return items;
    }

    /**
     * Only "pet" and "item" are recognised; any other type yields null.
     */
    public RawDataBase findRawData(String type, String objId) {
        if ("pet".equals(type)) {
            return findPetData(objId);
        }
        else if ("item".equals(type)) {
            return findItemData(objId);
        }
        return null;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    /**
     * Linear scan by object id; the first equal entry wins, so a duplicate id hides any later
     * entry with the same id.
     */
    public RawDataPet findPetData(String objId) {
        if (pets == null)
            return null;
        int nCount = pets.length;
        for (int i=0; i<nCount; i++) {
            RawDataPet pet = pets[i];
            if (pet.getObjId().equals(objId))
                return pet;
        }
        return null;
    }

    public RawDataItem findItemData(String objId) {
        if (items == null)
            return null;
        int nCount = items.length;
        for (int i=0; i<nCount; i++) {
            RawDataItem item = items[i];
            if (item.getObjId().equals(objId))
                return item;
        }
        return null;
    }

    /**
     * Each item's category is derived from its id through ItemInfo rather than read from a stored
     * field. With theme null, every item of the category is returned.
     */
    public RawDataItem[] getItemInfos(ItemInfo.ItemCategory category, String theme) {
        ArrayList<RawDataItem> arr = new ArrayList<RawDataItem>();
        for (RawDataItem item: items) {
            if(ItemInfo.getItemCategoryFromUid(item.getObjId()) == category) {
                if (theme == null || !theme.equals(item.getTheme())) {
                    arr.add(item);
                }
            }
        }
        return arr.toArray(new RawDataItem[0]);
    }

    HeartReward[] heartRewards;
    HeartTable[] heartTables;

    public HeartReward[] getHeartRewards() {
        return heartRewards;
    }

    /**
     * Milliseconds; applyJsonData uses the same 5000 default when the JSON omits the value.
     */
    long heartReqInterval = 5000;   // default 5 sec
    public long getHeartReqInterval() {
        return heartReqInterval;
    }

    public float getHeartRewardRate() {
        return heartRewardRate;
    }

    /**
     * Rate used before any data is loaded; applyJsonData and restoreInstanceState fall back to the
     * same 2.
     */
    float heartRewardRate = 2;

    ThemeData[] themes;
    PackageItemInfo[] packages;
    MissionData[] missions;

    /**
     * Version of the mission set. At 0 or below, applyJsonData loads missions from the full
     * catalog; a positive value means they came from updateMissionData.
     */
    int roadVersion;
    int cookieForSpin;

    /**
     * For pets and items, each new record is built while this.pets or this.items still holds the
     * old array. That lets findPetData and findItemData find the previous record so its sale info
     * carries over, and only then is the field swapped. Assigning the new array first would make
     * each record find itself. Heart rewards, heart tables, themes and items keep their old
     * contents when their array is absent from the JSON.
     */
    void applyJsonData(JSONObject jsonData) throws JSONException {
        dataVersion = jsonData.getInt("dataVersion");

        heartReqInterval = JSONUtil.getJsonLong(jsonData, "heartReqInterval", 5000);
        heartRewardRate = JSONUtil.getJsonFloat(jsonData, "heartRewardRate", 2);
        cookieForSpin = JSONUtil.getJsonInt(jsonData, "cookieForSpin", 20);

        JSONArray arr = JSONUtil.getJsonArray(jsonData, "pets");
        int nSize = arr.length();
        RawDataPet[] _pets = new RawDataPet[nSize];
        for (int i=0; i<nSize; i++) {
            _pets[i] = new RawDataPet(JSONUtil.getJsonObject(arr, i));

            // Looks up the previous record of the same id in the old array, which is still
            // assigned at this point.
            RawDataPet _pet = findPetData(_pets[i].getObjId());
            if (_pet != null)
                _pets[i].updateSaleInfo(_pet);
        }
        this.pets = _pets;

        arr = JSONUtil.getJsonArray(jsonData, "items");
        if (arr != null) {
            nSize = arr.length();
            RawDataItem[] _items = new RawDataItem[nSize];
            for (int i = 0; i < nSize; i++) {
                _items[i] = new RawDataItem(JSONUtil.getJsonObject(arr, i));

                RawDataItem _item = findItemData(_items[i].getObjId());
                if (_item != null)
                    _items[i].updateSaleInfo(_item);
            }
            this.items = _items;
        }

        arr = JSONUtil.getJsonArray(jsonData, "heartRewards");
        if (arr != null) {
            nSize = arr.length();
            heartRewards = new HeartReward[nSize];
            for (int i = 0; i < nSize; i++) {
                heartRewards[i] = new HeartReward(JSONUtil.getJsonObject(arr, i));
            }
        }

        arr = JSONUtil.getJsonArray(jsonData, "hearts");
        if (arr != null) {
            nSize = arr.length();
            heartTables = new HeartTable[nSize];
            for (int i = 0; i < nSize; i++) {
                heartTables[i] = new HeartTable(JSONUtil.getJsonObject(arr, i));
            }
        }

        JSONObject packageValue = JSONUtil.getJsonObject(jsonData, "packages");
        // packages && packageItems
        if (packageValue != null) {
            // A period "a/b/3600" sets packagePeriod to 3600000 ms; fewer than three fields leave
            // it unchanged.
            String strPeriod = JSONUtil.getJsonString(packageValue, "period");
            if (!TextUtil.isEmpty(strPeriod)) {
                String[] periodArr = strPeriod.split("/");
                if (periodArr.length > 2) {
                    packagePeriod = Long.valueOf(periodArr[2]) * 1000;
                }
            }

            arr = JSONUtil.getJsonArray(packageValue, "items");
            nSize = arr.length();
            packages = new PackageItemInfo[nSize];
            for (int i=0; i<nSize; i++) {
                // Package entries are built from plain strings, not JSON objects.
                packages[i] = new PackageItemInfo(JSONUtil.getJsonString(arr, i));
            }
        }

        // achievements
        AchievementManager.getInstance().updateRawData(jsonData);

        // themes
        arr = JSONUtil.getJsonArray(jsonData, "themes");
        if (arr != null) {
            nSize = arr.length();
            themes = new ThemeData[nSize];
            for (int i = 0; i < nSize; i++) {
                themes[i] = new ThemeData(JSONUtil.getJsonObject(arr, i));
            }
        }

        // After all four strings are read, parseChanceSettings recomputes the derived timings from
        // the new values.
        ccInfo = JSONUtil.getJsonString(jsonData, "ccInfo");
        pcInfo = JSONUtil.getJsonString(jsonData, "pcInfo");
        c2Info = JSONUtil.getJsonString(jsonData, "c2Info");
        pc2Info = JSONUtil.getJsonString(jsonData, "pc2Info");
        parseChanceSettings();

        petCafeAdView = JSONUtil.getJsonString(jsonData, "petCafeAdView");
        // Falls back to a fixed default sequence when the key is absent.
        petCafeAdSeq = JSONUtil.getJsonString(jsonData, "petCafeAdSeq", "5/7");
        petCafeType = JSONUtil.getJsonString(jsonData, "petCafeType");
        videoAdView = JSONUtil.getJsonString(jsonData, "videoAdView");
        videoAds = JSONUtil.getJsonString(jsonData, "videoAds");
        videoPerDay = JSONUtil.getJsonInt(jsonData, "videoPerDay", 10);
        gameAd = JSONUtil.getJsonString(jsonData, "gameAd");

        // Missions follow the full catalog only while roadVersion is 0 or below. Once
        // updateMissionData has stored a positive version, catalog updates leave missions alone
        // until delteMissionData resets it.
        if (roadVersion <= 0) {
            arr = JSONUtil.getJsonArray(jsonData, "missions");
            if (arr != null) {
                int nCount = arr.length();
                missions = new MissionData[nCount];
                for (int i=0; i<nCount; i++) {
                    missions[i] = new MissionData(JSONUtil.getJsonObject(arr, i));
                }
            }
        }
        // raw data updated event
        EventDispatcher.getInstance().dispatchEvent(63, null);
    }

    /**
     * Finds the pet or item as findRawData does, then picks one URL by resType. It returns null
     * for an unknown type or id, and the chosen URL may itself be null.
     */
    public String getResourceUrl(String type, String objId, ZipResType resType) {
        RawDataBase rawData = null;
        if ("pet".equals(type)) {
            rawData = findPetData(objId);
        }
        else if ("item".equals(type)) {
            rawData = findItemData(objId);
        }
        if (rawData == null)
            return null;

        String url = null;
        switch (resType) {
            case Info:
                url = rawData.getInfoUrl();
                break;
            case Media:
                url = rawData.getZipUrl();
                break;
            case Scenario:
                url = rawData.getScenarioUrl();
                break;
            case Icon:
                url = rawData.getIconUrl();
                break;
        }
        return  url;
    }

    /**
     * An empty or null offerWalls yields an empty array; otherwise it is split on commas, so "a,b"
     * gives two entries.
     */
    public String[] getFreeOfferWalls() {
        if (TextUtil.isEmpty(offerWalls))
            return new String[0];
        String[] walls = offerWalls.split(",");
        return walls;
    }

    public String[] getFreeOfferWallTexts() {
        // Produces one entry per wall, in the same order, each built from the wall and its index.
        String[] walls = getFreeOfferWalls();
        String[] modWalls = new String[walls.length];
        for (int i=0; i< walls.length; i++) {
            modWalls[i] = getFreeOfferWallText(walls[i], i);
        }
        return modWalls;
    }

    String getFreeOfferWallText(String walls, int order) {
        return null;
    }

    /**
     * Returns the first table whose heart type equals the argument, or null when none matches or
     * no tables are loaded.
     */
    public HeartTable getHeartTable(String heartType) {
        if (heartTables == null)
            return null;
        for (HeartTable table: heartTables) {
            if (heartType.equals(table.getHeartType()))
                return table;
        }
        return null;
    }

    public ThemeData[] getThemes() {
        // Never returns null, unlike getPackages and getMissions.
        return (themes == null) ? new ThemeData[0] : themes;
    }

    public PackageItemInfo[] getPackages() {
        return packages;
    }

    public long getPackagePeriod() {
        return packagePeriod;
    }

    public long getPetChanceDuration() {
        return petChanceDuration;
    }
    public long getPetChanceStartDate() {
        return petChanceStartDate;
    }
    public long getPetChanceEndDate() {
        return petChanceEndDate;
    }

    public long getCookieChanceDuration() {
        return cookieChanceDuration;
    }

    public long getCookieChanceInterval() {
        return cookieChanceInterval;
    }
    public long getCookieChanceStartDate() {
        return cookieChanceStartDate;
    }
    public long getCookieChanceEndDate() {
        return cookieChanceEndDate;
    }

    String pcInfo;
    public String getPcInfo() {
        return pcInfo;
    }
    String ccInfo;
    public String getCcInfo() {
        return ccInfo;
    }

    // cookieChance Reward info
    // "/"-separated; the third field is the reward amount
    String c2Info;
    public String getC2Info() {
        // The built-in string is used only when no c2Info was received or restored.
        if (c2Info == null)
            return "20~69/5/300/5";
        return c2Info;
    }

    String pc2Info;
    public String getPc2Info() {
        return pc2Info;
    }

    // misstion data
    public MissionData[] getMissions() {
        return missions;
    }
    public int getRoadVersion() {
        return roadVersion;
    }

    String petCafeAdView;
    String petCafeAdSeq;
    String petCafeType;
    String videoAdView;
    String videoAds;
    int videoPerDay;
    String gameAd;

    /**
     * petCafeAdView is "/"-separated with one flag per step, and only "Y" allows the ad. With
     * "Y/N", step 0 gives true and step 1 false; step 2 gives true because steps past the list
     * default to allowed, as does an empty setting. A negative step throws an index exception, and
     * the catch returns true.
     */
    public boolean canPetCafeAd(int step) {
        if (TextUtil.isEmpty(petCafeAdView))
            return true;
        String[] views = petCafeAdView.split("/");
        if (step >= views.length)
            return true;
        try {
            return "Y".equals(views[step]);
        } catch (Throwable th) {
            return true;
        }
    }
    public String getPetCafeType() {
        // Falls back to a fixed list when nothing was received.
        if (petCafeType == null)
            return "dable,admob";
        return petCafeType;
    }
    public String getPetCafeAdSeq() {
        return petCafeAdSeq;
    }

    /**
     * Only the first "/"-field matters; any value other than "N" allows video ads, and an empty
     * setting allows them too.
     */
    public boolean canVideoAd() {
        if (TextUtil.isEmpty(videoAdView))
            return true;
        String[] views = videoAdView.split("/");
        return !"N".equals(views[0]);
    }

    /**
     * Reads the fourth "/"-field in seconds, so "Y/a/b/30" gives 30; fewer than four fields give
     * 45. A non-numeric field throws NumberFormatException to the caller.
     */
    public int getVideoAdCoolSeconds() {
        if (TextUtil.isEmpty(videoAdView))
            return 45;   // default 45 sec
        String[] views = videoAdView.split("/");
        if (views.length < 4)
            return 45;   // default 45 sec
        return Integer.valueOf(views[3]);
    }

    /**
     * Reads the fifth "/"-field, so "Y/a/b/30/8" gives 8 cookies; fewer than five fields give 5. A
     * non-numeric field throws to the caller.
     */
    public int getVideoAdRewardCookie() {
        if (TextUtil.isEmpty(videoAdView))
            return 5;   // default 5
        String[] views = videoAdView.split("/");
        if (views.length < 5)
            return 5;   // default 5
        return Integer.valueOf(views[4]);
    }

    public String getVideoAdView() {
        return videoAdView;
    }

    /**
     * Parses the third field of getC2Info, so the built-in default applies when no value was
     * received. The values 200, 300, 400, 500, 600 and 1000 each have their own animation, and any
     * other number gets the generic one; a field of 500, for example, selects the 500 animation.
     */
    public int getCookieChanceRewardAnimResId() {
        RawData rawData = RawData.getInstance();
        String[] arrs = rawData.getC2Info().split("/");
        int nReward = Integer.valueOf(arrs[2]);
        if (nReward == 200)
            return R.drawable.anim_cookie_chance_200;
        else if (nReward == 300)
            return R.drawable.anim_cookie_chance_300;
        else if (nReward == 400)
            return R.drawable.anim_cookie_chance_400;
        else if (nReward == 500)
            return R.drawable.anim_cookie_chance_500;
        else if (nReward == 600)
            return R.drawable.anim_cookie_chance_600;
        else if (nReward == 1000)
            return R.drawable.anim_cookie_chance_1000;
        return R.drawable.anim_cookie_chance;
    }

    public int getCookieForSpin() {
        return cookieForSpin;
    }

    public String getVideoAds() {
        return videoAds;
    }

    public int getVideoPerDay() {
        return videoPerDay;
    }

    public String getGameAd() {
        return gameAd;
    }


    /**
     * Accepts missions only when the JSON has a missions array and a positive roadVersion strictly
     * greater than the stored one. With 3 stored, an incoming 3 returns false with nothing
     * changed, while an incoming 4 replaces the missions, saves and returns true.
     */
    public boolean updateMissionData(JSONObject jsonData) {
        JSONArray valueArr = JSONUtil.getJsonArray(jsonData, "missions");
        if (valueArr == null)
            return false;

        int newVersion = JSONUtil.getJsonInt(jsonData, "roadVersion", 0);
        if (newVersion <= 0)
            return false;

        if (roadVersion >= newVersion)
            return false;

        roadVersion = newVersion;
        // misstion data
        valueArr = JSONUtil.getJsonArray(jsonData, "missions");
        if (valueArr != null) {
            int nCount = valueArr.length();
            missions = new MissionData[nCount];
            for (int i = 0; i < nCount; i++) {
                missions[i] = new MissionData(JSONUtil.getJsonObject(valueArr, i));
            }
        }
        saveToFile(AppInfo.getInstance().getContext());
        return true;
    }

    /**
     * Clears the missions and sets roadVersion to 0. The next updateMissionData with any positive
     * version is then accepted, and applyJsonData again loads missions from the catalog. The
     * cleared state is saved immediately.
     */
    public boolean delteMissionData() {
        roadVersion = 0;
        // misstion data
        missions = new MissionData[0];
        saveToFile(AppInfo.getInstance().getContext());
        return true;
    }
}
