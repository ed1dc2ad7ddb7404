/*
 * Collects static Android helpers for permissions, installed apps, outgoing intents, AES string
 * encryption, hashing, device checks and foreground-app detection. String encryption runs through
 * encryptAESString or decryptAESString, then getKeyBytes, then encryptAES or decryptAES, with hex
 * conversion on both ends; the key is created once and kept in preferences as hex. Foreground
 * detection starts at getForegroundAppPackagename, which picks usage events or the task list by
 * API level. The detection methods share static caches (system services, last event time, a query
 * backoff counter, the last foreground package), so calls on different threads see and change the
 * same state.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.qualavik.mylittlepet.commands.GetLauncherListCommand;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppUtil {
    /**
     * Before API 23 the overlay permission is granted at install time, so only newer versions need
     * the runtime check.
     */
    public static boolean checkCanDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return Settings.canDrawOverlays(context);
    }

    /**
     * Gives the same answer as checkCanDrawOverlays by the same logic.
     */
    public static boolean checkHasSystemAlertPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return Settings.canDrawOverlays(context);
    }

    public static String getAppVersion(Context context) {
        // Stays "1.0" when the package lookup throws.
        String version = "1.0";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {

        }

        return version;
    }

    /**
     * The lookup throws NameNotFoundException for an unknown package, which maps to false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (appInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    /* 이메일 보내기 */
    public static boolean sendEmail(Context context, String emailAddress, String title, String content) {
        Intent email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle mail.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        email.putExtra(Intent.EXTRA_SUBJECT, title);
        email.putExtra(Intent.EXTRA_TEXT, content);

        // Returns true once the chooser starts, not when a mail is actually sent; with no matching
        // activity it shows a toast and returns false.
        try {
            context.startActivity(Intent.createChooser(email, "이메일 보내기"));

            return true;
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "이메일 클라이언트가 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();

            return false;
        }
    }

    /**
     * Returns null on any failure, including a key that is not 16, 24 or 32 bytes. The output is a
     * random 16-byte IV, then the cipher text, which PKCS5 padding rounds up to the next 16-byte
     * block: 5 bytes become 32, and 16 bytes become 48.
     */
    public static byte[] encryptAES(byte[] key, byte[] message) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            int blockSize = cipher.getBlockSize();
            byte[] iv = new byte[blockSize];
            new SecureRandom().nextBytes(iv);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // decryptAES reads the IV back from the first block.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);

            byte[] encryptedMsg = cipher.doFinal(message);
            // copyOf pads the IV out to the full output length, and the cipher text is then
            // written after the first block.
            byte[] ivAndMsg = Arrays.copyOf(iv, blockSize + encryptedMsg.length);
            System.arraycopy(encryptedMsg, 0, ivAndMsg, blockSize, encryptedMsg.length);

            return ivAndMsg;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Expects the layout made by encryptAES: the first block is the IV and the rest is cipher
     * text. Input shorter than one block, a wrong key or bad padding throws inside the try, so the
     * method returns null.
     */
    public static byte[] decryptAES(byte[] key, byte[] encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            int blockSize = cipher.getBlockSize();
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(encrypted, 0, blockSize);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);

            byte[] decrypted = cipher.doFinal(encrypted, blockSize, encrypted.length - blockSize);

            return decrypted;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null or empty input returns "" without touching the key. Any failure also yields "". Each
     * output byte becomes two hex chars, so a 5-byte message gives 64 chars.
     */
    public static String encryptAESString(Context context, String message) {
        if (message == null || message.length() == 0) return "";

        String encryptedHex = "";

        try {
            byte[] keyBytes = getKeyBytes(context);
            byte[] messageBytes = message.getBytes("utf-8");

            byte[] encryptedBytes = encryptAES(keyBytes, messageBytes);

            encryptedHex = bytesToHex(encryptedBytes);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return encryptedHex;
    }

    @SuppressLint("TrulyRandom")
    public static byte[] getKeyBytes(Context context) {
        String savedKey = PrefUtil.getStrValue(context,"MonsterHunterK", null);
        byte[] keyBytes = null;

        if (savedKey == null) {
            try {
                KeyGenerator keygen = KeyGenerator.getInstance("AES");
                SecureRandom sr = new SecureRandom();
                keygen.init(128, sr);

                SecretKey secretkey = keygen.generateKey();
                keyBytes = secretkey.getEncoded();

                PrefUtil.setStrValue(context,"MonsterHunterK", bytesToHex(keyBytes));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } else {
            keyBytes = hexToBytes(savedKey);
        }

        return keyBytes;
    }

    /**
     * Reads exactly two chars as a hex byte, high digit first, and accepts only 0-9 and lowercase
     * a-f, the form bytesToHex writes. Example: "3f" gives 16*3 + 15 = 63.
     */
    private static int parseHexPair(String str) {
        int i1 = str.charAt(0);
        int i2 = str.charAt(1);
        if (i1 >= '0' && i1 <= '9')
            i1 = (16 * (i1 - '0'));
        else
            i1 = (16 * (i1 - 'a' + 10));

        if (i2 >= '0' && i2 <= '9')
            i2 = (i2 - '0');
        else
            i2 = (i2 - 'a' + 10);

        return (i1 + i2);
    }

    /**
     * Mirror of encryptAESString: null or empty input gives "" before the key is read. A null
     * result from decryptAES makes the String constructor throw, which is caught, so any failure
     * also yields "".
     */
    public static String decryptAESString(Context context, String hex) {
        if (hex == null || hex.length() == 0) return "";

        String decryptedMessage = "";

        try {
            byte[] encryptedBytes = hexToBytes(hex);
            byte[] keyBytes = getKeyBytes(context);

            byte[] decryptedBytes = decryptAES(keyBytes, encryptedBytes);

            decryptedMessage = new String(decryptedBytes, "utf-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return decryptedMessage;
    }

    /**
     * Each pair of chars becomes one byte, so an odd trailing char is ignored. Example: "3f0a"
     * gives {63, 10}; "ff" gives 255, which the cast stores as -1.
     */
    static byte[] hexToBytes(String str) {
        int len = str.length() / 2;
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            buffer[i] = (byte) parseHexPair(str.substring(i * 2, i * 2 + 2));
        }
        return buffer;
    }

    static String bytesToHex(byte[] data) {
        int len = data.length;
        StringBuffer sb = new StringBuffer(len * 2);
        for (int i = 0; i < len; i++) {
            // Masking turns a negative byte into 0..255, so -1 prints as "ff" rather than a
            // sign-extended value.
            int intVal = data[i] & 0xff;
            if (intVal < 0x10) {
                // if less than 16, then it's gonna be displayed as one hex
                // digit only, but we'd like to always display 2, so pre-
                // pend a "0"
                sb.append("0");
            }
            sb.append(Integer.toHexString(intVal));
        }

        return sb.toString();
    }

    /**
     * Timestamp of the last usage event read; queries restart from just before it, and 0 means
     * look back one hour.
     */
    static long lastUsageEventTime;
    /**
     * Set once the usage stats service cannot be obtained; after that every call takes the task
     * API path.
     */
    static boolean usageStatsUnavailable;
    static ActivityManager activityManager;
    static UsageStatsManager usageStatsManager;
    /**
     * A single event object reused as the buffer for getNextEvent on every query.
     */
    static UsageEvents.Event usageEvent;
    static PackageManager packageManager;
    static String launcherPackageName;
    /**
     * Time until which launcherPackageName is reused, in the same clock as the callers' now value.
     */
    static long launcherCacheExpiry;
    static boolean usageEventsQueried;
    /**
     * Counts the calls left before an empty usage query may be retried.
     */
    static long usageQueryBackoff;
    /**
     * Last package seen moving to the foreground; it keeps its value when a query holds no
     * foreground event.
     */
    static String foregroundPackageName = "UK";
    static KeyguardManager keyguardManager;

    /**
     * Scans the running processes in order and returns the first name with a matching pid, or ""
     * if none matches.
     */
    public static String getProcessNameByPID(Context context, int pid) {
        if (activityManager == null) activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();

        for (int i = 0; i < pids.size(); i++) {
            if (pids.get(i).pid == pid) {
                return pids.get(i).processName;
            }
        }

        return "";
    }

    /**
     * The caller passes now, so one timestamp drives both the usage query window and the launcher
     * cache.
     */
    public static String getForegroundAppPackagename(Context context, long now) {
        if (activityManager == null) activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getForegroundAppPackageNameByAppUsage(context, now);
        } else {
            return getForegroundPackageNameByTaskAPI(context);
        }
    }

    /**
     * Relies on activityManager being set already, which every public entry point here does first.
     * When the package installer is on top, its top activity is reported; otherwise the task's
     * base activity package is used, and "UK" is returned when no task or package is found.
     */
    public static String getForegroundPackageNameByTaskAPI(Context context) {
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

        if (taskInfo != null && taskInfo.size() != 0) {
            ActivityManager.RunningTaskInfo firstInfo = taskInfo.get(0);

            if (firstInfo.topActivity != null && "com.android.packageinstaller".equals(firstInfo.topActivity.getPackageName())) {
                return firstInfo.topActivity.getPackageName();
            }

            if (firstInfo.baseActivity == null) return "UK";

            String packageName = firstInfo.baseActivity.getPackageName();
            if (packageName == null) return "UK";

            return packageName;
        }
        else {
            return "UK";
        }
    }

    public static boolean isLauncherComponent(Context context, String packageName, long now) {
        // These three markers always count as launchers. A non-null launcherMap from
        // GetLauncherListCommand then decides alone; only without it is the default home activity
        // resolved.
        if ("KG".equals(packageName) || "UK".equals(packageName) || "PM".equals(packageName)) return true;

        if (GetLauncherListCommand.launcherMap != null) {
            return GetLauncherListCommand.launcherMap.containsKey(packageName);
        }

        if (launcherPackageName == null || now > launcherCacheExpiry) {
            if (packageManager == null) packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo list = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            launcherPackageName = list.activityInfo.packageName;
            // Example: a lookup at now = 10000 sets expiry 15000; a call at 15000 reuses the name
            // and one at 15001 resolves again.
            launcherCacheExpiry = now + 5000; // cached for 5s
        }
        return packageName.equals(launcherPackageName);
    }

    static Field processStateField;

    public static String getLollipopForegroundAppPackageName(Context context) {
        if (activityManager == null) activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        try {
            // The field is looked up by reflection once and cached in processStateField for later
            // calls.
            if (processStateField == null) processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                // A process qualifies only when all three tests pass; the first one wins. An empty
                // package list stops the scan, and that, no match, or any exception gives "UK".
                if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        info.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN &&
                        processStateField.getInt(info) == 2) {
                    if (info.pkgList == null || info.pkgList.length <= 0) {
                        break;
                    }
                    return info.pkgList[0];
                }
            }
        } catch (Throwable e) {
        }

        return "UK";
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getForegroundAppPackageNameByAppUsage(Context context, long now) {
        // Each path that gives up on usage events returns the task API result instead.
        if (usageStatsUnavailable) {
            return getForegroundPackageNameByTaskAPI(context);
        }
        if (usageStatsManager == null) {
            try {
                usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            } catch (Throwable e) {
            }
            if (usageStatsManager == null) {
                usageStatsUnavailable = true;
                return getForegroundPackageNameByTaskAPI(context);
            }
            usageEvent = new UsageEvents.Event();
        }
        // after an empty query, fall back to the task API for a few calls before querying again
        if (usageEventsQueried || usageQueryBackoff <= 0) {
            usageQueryBackoff = 3;

            // Starting 1 ms before the last seen event reads that event again, so
            // foregroundPackageName is refreshed even if nothing newer happened. With no earlier
            // event the window is the last 3600000 ms, one hour.
            long begin = lastUsageEventTime == 0 ? (now - 3600000): lastUsageEventTime - 1;

            UsageEvents usageEvents = usageStatsManager.queryEvents(begin, now);
            if (usageEvents.hasNextEvent()) {
                // Events come in time order, so the last MOVE_TO_FOREGROUND in the window wins and
                // lastUsageEventTime ends at the newest timestamp.
                while (usageEvents.getNextEvent(usageEvent)) {
                    if (usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        foregroundPackageName = usageEvent.getPackageName();
                    }
                    lastUsageEventTime = usageEvent.getTimeStamp();
                }
                usageEventsQueried = true;
                return foregroundPackageName;
            } else if (lastUsageEventTime > 0) {
                lastUsageEventTime = 0;
                usageQueryBackoff = 0;
                return getForegroundAppPackageNameByAppUsage(context, now);
            }
        }
        // Trace after an empty query: backoff is set to 3 and then drops to 2 here. The next two
        // calls skip the query (2 to 1, then 1 to 0), and the call after that queries again.
        usageEventsQueried = false;
        usageQueryBackoff--;
        return getForegroundPackageNameByTaskAPI(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean checkUsageStatOn(Context context) {
        boolean granted = false;
        int mode;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);

                if (mode == AppOpsManager.MODE_DEFAULT) {
                    granted = (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
                    if (granted) {
                        return true;
                    }
                }
                else {
                    granted = (mode == AppOpsManager.MODE_ALLOWED);
                    return granted;
                }
            }
        }
        catch (Throwable e) {
        }

        return false;
    }

    static PowerManager powerManager;

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isScreenOn(Context context) {
        if (powerManager == null) powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // isInteractive exists from API 20; older versions use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            return powerManager.isInteractive();
        }else{
            return powerManager.isScreenOn();
        }
    }

    public static boolean isKeyguardOn(Context context) {
        if (keyguardManager == null) keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Compares the top task's top activity class name against this app's package name as a
     * substring.
     */
    public static boolean isAppRunning(Context context) {
        if (activityManager == null) activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        if (componentInfo.getClassName().contains(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static boolean executeUrl(Context context, String url) {
        return executeUrl(context, url, true);
    }

    public static boolean executeUrl(Context context, String url, boolean newTask) {
        if (url == null) return false;

        // Only https links on that site are rewritten, and only when its app is installed; the
        // original URL is passed encoded as a query value.
        if (url.startsWith("https://www.facebook.com/") && AppUtil.isAppInstalled(context, "com.facebook.katana")) {
            // open the page through the Facebook app
            try {
                url = "fb://facewebmodal/f?href=" + URLEncoder.encode(url, "utf-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        Intent filesIntent= new Intent(Intent.ACTION_VIEW);
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an Activity.
        if (newTask) filesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        filesIntent.setData(Uri.parse(url));

        // Any failure to start a handler, such as no app for the URI, is reported as false.
        try {
            context.startActivity(filesIntent);
        }
        catch (Throwable e) {
            return false;
        }

        return true;
    }

    /**
     * Returns the 16-byte MD5 digest as 32 lowercase hex chars, two per byte.
     */
    public static String getMD5String(String text) {
        byte[] b = null;
        String result = "";

        try {
            b = text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(b);
            for (int i=0; i < bytes.length; i++) {
                result += String.format("%02x", bytes[i]);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true when any build property contains or equals one of the listed markers; one match
     * is enough.
     */
    public static boolean isEmulator(){
        return "google_sdk".equals(Build.PRODUCT)
                || "sdk_google_phone_x86".equals(Build.PRODUCT)
                || "sdk".equals(Build.PRODUCT)
                || "sdk_x86".equals(Build.PRODUCT)
                || "vbox86p".equals(Build.PRODUCT)
                || Build.FINGERPRINT.contains("generic")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || (Build.BRAND.contains("generic") && Build.DEVICE.contains("generic"))
                || (Build.BRAND.contains("generic") && Build.DEVICE.contains("generic"))
                || (Build.BRAND.contains("generic") && Build.DEVICE.contains("generic"))
                || (Build.BRAND.contains("oppo") && Build.BOARD.contains("oppo"))
                || Build.DEVICE.contains("android_x86")
                || Build.HARDWARE.contains("intel");
    }

    public static boolean isRooting() {

        boolean rooted = false;

        try {

            //---------------- Method : Try exec su using std AP
            Process process = Runtime.getRuntime().exec("su");
            rooted = true;
            try {
                // The process streams are closed and the process destroyed in finally, so the
                // child does not outlive this check.
                process.getOutputStream().close();
                process.getInputStream().close();
                process.getErrorStream().close();
            } finally {
                process.destroy();
            }
        }
        catch (Exception e) {

        }

        if (!rooted) {
            //--------------- Method : finding su binary
            String[] paths = {"/system/bin/su",
                    "/system/xbin/su",
                    "/system/app/SuperUser.apk",
                    "/data/data/com.noshufou.android.su"
            };

            // Falls back to looking for the listed files only when su could not be started.
            rooted = anyFileExists(toFileArray(paths));
        }

        return rooted;
    }

    private static File[] toFileArray(String[] paths) {
        final File[] result = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            result[i] = new File(paths[i]);
        }
        return result;
    }

    /**
     * Skips null entries and stops at the first entry that exists.
     */
    private static boolean anyFileExists(final File... files) {
        for (final File file : files) {
            if (file != null) {
                // Any existing entry counts, including a directory at a listed path.
                if (file.exists()) {
                    return true;
                }
            }
        }
        return false;
    }
}
