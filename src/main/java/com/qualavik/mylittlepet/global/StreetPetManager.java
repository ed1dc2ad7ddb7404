/*
 * Schedules a daily alarm for a visiting street pet. When the alarm fires, it may send a local
 * push notification for a randomly chosen pet. Its state is firstTime (set when no save file
 * exists) and the next reservedTime, both saved as a Bundle in streetPet2.dat; init() loads them,
 * and start() reads the pet start time from preferences before scheduling. tryVisitPet handles the
 * alarm: it rolls a visit chance that shrinks as days since firstTime grow, picks a pet through
 * findRandomPet, hands a built Intent to PushNotiManager, and then reschedules for tomorrow
 * whether or not a visit happened.
 */
package com.qualavik.mylittlepet.global;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import app.util.FileUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.gcm.PushNotiManager;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.PetInfo;

/**
 * 장터에 놀러온 펫 관리를 위한 핸들러 클래스
 */
public class StreetPetManager {
    static StreetPetManager instance;

    /**
     * firstTime is the moment no save file was found and is used by tryVisitPet to count days;
     * reservedTime is the epoch millis of the next alarm, 0 until one is chosen.
     */
    long firstTime;
    long reservedTime;
    /**
     * Filled from the "app.start.pet.time" preference in start(); 0 means unset, and when it falls
     * on today scheduleAlarm moves the next visit to tomorrow.
     */
    long startPetTime;

    StreetPetManager() {
    }

    /**
     * Lazily creates the shared instance on first call, so every caller reads and writes the same
     * fields.
     */
    public static StreetPetManager getInstance() {
        if (instance == null)
            instance = new StreetPetManager();

        return instance;
    }

    public void init() {
        // Must run before start(), because scheduleAlarm relies on the reservedTime restored here.
        loadFromFile();
    }

    protected String getFilename(Context context) {
        return context.getFilesDir() + "/streetPet2.dat";
    }

    protected void saveToFile() {
        Context context = AppInfo.getInstance().getContext();

        Bundle outState = new Bundle();
        saveInstanceState(outState);
        FileUtil.saveBundleToFile(outState, getFilename(context));
    }

    protected void loadFromFile() {
        Context context = AppInfo.getInstance().getContext();

        Bundle inState = FileUtil.readBundleFromFile(getClass().getClassLoader(), getFilename(context));
        // With no save file the day count starts now, and a reservedTime of 0 is already past, so
        // the next scheduleAlarm computes a fresh time and saves it.
        if (inState == null) {
            firstTime = System.currentTimeMillis();
            reservedTime = 0;
            return;
        }

        restoreInstanceState(inState);
    }

    protected void saveInstanceState(Bundle outState) {
        outState.putLong("firstTime", firstTime);
        outState.putLong("reservedTime", reservedTime);
    }

    protected void restoreInstanceState(Bundle inState) {
        // Bundle.getLong returns 0 for a missing key; any exception is swallowed and leaves the
        // fields with whatever they already held.
        try {
            firstTime = inState.getLong("firstTime");
            reservedTime = inState.getLong("reservedTime");
        } catch (Throwable t) {
        }
    }

    public void start() {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_STREET, "StreetPetManager start");

        // Read from preferences rather than the save file, so each start() picks up the current
        // value.
        startPetTime = PrefUtil.getConfigLong(AppInfo.getInstance().getContext(), "app.start.pet.time", 0);
        // With false, tomorrow is forced only if a pet already started today.
        scheduleAlarm(false);
    }

    public long getReservedTime() {
        return reservedTime;
    }

    /**
     * 다음 pet 예약하기
     */
    void scheduleAlarm(boolean doAdjustForToday) {
        // Recomputes reservedTime only when needed, but always re-arms the alarm afterwards.
        long currentTime = System.currentTimeMillis();

        // 오늘 이미 펫이 시작되었으면 내일로 예약한다.
        boolean doAdd = doAdjustForToday;
        if (!doAdd && startPetTime != 0 && TimeUtil.isSameDay(currentTime, startPetTime))
            doAdd = true;

        // A new time is chosen when tomorrow is forced, when the stored time has passed, or when
        // it lies more than 2 days (172,800,000 ms) ahead.
        if (doAdd || reservedTime <= currentTime || reservedTime - currentTime > 2 * 24 * 60 * 60 * 1000) {
            Time now = new Time();
            now.setToNow();

            if (doAdd || now.hour > 23)
                now.set(now.toMillis(true) + 24 * 60 * 60 * 1000); // 내일 가자.
            // Time.set(second, minute, hour, monthDay, month, year) keeps the chosen date and sets
            // the clock to 19:00:00; toMillis(true) ignores the DST flag.
            now.set(0, 0, 19, now.monthDay, now.month, now.year); // 저녁 7시에 가자... 4시간 내로 랜덤.
            // Example: 19:00 today plus a Constants.getRandomInt offset of 2 hours gives 21:00; if
            // it is already 22:30, that is past and the check below moves it to 21:00 tomorrow.
            reservedTime = now.toMillis(true) + Constants.getRandomInt(4 * 60 * 60 * 1000);
            if (reservedTime <= currentTime)
                reservedTime += 24 * 60 * 60 * 1000; // 이미 지났으면 내일 가자.
            saveToFile();
        }

        Context context = AppInfo.getInstance().getContext();
        Intent intent = new Intent();
        intent.setAction("com.qualavik.mylittlepet.ALARM");
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", "street");
        // The same action, package and request code 11 identify one PendingIntent, so
        // FLAG_UPDATE_CURRENT reuses it and cancel removes any earlier alarm before set arms the
        // new one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        // RTC fires at the wall-clock reservedTime without waking the device.
        am.set(AlarmManager.RTC, reservedTime, pi);
    }

    /**
     * 거래소 방문 시작
     */
    public void tryVisitPet(boolean doForce, String petId) {
        // Without an account no visit happens, but the alarm is still rescheduled below.
        if (MyProfile.getInstance().hasAccount() == true) {
            // Days since firstTime, counted from 1: after 30 hours, (30 + 24) / 24 = 2; a value
            // below 1 only arises when the clock reads earlier than firstTime.
            long dayCount = ((System.currentTimeMillis() + 86400000L) - firstTime) / 86400000L;
            if (dayCount < 1)
                dayCount = 1;

            // Integer division gives 210 on day 1 and 110 on day 2, both capped to 100, and 10
            // from day 3 on; subtracting the Constants.getRandomInt(100) roll then decides the
            // visit by whether the result stays positive.
            int prob = 2 / (int) dayCount * 100 + 10;
            if (prob > 100)
                prob = 100;
            prob = prob - Constants.getRandomInt(100);
            boolean doVisit = prob > 0;

            // doForce skips the chance roll.
            if (doForce || doVisit) {
                RawDataPet foundPet = null;
                // Without a petId, a pet the user does not own is preferred; an unknown petId or
                // no candidate falls back to any pet, owned ones included, and a null result just
                // skips the push.
                if (petId == null)
                    foundPet = findRandomPet(true);
                else
                    foundPet = RawData.getInstance().findPetData(petId);
                if (foundPet == null)
                    foundPet = findRandomPet(false);
                sendPushNotification(foundPet);
            }
        }

        // true pushes the next alarm to tomorrow evening, whether or not a visit happened.
        scheduleAlarm(true);
    }

    RawDataPet findRandomPet(boolean doExceptUserPets) {
        RawDataPet[] pets = RawData.getInstance().getPetRawData();
        int petCount = pets.length;

        // Starts at a random index and wraps with the modulo, so each pet is examined once; the
        // first one passing every filter is returned, and null if none passes.
        int firstPetPos = Constants.getRandomInt(petCount);

        for (int i = 0; i < petCount; i++) {
            RawDataPet petData = pets[(i + firstPetPos) % petCount];
            // Skips owned pets when asked, the id "2010", chicks, and pets whose "pet" resource
            // cannot be loaded.
            if (doExceptUserPets && MyProfile.getPets().hasPetId(petData.getObjId()))
                continue;
            if ("2010".equals(petData.getObjId()))
                continue;
            if (PetInfo.isChick(petData.getObjId()))
                continue;
            if (ObjResManager.getInstance().loadObjResource(AppInfo.getInstance().getContext(), "pet", petData.getObjId()) == null)
                continue;

            return petData;
        }

        return null;
    }

    void sendPushNotification(RawDataPet petData) {
        // A null pet, meaning no candidate was found, sends nothing.
        if (petData == null)
            return;

        Context appContext = AppInfo.getInstance().getContext();
        String petName = appContext.getString(R.string.message_ui_street_pet_name);
        String petMsg = appContext.getString(R.string.message_ui_street_pet_message);
        PetInfo petInfo = ObjResManager.getInstance().loadPetInfo(appContext, petData.getObjId());

        // The extras are all strings and the Intent goes straight to
        // PushNotiManager.newProcessPushNotiMessage, with type "SC", "-1" for both uids and the
        // pet's display name from loadPetInfo formatted into the message.
        Intent intent = new Intent();
        intent.putExtra("type", "SC"); // 프로토콜 타입
        intent.putExtra("message", String.format(appContext.getString(R.string.message_ui_street_push_message), petInfo.getName()));
        intent.putExtra("petId", petData.getObjId());
        intent.putExtra("petName", petName);
        intent.putExtra("expiredDate", "" + (System.currentTimeMillis() + 3*60) );
        intent.putExtra("petMessage", petMsg);
        intent.putExtra("friendUid", "-1");
        intent.putExtra("petUid", "-1");
        intent.putExtra("imageUrl", "res:/2131231534");
        intent.putExtra("isNotification", "N");

        PushNotiManager pushMgr = new PushNotiManager(appContext);
        pushMgr.newProcessPushNotiMessage(appContext, intent, null);
    }
}
