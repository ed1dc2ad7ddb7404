/*
 * Receives push payloads delivered as Intent extras, filters them, and turns them into system
 * notifications, a launcher badge count, analytics events and profile updates.
 * newProcessPushNotiMessage is the entry point: it runs a chain of checks in a fixed order
 * (account, duplicate pid, stype, receiver, target, blocked sender, deferred local time, type) and
 * returns at the first one that rejects the push. Pushes that pass the checks are dispatched on
 * their "type" extra, and most then reach notificationWithText. The static lastPushId and
 * badgeCount are shared by every instance, so duplicate detection and notification loudness hold
 * across the whole process.
 */
package com.qualavik.mylittlepet.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AppUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.profile.MPUserActionData;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.PetAlarmManager;
import com.qualavik.mylittlepet.global.VisitingPetManager;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.ui.home.OnScreenNotiView;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.firebase.analytics.FirebaseAnalytics;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * PushNotiManager : 구글 PushNoti 메시지를 처리한다.
 */

public class PushNotiManager {
    final int flag = 1;

    /**
     * Posts one notification and picks how loud it is from the unseen badge count. notiKey is the
     * hash of the decimal string of notiId and serves as both the PendingIntent request code and
     * the notification id, so a later push with the same notiId replaces the earlier one.
     */
    public static void notificationWithText(Context context, String title, String message,
                                            int iconId, Intent intent, int notiId, boolean highPriority, PendingIntent pendingIntent) {
        // Example: notiId 10003 gives "10003".hashCode(), so the same level always maps to the
        // same key.
        int notiKey = ("" + notiId).hashCode();

        // The caller's PendingIntent wins; one is built from intent only when none was given, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same key.
        if( pendingIntent == null )
            pendingIntent = PendingIntent.getActivity(context, notiKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Full alerting (setDefaults(-1) is DEFAULT_ALL, plus the default sound) applies to
        // high-priority pushes, to the first two unseen pushes, or while an important screen is
        // showing. badgeCount is already raised by the caller before this runs, so the third
        // unseen push sees 3 and takes the quieter branch.
        if ( highPriority || badgeCount < 3 || AppInfo.getInstance().isImportantActivityResumed() ) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                    .setDefaults(-1)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(iconId).setTicker( title )
                    .setContentTitle(title).setContentText(message).setWhen(System.currentTimeMillis())
                    .setAutoCancel(true).setContentIntent(pendingIntent);

            // Get an instance of the NotificationManager service
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            // Build the notification and issues it with notification manager.
            notificationManager.notify(notiKey, builder.build());
        } else {
            // Quiet branch with no sound: lights only, plus vibration while badgeCount is 3 or 4.
            // Example: badgeCount 4 gives lights and vibrate; badgeCount 5 gives lights alone.
            int defaults = NotificationCompat.DEFAULT_LIGHTS;
            if( badgeCount < 5 )
                defaults = defaults | NotificationCompat.DEFAULT_VIBRATE;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                    .setDefaults(defaults)
                    .setSmallIcon(iconId).setTicker( title )
                    .setContentTitle(title).setContentText(message).setWhen(System.currentTimeMillis())
                    .setAutoCancel(true).setContentIntent(pendingIntent);


            // Get an instance of the NotificationManager service
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            // Build the notification and issues it with notification manager.
            notificationManager.notify(notiKey, builder.build());
        }
    }

    /**
     * Stored at construction, but newProcessPushNotiMessage takes its own context parameter, which
     * hides this field inside that method.
     */
    private final Context context;

    /**
     * Pid of the most recent push, kept static so repeated deliveries are caught even across
     * instances. It is overwritten with each push that gets past the account check, null pids
     * included.
     */
    static String lastPushId;
    /**
     * Count of pushes that arrived while no important activity was resumed. It is changed only
     * through setBadgeCount and read by notificationWithText to choose how loud to be.
     */
    static int badgeCount;

    /**
     * Elapsed-realtime timestamp of the last call, used to detect pushes arriving within one
     * second of each other.
     */
    long lastPushTime;

    public PushNotiManager(Context context) {
        this.context = context;
    }

    /**
     * Handles pushes that carry an "stype" extra instead of a normal type. Only "conversion" does
     * anything; any other stype is accepted and ignored.
     */
    void handleStypeMessage(String stype, final Intent intent) {
        String receiver = intent.getStringExtra("receiver");
        // This check uses exact equality with the member uid, unlike the containment check in the
        // main path. An empty or missing receiver lets the push through.
        if ( !TextUtil.isEmpty(receiver) && !receiver.equals(MyProfile.getInstance().getMemberUid()) )
            return;

        if (stype.equals("conversion")) {
            // The Intent travels as the command's data and is read back in the callback, so the
            // work runs after DelayedCommand(1) completes rather than inline.
            DelayedCommand dcmd = new DelayedCommand(1);
            dcmd.setData(intent);
            dcmd.setOnCommandResult( new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    Intent intent = (Intent) command.getData();
                    String id = intent.getStringExtra("conversionId");
                    String label = intent.getStringExtra("conversionLabel");
                    String value = intent.getStringExtra("amount");
                    // The conversion is reported first and does not depend on fbEvent; the ad
                    // trackers below run only when fbEvent is present.
                    AppInfo.getInstance().sendConversionInfo(id, label, value);

                    String eventName = intent.getStringExtra("fbEvent");
                    if( eventName != null ) {
                        // A missing or non-numeric amount leaves dval at 0, and that 0 is then
                        // sent to every tracker below.
                        double dval = 0;
                        try {
                            dval = Double.valueOf(value);
                        } catch (Throwable e) {
                        }
                        // Each tracker sits in its own try block, so a failure in Facebook logging
                        // does not stop the Google Analytics or Firebase calls.
                        try {
                            AppEventsLogger logger = AppEventsLogger.newLogger(AppInfo.getInstance().getContext());
                            logger.logEvent(eventName, dval);
                            Bundle wish = new Bundle();
                            wish.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
                            wish.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "ad");
                            wish.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "KRW");
                            // The wishlist event reports five times the amount. Example: amount
                            // "100" is logged as 100 under eventName and as 500 for the wishlist
                            // event.
                            AppEventsLogger.newLogger(AppInfo.getInstance().getContext()).logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST, dval*5, wish);
                        } catch (Throwable e) {
                        }
                        if( "ad_cookie".equals(eventName) ) {
                            // 구글 Analytics 과금 추적
                            try {
                                // An explicit "revenue" extra overrides the derived amount.
                                // Example: amount "100" with no revenue gives 500.0, while revenue
                                // "300" gives 300.0.
                                String revenue = intent.getStringExtra("revenue");
                                if( revenue == null )
                                    sendAdPurchaseTracking( dval * 5 );
                                else
                                    sendAdPurchaseTracking( Double.valueOf(revenue) );
                            } catch (Throwable e) {
                            }
                        }

                        // Firebase 로 이벤트 트래킹
                        try {
                            Bundle bundle = new Bundle();
                            // Firebase receives the raw amount under the same event name, with the
                            // currency fixed to KRW.
                            bundle.putDouble(FirebaseAnalytics.Param.VALUE, dval*1);
                            bundle.putString(FirebaseAnalytics.Param.CURRENCY, "KRW");
                            FirebaseAnalytics fba = FirebaseAnalytics.getInstance(AppInfo.getInstance().getContext());
                            fba.logEvent(eventName, bundle);
                        } catch (Throwable e) {
                        }
                    }
                }
            });
            dcmd.execute();

        }
    }

    /**
     * Sends one purchase transaction as a screen-view hit with a single product of quantity 1
     * priced at cashKR.
     */
    void sendAdPurchaseTracking( double cashKR ) {
        // The member uid followed by the current millis gives each call its own transaction id, so
        // two reports for the same member are not merged.
        String transId = MyProfile.getInstance().getMemberUid() + System.currentTimeMillis();
        // Production tracking : transaction : 광고
        Double cookieRatio = 0.1;
        // Tax is set to 10% of revenue. Example: cashKR 500.0 gives tax 50.0 and shipping 0.0.
        Double tax = cashKR * cookieRatio;
        Double shipping = 0.0;
        String affiliation = "AdNetwork";
        Product product = new Product().setId("ad_cookie").setName("cookie").setPrice(cashKR).setQuantity(1);
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE).setTransactionId(transId)
                .setTransactionAffiliation(affiliation).setTransactionRevenue(cashKR).setTransactionTax(tax)
                .setTransactionShipping(shipping);

        // The "&cu" parameter sets the hit currency to KRW, to match the other trackers in this
        // class.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .set("&cu", "KRW")
                .setProductAction(productAction);

        Tracker gaTracker = AppInfo.getInstance().getTracker(AppInfo.TrackerName.APP_TRACKER);
        gaTracker.setScreenName("광고수행");
        gaTracker.send(builder.build());
    }

    // 같은 pid 의 push 는 중복으로 보고 무시한다
    public void newProcessPushNotiMessage( Context context, Intent intent, PendingIntent pendingIntent) {

        // elapsedRealtime is used because it does not jump when the wall clock is changed, so the
        // one-second burst check stays reliable.
        long curTime = SystemClock.elapsedRealtime();
        // Only pushes without a caller PendingIntent are considered for the repost. The re-run
        // comes back through this method with a null PendingIntent and the application context.
        if( pendingIntent == null && curTime - lastPushTime < 1000 ) {
            DelayedCommand repost = new DelayedCommand( 1000 );
            repost.setData(intent);
            repost.setOnCommandResult( new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    Intent intent = (Intent) command.getData();
                    Context context = AppInfo.getInstance().getContext();
                    newProcessPushNotiMessage(context, intent, null);
                }
            });
            repost.execute();
        }
        // The timestamp is updated before any filtering, so even a push that is later rejected
        // counts as the last arrival.
        lastPushTime = curTime;

        // The notification id comes from "level" offset by 10000. Example: level "3" gives 10003;
        // a missing or non-numeric level keeps 10001.
        int notiId = 10001;
        String level = intent.getStringExtra("level");
        if (level != null) {
            try {
                notiId = Integer.valueOf(level) + 10000;
            }
            catch (Throwable e) { }
        }
        // Nothing is processed before sign-in, and lastPushId is left unchanged in that case.
        if ( !MyProfile.getInstance().hasAccount() ) {
            if ( Logger.canLog ) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Notification Ignored : No Account");
            }
            return;
        }

        String pid = intent.getStringExtra("pid");
        // A push whose non-empty pid matches the previous one is dropped. The previous pid is then
        // overwritten even when this pid is empty, so an empty pid clears the duplicate guard.
        if ( !TextUtil.isEmpty(pid) ) {
            if ( pid.equals(lastPushId) )
                return;
        }
        lastPushId = pid;

        String stype = intent.getStringExtra("stype");
        // A push with stype goes to handleStypeMessage and never reaches the type handling, the
        // badge or the notification below.
        if ( !TextUtil.isEmpty(stype) ) {
            handleStypeMessage(stype, intent);
            return;
        }

        // Invalid Receiver Filter
        String receiver = intent.getStringExtra("receiver");
        // The receiver may hold more than the member's own uid; the push passes only when
        // TextUtil.containsString finds the member uid in it.
        if( receiver != null && !TextUtil.containsString(receiver, MyProfile.getInstance().getMemberUid(), 0)) {
            if ( Logger.canLog ) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Notification Invalid Receiver : " + receiver);
            }
            return;
        }

        // Invalid Target Filter
        String target = intent.getStringExtra("memberUid");
        // Target has to match the member uid exactly; when it is absent the push is not filtered
        // here.
        if( target != null && !target.equals(MyProfile.getInstance().getMemberUid())) {
            if ( Logger.canLog ) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Notification Invalid Target : " + target);
            }
            return;
        }

        // Blocked User Filter
        String friendUid = intent.getStringExtra("friendUid");
        if( friendUid != null && MyProfile.getBlockUser().isBlockedUser(friendUid) ) {
            if( Logger.canLog ) {
                Logger.writeLog( Logger.TAG_LIFECYCLE, "Message From BlockedUser : " + friendUid);
            }
            return;
        }

        // Deferred Notification Process
        String localTime = intent.getStringExtra("localTime");
        // A future localTime defers the whole push: PetAlarmManager stores the intent with that
        // time and nothing else happens now. A value that parses to 0 or lies in the past is
        // handled at once.
        if( localTime != null ) {
            long localTimeL = TimeUtil.parseLocalTime(localTime);
            long now = System.currentTimeMillis();
            if (localTimeL != 0 && localTimeL > now) {
                PetAlarmManager.getInstance().reservePushNoti(intent, localTimeL);
                return;
            }
        }

        String type = intent.getStringExtra("type");
        if ( type == null ) {
            if ( Logger.canLog ) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Notification Ignored : No Data");
            }
            return;
        }

        // FB and FR are only logged and produce no notification or state change.
        if ("FB".equals(type) || "FR".equals(type)) {
            if ( Logger.canLog ) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Notification Deprecated : " + type);
            }
        }
        else if ("LO".equals(type)) {
            // LO and LF switch logging on or off: the switch is saved in preferences, Logger is
            // re-initialised, and a normal-priority notification carries the push message.
            PrefUtil.setConfigBool(context, "Logger_OnOff", true);
            Logger.init(AppInfo.getInstance().getContext(), true);
            String msg = intent.getStringExtra("message");
            Intent exec = MainActivity.getIntentFromNoti(context, null);
            notificationWithText(context, context.getResources().getString(R.string.app_name), msg, R.mipmap.white_cat_noti, exec, notiId, false, pendingIntent);
        }
        else if ("LF".equals(type)) {
            PrefUtil.setConfigBool(context, "Logger_OnOff", false);
            Logger.init(AppInfo.getInstance().getContext(), false);
            String msg = intent.getStringExtra("message");
            Intent exec = MainActivity.getIntentFromNoti(context, null);
            notificationWithText(context, context.getResources().getString(R.string.app_name), msg, R.mipmap.white_cat_noti, exec, notiId, false, pendingIntent);
        }
        else {
            // Every remaining type builds its message with placeholders filled in and an activity
            // intent built from the push extras.
            String message = getNotiMessageFromIntent(context, intent);
            Intent exec = MainActivity.getIntentFromNoti(context, intent);

            // With isBalloon "Y", the activity intent is saved on the user action data in addition
            // to any system notification.
            if ("Y".equals(intent.getStringExtra("isBalloon"))) {
                MPUserActionData userActionData = MyProfile.getUserActionData();
                userActionData.setLastNotiIntent(exec, true);
            }

            // A notification is shown unless isNotification is exactly "N", so a missing flag
            // means show.
            boolean showNotification = !"N".equals(intent.getStringExtra("isNotification"));
            boolean isGroupChat = "GC".equals(type);
            boolean isCommentType = "CR".equals(type) || "CL".equals(type) || "CM".equals(type);
            boolean isCwMessage = "CW".equals(type);
            boolean isSC = "SC".equals(type);
            boolean isWaitCount = "FQ".equals(type) || "BQ".equals(type);
            boolean isMR = "MR".equals(type);
            // These five types always use full alerting, whatever the badge count.
            boolean isHighPriority = "NT".equals(type) || "ZZ".equals(type) || "YY".equals(type) || "FN".equals(type) || "FD".equals(type);

            // Comment and CW pushes are checked again here against the blocked list.
            if( (isCommentType || isCwMessage ) && MyProfile.getBlockUser().isBlockedUser(friendUid))
                return;

            // Badges count only while no important activity is resumed, and the count is raised
            // before notificationWithText reads it.
            if( !AppInfo.getInstance().isImportantActivityResumed() ) // 중요한 Activity 가 활성화되어 있지 않으면 뱃지카운트를 증가시킨다
                setBadgeCount(badgeCount + 1);

            // Every setting defaults to "1", so each notification category stays on until the user
            // stores another value.
            boolean useStatusNoti = "1".equals(PrefUtil.getConfigString(context, "setting.noti.use_status_noti", "1"));
            boolean commentNotiUse = "1".equals(PrefUtil.getConfigString(context, "setting.noti.comment.noti", "1"));
            boolean commentPetCafeNoti = "1".equals(PrefUtil.getConfigString(context, "setting.noti.petcafe.comment", "1"));
            boolean statusNotiPetCafe = "1".equals(PrefUtil.getConfigString(context, "setting.noti.petcafe.friend", "1"));

            String regTimeStr = intent.getStringExtra("regDate");
            // regDate is in seconds and is scaled to milliseconds. Example: "1600000000" gives
            // 1600000000000. Without regDate the current time is used, and a non-numeric value
            // makes Long.valueOf throw NumberFormatException.
            long recentUpdateTime = (regTimeStr != null )? Long.valueOf(regTimeStr) * 1000L : System.currentTimeMillis();
            if( isGroupChat ) {
                MPUserActionData userActionData = MyProfile.getUserActionData();
                userActionData.setRecentLog(recentUpdateTime, intent.getStringExtra("comment"));
            }

            if( isCommentType || isCwMessage ) {
                MPUserActionData userActionData = MyProfile.getUserActionData();
                userActionData.setHasPetCafeNoti(true);
            }

            if ( isWaitCount ) {
                MyProfile.getProfile().addWaitCount();
            }

            // Each category is governed by one setting: GC by the comment setting, CR/CL/CM by the
            // pet-cafe comment setting, CW by the pet-cafe friend setting, and every other type by
            // the general status setting.
            if( showNotification ) {
                if (isGroupChat) {
                    if (commentNotiUse) {
                        String title = context.getResources().getString(R.string.app_name);
                        notificationWithText(context, title, message, R.mipmap.white_cat_noti, exec, notiId, isHighPriority, pendingIntent);
                    }
                } else if( isCommentType ) {
                    if( commentPetCafeNoti ) {
                        String title = context.getResources().getString(R.string.app_name);
                        notificationWithText(context, title, message, R.mipmap.white_cat_noti, exec, notiId, isHighPriority, pendingIntent);
                    }
                } else if( isCwMessage ) {
                    if( statusNotiPetCafe ) {
                        String title = context.getResources().getString(R.string.app_name);
                        notificationWithText(context, title, message, R.mipmap.white_cat_noti, exec, notiId, isHighPriority, pendingIntent);
                    }
                }
                else {
                    if( useStatusNoti ) {
                        String title = context.getResources().getString(R.string.app_name);
                        notificationWithText(context, title, message, R.mipmap.white_cat_noti, exec, notiId, isHighPriority, pendingIntent);
                    }
                }
            }

            // The recent-feed date moves only for visible pushes that are not TG, GC or SC. SG, DG
            // and FG are marked as feed files.
            if ( !"TG".equals(type) && !isGroupChat && !isSC && showNotification ) {
                boolean isFeedFile = "SG".equals(type) || "DG".equals(type) || "FG".equals(type);

                MPUserActionData userActionData = MyProfile.getUserActionData();
                userActionData.updateRecentFeedDate(recentUpdateTime, isFeedFile);
            }

            // XX, FC and SC build a VisitingPetInfo from the intent extras and register it as a
            // visiting pet.
            if ( "XX".equals(type) || "FC".equals(type) || "SC".equals(type) ) {
                if( Logger.canLog ) {
                    Logger.writeLog( Logger.TAG_LIFECYCLE, "Arrival of Friend's Pet" );
                }
                VisitingPetInfo petInfo = new VisitingPetInfo(intent);
                VisitingPetManager.getInstance().addVisitedPet(petInfo);

            }

            // Event 82 is sent with the type string for every push that reaches this branch,
            // whether or not a notification was shown.
            EventDispatcher.getInstance().dispatchEvent(82, type);

            String refresh = intent.getStringExtra("refresh");
            // HR always refreshes user data, and any other type refreshes it when refresh is "Y".
            if ( "HR".equals(type) || "Y".equals(refresh) ) {
                refreshUserData();
            }

            if ( isMR ) {
                // The on-screen message is shown with the application context rather than the
                // receiver's context, and event 99 follows it.
                Context actualContext = AppInfo.getInstance().getContext();
                OnScreenNotiView.showNotiMessage(actualContext, message);
                EventDispatcher.getInstance().dispatchEvent(99, null);
            }
        }
    }

    /**
     * Builds the display text by replacing the [[FRIEND_UID]], [[MEMBER_UID]], [[PET_NAME]] and
     * [[PET_ID]] tokens in "message". Each replacement is skipped when its value or the message is
     * null.
     */
    public static String getNotiMessageFromIntent(Context context, Intent intent) {
        // The pet label defaults to the generic pet string and is replaced by the resource's name
        // only when that resource loads.
        String petId = Constants.getResString(R.string.common_ui_pet);
        String petIdStr = intent.getStringExtra("petId");
        boolean needUpdateRes = false;
        if ( !TextUtil.isEmpty(petIdStr) ) {
            ObjResource petRes = ObjResManager.getInstance().loadObjResource(context, "pet", petIdStr);
            // When the pet resource is missing, the intent is marked with needUpdate "1" and an
            // update notice is appended to the message. Callers see the change on the intent they
            // passed in.
            if (petRes == null) {
                needUpdateRes = true;
                intent.putExtra("needUpdate", "1");
            } else
                petId = petRes.getObjInfo().getName();
        }

        String petName = intent.getStringExtra("petName");
        String message = intent.getStringExtra("message");
        String friendUid = AppConfig.getFriendName(intent);
        String memberUid = MyProfile.getProfile().getNickname(false);

        // Example: "[[FRIEND_UID]] fed [[PET_NAME]]" with friend name X and petName Y gives "X fed
        // Y".
        if( friendUid != null && message != null )
            message = message.replace("[[FRIEND_UID]]", friendUid);
        if( memberUid != null && message != null )
            message = message.replace("[[MEMBER_UID]]", memberUid);
        if( petName != null && message != null )
            message = message.replace("[[PET_NAME]]", petName);
        if( petId != null && message != null )
            message = message.replace("[[PET_ID]]", petId);

        if (needUpdateRes)
            message += Constants.getResString(R.string.etc_alert_error_need_res_update);

        return message;
    }

    /**
     * The key includes the app version, so a stored value under it starts fresh after each update.
     * Example: version "2.1" gives "lastGCMDate.2.1".
     */
    public static String getLastGCMDateKey() {
        String key = "lastGCMDate." + AppUtil.getAppVersion(AppInfo.getInstance().getContext());
        return key;
    }

    /**
     * Registers the device token with the server, but only when the member has an account and the
     * token is non-empty.
     */
    public static void sendGCMToken() {
        if( !MyProfile.getInstance().hasAccount())
            return;
        String token = AppInfo.getInstance().getDeviceToken();
        if( TextUtil.isEmpty( token ) )
            return;

        JSONCommand sendGCMCommand = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("SetPushToken"));
        sendGCMCommand.setData(token);
        sendGCMCommand.addPostBodyVariable("token", token);
        // tokenNo is the token's hashCode as a decimal string, the same number stored locally once
        // the request succeeds.
        sendGCMCommand.addPostBodyVariable("tokenNo", "" + token.hashCode());
        sendGCMCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if( command.getErrorCode() == 0 ) {
                    // On success, the stored number is the hash of the token that was sent.
                    MyProfile.getProfile().updateTokenNo(((String) command.getData()).hashCode());
                }
            }
        });
        sendGCMCommand.execute();
    }

    /**
     * Reloads user data from the server, leaving out the notice list, and applies it to the
     * profile.
     */
    void refreshUserData() {
        JSONCommand command = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("GetUserData"));
        MyProfile.getInstance().addUserDataSerial(command, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST, true);
        command.setOnCommandResult( new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                JSONCommand jcmd = (JSONCommand) command;

                // Heart is read before and after setLoginData, and event 48 is dispatched only
                // when the value changed.
                long oldHeart = MyProfile.getProfile().getHeart();
                MyProfile.getInstance().setLoginData(jcmd.getBody(), false);
                long heart = MyProfile.getProfile().getHeart();
                if( oldHeart != heart )
                    EventDispatcher.getInstance().dispatchEvent(48, null);
            }
        });
        command.execute();
    }

    /**
     * Stores the count first, so badgeCount stays correct for notificationWithText even when the
     * launcher call fails.
     */
    public static void setBadgeCount( int count ) {
        PushNotiManager.badgeCount = count;
        try {
            // Launcher badge support differs between devices; any Throwable here is only printed,
            // so a failed badge update never stops push handling.
            ShortcutBadger.applyCount(AppInfo.getInstance().getContext(), count);
        } catch (Throwable e ) {
            e.printStackTrace();
        }
    }
}
