/*
 * Holds the member's profile for the "profile" section and keeps it in step with server JSON, an
 * Android Bundle and a side file of attendance rewards. loadFromJSON merges a server member object
 * and converts second timestamps to milliseconds. It then reacts to the new values: it seeds
 * master-grade tracking, raises a local push message when a grade differs, stores the member uid
 * in preferences, writes attendance rewards, and re-sends the push token when its hash differs
 * from tokenNo. saveToBundle and loadFromBundle must agree on keys and encodings. Setters such as
 * setHeart, setCookieCount and changeNickname save only on change and then dispatch event 25, and
 * the chance updates end by reloading ChanceManager.
 */
package com.qualavik.mylittlepet.data.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import app.pattern.EventDispatcher;
import app.util.AlertUtil;
import app.util.FileUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.AttReward;
import com.qualavik.mylittlepet.data.BanInfo;
import com.qualavik.mylittlepet.data.RoadProc;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.gcm.PushNotiManager;
import com.qualavik.mylittlepet.global.AchievementManager;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.EditRoomManager;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.HeartManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPProfile extends MPDataBase {

    // 사용자 정보
    String memberUid;
    String nickname;
    String profileImage;
    boolean profileModified;

    /**
     * Stored heart balance as last received or set. getHeart and getHeartCountString add
     * HeartManager's pending count on top of it, while getMyCost uses this value alone.
     */
    long heart;
    /**
     * Milliseconds; loadFromJSON fills it from the server's lastHeartDate seconds multiplied by
     * 1000.
     */
    long lastSmallGiftDate;

    boolean facebookConnected;
    boolean googleConnected;

    int friendCount;
    boolean friendNoti;
    int waitCount;
    String bestFriendUid;
    String recoveryUid;

    int socialPoint;
    int cookieCount;

    // 기회 관련 데이터
    long ccBeginDate;       // 뽑기 시작 시간
    long regDate;           // 가입일
    /**
     * Progress strings of the form "count/max", e.g. "2/5". hasCcInfo, hasCompleteCc, hasPcInfo
     * and hasCompletePc split them on the slash and parse the parts as integers, so a non-numeric
     * part throws NumberFormatException.
     */
    String ccProc;
    String pcProc;
    int ccReward;
    /**
     * Server flag where only "Y" allows and any other non-null value denies; null falls back to
     * the pet-count rule in isAllowHungry.
     */
    String allowHungry;

    // 출석 관련 데이터
    long lastAttDate;
    int attProc;

    // 스핀 관련 데이터
    int spin;

    // 마스터 등급 데이터
    int masterGrade;
    int masterMaxGrade;

    // 펫 기회 2차 데이터
    long pc2BeginDate;
    /**
     * Same "count/max" form; isPetChance2Avail treats the chance as open only while count is below
     * max.
     */
    String pc2Proc;
    String pc2Reward;
    boolean showPackage;
    /**
     * Milliseconds; the package window starts here and lasts RawData's package period, see
     * getPackageEndDate.
     */
    long packageBeginDate;
    /**
     * Same Y/other/null scheme as allowHungry, but the null fallback in isAllowPetcafe also needs
     * an SNS link.
     */
    String allowPetcafe;

    /**
     * When absent from a restored Bundle these three default to "0/5", "0/0" and "0/0";
     * loadFromJSON stores them as received without parsing.
     */
    String c2Proc;
    String sProc;
    String pProc;

    /**
     * Server-side token marker. loadFromJSON compares it with the hashCode of the current device
     * token to decide whether to re-send the token, and a value of -1 makes it delete the Firebase
     * instance id.
     */
    int tokenNo;

    /**
     * Null means no ban message; see updateBanInfo and getBannedMessage.
     */
    BanInfo banInfo;

    RoadProc roadProc;

    /**
     * Comma-separated "type|count" entries read by getAdProc, e.g. "a|3,b|5".
     */
    String adProc;

    /**
     * Game level from the server's gameLevel key; getGameLevel returns testGameLevel instead
     * whenever that is nonzero.
     */
    int level;

    // 출석 보상 정보
    AttReward[] attRewards;

    // 최종 갱신 시간
    long lastUpdateTime;

    public MPProfile() {

    }

    /**
     * Writes every persisted field under a fixed key. friendNoti and showPackage are stored as
     * ints 1/0, and the Facebook and Google flags use is-prefixed keys, so loadFromBundle must
     * read the same keys and encodings. lastUpdateTime, attRewards and the test overrides are not
     * written, so a fresh instance restored from this Bundle keeps lastUpdateTime at 0 and
     * needUpdate reports true.
     */
    @Override
    protected void saveToBundle(Bundle outState) {
        outState.putString("memberUid", memberUid);
        outState.putString("nickname", nickname);
        outState.putString("profileImage", profileImage);
        outState.putBoolean("profileModified", profileModified);
        outState.putLong("lastSmallGiftDate", lastSmallGiftDate);
        outState.putBoolean("isFacebookConnected", facebookConnected);
        outState.putBoolean("isGoogleConnected", googleConnected);

        outState.putInt("socialPoint", socialPoint);
        outState.putInt("cookieCount", cookieCount);
        outState.putString("recoveryUid", recoveryUid);

        // 기회 관련 데이터
        outState.putLong("ccBeginDate", ccBeginDate);
        outState.putString("ccProc", ccProc);
        outState.putString("pcProc", pcProc);
        outState.putInt("ccReward", ccReward);

        outState.putLong("regDate", regDate);
        outState.putInt("friendCount", friendCount);
        outState.putInt("friendNoti", friendNoti ? 1 : 0);
        outState.putInt("waitCount", waitCount);
        outState.putString("bestFriendUid", bestFriendUid);
        outState.putLong("heart", heart);

        outState.putInt("spin", spin);

        outState.putLong("lastAttDate", lastAttDate);
        outState.putInt("attProc", attProc);

        outState.putInt("masterGrade", masterGrade);
        outState.putInt("masterMaxGrade", masterMaxGrade);

        outState.putString("c2Proc", c2Proc);
        outState.putString("sProc", sProc);
        outState.putString("pProc", pProc);
        outState.putString("adProc", adProc);

        outState.putInt("level", level);

        outState.putInt("tokenNo", tokenNo);

        // BanInfo and RoadProc go in as Parcelables and come back through getParcelable.
        outState.putParcelable("banInfo", banInfo);

        outState.putLong("pc2BeginDate", pc2BeginDate);
        outState.putString("pc2Proc", pc2Proc);
        outState.putString("pc2Reward", pc2Reward);
        outState.putInt("showPackage", showPackage ? 1 : 0);
        outState.putLong("packageBeginDate", packageBeginDate);

        outState.putString("allowPetcafe", allowPetcafe);
        outState.putString("allowHungry", allowHungry);
        outState.putParcelable("roadProc", roadProc);
    }

    /**
     * Mirrors saveToBundle. A missing key yields the Bundle default (0, false or null), except for
     * the three progress strings with explicit defaults. The int-encoded booleans count as true
     * only when the stored value is exactly 1.
     */
    @Override
    protected void loadFromBundle(Bundle savedInstanceState) throws Throwable {
        memberUid = savedInstanceState.getString("memberUid");
        nickname = savedInstanceState.getString("nickname");
        profileImage = savedInstanceState.getString("profileImage");
        profileModified = savedInstanceState.getBoolean("profileModified");
        lastSmallGiftDate = savedInstanceState.getLong("lastSmallGiftDate");

        // 기회 관련 데이터
        ccBeginDate = savedInstanceState.getLong("ccBeginDate");
        regDate = savedInstanceState.getLong("regDate");
        ccProc = savedInstanceState.getString("ccProc");
        pcProc = savedInstanceState.getString("pcProc");
        ccReward = savedInstanceState.getInt("ccReward");

        socialPoint = savedInstanceState.getInt("socialPoint");
        cookieCount = savedInstanceState.getInt("cookieCount");
        recoveryUid = savedInstanceState.getString("recoveryUid");
        facebookConnected = savedInstanceState.getBoolean("isFacebookConnected");
        googleConnected = savedInstanceState.getBoolean("isGoogleConnected");

        friendCount = savedInstanceState.getInt("friendCount");
        friendNoti = savedInstanceState.getInt("friendNoti") == 1;
        waitCount = savedInstanceState.getInt("waitCount");
        bestFriendUid = savedInstanceState.getString("bestFriendUid");
        heart = savedInstanceState.getLong("heart");

        spin = savedInstanceState.getInt("spin");

        lastAttDate = savedInstanceState.getLong("lastAttDate");
        attProc = savedInstanceState.getInt("attProc");

        masterGrade = savedInstanceState.getInt("masterGrade");
        masterMaxGrade = savedInstanceState.getInt("masterMaxGrade");

        c2Proc = savedInstanceState.getString("c2Proc", "0/5");
        sProc = savedInstanceState.getString("sProc", "0/0");
        pProc = savedInstanceState.getString("pProc", "0/0");
        adProc = savedInstanceState.getString("adProc");

        level = savedInstanceState.getInt("level");

        tokenNo = savedInstanceState.getInt("tokenNo");

        banInfo = savedInstanceState.getParcelable("banInfo");

        pc2BeginDate = savedInstanceState.getLong("pc2BeginDate");
        pc2Proc = savedInstanceState.getString("pc2Proc");
        pc2Reward = savedInstanceState.getString("pc2Reward");
        showPackage = savedInstanceState.getInt("showPackage") == 1;
        packageBeginDate = savedInstanceState.getLong("packageBeginDate");

        allowPetcafe = savedInstanceState.getString("allowPetcafe");
        allowHungry = savedInstanceState.getString("allowHungry");

        roadProc = savedInstanceState.getParcelable("roadProc");
    }

    /**
     * Merges a server member object. Each field changes only when its key is present, so a partial
     * payload leaves the other fields as they were. Timestamps arrive in seconds and are scaled by
     * 1000; for example, ccBeginDate 90 becomes 90000 ms. Several keys differ from the field names
     * (friendCnt, waitCnt, cookie, lastHeartDate, gameLevel, facebook, google). Y/N strings become
     * booleans where only "Y" is true.
     */
    @Override
    protected void loadFromJSON(JSONObject member, boolean forceReload) {
        if (member.has("memberUid"))
            memberUid = JSONUtil.getJsonString(member, "memberUid", null);

        if (member.has("nickname")) {
            nickname = JSONUtil.getJsonString(member, "nickname", null);
        }

        if (member.has("profileImage"))
            profileImage = JSONUtil.getJsonString(member, "profileImage", null);

        if (member.has("profileModified"))
            profileModified = "Y".equals(JSONUtil.getJsonString(member, "profileModified", null));

        if (member.has("heart"))
            heart = JSONUtil.getJsonLong(member, "heart", 0);

        if (member.has("friendCnt"))
            friendCount = JSONUtil.getJsonInt(member, "friendCnt", 0);

        if (member.has("friendNoti"))
            friendNoti = "Y".equals(JSONUtil.getJsonString(member, "friendNoti", null));

        if (member.has("waitCnt"))
            waitCount = JSONUtil.getJsonInt(member, "waitCnt", 0);

        if (member.has("bestFriendUid"))
            bestFriendUid = JSONUtil.getJsonString(member, "bestFriendUid", null);

        if (member.has("facebook"))
            facebookConnected = "Y".equals(JSONUtil.getJsonString(member, "facebook", null));

        if (member.has("google"))
            googleConnected = "Y".equals(JSONUtil.getJsonString(member, "google", null));

        if (member.has("socialPoint"))
            socialPoint = JSONUtil.getJsonInt(member, "socialPoint", 0);

        if (member.has("cookie"))
            cookieCount = JSONUtil.getJsonInt(member, "cookie", 0);

        if (member.has("recoveryUid"))
            recoveryUid = JSONUtil.getJsonString(member, "recoveryUid", null);

        if (member.has("lastHeartDate"))
            lastSmallGiftDate = JSONUtil.getJsonLong(member, "lastHeartDate", 0) * 1000L;

        // 기회 관련 필드 처리
        // ccBeginDate, regDate, ccProc, pcProc, ccReward
        if (member.has("ccBeginDate")) {
            ccBeginDate = JSONUtil.getJsonLong(member, "ccBeginDate", 0) * 1000L;
        }

        if (member.has("regDate")) {
            regDate = JSONUtil.getJsonLong(member, "regDate", 0) * 1000L;
        }

        if (member.has("ccProc")) {
            ccProc = JSONUtil.getJsonString(member, "ccProc", null);
        }

        if (member.has("pcProc")) {
            pcProc = JSONUtil.getJsonString(member, "pcProc", null);
        }

        if (member.has("ccReward")) {
            ccReward = JSONUtil.getJsonInt(member, "ccReward", 0);
        }

        if (member.has("spin"))
            spin = JSONUtil.getJsonInt(member, "spin", 0);

        if (member.has("lastAttDate")) {
            // 초단위를 ms 단위로 변경해서 처리
            lastAttDate = JSONUtil.getJsonLong(member, "lastAttDate", 0) * 1000L;
        }

        if (member.has("attProc")) {
            attProc = JSONUtil.getJsonInt(member, "attProc", 0);
        }

        if (member.has("c2Proc")) {
            c2Proc = JSONUtil.getJsonString(member, "c2Proc");
        }

        if (member.has("sProc")) {
            sProc = JSONUtil.getJsonString(member, "sProc");
        }

        if (member.has("pProc")) {
            pProc = JSONUtil.getJsonString(member, "pProc");
        }

        if (member.has("adProc")) {
            adProc = JSONUtil.getJsonString(member, "adProc");
        }

        if (member.has("gameLevel")) {
            level = JSONUtil.getJsonInt(member, "gameLevel", 0);
        }

        // The IOException from deleteInstanceId is only printed, so the merge continues with
        // tokenNo still at -1.
        if (member.has("tokenNo")) {
            tokenNo = JSONUtil.getJsonInt(member, "tokenNo", 0);
            if (tokenNo == -1) {
                try {
                    // 서버에서 tokenNo를 -1로 받아오면 기존 등록된 토큰을 삭제
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (member.has("pc2BeginDate")) {
            pc2BeginDate = 1000L * JSONUtil.getJsonLong(member, "pc2BeginDate", 0);
        }

        if (member.has("pc2Proc")) {
            pc2Proc = JSONUtil.getJsonString(member, "pc2Proc");
        }

        if (member.has("pc2Reward")) {
            pc2Reward = JSONUtil.getJsonString(member, "pc2Reward");
        }

        if (member.has("showPackage")) {
            showPackage = "Y".equals(JSONUtil.getJsonString(member, "showPackage"));
        }

        if (member.has("packageBeginDate")) {
            packageBeginDate = 1000L * JSONUtil.getJsonLong(member, "packageBeginDate", 0);
        }

        if (member.has("allowPetcafe")) {
            allowPetcafe = JSONUtil.getJsonString(member, "allowPetcafe");
        }

        if (member.has("allowHungry")) {
            allowHungry = JSONUtil.getJsonString(member, "allowHungry");
        }

        // Set when either last-seen master value in the user action data was still -1 and got
        // seeded here. The user action data is then saved once further down rather than once per
        // field.
        boolean bSubForAchievement = false;
        if (member.has("masterGrade")) {
            masterGrade = JSONUtil.getJsonInt(member, "masterGrade", 0);
            if (MyProfile.getUserActionData().getLastMasterGrade() == -1) {
                MyProfile.getUserActionData().setLastMasterGrade(masterGrade);
                bSubForAchievement = true;
            }
        }
        if (member.has("masterMaxGrade")) {
            masterMaxGrade = JSONUtil.getJsonInt(member, "masterMaxGrade", 0);
            if (MyProfile.getUserActionData().getLastMasterMaxGrade() == -1) {
                MyProfile.getUserActionData().setLastMasterMaxGrade(masterMaxGrade);
                bSubForAchievement = true;
            }
        }

        // A forced reload, or a payload carrying both regDate and cookie, clears banInfo first, so
        // a missing banInfo key then means no ban. A payload lacking either key keeps the previous
        // ban unless banInfo itself is present.
        if (forceReload || (member.has("regDate") && member.has("cookie"))) {
            banInfo = null;
        }

        if (member.has("banInfo")) {
            banInfo = new BanInfo(JSONUtil.getJsonObject(member, "banInfo"));
        }

        if (member.has("roadProc")) {
            roadProc = new RoadProc(JSONUtil.getJsonString(member, "roadProc"));
        }

        Context context = AppInfo.getInstance().getContext();

        if (bSubForAchievement)
            MyProfile.getUserActionData().saveToFile(context);

        // Compares the freshly parsed grades with those returned by MyProfile.getProfile(). On a
        // difference it builds a push-style Intent with the nickname and new masterGrade formatted
        // into petbook_ui_push_noti and hands it to PushNotiManager.
        boolean bMasterLevelUp = (masterGrade != MyProfile.getProfile().getMasterGrade());
        boolean bMasterMaxUp = (masterMaxGrade != MyProfile.getProfile().getMasterMaxGrade());
        if (bMasterLevelUp || bMasterMaxUp) {
            Intent intent = new Intent();

            intent.putExtra("type", "PM");
            intent.putExtra("level", "2");
            intent.putExtra("notiType", "GCM");
            intent.putExtra("isNotification", "Y");
            intent.putExtra("message", String.format(context.getString(R.string.petbook_ui_push_noti),
                    getNickname(false), masterGrade));
            PushNotiManager pushHandler = new PushNotiManager(context);
            pushHandler.newProcessPushNotiMessage(context, intent, null);
        }

        // The uid is written to preferences only when it is non-null and differs from the stored
        // one, which avoids a write on every refresh.
        String oldUid = PrefUtil.getStrValue(context, "memberUid", null);
        if (memberUid != null
                && !memberUid.equals(oldUid)) {
            PrefUtil.setStrValue(context, "memberUid", memberUid);
        }

        // attReward is handled after lastAttDate has been updated above. setAttReward tags the
        // saved file with lastAttDate, and getAttRewards rejects a file whose tag differs.
        JSONArray attRewardInfo = JSONUtil.getJsonArray(member, "attReward");
        if (attRewardInfo != null) {
            setAttReward(attRewardInfo);
        }

        // Stamped with the device clock at the end of every merge; needUpdate measures elapsed
        // time from here.
        lastUpdateTime = System.currentTimeMillis();

        // The device token is compared by its String.hashCode against tokenNo; a null token skips
        // the check and sends nothing.
        String deviceToken = AppInfo.getInstance().getDeviceToken();

        // 만약 현재 가지고 있는 토큰이 서버에 등록된 토큰과 다르면 갱신하자
        if (deviceToken != null && deviceToken.hashCode() != tokenNo) {
            PushNotiManager.sendGCMToken();
        }
    }

    /**
     * Clears the base section and also deletes the AttReward.dat side file through
     * FileUtil.deleteFileWthBackup; the attRewards array held in memory is not reset here.
     */
    @Override
    public void clear(Context context) {
        super.clear(context);
        String fileName = getAttRewardFile(context);
        FileUtil.deleteFileWthBackup(fileName);
    }

    @Override
    public String getSectionKey() { return "profile"; }

    public String getMemberUid() {  return memberUid; }
    public long getRegDate() { return regDate; }
    public int getAttProc() { return attProc; }

    /**
     * True when an attendance reward is still due by server time. A lastAttDate of 0 (never
     * attended) gives true, and a server time earlier than the last attendance gives false.
     * Otherwise the result is true only if TimeUtil.isSameDay says the last attendance fell on a
     * different day.
     */
    public boolean hasTodayAttReward() {
        if (lastAttDate == 0) {
            return true;
        } else {
            long time = AppConfig.getCurrentServerTime();   // ms 단위
            if (time < lastAttDate)
                return false;
            else
                return !TimeUtil.isSameDay(lastAttDate, time);
        }
    }

    public int getMasterGrade() { return masterGrade; }

    public int getMasterMaxGrade() { return masterMaxGrade; }

    public int getTokenNo() { return tokenNo; }

    public String getCcProc() { return ccProc; }

    public String getPcProc() { return  pcProc; }

    public String getC2Proc() { return c2Proc; }

    public String getSProc() { return sProc; }

    public String getPProc() { return pProc; }

    /**
     * Open only inside a 24-hour window from pc2BeginDate, where 0 means never started, and only
     * while pc2Proc shows progress below its max. For example, begin 1000 ms, server time 50000 ms
     * and "2/5" give true. "5/5", a string without a slash, or a time later than begin plus
     * 86400000 ms give false.
     */
    public boolean isPetChance2Avail() {
        long now = AppConfig.getCurrentServerTime();

        if (pc2BeginDate == 0) {
            return false;
        }

        if (now < pc2BeginDate) return false;

        // 시작 후 24시간 이내만 유효
        if (now > pc2BeginDate + 86400000L)
            return false;

        if (pc2Proc == null)
            return false;

        String [] proc = pc2Proc.split("/");
        if (proc.length < 2)
            return false;

        int iProc = Integer.valueOf(proc[0]);
        int iMax = Integer.valueOf(proc[1]);

        if (iProc >= iMax)
            return false;

        return true;
    }

    public long getPc2BeginDate() { return pc2BeginDate; }

    public String getPc2Proc() { return pc2Proc; }

    public String getPc2Reward() { return pc2Reward; }

    /**
     * Requires the showPackage flag and a server time inside the package window read from
     * MyProfile.getProfile(); both ends of the window count as inside.
     */
    public boolean isShowPackage() {
        if (!showPackage)
            return false;

        long now = AppConfig.getCurrentServerTime();
        if (now > MyProfile.getProfile().getPackageEndDate())
            return false;

        if (now < MyProfile.getProfile().getPackageBeginDate())
            return false;

        return true;
    }

    public long getPackageBeginDate() { return packageBeginDate; }

    /**
     * The window ends at packageBeginDate plus RawData's package period; for example, a begin of
     * 1000 with a period of 500 ends at 1500.
     */
    public long getPackageEndDate() {
        return packageBeginDate + RawData.getInstance().getPackagePeriod();
    }

    public int getCcReward() { return ccReward; }

    /**
     * Only the count before the slash is parsed, so "0/5" gives false, "1/5" gives true, and a
     * null pcProc gives false.
     */
    public boolean hasPcInfo() {
        if (pcProc == null) return false;

        String arProc[] = pcProc.split("\\/");
        int count = Integer.valueOf(arProc[0]);

        return count > 0;
    }

    /**
     * Same rule as hasPcInfo applied to ccProc: a positive count before the slash means there is
     * chance info.
     */
    public boolean hasCcInfo() {
        if (ccProc == null) return false;

        String arProc[] = ccProc.split("\\/");
        int count = Integer.valueOf(arProc[0]);

        return count > 0;
    }

    /**
     * Complete once count reaches max, e.g. "5/5" or "6/5"; "4/5" is not complete.
     */
    public boolean hasCompleteCc() {
        if (ccProc == null) return false;

        String arProc[] = ccProc.split("\\/");

        int count = Integer.valueOf(arProc[0]);
        int maxCount = Integer.valueOf(arProc[1]);

        return count >= maxCount;
    }

    /**
     * An achieved "ad" achievement counts as complete before pcProc is looked at, so the result is
     * true even when pcProc is null. Otherwise it applies the count-reaches-max rule of
     * hasCompleteCc to pcProc.
     */
    public boolean hasCompletePc() {
        if (AchievementManager.getInstance().isAchieved("ad")) {
            return true;
        }

        if (pcProc == null) return false;

        boolean completeYn = true;
        String arProc[] = pcProc.split("\\/");

        int count = Integer.valueOf(arProc[0]);
        int maxCount = Integer.valueOf(arProc[1]);
        if (count < maxCount) {
            completeYn = false;
        }

        return completeYn;
    }

    /**
     * A nonzero value overrides ccBeginDate in getCookieChanceBeginDate; 0 means no override.
     */
    long testBeginDate = 0;
    public long getCookieChanceBeginDate() {
        if (testBeginDate != 0)
            return testBeginDate;

        return ccBeginDate;
    }

    /**
     * ChanceManager is reloaded right after the override changes; passing 0 makes
     * getCookieChanceBeginDate return ccBeginDate again.
     */
    public void setTestBeginDate(long begin) {
        testBeginDate = begin;

        ChanceManager.getInstance().reload();
    }

    public boolean hasNewFriendInfo() {
        return waitCount > 0;
    }

    // 다른 UID로 교체한다.
    public void changeMemberUid(String newUID) {
        // Writes the new uid to preferences first, then drops recoveryUid and resets master-grade
        // tracking in the user action data. The profile section file is not saved here.
        Context context = AppInfo.getInstance().getContext();
        PrefUtil.setStrValue(context, "memberUid", newUID);
        memberUid = newUID;
        recoveryUid = null;

        MyProfile.getUserActionData().resetMasterGrade();
    }

    public  String getBestFriendUid() {
        return bestFriendUid;
    }

    /**
     * Clears the best friend and saves through saveToFile straight away.
     */
    public void clearBestFriendUid() {
        bestFriendUid = null;

        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);
    }

    public boolean isFacebookConnected() { return facebookConnected; }
    public boolean isGoogleConnected() { return googleConnected; }
    /**
     * Non-short-circuit OR of two plain booleans, so the result is the same as with ||.
     */
    public boolean isSNSConnected() {
        return facebookConnected | googleConnected;
    }
    public int getSpin() {
        return spin;
    }
    public boolean isProfileModified() { return profileModified; }

    /**
     * With backup false this never returns null. It gives the stored nickname if non-empty, else
     * the parent name built for the first pet whose status is 1, else "". With backup true it
     * returns the stored nickname as is, which may be null or empty.
     */
    public String getNickname(boolean backup) {
        if (backup == false) {
            if (nickname != null && nickname.length() > 0) {
                return nickname;
            }

            UserPetInfo[] pets = MyProfile.getPets().getMyPetInfos();
            for (UserPetInfo pi : pets) {
                if (pi.getStatus() == 1) {
                    return Constants.getPetParentName(pi.getPetId(), pi.getName(), false);
                }
            }

            return "";
        }

        return nickname;
    }

    /**
     * Both image getters pass the stored profileImage through Constants to build the normal and
     * the large photo URL.
     */
    public String getProfileImage() {
        return Constants.getPhotoUrl(profileImage);
    }
    public String getLargetProfileImage() {
        return Constants.getLargePhotoUrl(profileImage);
    }

    public String getRecoveryUid() {
        return recoveryUid;
    }

    public long getLastSmallGiftDate() { return lastSmallGiftDate; }

    public int getFriendCount() { return friendCount; }
    public void setFriendCount(int count) { friendCount = count; }

    public boolean isFriendNoti() { return friendNoti; }
    /**
     * Saves on every call, even when the flag does not change.
     */
    public void setFriendNoti(boolean f) {
        friendNoti = f;

        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);
    }

    public int getWaitCount() { return waitCount; }

    public int getCookieCount() { return cookieCount; }

    // costMode 에 따라서 현재 사용가능한 재화의 양을 리턴한다.
    public int getMyCost() {
        // Cookie mode gives cookieCount. Any other mode gives the stored heart narrowed to int,
        // without the pending hearts that getHeart adds.
        if(EditRoomManager.getInstance().getCostMode() == EditRoomManager.CostMode.Cookie) {
            return cookieCount;
        } else {
            return (int)heart;
        }
    }

    /**
     * Does nothing when the count is unchanged; otherwise it saves and dispatches event 25.
     */
    public void setCookieCount(int count) {
        if (cookieCount == count) return;

        cookieCount = count;
        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);

        EventDispatcher.getInstance().dispatchEvent(25, null);
    }

    public int getSocialPoint() { return socialPoint; }

    /**
     * Includes hearts that HeartManager still holds as pending; for example, 10 stored plus 3
     * pending reports 13.
     */
    public long getHeart() {
        return heart + HeartManager.getInstance().getPendingHeartCount();
    }

    public String getHeartCountString() {
        return Constants.getHeartCountString(heart + HeartManager.getInstance().getPendingHeartCount());
    }

    /**
     * Behaves the same as setHeart: it replaces the stored balance, leaves pending hearts
     * untouched, and saves and dispatches event 25 only on change.
     */
    public void updateHeart(long newHeart) {
        if (heart == newHeart) return;

        heart = newHeart;
        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);

        EventDispatcher.getInstance().dispatchEvent(25, null);
    }

    /**
     * Acts only when regDate is present, then overwrites all five chance fields at once. A key
     * missing from info therefore resets its field to 0, or to whatever getJsonString yields for a
     * missing key, instead of keeping the old value. Seconds are scaled to ms and the profile is
     * saved. A log line is written when Logger.canLog is set, and ChanceManager is reloaded last.
     */
    public void updateChanceInfo(JSONObject info) {
        if (!info.has("regDate"))
            return;

        // 기회 관련 필드 처리
        // ccBeginDate, regDate, ccProc, pcProc, ccReward
        ccBeginDate = JSONUtil.getJsonLong(info, "ccBeginDate", 0) * 1000L;
        regDate = JSONUtil.getJsonLong(info, "regDate", 0) * 1000L;
        ccProc = JSONUtil.getJsonString(info, "ccProc");
        pcProc = JSONUtil.getJsonString(info, "pcProc");
        ccReward = JSONUtil.getJsonInt(info, "ccReward", 0);

        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);

        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_CHANCE, String.format("Chance Info Updated - BeginDate : %s, RegDate : %s, ccProc : %s, pcProc : %s, ccReward : %d",
                    TimeUtil.getDateTimeString(ccBeginDate),
                    TimeUtil.getDateTimeString(regDate),
                    ccProc,
                    pcProc,
                    ccReward));
        }

        ChanceManager.getInstance().reload();
    }

    /**
     * Narrower form keyed on ccBeginDate: only ccBeginDate and ccProc change, while regDate,
     * pcProc and ccReward keep their values. Saving, logging and reloading then follow as in
     * updateChanceInfo.
     */
    public void updateCcInfo(JSONObject info) {
        if (!info.has("ccBeginDate"))
            return;

        // 기회 관련 필드 처리
        ccBeginDate = JSONUtil.getJsonLong(info, "ccBeginDate", 0) * 1000L;
        ccProc = JSONUtil.getJsonString(info, "ccProc");

        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);

        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_CHANCE, String.format("Chance Info Updated - BeginDate : %s, ccProc : %s",
                    TimeUtil.getDateTimeString(ccBeginDate),
                    ccProc));
        }

        ChanceManager.getInstance().reload();
    }

    /**
     * Returns the cached array, else loads it from AttReward.dat. The file is accepted only when
     * its stored lastAttDate equals the current one, so rewards saved for an earlier attendance
     * yield null. A missing file also yields null. A null result is not cached, so the file is
     * read again on the next call.
     */
    public AttReward[] getAttRewards() {
        if (attRewards != null)
            return attRewards;

        Context context = AppInfo.getInstance().getContext();
        String fileName = getAttRewardFile(context);

        Bundle parcel;
        parcel = FileUtil.readBundleFromFile(AttReward.class.getClassLoader(), fileName);
        if (parcel == null) return null;

        long lastDate = parcel.getLong("lastAttDate");
        if (lastDate != lastAttDate) return null;

        Parcelable rewards [] = parcel.getParcelableArray("attRewards");

        // The copy goes element by element because getParcelableArray returns Parcelable[], which
        // cannot be cast to AttReward[] as a whole.
        int i, n;
        n = rewards.length;

        attRewards = new AttReward[n];

        for (i=0; i<n; i++) {
            attRewards[i] = (AttReward)rewards[i];
        }

        return attRewards;
    }

    /**
     * Path inside the app's internal files directory, shared by getAttRewards, setAttReward and
     * clear.
     */
    String getAttRewardFile(Context context) {
        return context.getFilesDir() + "/AttReward.dat";
    }

    /**
     * Replaces the cache with one AttReward per JSON element and writes the array tagged with the
     * current lastAttDate, so lastAttDate must be set before this call. An empty array stores an
     * empty list.
     */
    public void setAttReward(JSONArray rewards) {
        int i, n;
        n = rewards.length();

        attRewards = new AttReward[n];

        for (i=0; i<n; i++) {
            attRewards[i] = new AttReward(JSONUtil.getJsonObject(rewards, i));
        }

        Context context = AppInfo.getInstance().getContext();
        String fileName = getAttRewardFile(context);

        Bundle parcel = new Bundle();
        parcel.putLong("lastAttDate", lastAttDate);
        parcel.putParcelableArray("attRewards", attRewards);

        FileUtil.saveBundleToFile(parcel, fileName);
    }

    /**
     * Uses the device clock, not server time. The result is true once more than 600000 ms have
     * passed since the last loadFromJSON, e.g. 600001 ms later. While lastUpdateTime is still 0
     * the result is true.
     */
    public boolean needUpdate() {
        long now = System.currentTimeMillis();
        long diff = now - lastUpdateTime;

        // 10분
        if (diff > 600000L) return  true;

        return false;
    }

    /**
     * Bumps the waiting friend count and notifies listeners without saving; the next server merge
     * overwrites it from waitCnt.
     */
    public void addWaitCount() {
        waitCount++;
        EventDispatcher.getInstance().dispatchEvent(25, null);
    }

    /**
     * Ignores null and an unchanged name. An empty string is accepted, and getNickname(false) then
     * falls back to pet names.
     */
    public void changeNickname(String name) {
        if (name == null) return;
        if (name.equals(nickname)) return;

        nickname = name;
        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);

        EventDispatcher.getInstance().dispatchEvent(25, null);
    }

    /**
     * Scans the comma-separated entries and returns the number after the pipe in the first entry
     * starting with adType; for example, "a|3,b|5" with "b" gives 5. The result is 0 when adProc
     * is null or no entry matches. Matching is by prefix, so "a" also matches an entry beginning
     * "ab|".
     */
    public  int getAdProc(String adType) {
        if (adProc == null) return 0;

        String [] procs = adProc.split(",");
        for (String proc: procs) {
            if (proc.startsWith(adType)) {
                String [] procs2 = proc.split("\\|");

                int count = Integer.valueOf(procs2[1]);
                return count;
            }
        }

        return 0;
    }

    /**
     * A nonzero value overrides the server level in getGameLevel and so in getNextGameLevel; 0
     * restores the stored level.
     */
    int testGameLevel = 0;
    public void setTestGameLevel(int lvl) { testGameLevel = lvl; }
    public int getGameLevel() {
        if (testGameLevel == 0)
            return level;
        else
            return testGameLevel;
    }

    /**
     * Starts one above the current level and steps down until GameDataManager has a mission for
     * that level or 1 is reached. For example, with missions up to 10, level 10 returns 10 and
     * level 9 returns 10. Level 0 returns 1 without any lookup.
     */
    public int getNextGameLevel() {
        int next = getGameLevel();
        next++;

        while (next > 1) {
            if (GameDataManager.getInstance().getGameMission(next) != null) break;
            next--;
        }

        return next;
    }

    /**
     * Saves only on change and, unlike the currency setters, dispatches no event.
     */
    public void setGameLevel(int lvl) {
        if (level == lvl)
            return;

        level = lvl;
        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);
    }

    public void setHeart(long heart) {
        if (this.heart == heart)
            return;

        this.heart = heart;
        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);

        EventDispatcher.getInstance().dispatchEvent(25, null);
    }

    /**
     * Stores the token marker without a change check and saves it; loadFromJSON later compares it
     * with the device token's hashCode.
     */
    public void updateTokenNo(int token) {
        tokenNo = token;

        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);
    }

    public BanInfo getBanInfo() {
        return banInfo;
    }

    public String getBannedMessage() {
        if (banInfo == null) return null;

        return banInfo.getBannedMessage();
    }

    /**
     * Never returns null: a missing roadProc is replaced by one built from a null string, which is
     * kept in memory but not saved.
     */
    public RoadProc getRoadProc() {
        if (roadProc == null) {
            roadProc = new RoadProc(null);
        }

        return roadProc;
    }

    /**
     * Reads the message through MyProfile.getProfile(), shows it in an OK alert and returns true.
     * When there is no ban it returns false and shows nothing.
     */
    public boolean showBannedMessage(BaseActivity activity) {
        String message = MyProfile.getProfile().getBannedMessage();
        if (message != null) {
            AlertUtil.showAlertOK(activity, message);
            return true;
        }

        return false;
    }

    /**
     * Saves only on a real change, as decided by BanInfo.equals. A null object clears an existing
     * ban, and a null-to-null call does nothing.
     */
    public void updateBanInfo(JSONObject jObj) {
        if (jObj == null) {
            // jObj가 null 로 전달된다면 banInfo도 null로 처리해주자
            if (banInfo == null) return;
            banInfo = null;
        } else {
            BanInfo binfo = new BanInfo(jObj);
            if (binfo.equals(banInfo))
                return;

            banInfo = binfo;
        }

        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);
    }

    /**
     * An explicit server value wins, and only "Y" allows. When the value is null the feature needs
     * an SNS link and at least two visible pets.
     */
    public boolean isAllowPetcafe() {
        if (allowPetcafe != null) {
            return "Y".equals(allowPetcafe);
        } else {
            // Null 이면 SNS 연동되어있고, 펫수가 2마리 이상일때 체크
            if (isSNSConnected() == false) return false;

            UserPetInfo pets[] = MyProfile.getPets().getVisiblePetInfos();
            return (pets.length >= 2);
        }
    }

    /**
     * Same as isAllowPetcafe, except that the null fallback needs only two visible pets and no SNS
     * link.
     */
    public boolean isAllowHungry() {
        if (allowHungry != null) {
            return "Y".equals(allowHungry);
        } else {
            // Null 이면 펫수가 2마리 이상일때 체크
            UserPetInfo pets[] = MyProfile.getPets().getVisiblePetInfos();
            return (pets.length >= 2);
        }
    }

    /**
     * Same change-only rule as updateBanInfo, decided by RoadProc.equals; a null proc clears
     * roadProc, and getRoadProc later rebuilds an empty one.
     */
    public void updateRoadProc(String proc) {
        if (proc == null) {
            // proc가 null 로 전달된다면 roadProc도 null로 처리해주자
            if (roadProc == null) return;
            roadProc = null;
        } else {
            RoadProc obj = new RoadProc(proc);
            if (obj.equals(roadProc))
                return;

            roadProc = obj;
        }

        Context context = AppInfo.getInstance().getContext();
        saveToFile(context);
    }

}
