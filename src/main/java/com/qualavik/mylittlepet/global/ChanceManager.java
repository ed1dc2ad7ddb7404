/*
 * Tracks which time-limited chance (pet chance, cookie chance or none) applies to the current
 * profile, and keeps one alarm pending for the next change or notification. reload() works from
 * server time. It checks the pet chance first and falls back to the cookie chance only when the
 * pet chance does not apply. It then calls scheduleNextEvent, which picks the next event type and
 * time and sets the alarm through scheduleEvent. When the alarm intent comes back,
 * handleChanceEvent acts on the event and reloads, which sets the following alarm. init() must run
 * before alarms are set; logout() cancels the alarm and stops listening for config-change event
 * 63.
 */
package com.qualavik.mylittlepet.global;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import app.pattern.EventDispatcher;
import app.util.Logger;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.gcm.PushNotiManager;

public class ChanceManager implements EventDispatcher.OnEventDispatchedListener {
    public enum ChanceType { Empty, PetChance, CookieChance }
    public enum ChanceEventType { EndPetChance, StartCookieChance, EndCookieChance, CookieChanceStartNoti, CookieChanceEndNoti, PetChanceStartNoti, PetChanceEndNoti }
	
    /**
     * Twelve hours in milliseconds (43,200,000).
     */
    final long cookieStartDelay = 1000 * 60 * 60 * 12;
    final long endNotiLeadTime = 1000 * 60 * 60 * 6;    // 6 시간
    /**
     * Ten minutes in milliseconds (600,000).
     */
    final long petStartDelay = 1000 * 60 * 10;

    /**
     * Created lazily on the first getInstance call and shared afterwards.
     */
    static ChanceManager instance;

    public static ChanceManager getInstance() {
        if (instance == null)
            instance = new ChanceManager();
        return instance;
    }

    ChanceType currentChanceType = ChanceType.Empty;    // 현재 유효한 찬스 타입
    /**
     * Written only by updatePetChance and updateCookieChance; reload does not clear it when the
     * chance type becomes Empty.
     */
    long chanceEndTime;                                 // 현재 유효한 찬스의 종료 시간
    boolean needCookieChancePopup;                      // 주인 쿠키 획득 찬스 팝업 필요여부
    boolean myRoomPopupPending;                         // 주인방에 들어갔을때 팝업창 열어야하는지 여부
    boolean initialized;

    // 알람으로 다음 이벤트 설정해놓음
	ChanceEventType scheduledType = ChanceEventType.EndPetChance;
	/**
	 * Holds device time, not server time, because scheduleEvent stores the converted alarm time.
	 */
	long scheduledTime = 0;
	
    /**
     * Snapshots of the raw-data info strings; onEventDispatched compares against these to decide
     * whether a reload is needed.
     */
    String ccInfo;
    String pcInfo;

	public void reload() {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_CHANCE, "Chance Manager Reload");

        long now = AppConfig.getCurrentServerTime();
        if (!updatePetChance(now)) {
            // Must be read before the type is reset to Empty, so the end of a pet chance can be
            // detected.
            boolean prev = currentChanceType == ChanceType.PetChance;
            currentChanceType = ChanceType.Empty;
            if (prev) {
                // 이전에 주인캔디가 있다가 주인캔디 이벤트가 종료됐으면 쿠키 찬스 팝업 flag setting
                setNeedCookieChancePopup(true);
            }
            // Runs only when no pet chance applies, so a pet chance always takes priority over a
            // cookie chance.
            updateCookieChance(now);
        }
        scheduleNextEvent(now);
	}

    public void init() {
        if (initialized)
            return;
        // Makes repeated init calls no-ops until logout clears the flag.
        initialized = true;

        // Snapshots are taken before reload, so the first config event only reloads if the info
        // actually changed.
        ccInfo = RawData.getInstance().getCcInfo();
        pcInfo = RawData.getInstance().getPcInfo();

        reload();
        EventDispatcher.getInstance().registerObserver(63, this);
    }

    public void logout() {
        // Alarm Pending Intent Cancel
        if (!initialized)
            return;
        initialized = false;

        Context context = AppInfo.getInstance().getContext();
        Intent intent = new Intent();
        intent.setAction("com.qualavik.mylittlepet.ALARM");
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", "chance");

        // The intent matches the one built in scheduleEvent (same action, package and request code
        // 17). PendingIntent matching ignores extras, so this cancels whatever chance alarm is
        // pending.
        PendingIntent alarmSender = PendingIntent.getBroadcast(context, 17, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmSender);

        EventDispatcher.getInstance().unregisterObserver(63, this);
	}

    public ChanceType getCurrentChanceType() { return currentChanceType; }
    public boolean needShowCookieChancePopup() { return needCookieChancePopup; }
    public void setNeedCookieChancePopup(boolean needPopup) { needCookieChancePopup = needPopup; }

    public long getRemainChanceTime(long currentTime) {
        long remainTime = chanceEndTime - currentTime;
        // Clamped so an elapsed chance reads as 0; for example, end 1000 and now 1500 gives 0, not
        // -500.
        if (remainTime < 0)
            remainTime = 0;
        return remainTime;
    }

    // 주인캔디 이벤트 조건 체크함
    boolean updatePetChance(long now) {
        // A zero duration disables the pet chance.
        if (RawData.getInstance().getPetChanceDuration() == 0) {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_CHANCE, "Pet Chance Disabled");
            return false;
        }
        if (AchievementManager.getInstance().isAchieved("ad")) {
            // 이미 업적 달성한 유저는 찬스 없음
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_CHANCE, "Pet Chance Already Achived");
            return false;
        }
        com.qualavik.mylittlepet.data.profile.MPProfile profile = MyProfile.getProfile();
        long regDate = profile.getRegDate();
        long startDate = RawData.getInstance().getPetChanceStartDate(); // 이벤트 시작 시간
        long endDate = RawData.getInstance().getPetChanceEndDate();     // 이벤트 끝나는 시간

        // The registration date must fall inside [startDate, endDate], and both bounds must be
        // configured (non-zero).
        if (startDate == 0 || regDate < startDate)
            return false;
        if (endDate == 0 || regDate > endDate)
            return false;

        // 회원가입일 0시 기준
        Time time = new Time();
        time.set(regDate);
        // Truncates to local midnight of the registration day, so the chance is shorter than the
        // duration measured from signup. For example, a signup at 15:30 with a 3-day duration ends
        // at 00:00 three days later, about 56.5 hours after signup.
        time.set(0, 0, 0, time.monthDay, time.month, time.year);

        long endTime = time.toMillis(true) + RawData.getInstance().getPetChanceDuration();
        if (now >= endTime) {
            // 종료 시간 지남
            return false;
        }

        // State is changed only on success; on the false paths the caller resets the type to
        // Empty.
        currentChanceType = ChanceType.PetChance;
        chanceEndTime = endTime;
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_CHANCE, "Pet Chance End Time : " + TimeUtil.getDateTimeString(chanceEndTime));
        return true;
    }

    // 쿠키 찬스 기간 체크함: from the chance info's begin date for the raw data's duration
    void updateCookieChance(long now) {
        long beginDate = MyProfile.getProfile().getCookieChanceBeginDate();
        long endTime = beginDate + RawData.getInstance().getCookieChanceDuration();
        // The window is half-open, [beginDate, beginDate + duration). Outside it the type is left
        // as reload set it.
        if (now < beginDate || now >= endTime)
            return;

        currentChanceType = ChanceType.CookieChance;
        chanceEndTime = endTime;
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_CHANCE, "Cookie Chance End Time : " + TimeUtil.getDateTimeString(chanceEndTime));
    }

    // 다음 찬스 이벤트 알람 예약
    void scheduleNextEvent(long now) {
        if (currentChanceType == ChanceType.PetChance) {
            // Measured from the exact signup time, not from the midnight used for the end time.
            long beginTime = MyProfile.getProfile().getRegDate() + petStartDelay;
            if (now < beginTime) {
                // 회원가입 10분 후
                scheduleEvent(ChanceEventType.PetChanceStartNoti, beginTime);
            }
            else if (chanceEndTime - now > endNotiLeadTime) {   // 찬스 시간이 6시간 이상 남은경우 종료알림
                long startTime = chanceEndTime - endNotiLeadTime;
                scheduleEvent(ChanceEventType.PetChanceEndNoti, startTime);
            }
            else {
                // 찬스 종료
                scheduleEvent(ChanceEventType.EndPetChance, chanceEndTime);
            }
        }
        else if (currentChanceType == ChanceType.CookieChance) {
            // 쿠키 찬스 시작 12시간 후 시작 알림 또는 종료 6시간전 알림
            if ((now - MyProfile.getProfile().getCookieChanceBeginDate()) < cookieStartDelay) {
                long beginTime = MyProfile.getProfile().getCookieChanceBeginDate() + cookieStartDelay;
                scheduleEvent(ChanceEventType.CookieChanceStartNoti, beginTime);
            }
            else if (chanceEndTime - now > endNotiLeadTime) {
                long startTime = chanceEndTime - endNotiLeadTime;
                scheduleEvent(ChanceEventType.CookieChanceEndNoti, startTime);
            }
            else {
                scheduleEvent(ChanceEventType.EndCookieChance, chanceEndTime);
            }
        }
        else {
            // 쿠기 찬스 시작, 종료 시간 알람 설정
            if (RawData.getInstance().getCookieChanceDuration() != 0) {
                long regDate = MyProfile.getProfile().getRegDate();

                Time time = new Time();
                time.set(regDate);
                time.set(0, 0, 0, time.monthDay, time.month, time.year);

                // Position of now within a repeating cookie cycle. The cycle is anchored at local
                // midnight of the registration day plus 172800000 ms.
                long delta = now - time.toMillis(true) - 172800000L;
                long interval = RawData.getInstance().getCookieChanceInterval();
                // Java's % keeps the sign of the dividend, so one interval is added first to make
                // offsets down to one interval before the anchor non-negative. The interval must
                // be non-zero or % throws.
                if (delta < 0)
                    delta += interval;
                delta = delta % interval;

                // Example with a 7-day interval and a 3-day duration: delta 5h gives a start
                // notice in 7h. Delta 30h is below 66h (72h minus 6h), so an end notice is set at
                // now+36h. Delta 70h sets the next cycle start at now+98h.
                if (delta < cookieStartDelay) {
                    scheduleEvent(ChanceEventType.CookieChanceStartNoti, now + cookieStartDelay - delta);
                }
                else if (delta < RawData.getInstance().getCookieChanceDuration() - endNotiLeadTime) {
                    scheduleEvent(ChanceEventType.CookieChanceEndNoti, now + RawData.getInstance().getCookieChanceDuration() - endNotiLeadTime - delta);
                }
                else {
                    scheduleEvent(ChanceEventType.StartCookieChance, now + interval - delta);
                }
            }
        }
    }

    void scheduleEvent(ChanceEventType type, long time) {
        // AlarmManager RTC works on the device clock, so the server-time target is converted
        // first. RTC alarms do not wake the device; they are delivered when it next wakes.
        long eventTime = AppConfig.convertServerToDeviceTime(time);

        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_CHANCE, "Schedule Event : (" + type.toString() + ") : " + TimeUtil.getDateTimeString(eventTime) + ", Now : " + TimeUtil.getDateTimeString(System.currentTimeMillis()));

        Context context = AppInfo.getInstance().getContext();
        Intent intent = new Intent();
        intent.setAction("com.qualavik.mylittlepet.ALARM");
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", "chance");
        // Stored as an ordinal and decoded with values() in handleChanceEvent, so reordering
        // ChanceEventType changes the meaning of alarms already pending.
        intent.putExtra("eventType", type.ordinal());

        // Same request code and matching intent as earlier calls, so this replaces any pending
        // chance alarm; only one is ever outstanding.
        PendingIntent alarmSender = PendingIntent.getBroadcast(context, 17, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, eventTime, alarmSender);

        scheduledType = type;
        scheduledTime = eventTime;
    }

    public void handleChanceEvent(Intent intent) {
        // A missing extra defaults to 0, which is EndPetChance.
        ChanceEventType type = ChanceEventType.values()[intent.getIntExtra("eventType", 0)];
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_CHANCE, "handleChanceEvent : ChanceType-" + currentChanceType.toString() + ", EventType-" + type.toString());
        }
        // Every branch calls reload, which schedules the next alarm and keeps the chain of events
        // going.
        switch (type) {
            case EndCookieChance:
            case EndPetChance:
            case StartCookieChance:
                myRoomPopupPending = false;
                reload();
                break;
            case CookieChanceEndNoti:
                // Checked before reload, so the condition uses the chance state from before the
                // alarm was handled.
                if (!MyProfile.getProfile().hasCompleteCc() && (currentChanceType == ChanceType.CookieChance)) {
                    myRoomPopupPending = true;
                }
                reload();
                break;
            case PetChanceEndNoti:
                if (!MyProfile.getProfile().hasCompletePc() && (currentChanceType == ChanceType.PetChance)) {
                    myRoomPopupPending = true;
                }
                reload();
                break;
            case CookieChanceStartNoti:
                // The notification goes out only when a cookie chance is active and the profile
                // has no cookie-chance info yet.
                if (!MyProfile.getProfile().hasCcInfo() && (currentChanceType == ChanceType.CookieChance)) {
                    sendNotification(Constants.getResString(R.string.notice_ui_cookie_chance_start), null);
                }
                reload();
                // Cleared after reload, so a pending room popup is dropped once a start notice
                // fires.
                myRoomPopupPending = false;
                break;
            case PetChanceStartNoti:
                reload();
                myRoomPopupPending = false;
                break;
        }
    }

    public boolean checkNeedMyRoomPopup() {
        // The flag is consumed whenever it is set, so the popup shows at most once per end notice,
        // and not at all if the chance has already ended.
        boolean needPopup = myRoomPopupPending;
        if (needPopup) {
            myRoomPopupPending = false;
            if (currentChanceType == ChanceType.Empty)
                needPopup = false;
        }
        return needPopup;
    }

    void sendNotification(String message, String artId) {
        Context context = AppInfo.getInstance().getContext();
        Intent intent = new Intent();
        intent.putExtra("type", "YY");
        intent.putExtra("notiType", "GCM");
        intent.putExtra("isNotification", "Y");
        intent.putExtra("message", message);
        // The target and url extras are added only when an art id is given; this class itself only
        // passes null.
        if (artId != null) {
            intent.putExtra("target", "3");
            intent.putExtra("url", artId);
        }

        PushNotiManager noti = new PushNotiManager(context);
        noti.newProcessPushNotiMessage(context, intent, null);
    }

    @Override
    public void onEventDispatched(int eventId, Object obj) {
        // The event id and payload are ignored; only a change in either info string triggers a
        // reload.
        String ccInfo = RawData.getInstance().getCcInfo();
        String pcInfo = RawData.getInstance().getPcInfo();
        if (ccInfo.equals(this.ccInfo) && pcInfo.equals(this.pcInfo))
            return;

        // Snapshots are updated before reload, so later events with the same strings return early.
        this.pcInfo = pcInfo;
        this.ccInfo = ccInfo;

        reload();
    }

    public ChanceEventType getScheduledType() { return scheduledType; }
    /**
     * Device-clock time of the pending alarm, as converted in scheduleEvent.
     */
    public long getScheduledTime() { return scheduledTime; }
}
