/*
 * Holds static app-wide settings: an estimate of the server clock, a frame-skip rate read from
 * preferences, and the home pet visibility flag. The server clock is kept as a pair: the last
 * known server time and the elapsedRealtime reading taken at that moment. This pair supports the
 * current server time and conversion between server and device timestamps, and can be saved to and
 * restored from a Bundle. Until setServerDate is called, the pair starts at the device's own time.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import app.util.JSONUtil;
import app.util.PrefUtil;

import org.json.JSONObject;

public class AppConfig {
    /**
     * Parsed from a preference string and returned by getFrameSkipRate.
     */
    static float batteryRate;
    /**
     * elapsedRealtime keeps counting even if the user changes the wall clock, so it is paired with
     * serverTime instead of currentTimeMillis.
     */
    static long startTick;
    static long serverTime;

    private AppConfig() {
    }

    public static void init(Context context)
    {
        startTick=SystemClock.elapsedRealtime();
        serverTime=System.currentTimeMillis();

        try {
            // A value that cannot be parsed is ignored here and the previous rate stays.
            // updateBatteryUsage has no such catch.
            String battery=PrefUtil.getConfigString(context, "setting.home.battery.rate", "0");
            batteryRate=Float.parseFloat(battery);
        } catch (Throwable t) {
        }
    }

    public static void saveInstanceState(Bundle bundle)
    {
        bundle.putLong("startTick", startTick);
        bundle.putLong("serverTime", serverTime);
    }

    public static void restoreInstanceState(Bundle bundle)
    {
        startTick=bundle.getLong("startTick");
        serverTime=bundle.getLong("serverTime");
    }

    public static void updateBatteryUsage()
    {
        Context context=AppInfo.getInstance().getContext();
        String battery=PrefUtil.getConfigString(context, "setting.home.battery.rate", "0");
        batteryRate= Float.parseFloat(battery);
    }

    public static float getFrameSkipRate()
    {
        return batteryRate;
    }

    public static void setServerDate(long serverTick)
    {
        // A zero tick is treated as "no server time" and leaves the existing pair unchanged.
        if (serverTick==0) {
            return;
        }
        startTick=SystemClock.elapsedRealtime();
        serverTime=serverTick;
    }

    public static long getCurrentServerTime()
    {
        if (Constants.IS_DEV_MODE) {
            return System.currentTimeMillis();
        }

        // Adds the time elapsed since the pair was set. For example, serverTime 1,000,000 set
        // 30,000 ms ago gives 1,030,000.
        long nElapsedTime=SystemClock.elapsedRealtime()-startTick;
        return serverTime+nElapsedTime;
    }

    public static long convertServerToDeviceTime(long serverTick)
    {
        if (Constants.IS_DEV_MODE) {
            return serverTick;
        }
        //서버시간과 디바이스시간의 차이를 구하고 그 차이가 발생하는 시점 serverTick의 디바이스 시간을 구함
        long curServerTick=getCurrentServerTime();
        // If the device clock runs 5,000 ms ahead of the estimated server clock, timeDiff is 5,000
        // and a server tick of 100,000 maps to 105,000.
        long timeDiff=(System.currentTimeMillis()-curServerTick);
        return serverTick+timeDiff;
    }

    public static long convertDeviceToServerTime(long clientTick)
    {
        if (Constants.IS_DEV_MODE) {
            return clientTick;
        }

        long curServerTick=getCurrentServerTime();
        // This is the reverse of convertServerToDeviceTime. With the same 5,000 ms lead, device
        // tick 105,000 maps back to 100,000.
        long timeDiff=(curServerTick-System.currentTimeMillis());
        return clientTick+timeDiff;
    }

    public static boolean isHomePetVisible()
    {
        Context context=AppInfo.getInstance().getContext();
        // Stored as the string "1" or "0". A missing preference defaults to visible.
        String visible=PrefUtil.getConfigString(context, "setting.home.visible_pet", "1");
        return visible.equals("1");
    }

    public static void setHomePetVisible(boolean isVisible)
    {
        Context context=AppInfo.getInstance().getContext();
        String visible=isVisible?"1":"0";
        PrefUtil.setConfigString(context, "setting.home.visible_pet", visible);
    }

    public static String getFriendName(JSONObject raw)
    {
        // friendName first, then nickname, then the pet parent name
        String friendName=JSONUtil.getJsonString(raw, "friendName");
        if (friendName != null)
            return friendName;
        String nickname=JSONUtil.getJsonString(raw, "nickname");
        if (nickname != null)
            return nickname;
        return Constants.getPetParentName(JSONUtil.getJsonString(raw, "petId"), JSONUtil.getJsonString(raw, "petName"), false);
    }

    public static String getFriendName(Intent intent)
    {
        // friendName first, then nickname, then the pet parent name
        String friendName=intent.getStringExtra("friendName");
        if (friendName != null)
            return friendName;
        String nickname=intent.getStringExtra("nickname");
        if (nickname != null)
            return nickname;
        // getStringExtra returns null for absent extras, which is what makes the fallback checks
        // above work.
        return Constants.getPetParentName(intent.getStringExtra("petId"), intent.getStringExtra("petName"), false);
    }
}
