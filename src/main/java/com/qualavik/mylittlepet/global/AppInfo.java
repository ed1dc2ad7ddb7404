/*
 * Holds app-wide device, display, time and analytics state in one lazily created singleton that
 * init(Context) must fill before most methods are used. init stores the context, reads total RAM,
 * the saved device token and the last daily-report date, sets the display scale, starts the
 * installed-app scan and starts the hourly clock. updateCurrentHour reschedules itself through a
 * DelayedCommand just after each hour boundary, updating timeRange and dispatching an event when
 * the hour or day changes. The tracking methods send screen views and events to Google Analytics,
 * Firebase and Facebook, and checkReportDAU uses them to report once per calendar day.
 */
package com.qualavik.mylittlepet.global;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Pair;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.ThreadCommand;
import app.util.AppUtil;
import app.util.DisplayUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 앱 저장 정보
 */
public class AppInfo {

    static AppInfo instance = null;

    /**
     * Created on first call and shared by every caller; getContext and the other methods that use
     * the context need init to have run on it first.
     */
    public static AppInfo getInstance() {
        if( instance == null ) {
            instance = new AppInfo();
        }
        return instance;
    }

    public enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
    }

    private final ExpansionFileInfo fileInfo = new ExpansionFileInfo(true, 104, 95718257L);      // android

    public static final long LOW_MEMORY_SIZE = 2000000;

    private static class ExpansionFileInfo {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        ExpansionFileInfo(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain; mFileVersion = fileVersion; mFileSize = fileSize;
        }
    }

    Context context;
    Activity lastActivity;
    ArrayList<Activity> activities = new ArrayList<>();

    float displayScale;
    String deviceToken;
    boolean restored;

    /**
     * Per-id cache filled lazily by getTracker, so each tracker is built once.
     */
    HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    /**
     * Starts empty and is replaced whole by the list built in loadInstalledApps once that command
     * completes.
     */
    ArrayList<Pair<String, String>> appPackages = new ArrayList<>();   // Pair<AppName, PackageName>

    Random random;

    public boolean isRestored() { return restored; }

    /** 초기화
     * @param context
     */
    public void init(Context context) {
        this.context = context;

        // 전체 램 정보 획득
        totalRam = getTotalRAM();

        // Null until setDeviceToken has stored a token under the same key.
        deviceToken = PrefUtil.getConfigString(this.context, "deviceToken", null);

        random = new Random(System.currentTimeMillis());

        // 디스플레이 정보 Initialize
        displayScale = DisplayUtil.getDisplayWidth(false) / 720.0f;

        lastDauReportTime = new Time();
        // A stored value of 0 sets the epoch date, so the first checkReportDAU on a fresh install
        // sees a different date and reports.
        lastDauReportTime.set(PrefUtil.getConfigLong(this.context, "LastDAUReportDate", 0));
        lastDauReportTime.normalize(true);

        loadInstalledApps();

        Time currentTime = new Time();
        currentTime.setToNow();
        // Passes the first time while hourUpdateCommand is null, which sets timeRange and
        // schedules the hourly refresh without dispatching the change event.
        updateCurrentHour(currentTime);
    }

    // Device Info ///////////////

    long totalRam;
    /**
     * Reads only the first line of /proc/meminfo and keeps the last run of digits in it, so a line
     * such as "MemTotal: 2048000 kB" gives 2048000, in the file's own unit; an IOException yields
     * 0.
     */
    public long getTotalRAM() {
        double totalRam = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            while (m.find()) {
                value = m.group(1);
            }

            reader.close();
            totalRam = Double.parseDouble(value);
        } catch (IOException ex) {
            return 0L;
        }
        return (long) totalRam;
    }

    /**
     * Returns the value cached by init rather than rereading the file.
     */
    public long getTotalRamSize()       { return totalRam; }

    public boolean isLowMemory()     {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(info);
        // Reflects the system's low-memory flag at call time; needs the context from init.
        return info.lowMemory;
    }

    // Instance State 관리 /////////////
    public void saveInstanceState(Bundle outState) {
        AppConfig.saveInstanceState(outState);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {

        // Only the first non-null bundle is applied; restored then stays true, so later restores
        // are ignored and isRestored reports that a restore happened.
        if( restored == false && savedInstanceState != null ) {
            restored = true;
            AppConfig.restoreInstanceState(savedInstanceState);
        }
    }

    public Context getContext() {
        return this.context;
    }

    public float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    /** 픽셀 값을 현재 디스플레이에 따른 VP 값으로 변환한다.
     * @param px 픽셀 값
     * @return VP 값
     */
    public float PixelToVP(float px) {
        // displayScale is display width over 720, so on a 1080-pixel-wide display it is 1.5 and
        // 150 pixels map to 100 VP; VpToPixel does the reverse multiply.
        return px / displayScale;
    }

    /**  VP 값을 픽셀 값으로 변환한다.
     * @param vp VP 값
     * @return 픽셀 값
     */
    public float VpToPixel(float vp) { return vp * displayScale; }

    public String getLangType() {
        return Locale.getDefault().getLanguage();
    }


    public void setDeviceToken(String token) {
        this.deviceToken = token;
        PrefUtil.setConfigString(context, "deviceToken", this.deviceToken);
    }
    public String getDeviceToken() { return this.deviceToken; }

    // Application Version Information /////////////////////////////////
    public String getVersion() {
        String appVer = AppUtil.getAppVersion(this.context);

        // Expects at least three dot-separated numeric parts. For app version "1.2.3" and data
        // version 7 the format gives "1203.7": major and middle digits joined, minor padded to two
        // digits, then the data version.
        String temp[] = appVer.split("\\.");
        int m1 = Integer.valueOf(temp[0]);
        int m2 = Integer.valueOf(temp[1]);
        int minor = Integer.valueOf(temp[2]);

        int dataVer = RawData.getInstance().getDataVersion();

        appVer = String.format(Locale.getDefault(), "%d%d%02d.%d", m1, m2, minor, dataVer);
        return appVer;
    }

    ////////////////////////////////////
    public void setLastActivity(BaseActivity activity) {
        this.lastActivity = activity;
    }

    public Activity getLastActivity() {
        return this.lastActivity;
    }


    public void startMainActivity(Intent intent) {

        // NEW_TASK with CLEAR_TASK makes the started activity the root of a fresh task, discarding
        // the activities already in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (this.lastActivity != null) {
            lastActivity.startActivity(intent);

        } else {
            // 어플리케이션 컨텍스트 이므로, 새롭게 task 를 구성.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.context.startActivity(intent);
        }
    }

    // Tracking /////////////////////
    public synchronized Tracker getTracker(TrackerName trackerId) {
        // Synchronized so concurrent first calls do not build two trackers for one id; a tracker
        // is created only when missing and then reused.
        if(trackers.containsKey(trackerId) == false) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker t = null;
            if( trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker("UA-XXXXXXXX-X");
            }
            else if( trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker("UA-XXXXXXXX-X");
            }
            // Advertising-id collection is enabled once, at creation, for each cached tracker.
            t.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    public void trackScreenView( String screenName ) {
        // The screen name is set on the shared tracker before sending, so it stays set for later
        // hits from that tracker.
        Tracker tracker = AppInfo.getInstance().getTracker(TrackerName.APP_TRACKER);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackEvent( String category, String action ) {
        AppInfo.getInstance().getTracker( TrackerName.APP_TRACKER ).send( new HitBuilders.EventBuilder().setCategory( category ).setAction(action).build());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppInfo.getInstance().getContext());
        // Firebase gets one event named by category and action joined with an underscore, e.g.
        // "menu" and "open" become "menu_open", with no parameters.
        mFirebaseAnalytics.logEvent(category+"_"+action, null);
    }

    /** Package Name + 이름 얻기 위한 데이터 생성한다.
     *
     */
    void loadInstalledApps() {

        // handleCommand builds the whole list; the completion listener below swaps it into
        // appPackages, so readers see either the old list or the finished one.
        ThreadCommand cmd = new ThreadCommand() {
            @Override
            public void handleCommand() {

                ArrayList<Pair<String, String>> list = new ArrayList<>();
                // Registered as the command's data before filling, so the listener receives this
                // same list.
                this.setData(list);

                PackageManager packageManager = context.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Queries activities that show in the launcher; each gives one entry named by its
                // lowercased local label.
                List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>(packageManager.queryIntentActivities(intent, 0));

                for( int n = 0, size=resolveInfos.size(); n < size; n++ ) {

                    ResolveInfo ri = resolveInfos.get(n);
                    String packageName = ri.activityInfo.packageName;
                    String appName = ri.loadLabel(packageManager).toString();

                    if( appName == null ) continue;

                    appName = TextUtil.extractLocalString(appName).toLowerCase();
                    // Labels that reduce to an empty string are dropped.
                    if( appName.length() > 0 ) {
                        list.add(new Pair<String, String>(appName, packageName));
                    }
                }

                // 정해진 프로그램 추가한다.

                addIfInstalled(list, new Pair<String, String>("네이버", "com.nhn.android.search"));
                // Fixed names are appended after the launcher entries and only for installed
                // packages; some packages appear under two spellings so either name matches in
                // getPackageNameForAppName.
                addIfInstalled(list, new Pair<String, String>("밴드", "com.nhn.android.band"));
                addIfInstalled(list, new Pair<String, String>("인스타그램", "com.instagram.android"));
                addIfInstalled(list, new Pair<String, String>("페이스북", "com.facebook.katana"));
                addIfInstalled(list, new Pair<String, String>("구글", "com.google.android.googlequicksearchbox"));
                addIfInstalled(list, new Pair<String, String>("유튜브", "com.google.android.youtube"));
                addIfInstalled(list, new Pair<String, String>("페이스북메신저", "com.facebook.orca"));
                addIfInstalled(list, new Pair<String, String>("요기요", "com.fineapp.yogiyo"));
                addIfInstalled(list, new Pair<String, String>("요기오", "com.fineapp.yogiyo"));

                addIfInstalled(list, new Pair<String, String>("배달통", "stonykids.baedaltong.season2"));
                addIfInstalled(list, new Pair<String, String>("배달의민족", "com.sampleapp"));
                addIfInstalled(list, new Pair<String, String>("티몬", "com.tmon"));
                addIfInstalled(list, new Pair<String, String>("위메프", "com.wemakeprice"));
                addIfInstalled(list, new Pair<String, String>("위매프", "com.wemakeprice"));
                addIfInstalled(list, new Pair<String, String>("라인", "jp.naver.line.android"));
                addIfInstalled(list, new Pair<String, String>("피키캐스트", "sixclk.newpiki"));
                addIfInstalled(list, new Pair<String, String>("피키케스트", "sixclk.newpiki"));
                addIfInstalled(list, new Pair<String, String>("빙글", "com.vingle.android"));

                addIfInstalled(list, new Pair<String, String>("아프리카티비", "kr.co.nowcom.mobile.afreeca"));
                addIfInstalled(list, new Pair<String, String>("아프리카티브이", "kr.co.nowcom.mobile.afreeca"));
                addIfInstalled(list, new Pair<String, String>("푹", "kr.co.captv.pooqV2"));
                addIfInstalled(list, new Pair<String, String>("브이", "com.naver.vapp"));

                addIfInstalled(list, new Pair<String, String>("크롬", "com.android.chrome" ));
            }
        };
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // Replaces the whole list at completion; until then lookups search the previous
                // list, which is empty after startup.
                appPackages = (ArrayList)command.getData();
            }
        });
        cmd.execute();
    }

    void addIfInstalled(ArrayList<Pair<String, String>> list, Pair<String, String> pack) {

        // Checks the package, not the name, so an entry may duplicate one already taken from the
        // launcher.
        if( AppUtil.isAppInstalled(context, pack.second) == false ) return;

        list.add( pack );
    }

    /** 앱이름으로부터 패키지명을 얻는다.
     * @param appName 앱이름
     * @return 패키지명
     */
    public String getPackageNameForAppName(String appName) {

        // Scans in list order and returns the first hit, so launcher entries win over the fixed
        // ones; null when nothing matches.
        for( int n = 0, size=appPackages.size(); n < size; n++ ) {

            Pair<String, String> pack = appPackages.get(n);
            // The stored name must occur in appName and be longer than half of it: stored "abc"
            // matches "abcde" (6 > 5) but not "abcdefg" (6 > 7 fails). Launcher-derived names are
            // lowercased, so appName must be lowercase to match them.
            if( appName.contains(pack.first) && pack.first.length()*2 > appName.length() ) {
                return pack.second;
            }
        }

        return null;
    }

    // Current Hour Time //////////////////////////////
    DelayedCommand hourUpdateCommand;
    Time currentHourTime;
    String timeRange;

    public String getCurrentTimeRange() {
        return timeRange;
    }
    public Time getCurrentHourTime() { return currentHourTime; }

    public void updateCurrentHour( Time time ) {
        // notify is true only when a previous time exists and its day of month or hour differs
        // from the new one; the very first call never notifies.
        boolean notify = (currentHourTime != null && (currentHourTime.monthDay != time.monthDay || currentHourTime.hour != time.hour));

        this.currentHourTime = time;

        // With no change and a command already pending, only currentHourTime is updated and the
        // schedule is left alone.
        if( notify || hourUpdateCommand == null ) {

            // Hours 6 to 11 are morning, 12 to 22 afternoon, and 23 plus 0 to 5 night.
            if( time.hour >= 6 && time.hour < 12) {
                timeRange = "morning";
            } else if( time.hour >= 12 && time.hour < 23 ) {
                timeRange = "afternoon";
            } else {
                timeRange = "night";
            }

            // 다음 update 처리 설정
            long updateTime = 3600000 - (time.minute*60+time.second) * 1000 + 2000;
            // The delay reaches two seconds past the next full hour: at 10:45:30 it is 3600000 -
            // 2730000 + 2000 = 872000 ms. Any pending command is cancelled first so only one
            // refresh stays scheduled.
            if( hourUpdateCommand != null ) hourUpdateCommand.cancel();

            hourUpdateCommand = new DelayedCommand(updateTime);
            hourUpdateCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    // Cleared before the recursive call so that call reschedules even if the hour
                    // has not yet changed.
                    hourUpdateCommand = null;
                    Time currentTime = new Time();
                    currentTime.setToNow();
                    updateCurrentHour(currentTime);
                }
            });
            hourUpdateCommand.execute();
        }

        // Listeners of event 40 receive the new time only on an actual hour or day change.
        if( notify == true ) {
            // 시간 변경 이벤트
            EventDispatcher.getInstance().dispatchEvent(40, currentHourTime);
        }
    }

    //
    Time lastDauReportTime;
    public void checkReportDAU() {
        // Nothing is sent or recorded without an account, so the day's report is made on the first
        // check after one exists.
        if( MyProfile.getInstance().hasAccount() == false ) return;

        Time currentTime = new Time();
        currentTime.setToNow();

        // The calendar date is compared with the last report, so at most one report is sent
        // per day.
        if( currentTime.monthDay == lastDauReportTime.monthDay && currentTime.month == lastDauReportTime.month && currentTime.year == lastDauReportTime.year ) return;

        // Tracking DAU
        trackScreenView("DAU");

        // Report Service Log
        ServiceLogManager.getInstance().sendServiceLog();

        // Facebook DAU Log
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("DAU");


        // Kept in memory and in preferences, so init restores the date and a restart on the same
        // day sends nothing.
        lastDauReportTime = currentTime;
        PrefUtil.setConfigLong(context, "LastDAUReportDate", currentTime.toMillis(true));

    }

    // AD Campaign
    public void sendConversionInfo(String conversionId, String label) {
        // Delegates with a fixed business id; callers supply only the conversion id and label.
        sendConversionInfo("000000000", conversionId, label);
    }

    public void sendConversionInfo(String bizId, String conversionId, String label) {

        AdWordsConversionReporter.reportWithConversionId(context, bizId, conversionId, label, true);

        // Logs only when Logger.canLog is set; the label is not included.
        if( Logger.canLog ) Logger.writeLog(Logger.TAG_LIFECYCLE, "sendConversionInfo : " + bizId + ", " + conversionId );
    }

    public void setResumeImportantActivity(boolean resume) {

        // Only stored here; readers get it through isImportantActivityResumed.
        this.importantActivityResumed = resume;
    }

    public boolean isImportantActivityResumed() {
        return this.importantActivityResumed;
    }

    boolean importantActivityResumed;

    public void trackCookieEvent( String label, int value ) {
        try {
            // Reports value as the amount spent, with label as the content id and the content type
            // fixed to "product".
            Bundle params = new Bundle();
            params.putString("fb_content_type", "product");
            params.putString("fb_content_id", label);
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent("fb_mobile_spent_credits", (float)value, params);
        }
        catch( Throwable t ) {
            // 로깅 실패는 무시한다.
        }
    }




}
