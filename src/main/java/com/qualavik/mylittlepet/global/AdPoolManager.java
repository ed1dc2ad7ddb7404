/*
 * Keeps a small pool of native ads that have been requested or are loaded and ready to show.
 * prepare tops the pool up to a target count by creating items whose ad type is taken from a
 * comma-separated list in RawData. Load callbacks move items from the requesting list to the
 * prepared list. On failure, the next type in the list is tried until every type has failed once.
 * An event is dispatched whenever no requests remain in flight, and callers take ready ads with
 * popAvailableAd.
 */
package com.qualavik.mylittlepet.global;


import app.pattern.EventDispatcher;
import app.util.Logger;

import com.qualavik.mylittlepet.nativead.AdmobNativeAdItem;
import com.qualavik.mylittlepet.nativead.BaseNativeAdItem;
import com.qualavik.mylittlepet.nativead.DableNativeAdItem;
import com.qualavik.mylittlepet.nativead.FBNativeAdItem;

import java.util.ArrayList;

public class AdPoolManager implements BaseNativeAdItem.NativeAdItemListener {
    public static final int PREPARE_COUNT = 1;

    static AdPoolManager instance;
    /**
     * Holds the index of the ad type in use. A new type is picked at random only when failureCount
     * is 0; otherwise the value set by onNativeAdItemError is kept.
     */
    int typeIndex;
    /**
     * Counts consecutive load failures since the last success or reset. When it reaches the number
     * of types, the rotation stops.
     */
    int failureCount;
    ArrayList<BaseNativeAdItem> requestingAds = new ArrayList<>();
    ArrayList<BaseNativeAdItem> preparedAds = new ArrayList<>();

    public static AdPoolManager getInstance()
    {
        if (instance == null)
            instance = new AdPoolManager();
        return instance;
    }

    void removeExpiredAds()
    {
        long curTick = System.currentTimeMillis();
        int size = requestingAds.size();
        // Walks backwards so that removing an item does not shift the indices still to be visited.
        for (int n=size-1; n>=0; n--) {
            BaseNativeAdItem nai = requestingAds.get(n);
            if (nai.isExpired(curTick)) {
                requestingAds.remove(n);
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_AD, "Expire Requesting Ad");
                }
            }
        }
        size = preparedAds.size();
        for (int n=size-1; n>=0; n--) {
            BaseNativeAdItem nai = preparedAds.get(n);
            if (nai.isExpired(curTick)) {
                preparedAds.remove(n);
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_AD, "Expire Prepared Ad");
                }
            }
        }
    }

    public void prepare(int poolCount, boolean isOnMain)
    {
        if (isOnMain) {
            removeExpiredAds();
        }
        // Items still loading count toward the target. For example, poolCount 3 with 1 prepared
        // and 1 requesting gives cnt 1.
        int cnt = poolCount - preparedAds.size() - requestingAds.size();
        if (cnt <= 0)
            return;
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_AD, "Prepare New Ad : "+cnt);
        }
        for (int n=0; n<cnt; n++) {
            BaseNativeAdItem nai = createAdItem();
            // An empty or unrecognised type ends the loop early, so fewer than cnt requests may be
            // sent.
            if (nai == null) {
                break;
            }
            requestingAds.add(nai);
            nai.setAdListener(this);
            nai.loadAd();
            if (Logger.canLog) {
                String[] adTypes = getAdTypes();
                // Reads typeIndex after createAdItem has possibly changed it, so the log names the
                // type that was just created.
                String adType = adTypes[typeIndex % adTypes.length];
                Logger.writeLog(Logger.TAG_AD, "Load New Ad : "+adType);
            }
        }
    }

    String[] getAdTypes()
    {
        RawData rawData = RawData.getInstance();
        String adTypes = rawData.getPetCafeType();
        if (adTypes == null || adTypes.length() == 0) {
            return new String[0];
        }
        return adTypes.split(",");
    }

    BaseNativeAdItem createAdItem()
    {
        String[] adTypes = getAdTypes();
        if (adTypes.length == 0)
            return null;

        if (failureCount == 0) {
            typeIndex = Constants.getRandomInt(adTypes.length);
        }
        String adType = adTypes[typeIndex % adTypes.length];

        if ("audience".equals(adType)) {
            return new FBNativeAdItem(AppInfo.getInstance().getContext());
        }
        else if ("admob".equals(adType)) {
            return new AdmobNativeAdItem();
        }
        else if ("dable".equals(adType)) {
            return new DableNativeAdItem();
        }
        return null;
    }

    int getAdTypeCount()
    {
        String[] typeArray = getAdTypes();
        return typeArray.length;
    }

    public boolean hasAvailableAd()
    {
        removeExpiredAds();
        return !preparedAds.isEmpty();
    }

    /**
     * Hands out the oldest prepared ad without its own expiry check. hasAvailableAd is the call
     * that removes expired ads first.
     */
    public BaseNativeAdItem popAvailableAd()
    {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_AD, "popAvailableAd");
        }
        if (preparedAds.isEmpty()) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_AD, "Empty Prepared Ad");
            }
            return null;
        }
        return preparedAds.remove(0);
    }

    /**
     * Dispatches event 84 only when no request is still in flight, after either a success or a
     * final failure.
     */
    void notifyPoolEmpty()
    {
        if (!requestingAds.isEmpty())
            return;
        EventDispatcher.getInstance().dispatchEvent(84, null);
    }

    @Override
    public void onNativeAdItemError(BaseNativeAdItem nai, String errorMessage) {
        // Callbacks for items no longer tracked, such as ones removed as expired, are ignored.
        int idx = requestingAds.indexOf(nai);
        if (idx == -1) {
            return;
        }
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_AD, "Ad Load Failed : "+errorMessage);
        }
        requestingAds.remove(idx);

        failureCount ++;
        int adTypeCount = getAdTypeCount();
        // With types "admob,dable" and a random start at dable, the first failure sets typeIndex
        // to 0 and requests admob. A second failure makes failureCount equal 2, which resets it
        // and dispatches the event.
        if (failureCount < adTypeCount) {
            typeIndex = (typeIndex+1) % adTypeCount;
            prepare(1, true);
        }
        else {
            failureCount = 0;
            notifyPoolEmpty();
        }
    }

    @Override
    public void onNativeAdItemLoaded(BaseNativeAdItem nai) {
        int idx = requestingAds.indexOf(nai);
        if (idx == -1) {
            return;
        }
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_AD, "Ad Load Succeeded");
        }

        preparedAds.add(nai);
        requestingAds.remove(idx);
        // A success resets the rotation, so the next createAdItem picks a fresh random type.
        failureCount = 0;
        notifyPoolEmpty();
    }
}
