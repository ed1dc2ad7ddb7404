package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.os.Environment;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResManager;

import java.io.File;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import app.util.FileUtil;
import app.util.PrefUtil;
import app.util.TextUtil;

/**
 * App-wide settings and helpers: server URLs (config preference "ServerUrl", else R.string.server_url),
 * local file names, and the object-resource zip naming contract
 * pet_<id>_<ver>.zip, pet_<id>_i_<ver>.zip, pet_<id>_s_<ver>.zip, icon_<id>_<ver>.zip, item_<id>_<ver>.zip
 * kept under <filesDir>/res/<resType>/; versions compare as strings.
 */
public class Constants {
    public static boolean IS_DEV_MODE = false;
    public static boolean IS_SCENARIO_HISTORY_ON = false;
    public static int SPEECH_VOLUME_TYPE = 0;
    public static String PUBLIC_KEY = "";

    // Realtime state names that scenario data use in "states"/"ignore" (ObjControlBase.getObjState).
    public static final int STATE_HASH_LEFT = "left".hashCode();
    public static final int STATE_HASH_RIGHT = "right".hashCode();
    public static final int STATE_HASH_TOP = "top".hashCode();
    public static final int STATE_HASH_BOTTOM = "bottom".hashCode();
    public static final int STATE_HASH_TURN_LEFT = "turnLeft".hashCode();
    public static final int STATE_HASH_TURN_RIGHT = "turnRight".hashCode();
    public static final int STATE_HASH_OVERLAP = "overlap".hashCode();
    public static final int STATE_HASH_BIND = "bind".hashCode();
    public static final int STATE_HASH_DAY = "day".hashCode();
    public static final int STATE_HASH_NIGHT = "night".hashCode();
    public static final int STATE_HASH_BUBBLE = "bubble".hashCode();
    public static final int STATE_HASH_NO_TOUCH = "noTouch".hashCode();
    public static final int STATE_HASH_HUNGRY = "hungry".hashCode();

    static final int[] ROOM_COLORS = {0xffff8a80, 0xffffb74d, 0xfffff176, 0xffaed581, 0xff4fc3f7, 0xff7986cb,
            0xffba68c8, 0xfff06292, 0xffa1887f, 0xff90a4ae, 0xff4db6ac, 0xffdce775, 0xff9575cd, 0xffe0e0e0};
    static final int[] ROOM_IMAGES = {R.drawable.bg_btn_room_1, R.drawable.bg_btn_room_2, R.drawable.bg_btn_room_3,
            R.drawable.bg_btn_room_4, R.drawable.bg_btn_room_5, R.drawable.bg_btn_room_6, R.drawable.bg_btn_room_7};

    static Context context;
    static final Random random = new Random();
    static final ConcurrentHashMap<String, String> lastResFiles = new ConcurrentHashMap<>();
    static int fileSeq;

    public static void init(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    static Context ctx() {
        return context != null ? context : AppInfo.getInstance().getContext();
    }

    /** Server base URL, always ending in '/'. */
    public static String getServerUrl() {
        String base = PrefUtil.getConfigString(ctx(), "ServerUrl", null);
        if (TextUtil.isEmpty(base)) base = ctx().getString(R.string.server_url);
        return base.endsWith("/") ? base : base + "/";
    }

    public static String getAPIUrl(String apiName) {
        return getServerUrl() + apiName;
    }

    /** Absolute URLs pass through; a server-relative path gets the server base. Empty stays as is. */
    public static String getPhotoUrl(String path) {
        if (TextUtil.isEmpty(path) || path.contains("://")) return path;
        return getServerUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static String getLargePhotoUrl(String path) {
        return getPhotoUrl(path);
    }

    /** "" for 0, which callers pass for an absent text (a settings row without a description). */
    public static String getResString(int resId) {
        return resId == 0 ? "" : ctx().getString(resId);
    }

    /** 0..n-1; 0 when n <= 0. */
    public static int getRandomInt(int n) {
        return n <= 0 ? 0 : random.nextInt(n);
    }

    public static String getHeartCountString(long n) {
        return TextUtil.getCommaNumber(n);
    }

    /** "<pet name>'s parent" for a user without a nickname; html wraps the name in a highlight colour. */
    public static String getPetParentName(String petId, String petName, boolean html) {
        String name = !TextUtil.isEmpty(petName) ? petName
                : petId != null ? ObjResManager.getInstance().getPetName(petId) : getResString(R.string.common_ui_pet);
        if (html) name = "<font color='#ffce55'>" + name + "</font>";
        return name + "'s parent";
    }

    /** Letters and digits only, never null. */
    public static String formalizePetName(String name) {
        return name == null ? "" : name.replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /** "fixed" when the pet can't move, else "free" / "limited" (scenario "modes" values). */
    public static String getModeString(ObjControlBase.PetMoveMode mode, boolean canMove) {
        if (!canMove) return "fixed";
        return mode == ObjControlBase.PetMoveMode.Limited ? "limited" : "free";
    }

    /** In-app product id of a pet: "pet_" + petId (callers strip the 4-character prefix). */
    public static String getProductId(String petId) {
        return "pet_" + petId;
    }

    public static int getRoomColor(int colorNo) {
        return ROOM_COLORS[(Math.max(colorNo, 1) - 1) % ROOM_COLORS.length];
    }

    /** Colours 1..14 share the seven room images as NewMyRoomActivity does: (colour-1)%7+1. */
    public static int getRoomImageRes(int colorNo) {
        return ROOM_IMAGES[(Math.max(colorNo, 1) - 1) % ROOM_IMAGES.length];
    }

    public static String getUnnamedPetAlertMessage(UserPetInfo pet) {
        return String.format(getResString(R.string.myroom_alert_input_pet_name),
                ObjResManager.getInstance().getPetName(pet.getPetId()));
    }

    // ---- local files -------------------------------------------------------------------------

    static String getTempDir(boolean external) {
        File base = external ? ctx().getExternalFilesDir(null) : null;
        return (base != null ? base : ctx().getFilesDir()) + "/temp";
    }

    /** Empties <externalFilesDir>/temp (true) or <filesDir>/temp (false). */
    public static void clearTempFolder(boolean external) {
        String dir = getTempDir(external);
        FileUtil.deleteDirectory(dir);
        FileUtil.makeDirectory(dir);
    }

    static synchronized String newFilename(String dir, String ext) {
        FileUtil.makeDirectory(dir);
        return dir + "/IMG_" + System.currentTimeMillis() + "_" + (++fileSeq) + ext;
    }

    /** A new file in <filesDir>/temp (temp) or <filesDir>/photo. */
    public static String getNewPhotoFilename(boolean temp) {
        return getNewPhotoFilename(temp, ".jpg");
    }

    public static String getNewPhotoFilename(boolean temp, String ext) {
        return newFilename(temp ? getTempDir(false) : ctx().getFilesDir() + "/photo", ext);
    }

    /** A new file in <externalFilesDir>/temp (temp) or <externalFilesDir>/Pictures, shareable through the FileProvider. */
    public static String getNewExternalPhotoFilename(boolean temp) {
        return getNewExternalPhotoFilename(temp, ".jpg");
    }

    public static String getNewExternalPhotoFilename(boolean temp, String ext) {
        File pics = temp ? null : ctx().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return newFilename(pics != null ? pics.getPath() : getTempDir(true), ext);
    }

    /** Temp file a zip sound is extracted to: <filesDir>/temp/snd_<name>. */
    public static String getTempSoundFilename(String soundPath) {
        String dir = getTempDir(false);
        FileUtil.makeDirectory(dir);
        return dir + "/snd_" + soundPath.replace('/', '_');
    }

    // ---- object-resource zips ----------------------------------------------------------------

    public static String getObjResDir(Context c, String resType) {
        return c.getFilesDir() + "/res/" + resType;
    }

    /** pet_<id>_ (Media), pet_<id>_i_ (Info), pet_<id>_s_ (Scenario), icon_<id>_ (Icon), item_<id>_ for items. */
    public static String getObjResPrefix(String resType, String objId, RawData.ZipResType type) {
        if (type == RawData.ZipResType.Icon) return "icon_" + objId + "_";
        String prefix = resType + "_" + objId + "_";
        if (type == RawData.ZipResType.Info) return prefix + "i_";
        if (type == RawData.ZipResType.Scenario) return prefix + "s_";
        return prefix;
    }

    /**
     * latest=false: the local path named by the raw-data URL's last segment (null when that type has
     * no URL). latest=true: the newest zip of that object/type on disk, else the latest=false path,
     * else <dir>/<prefix>0.zip.
     */
    public static String getObjResFilename(Context c, String resType, String objId, RawData.ZipResType type,
                                           boolean latest) {
        if (latest) {
            String key = resType + "/" + objId + "/" + type;
            String fn = lastResFiles.get(key);
            if (fn != null && new File(fn).exists()) return fn;
            fn = getObjResDownloadedFilename(c, resType, objId, type);
            if (fn != null) {
                lastResFiles.put(key, fn);
                return fn;
            }
            fn = getObjResFilename(c, resType, objId, type, false);
            return fn != null ? fn : getObjResDir(c, resType) + "/" + getObjResPrefix(resType, objId, type) + "0.zip";
        }
        String url = RawData.getInstance().getResourceUrl(resType, objId, type);
        if (TextUtil.isEmpty(url)) return null;
        String name = url.substring(url.lastIndexOf('/') + 1);
        int q = name.indexOf('?');
        return getObjResDir(c, resType) + "/" + (q >= 0 ? name.substring(0, q) : name);
    }

    /** The newest <prefix><ver>.zip on disk for that object/type, or null. */
    public static String getObjResDownloadedFilename(Context c, String resType, String objId, RawData.ZipResType type) {
        String dir = getObjResDir(c, resType);
        String prefix = getObjResPrefix(resType, objId, type);
        File[] files = new File(dir).listFiles();
        String best = null;
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.startsWith(prefix) && n.endsWith(".zip") && n.indexOf('_', prefix.length()) < 0
                        && (best == null || n.compareTo(best) > 0))
                    best = n;
            }
        }
        return best == null ? null : dir + "/" + best;
    }

    /** Forgets the remembered newest file so the next latest lookup scans the directory again. */
    public static void clearLastResFiles(Context c, String resType, String objId, RawData.ZipResType type) {
        lastResFiles.remove(resType + "/" + objId + "/" + type);
    }
}
