/*
 * Prepares shared state each time an app process starts. It reads a few flags from stored
 * preferences, initializes logging and configuration, and raises a too-small stored pet scale.
 * Only in the main process does it go on to set up the manager singletons and dynamic broadcast
 * receivers, seed the default blocked-app list, clear temp folders and start the account-dependent
 * services. It also subscribes to event 15 so those account services run again whenever that event
 * is dispatched. Notification channels are created in every process on Android O and later.
 */
package com.qualavik.mylittlepet;

import OpenUDID.OpenUDID_manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import app.pattern.EventDispatcher;
import app.util.AppUtil;
import app.util.DisplayUtil;
import app.util.Logger;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.commands.GetLauncherListCommand;
import com.qualavik.mylittlepet.global.AchievementManager;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.DailyNewsMngr;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.GameConfig;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.GlobalStateManager;
import com.qualavik.mylittlepet.global.HeartManager;
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.NewsCountMngr;
import com.qualavik.mylittlepet.global.NewsManager;
import com.qualavik.mylittlepet.global.NotiPopupManager;
import com.qualavik.mylittlepet.global.PetAlarmManager;
import com.qualavik.mylittlepet.global.PetBitmapCache;
import com.qualavik.mylittlepet.global.ProblemManager;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.RoadPushManager;
import com.qualavik.mylittlepet.global.ServiceLogManager;
import com.qualavik.mylittlepet.global.SpeechSessionMngr;
import com.qualavik.mylittlepet.global.StreetPetManager;
import com.qualavik.mylittlepet.global.ToyManager;
import com.qualavik.mylittlepet.global.WordManager;
import com.qualavik.mylittlepet.offerwall.OfferwallManager;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.ui.home.GetDailyDataMngr;
import com.qualavik.mylittlepet.ui.receivers.AppInstallReceiver;
import com.qualavik.mylittlepet.ui.receivers.BatteryInfoReceiver;
import com.qualavik.mylittlepet.ui.receivers.CommandReceiver;
import com.qualavik.mylittlepet.ui.receivers.ConfigChangeReceiver;
import com.qualavik.mylittlepet.ui.receivers.HelloPetAlarmReceiver;
import com.qualavik.mylittlepet.ui.receivers.ScreenOffReceiver;
import com.qualavik.mylittlepet.ui.receivers.ScreenOnReceiver;
import com.qualavik.mylittlepet.ui.receivers.TimeChangeReceiver;
import com.qualavik.mylittlepet.ui.receivers.UserPresentReceiver;
import com.qualavik.mylittlepet.ui.receivers.WifiStateReceiver;
import com.qualavik.mylittlepet.voice.VoiceRecodMngr;
import com.zenvitec.buzzscreen.extension.BuzzScreenHost;
import com.facebook.drawee.backends.pipeline.Fresco;

public class MyPetApplication extends MultiDexApplication implements EventDispatcher.OnEventDispatchedListener {

    @Override
    public void onCreate() {
        super.onCreate();
        // The literal "release" does not contain "qa_test", so as written this ten-second pause at
        // startup is skipped.
        if ("release".contains("qa_test")) {
            try {
                Thread.sleep(10000);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        boolean debugMode;
        BuzzScreenHost.init(this, getString(R.string.l_app_package));
        // PrefUtil must be initialized before the preference reads below, which decide logging and
        // the touch-region flag.
        Constants.init(this);
        DisplayUtil.init(this);
        PrefUtil.initPref(this);

        // "release" contains neither "test" nor "debug", so the default here is false. The stored
        // "Logger_OnOff" value read next can still switch logging on.
        if ("release".contains("test") || "release".contains("debug")) {
            debugMode = true;
        }
        else {
            debugMode = false;
        }
        debugMode = PrefUtil.getConfigBool(this, "Logger_OnOff", debugMode);
        // A static flag on ObjControlBase, read from preferences with a default of false, so it
        // stays off unless that key was stored as true.
        ObjControlBase.SHOW_TOUCH_REGION = PrefUtil.getConfigBool(this, "ShowTouchRegion", false);

        // Logger is set up only after debugMode is final. The log lines below check Logger.canLog
        // before writing.
        Logger.init(this, debugMode);
        AppConfig.init(this);
        GameConfig.getInstance().init(this);
        // Runs after PrefUtil is ready because it reads and may rewrite the stored pet scale.
        clampPetScale();

        // 프로세스  처리
        String processName = null;
        int pid = android.os.Process.myPid();
        // The name is looked up from the current pid, so each process of the app computes its own
        // value.
        processName = AppUtil.getProcessNameByPID(this, pid);
        // a process name containing ':' means a secondary process of the app
        boolean subProcess = false;
        // A null name counts as the main process, so if the lookup fails the full main-process
        // setup still runs.
        if (processName != null && processName.contains(":"))
            subProcess = true;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "MyPet Application Started!! : " + pid + ", OS VersionCode : " + Build.VERSION.SDK_INT + ", ProcessName : " + processName);

        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Current Time : " + System.currentTimeMillis());
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Memroy : " + AppInfo.getInstance().getTotalRAM());

        AppInfo.getInstance().init(this);
        ProblemManager.getInstance().init();

        // Everything in this block runs only in the main process. Secondary processes skip it, so
        // receivers and managers are not set up twice in one app.
        if (!subProcess) {
            OpenUDID_manager.sync(this);

            Constants.IS_SCENARIO_HISTORY_ON = PrefUtil.getConfigBool(this, "scenarioHistory", false);    // 시나리오 로그 남기기

            // Fresco has to be initialized before any of its image views or pipelines are used, so
            // this stays ahead of the managers that follow.
            Fresco.initialize(this);
            MyProfile.getInstance().init(this);                     // 계정정보 초기화
            RawData.getInstance().init(this);                       // RawData 초기화
            PetBitmapCache.getInstance().init();                    // 비트맵 캐쉬 초기화

            StreetPetManager.getInstance().init();
            GlobalStateManager.getInstance().init(this);
            AchievementManager.getInstance().init(this);
            VoiceRecodMngr.getInstance().init(this);
            SpeechSessionMngr.getInstance().init(this);
            WordManager.getInstance().init(this);

            ObjResManager.getInstance().init(this);
            RoadPushManager.getInstance().schedule();               // RoadPush 시작
            new GetLauncherListCommand().execute();                    // 런처 목록 구성.
            // Receivers are registered from the application context, so they live as long as this
            // process rather than any single screen.
            registerReceivers();                                    // 리시버 등록

            initDefaultBlockedApps();

            // 임시폴더 모두 삭제
            Constants.clearTempFolder(true);
            Constants.clearTempFolder(false);

            HelloPetAlarmReceiver.checkDailyReport(this);

            // Does nothing when there is no account yet. The observer registered next lets the
            // same sequence run once event 15 is dispatched.
            initAccountServices();
            EventDispatcher.getInstance().registerObserver(15, this);
            NewsManager.getInstance().init(this);
            OfferwallManager.getInstance().init(this);

            // Stored as a long and cast to int. When the key is absent, the current value of
            // Constants.SPEECH_VOLUME_TYPE is kept.
            Constants.SPEECH_VOLUME_TYPE = (int)PrefUtil.getConfigLong(this, "SpeechVolumeType", Constants.SPEECH_VOLUME_TYPE);
        }
        // Outside the main-process block, so channels exist in every process that might post a
        // notification.
        createNotificationChannels();
    }

    /**
     * Starts the services that need an account, and returns at once if MyProfile has none. It is
     * called once from onCreate and again on every dispatch of event 15. A user with an account
     * therefore gets the whole sequence run again, including reserveAppRecovery and every init
     * call.
     */
    void initAccountServices() {
        if (!MyProfile.getInstance().hasAccount())
            return;

        // The daily-data check is wrapped so that an exception is only printed and the other
        // services below still start.
        try {
            // 온라인 데이터 가져오기
            GetDailyDataMngr.startCheck();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        PetAlarmManager.getInstance().reserveAppRecovery(this, 0);
        ToyManager.getInstance().init();
        HeartManager.getInstance().init();
        NotiPopupManager.getInstance().init();
        ServiceLogManager.getInstance().init();
        ChanceManager.getInstance().init();

        RoadPushManager.getInstance().init();
        ExclamationMngr.getInstance().init(this);               // 느낌표
        InteractiveBalloonMngr.getInstance().init(this);        // 말풍선
        NewsCountMngr.getInstance().init(this);
        DailyNewsMngr.getInstance().init(this);                 // 오늘의 뉴스
        GameDataManager.getInstance().init(this);

        TimeChangeReceiver.checkLocalChange(false);

        // Comes last, after TimeChangeReceiver has compared the locale with the flag false.
        HelloPetAlarmReceiver.reserveZeroTimeEvent(this);
    }
    /**
     * Registers every receiver dynamically and keeps each instance in a field of this object, so
     * the same objects stay reachable for later unregistering.
     */
    void registerReceivers()
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver();
        registerReceiver(screenOffReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOnReceiver = new ScreenOnReceiver();
        registerReceiver(screenOnReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryInfoReceiver = new BatteryInfoReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver also returns the
        // current battery intent. That return value is not used here.
        registerReceiver(batteryInfoReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        configChangeReceiver = new ConfigChangeReceiver();
        registerReceiver(configChangeReceiver, filter);

        filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiStateReceiver = new WifiStateReceiver();
        registerReceiver(wifiStateReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        userPresentReceiver = new UserPresentReceiver();
        registerReceiver(userPresentReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // PACKAGE_ADDED intents carry a package: data URI. Without this scheme the filter would
        // not match them and the receiver would never fire.
        filter.addDataScheme("package");
        appInstallReceiver = new AppInstallReceiver();
        registerReceiver(appInstallReceiver, filter);

        // ACTION_TIME_CHANGED
        filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        timeChangeReceiver = new TimeChangeReceiver();
        registerReceiver(timeChangeReceiver, filter);

        // ACTION_TIMEZONE_CHANGED
        filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        // The same TimeChangeReceiver instance is registered a second time, so both time changes
        // and time-zone changes reach one object.
        registerReceiver(timeChangeReceiver, filter);

        // 커맨드 처리를 위한 리시버 등록.
        filter = new IntentFilter("com.qualavik.mylittlepet.EXT_COMMAND");
        commandReceiver = new CommandReceiver();
        // Passing Manifest.permission.EXT_CMD as the broadcast permission means only senders
        // holding that permission can deliver the EXT_COMMAND action to CommandReceiver.
        registerReceiver(commandReceiver, filter, Manifest.permission.EXT_CMD, null);
    }

    /**
     * Writes the built-in blocked-app list to preferences only once. After that the loadFromBundle
     * flag stays true, so a list the user has since edited is not overwritten on later launches.
     */
    void initDefaultBlockedApps() {
        boolean loadedFromBundle = PrefUtil.getConfigBool(this, "setting.home.block_apps.loadFromBundle", false);
        if (!loadedFromBundle) {
            // A comma-separated list of package names that becomes the initial value of
            // "setting.home.block_apps".
            String strApps = "com.ibk.onebankA,kvp.jjy.MispAndroid320,nh.smart,com.shcard.smartpay,com.kbstar.kbbank,com.shinhan.sbanking,com.wr.alrim,com.wooribank.pib.smart,com.hyundaicard.appcard,com.shinhancard.smartshinhan,com.ubikey,com.lumensoft.touchenappfree,com.hanaskcard.paycla,com.wooribank.pot.smart,com.kbcard.cxh.appcard,com.lcacApp,nh.smart.signone,com.shinhan.smartcaremgr,com.lotte.lottesmartpay,com.ibk.neobanking,com.kftc.bankpay.android,com.hanabank.ebk.channel.android.hananbank,kr.co.samsungcard.mpocket,com.shinhancard.smartshinhan.mini,com.kbcard.kbkookmincard,kr.or.kftc.mobilewallet,net.ib.android.smcard,nh.smart.mobilecard,com.shinhan.speedup,kr.co.uplus.ecredit,com.wooricard.smartapp,nh.smart.card,com.samsungcard.certi,com.inicis.kpay,com.IBK.SmartPush.app,com.kt.ollehusimmanager,com.keb.android.mbank,com.epost.psf.sdsi,com.idongbusmart,com.smartlotte,com.smg.spbs,com.shinhancard.wallet,com.bccard.mobilecard,com.hanaskcard.rocomo.potal,kr.or.giro.android,kr.co.dgb.dgbp,com.hanaskcard.app.touchstamp,kr.co.bsbank.sbp.smart,hyundai.hi.smart.android.activity,com.wooribank.smart.mwib,com.linkzen.app,nh.smart.opensign,kr.go.wetax.android,com.hanaskcard.mobilecard.module,com.wooriwm.mugsmart,com.bccard.bcsmartapp,com.sc.danb.scbankapp,com.samsungpop.android.mpop.main,com.citibank.cardapp,com.samsungfire.insurance,com.crosscert.android,com.cs.android.SlifeCustomer,com.wooribank.ansimi,com.dreamsecurity.skt.usim,com.miraeasset.MStockPlus,com.initech.moasign.client,com.knb.psb,com.yelopay.mobile.google.app,kr.co.deotis.axa,com.thek.onedaycar,com.dunamu.trading,com.bestez.dwsmart.neo.trade,com.ibk.tm,com.shinhan.smartfund,com.kftc.citismb,com.nonghyupcard,com.lig.lignfc,com.ssg.serviceapp.android.egiftcertificate,com.mobilestudio.mycreditmanager,com.hanwha.hima,com.kiwoom.m,com.shinhaninvest.mts,com.keb.android.mcard,com.hanaskcard.mobilecard.app,net.ib.asp.android.kamco.mb,viva.republica.toss,com.lguopg.paynow,com.dreamsecurity.smartsafecert,com.ibk.scbs,com.kftc.dgbsmb,com.cu.sb,com.hyundaiCard.HyundaiCardMPoint,com.kbstar.minibank,com.woorifis.stax,com.keb.android.KEBSmartFXRate,kr.co.youfirst.portal,com.project.loan,com.project.limit_loan,mysmartw.android,iutf.micb.android,kr.go.hometax.taxsavecons,com.kr.meritzfire,kr.com.hanguk,com.miraeasset.pushagent,com.kjbank.smart.pbanking,com.minwise.safepayment,com.kwic.insclaim,com.hanawm.hanaphone,com.daishin,com.sktelecom.tsmartpay,com.wooriwm.txsmart,com.AFSSHLife,com.nhlife.customer.mobile,com.ilk.visa3d,com.raonsecure.mobiletoken,nh.smart.nhibzbanking,com.kica.android.app,com.kbstar.kbbiz,com.skp.android.paypin,com.kftc.kjbsmb,com.korealife.app.customer,com.cabsoft.oksavingbank,com.pilot,com.ibk.neobanking.silver,educar.hybrid.android,com.xenixstudio.kepco,com.inglife.mcustomer,com.koreacb.allcredit,com.kbsec.mts.iplustarngm,kr.or.crefia.cardpoint,com.daishin.creon,com.hyundai.capital,com.shinhaninvest.mts.slite,com.lguplus.mobiletoken,com.kftc.shsmb,com.bccard.mcardapp,com.lguplus.smartotp,com.wr.pib.quick,nh.smart.speed,com.dreamsecurity.pcro,com.zester.KYOBOC,com.xenixstudio.kepcomini,com.shinhan.asset,kr.co.heungkuklife.mplaza,com.lguplus.usimsvcm,com.hanabank.ebk.channel.mini,kr.co.metlife.mulan.android,com.nps.sample,com.raonsecure.ktmobiletoken,com.kftc.jbsmb,com.welcomeloan.mobile,com.tmoney.mvno,com.dongbulife.m,kr.or.mobilefinancialinfo.android,com.miraeasset.mobileweb,com.hsb.loan,kr.go.hf.hfappandroid,com.safeon.approval,com.dongbusec.xts,com.kbcard.cxh.shop.app,common.tyli.we.mobile,com.fok.fundsupermarket,kr.co.koreastock.mts.android,com.ATsolution.KWTStock,kr.or.crefia.cardsales,com.allianz.cssp.app,kr.or.kbiz.mobile,com.shinhan.sbizbank,com.mMiraeAssetLife,kr.co.kdblife.mics,com.shinhan.sbankmini,kr.com.xingqs,com.hanabank.ewallet,com.hmc.mobile,com.kb.pfms,kr.co.linkzen.kiwoomfx,ib.hk.milebox,ibk.android.ibkmv,com.eugenefn.mobile,com.goodi.scatchplus,kr.co.koreastock.homepage.android,ib.hd.milebox,com.kbsavings.android,com.daishin.push,com.truefriend.eFriendFinger,com.woori.smartgoods,com.wr.biz.sb,ni.mh.android.launcher,com.yessign.cert.android,com.wooribank.smlg_android,com.samsungpop.android.mpop.forgnstk,com.workspace.SecurityCard,nh.smart.pension,kr.co.bsbank.sbe.smart,kr.co.tsis.chinaebank,com.gusoft.loan911s,com.directcare,com.samsungpop.android.mpop.assetmng,com.ATsolution.EXTStock,kr.co.kbliSmart,com.hanabank.ebk.channel.android.cpb,com.eg.android.AlipayGphone,com.ibk.mobile,com.bestez.dwsmart.smartneoglobal,com.softronic.crpQ,com.epost.psf.sz,kr.co.ajucapital.mobile.cus,com.minwise.securesms,kr.co.linkzen.kiwoomherosd,com.fsb,com.kftc.jejusmb,com.ATsolution.HStock,kr.co.wowtv.StockWinShinhan,kr.koscom.dmcmobile.mz,kr.go.hometax.taxsavebusn,com.kbstar.smartotp";
            PrefUtil.setConfigString(this, "setting.home.block_apps", strApps);
            // The flag is set only after the list is written. If the process dies between the two
            // writes, the seeding is simply repeated on the next start.
            PrefUtil.setConfigBool(this, "setting.home.block_apps.loadFromBundle", true);
        }
    }

    @Override
    public void onTerminate() {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "MyPet Application Terminated!");
        super.onTerminate();
    }

    /**
     * These fields hold the receiver instances created in registerReceivers. Each is null until
     * that runs, which happens only in the main process.
     */
    ScreenOnReceiver screenOnReceiver;
    ScreenOffReceiver screenOffReceiver;

    BatteryInfoReceiver batteryInfoReceiver;
    ConfigChangeReceiver configChangeReceiver;
    WifiStateReceiver wifiStateReceiver;

    UserPresentReceiver userPresentReceiver;
    AppInstallReceiver appInstallReceiver;
    TimeChangeReceiver timeChangeReceiver;

    CommandReceiver commandReceiver;

    @Override
    public void onEventDispatched(int eventMsg, Object data) {
        initAccountServices();
    }

    /**
     * Enforces a lower bound of 0.7 on the stored pet scale and leaves larger values alone. A
     * stored 0.5 becomes 0.7, a stored 0.9 is untouched, and a missing key reads as 1.0 and is not
     * written.
     */
    void clampPetScale() {
        Context context = getApplicationContext();
        float scale = PrefUtil.getConfigFloat(context, "setting.home.pet.scale", 1.0f);
        if (scale < 0.7f) {
            PrefUtil.setConfigFloat(context, "setting.home.pet.scale", 0.7f);
        }
    }

    /**
     * Notification channels exist only from Android O (API 26). Creating a channel again with an
     * existing id does not duplicate it, so running this on every start is harmless.
     */
    void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // If the system notification service is unavailable, no channels are created.
            if (nm == null)
                return;

            // channel 1; Default
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    getString(R.string.channel_name_default),
                    NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);

            // channel 2; QuickMenu
            channel = new NotificationChannel(
                    getString(R.string.quickmenu_notification_channel_id),
                    getString(R.string.channel_name_quickmenu),
                    NotificationManager.IMPORTANCE_MIN);
            // The quick-menu channel uses IMPORTANCE_MIN, so its notifications make no sound and
            // are shown minimized in the shade. The default channel uses normal importance.
            nm.createNotificationChannel(channel);
        }
    }
}
