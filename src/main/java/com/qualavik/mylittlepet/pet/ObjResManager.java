/*
 * Loads and caches pet and item resources, keyed by resource type and object id joined with an
 * underscore. Bundled zip assets are indexed at init and copied into the resource directory unless
 * a downloaded copy's name sorts later. They are then parsed into an ObjResource, either on a
 * background AsyncTask through requestObjResource, where each listener is called once, or on the
 * caller's thread through loadObjResource. Cache hits reach listeners through a zero-delay
 * DelayedCommand rather than inside the request call. The class also decides which resource files
 * need downloading, reads icons and balloon texts straight from a pet's icon zip, and keeps a name
 * map filled lazily or by a background reload.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.ThreadCommand;
import app.util.AppUtil;
import app.util.FileUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.RawDataBase;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.ProblemManager;
import com.qualavik.mylittlepet.global.RawData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;

/**
 * One shared manager obtained through getInstance; it is also the completion listener for its own
 * DelayedCommands, which carry cached results to waiting listeners.
 */
public class ObjResManager implements Command.OnCommandCompletedListener {

    /**
     * Receives the loaded resource, or null when the background load failed.
     */
    public interface ObjResRequestListener {
        void onObjResourceResult(ObjResource resource);
    }

    /**
     * Pairs a listener with a flag so each registration is called at most once, whether the call
     * comes from the background load or from a delayed cache-hit delivery.
     */
    class ListenerEntry {
        ObjResRequestListener listener;
        boolean notified;

        public ListenerEntry(ObjResRequestListener listener) {
            this.listener = listener;
            this.notified = false;
        }

    }

    /**
     * One cache slot per type/object key, holding the resource once parsed, the listeners waiting
     * on it, and whether loading finished. loaded stays false while the background task runs, so
     * loadObjResource does not return the slot's resource until then.
     */
    class CacheEntry {
        String objId;
        String resType;
        ObjResource resource;
        ArrayList<ListenerEntry> listeners;
        boolean loaded;


        public CacheEntry(String objId, String resType, ListenerEntry listener) {
            this.objId = objId;
            this.resType = resType;
            resource = null;

            listeners = new ArrayList<ListenerEntry>();
            if (listener != null) {
                listeners.add(listener);
            }
        }

        /**
         * Refreshes files from assets and parses them on an AsyncTask background thread, then
         * hands the result to deliverResult in onPostExecute.
         */
        public void start(final Context context) {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_RES, "Cache Start : " + objId);

            final CacheEntry self = this;
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    return loadResource((Context[]) objects);
                }

                @Override
                protected void onPostExecute(Object value) {
                    deliverResult((ObjResource) value);
                }

                protected ObjResource loadResource(Context... args) {
                    Context context = args[0];
                    // Newer bundled zips are copied first so the file names built below point at
                    // the freshest files.
                    updateResFromAssets(context, resType, objId);

                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_RES, "Try to load latest res files");
                    // All three names are built for pets and items alike; loadResFiles reads only
                    // the media name for items.
                    String fnInfo = Constants.getObjResFilename(args[0], resType, objId, RawData.ZipResType.Info, true);
                    String fnScn = Constants.getObjResFilename(args[0], resType, objId, RawData.ZipResType.Scenario, true);
                    String fnMedia = Constants.getObjResFilename(args[0], resType, objId, RawData.ZipResType.Media, true);
                    String[] fnList = new String[]{fnInfo, fnScn, fnMedia};
                    boolean isPet = "pet".equals(resType);

                    ObjResource resource = new ObjResource(resType, objId);
                    // A parse failure yields null, which deliverResult treats as a failed load.
                    if (ObjResManager.this.loadResFiles(isPet, resource, fnList, false) == false) {
                        return null;
                    }

                    // A successful load clears any problem registered under this object's load
                    // key.
                    ProblemManager.getInstance().removeProblem("LD_RES" + objId);

                    if (Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Load Succeeded : " + objId);
                    return resource;
                }

                protected void deliverResult(ObjResource resource) {
                    // The result and the loaded flag are set before any listener runs, so a
                    // listener that calls back into the manager sees a finished entry.
                    self.resource = resource;
                    self.loaded = true;
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Load Resource Result : " + self.resource);
                    // A failed entry is dropped so the next request starts a fresh load instead of
                    // hitting a slot with no resource; listeners are still called, with null.
                    if (self.resource == null) {
                        synchronized (ObjResManager.this) {
                            ObjResManager.this.cacheEntries.remove(self.resType + "_" + self.objId);
                        }
                    }

                    // The notified flag skips listeners already served by a delayed cache-hit
                    // delivery, so no listener is called twice.
                    int count = listeners.size();
                    for (int i = 0; i < count; i++) {
                        ListenerEntry entry = listeners.get(i);
                        if (entry.notified == false) {
                            entry.notified = true;
                            entry.listener.onObjResourceResult(resource);
                        }
                    }
                }
            }.execute(new Context[]{context});
        }
    }

    /**
     * Set by setLastError and returned by getLastError; no other code here writes it.
     */
    String lastError;
    /**
     * Keyed by resType + "_" + objId, for example "pet_7"; read and written under the manager's
     * monitor.
     */
    HashMap<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();
    /**
     * Maps a key built from an asset name's underscore-separated parts to the bundled zip name;
     * filled by init and read by getAssetResName and needUpdateObjResFile.
     */
    HashMap<String, String> resFileNames = new HashMap<String, String>();
    /**
     * Names keyed by object id alone, filled by getPetName, getItemName and the background reload.
     */
    HashMap<String, String> petAndItemNames = new HashMap<String, String>();
    /**
     * Non-null while a background name reload runs; reloadPetNames returns early while it is set.
     */
    ThreadCommand reloadCommand;

    static ObjResManager instance;

    /**
     * Creates the shared instance on first call.
     */
    public static ObjResManager getInstance() {
        if (instance == null) {
            instance = new ObjResManager();
        }
        return instance;
    }

    ObjResManager() { }

    /**
     * Must run before resource lookups, because getAssetResName and needUpdateObjResFile read the
     * index built here. Top-level asset names ending in .zip are split on underscores. A pet name
     * with three parts is keyed by its second part, otherwise by the second and third joined; item
     * names use the second part, and icon names the second part plus "c". When two names give the
     * same key, the one listed later wins.
     */
    public void init(Context context) {

        AssetManager assetMngr = context.getAssets();
        String[] files = null;
        try {
            files = assetMngr.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        int count = files.length;
        for (int i = 0; i < count; i++) {
            String fn = files[i];
            if (fn.endsWith(".zip") == false) continue;
            if (fn.startsWith("pet")) {
                String[] split = fn.split("_");
                if (split.length == 3) {
                    resFileNames.put(split[1], fn);
                } else {
                    resFileNames.put(split[1] + split[2], fn);
                }
            }
            else if (fn.startsWith("item")) {
                String[] split = fn.split("_");
                resFileNames.put(split[1], fn);
            }
            else if (fn.startsWith("icon")) {
                String[] split = fn.split("_");
                resFileNames.put(split[1] + "c", fn);
            }

        }

        // Stores the running app version in preferences under "appVersion".
        PrefUtil.setConfigString(context, "appVersion", AppUtil.getAppVersion(context));

        // Starts filling pet names in the background once the asset index exists.
        reloadPetNames();
    }

    /**
     * Appends the suffix that init uses for this file kind; Media gets none. For example, id "7"
     * with Scenario looks up "7s".
     */
    public String getAssetResName(String objId, RawData.ZipResType resType) {
        if (resType == RawData.ZipResType.Info) {
            objId += "i";
        } else if (resType == RawData.ZipResType.Scenario) {
            objId += "s";
        } else if (resType == RawData.ZipResType.Icon) {
            objId += "c";
        }
        return resFileNames.get(objId);
    }

    /**
     * Copies the bundled zip for one file kind into the resource directory and returns true only
     * when a copy was written. It returns false when there is no bundled asset or no destination
     * name. It also returns false when a downloaded file's name sorts after the asset name by
     * String.compareTo, so the later-named downloaded file is kept. Synchronized so concurrent
     * loads do not write the same file at once.
     */
    public synchronized boolean copyObjFileFromAsset(Context context, AssetManager assetMngr, String resType, String objId,
                                        RawData.ZipResType fileType) {
        String resName = getAssetResName(objId, fileType);
        if (resName == null) return false;

        String destFn = Constants.getObjResFilename(context, resType, objId, fileType, true);
        if (destFn == null) return false;

        // 다운받아진 버전과, 앱자체의 버전을 비교한다
        String resFn = Constants.getObjResDownloadedFilename(context, resType, objId, fileType);
        if (resFn != null) {
            resFn = FileUtil.extractFileName(resFn);
            // Equal names do not stop the copy, so the asset overwrites a file with the same name.
            if (resName.compareTo(resFn) < 0) return false;
        }

        String destPath = FileUtil.extractFilePath(destFn);
        // The copy keeps the asset's own file name inside the destination directory, not the name
        // returned by getObjResFilename.
        destFn = destPath + "/" + resName;

        InputStream stream = null;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            FileUtil.makeDirectory(destPath);
            stream = assetMngr.open(resName);

            fos = new FileOutputStream(destFn);
            byte[] buf = new byte[8192];
            int len;
            // The loop ends when read returns 0 or -1.
            do {
                len = stream.read(buf);
                if (len > 0) fos.write(buf, 0, len);
            } while (len > 0);

            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both streams are closed whether or not the copy succeeded.
        FileUtil.safeCloseInputStream(stream);
        FileUtil.safeCloseOutputStream(fos);

        return result;
    }

    /**
     * Asynchronous entry point. On a miss, a new entry is cached and its background load started.
     * On a hit, the listener is appended and fireDelayed delivers the cached resource later. If
     * the load is still running, fireDelayed does nothing and deliverResult serves the new
     * listener when the load ends.
     */
    public synchronized void requestObjResource(Context context, String resType, String objId, ObjResRequestListener listener) {
        String key = resType + "_" + objId;
        if (Logger.canLog) Logger.writeLog(Logger.TAG_RES, "requestObjResource : " + key);

        CacheEntry entry = cacheEntries.get(key);
        if (entry == null) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Resource cache hit failed");
            // 캐시 등록
            ListenerEntry listenerEntry = new ListenerEntry(listener);
            entry = new CacheEntry(objId, resType, listenerEntry);
            cacheEntries.put(key, entry);

            // The entry is in the map before loading starts, so later requests for the same key
            // join it instead of starting a second load.
            entry.start(context);

        } else {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Resource cache hit!!");
            ListenerEntry listenerEntry = new ListenerEntry(listener);
            entry.listeners.add(listenerEntry);
            listenerEntry.notified = false;

            fireDelayed(entry);
        }
    }

    /**
     * May parse files on the calling thread when the pet is not cached; returns null when loading
     * fails.
     */
    public PetInfo loadPetInfo(Context context, String objId) {
        ObjResource res = loadObjResource(context, "pet", objId);
        if (res == null) {
            return null;
        }
        return (PetInfo) res.getObjInfo();
    }

    public ItemInfo loadItemInfo(Context context, String objId) {
        ObjResource res = loadObjResource(context, "item", objId);
        if (res == null) {
            return null;
        }
        return (ItemInfo)res.getObjInfo();
    }

    /**
     * Returns the bitmap for the first frame of the action found by motionId, or null when the
     * resource has no such action.
     */
    public Bitmap loadPetImage(Context context, ObjResource resource, String motionId, boolean mute) {
        ObjAction action = resource.getObjActionByCategory(motionId);
        if (action == null) return null;

        ActionFrame frameNo = action.getFrames()[0];
        return resource.getBitmapForFrame(frameNo, mute);
    }

    /**
     * Tries all four file kinds; for each kind whose asset copy was written, clearLastResFiles is
     * called for that kind.
     */
    void updateResFromAssets(Context context, String resType, String objId) {
        AssetManager assetMngr = context.getAssets();
        // 자원파일 업데이트(asset으로부터 복사)
        if (copyObjFileFromAsset(context, assetMngr, resType, objId, RawData.ZipResType.Info)) {
            Constants.clearLastResFiles(context, resType, objId, RawData.ZipResType.Info);
        }
        if (copyObjFileFromAsset(context, assetMngr, resType, objId, RawData.ZipResType.Scenario)) {
            Constants.clearLastResFiles(context, resType, objId, RawData.ZipResType.Scenario);
        }
        if (copyObjFileFromAsset(context, assetMngr, resType, objId, RawData.ZipResType.Media)) {
            Constants.clearLastResFiles(context, resType, objId, RawData.ZipResType.Media);
        }

        if (copyObjFileFromAsset(context, assetMngr, resType, objId, RawData.ZipResType.Icon)) {
            Constants.clearLastResFiles(context, resType, objId, RawData.ZipResType.Icon);
        }
    }

    /**
     * Pets read the info, scenario and media files in fnList order; items read only the media file
     * at index 2.
     */
    boolean loadResFiles(boolean isPet, ObjResource resource, String[] fnList, boolean mute) {
        if (isPet) {
            if (resource.loadResource(fnList[0], fnList[1], fnList[2], mute) == false) {
                return false;
            }
        } else {
            if (resource.loadSingleResource(fnList[2], mute) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Synchronous load. A cached resource is returned only when its background load finished
     * successfully. Otherwise the files are parsed on the calling thread, and on success the map
     * entry for the key is replaced by a loaded one.
     */
    public ObjResource loadObjResource(Context context, String resType, String objId) {
        Logger.writeLog(Logger.TAG_RES, "loadObjResource : " + objId);
        String key = resType + "_" + objId;

        CacheEntry cached;
        synchronized (this) {
            cached = cacheEntries.get(key);
        }
        if (cached != null && cached.loaded && cached.resource != null) {
            Logger.writeLog(Logger.TAG_RES, "Cache Applied : " + objId);
            return cached.resource;
        }

        ObjResource resource = new ObjResource(resType, objId);

        // 자원파일 업데이트(asset으로부터 복사)
        updateResFromAssets(AppInfo.getInstance().getContext(), resType, objId);

        String fnInfo = Constants.getObjResFilename(context, resType, objId, RawData.ZipResType.Info, true);
        String fnScn = Constants.getObjResFilename(context, resType, objId, RawData.ZipResType.Scenario, true);
        String fnMedia = Constants.getObjResFilename(context, resType, objId, RawData.ZipResType.Media, true);
        String[] fnList = new String[]{fnInfo, fnScn, fnMedia};

        // 로딩에 실패하는 경우 삭제한다
        // 재실행 시에 정상적으로 업데이트에 도달할 수 있도록
        // 이 로직은 동기방식에 해당한다
        boolean isPet = "pet".equals(resType);
        if (loadResFiles(isPet, resource, fnList, false) == false) {
            // For pets, the .cache files beside the info and scenario files are removed as well.
            if (isPet) {
                FileUtil.deleteFile(fnList[0]);
                FileUtil.deleteFile(fnList[1]);
                FileUtil.deleteFile(fnList[2]);
                FileUtil.deleteFile(fnList[0] + ".cache");
                FileUtil.deleteFile(fnList[1] + ".cache");
            } else {
                FileUtil.deleteFile(fnList[2]);
            }
            return null;
        }

        Logger.writeLog(Logger.TAG_RES, "Add to Cache : " + objId + ", " + resource);
        putCacheEntry(key, resource);

        return resource;
    }

    /**
     * Builds an already loaded entry with no listeners; its object id comes from the parsed info,
     * while the map key is the one passed in.
     */
    synchronized void putCacheEntry(String key, ObjResource resource) {
        CacheEntry newEntry = new CacheEntry(resource.getObjInfo().getObjId(), resource.getResType(), null);
        newEntry.resource = resource;
        newEntry.loaded = true;
        cacheEntries.put(key, newEntry);
    }

    /**
     * A zero-delay command defers delivery, so the listener is not called from inside
     * requestObjResource; onCommandCompleted gets the entry back as the command's data.
     */
    void fireDelayed(CacheEntry entry) {
        // 캐시된 결과를 지연하여 리스너에 전달한다
        if (entry.resource == null) {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_RES, "fireDelayed No Resource");
            return;
        }
        DelayedCommand command = new DelayedCommand(0);
        command.setData(entry);
        command.setOnCommandResult(this);
        command.execute();
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_RES, "fireDelayed executed");
    }

    @Override
    public void onCommandCompleted(Command command) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_RES, "fireDelayed onCommandCompleted");

        CacheEntry entry = (CacheEntry) command.getData();
        int count = entry.listeners.size();
        for (int i = 0; i < count; i++) {
            ListenerEntry listenerEntry = entry.listeners.get(i);
            if (listenerEntry.notified == false) {
                listenerEntry.notified = true;
                listenerEntry.listener.onObjResourceResult(entry.resource);
            }
        }
    }

    /**
     * Removes only the first registration whose listener is the same object by identity; break
     * stops the loop before it indexes the shortened list. The cache entry itself stays, so later
     * requests still hit it.
     */
    public synchronized void releaseObjResource(String resType, String objId, ObjResRequestListener listener) {
        String key = resType + "_" + objId;
        if (Logger.canLog) Logger.writeLog(Logger.TAG_RES, "releaseObjResource : " + key);

        CacheEntry entry = cacheEntries.get(key);
        if (entry == null) return;

        int count = entry.listeners.size();
        for (int i = 0; i < count; i++) {
            if (listener != entry.listeners.get(i).listener) continue;
            entry.listeners.remove(i);

            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_RES, "Cache Listener Removed : " + key);
            break;
        }
    }

    public void setLastError(String msg) {
        this.lastError = msg;
    }

    public String getLastError() {
        return this.lastError;
    }

    /**
     * Returns the cached name, or loads the pet info synchronously and caches its name. When
     * loading fails, a generic pet label is returned and not cached, so the next call tries again.
     */
    public String getPetName(String objId) {
        String petName;
        petName = petAndItemNames.get(objId);
        if (petName != null) return petName;

        Context context = AppInfo.getInstance().getContext();

        PetInfo info = loadPetInfo(context, objId);
        if (info == null) {
            return context.getString(R.string.common_ui_pet);
        }
        petName = info.getName();
        petAndItemNames.put(objId, petName);

        return petName;
    }

    /**
     * Splits on commas without trimming and joins the names with ", "; for "a,b" the result is
     * getPetName("a") + ", " + getPetName("b").
     */
    public String getPetNames(String objIdList) {
        if (objIdList == null) return null;
        String[] objIds = objIdList.split(",");

        String result = "";
        for (String objId : objIds) {
            result += (result.equals("")) ? getPetName(objId) : ", " + getPetName(objId);
        }
        return result;
    }

    /**
     * Same lookup as getPetName but for items, with a generic reward-item label when the item
     * cannot be loaded.
     */
    public String getItemName(String objId) {
        String itemName;
        itemName = petAndItemNames.get(objId);
        if (itemName != null) return itemName;

        Context context = AppInfo.getInstance().getContext();

        ItemInfo info = loadItemInfo(context, objId);
        if (info == null) {
            return context.getString(R.string.achievement_reward_item);
        }
        itemName = info.getName();
        petAndItemNames.put(objId, itemName);

        return itemName;
    }

    /**
     * Reads the entry named itemId from the pet's icon zip as a bitmap, copying the zip from
     * assets first when the file is absent. Any error is caught and printed. When no bitmap
     * results and defResId is nonzero, that app resource is decoded instead; with petId null, only
     * this default is tried.
     */
    public Bitmap loadPetIconBitmap(String petId, String itemId, int defResId) {
        Bitmap bitmap = null;

        Context context = AppInfo.getInstance().getContext();

        if (petId != null) {
            // 리소스파일이 있는지 검사한다
            String fn = Constants.getObjResFilename(context, "pet", petId, RawData.ZipResType.Icon, true);
            if (FileUtil.fileExists(fn) == false) {
                // 리소스 파일을 복사한다
                AssetManager assetMngr = context.getAssets();
                copyObjFileFromAsset(context, assetMngr, "pet", petId, RawData.ZipResType.Icon);
            }

            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(fn);
                ZipEntry entry = zipFile.getEntry(itemId);
                if (entry != null) {
                    byte[] data = FileUtil.extractZipEntryDataFromZip(zipFile, entry);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDensity = 320;	// XHDPI 기준으로 로딩한다.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }

            FileUtil.safeCloseZipFile(zipFile);
        }

        if (bitmap == null && defResId != 0) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), defResId);
        }

        return bitmap;
    }

    /**
     * Returns the strings of the JSON array stored as interactive_<petId>.json in the pet's icon
     * zip. It returns null when petId is null, when the entry is missing, or when reading or
     * parsing throws.
     */
    public String[] loadPetInteractiveBalloons(String petId) {
        String[] result = null;
        Context context = AppInfo.getInstance().getContext();

        if (petId != null) {
            // 리소스파일이 있는지 검사한다
            String fn = Constants.getObjResFilename(context, "pet", petId, RawData.ZipResType.Icon, true);
            if (FileUtil.fileExists(fn) == false) {
                // 리소스 파일을 복사한다
                AssetManager assetMngr = context.getAssets();
                copyObjFileFromAsset(context, assetMngr, "pet", petId, RawData.ZipResType.Icon);
            }

            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(fn);
                String jsonFn = "interactive_" + petId + ".json";
                ZipEntry entry = zipFile.getEntry(jsonFn);
                if (entry != null) {
                    byte[] data = FileUtil.extractZipEntryDataFromZip(zipFile, entry);
                    String strJson = new String(data, "utf-8");
                    JSONArray jsonArray = new JSONArray(strJson);
                    int count = jsonArray.length();
                    result = new String[count];
                    for (int i = 0; i < count; i++) {
                        result[i] = JSONUtil.getJsonString(jsonArray, i);
                    }
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }

            FileUtil.safeCloseZipFile(zipFile);
        }

        return result;
    }

    /**
     * An existing file never needs updating. For an absent file, the lookup key is rebuilt from
     * its name the same way init builds it. The method returns true when no bundled asset matches
     * that key. It also returns true when the bundled asset name sorts before the file name,
     * because the file is then later than what the app ships.
     */
    public boolean needUpdateObjResFile(String fn) {
        if (FileUtil.fileExists(fn)) return false;

        String resFn = FileUtil.extractFileName(fn);
        String[] split = resFn.split("_");
        String hashKey;
        if ("icon".equals(split[0])) {
            hashKey = split[1] + "c";
        } else if ("item".equals(split[0])) {
            hashKey = split[1];
        } else {
            if (split.length == 3) {
                hashKey = split[1];
            } else {
                hashKey = split[1] + split[2];
            }
        }
        String resFn2 = resFileNames.get(hashKey);
        if (resFn2 == null) {
            // null 이면 애플리케이션에 포함되지 않은 파일이므로 무조건 다운로드 한다
            return true;
        }

        if (resFn2.compareTo(resFn) < 0) return true;

        return false;
    }

    /**
     * Drops cache entries for the given objects so the next load reads their files again.
     */
    public synchronized void clearCaches(ArrayList<RawDataBase> list) {
        for (RawDataBase data : list) {
            String key = data.getResType() + "_" + data.getObjId();
            cacheEntries.remove(key);
        }
    }

    /**
     * Collects pets, then items, for which needsUpdate reports at least one file.
     */
    public ArrayList<RawDataBase> getUpdateNeededFiles() {
        Context context = AppInfo.getInstance().getContext();

        ArrayList<RawDataBase> list = new ArrayList<RawDataBase>();

        RawDataPet[] petRawData = RawData.getInstance().getPetRawData();
        for (RawDataPet raw : petRawData) {
            if (needsUpdate(context, raw)) {
                list.add(raw);
            }
        }

        RawDataItem[] itemRawData = RawData.getInstance().getItemRawData();
        for (RawDataItem raw : itemRawData) {
            if (needsUpdate(context, raw)) {
                list.add(raw);
            }
        }

        return list;
    }

    /**
     * Checks the media file first; items stop there, while pets also check info, scenario and,
     * when its name is not null, icon.
     */
    boolean needsUpdate(Context context, RawDataBase raw) {
        String resType = raw.getResType();
        String objId = raw.getObjId();

        String fn = Constants.getObjResFilename(context, resType, objId, RawData.ZipResType.Media, false);
        if (needUpdateObjResFile(fn)) return true;

        if ("item".equals(raw.getResType())) return false;

        fn = Constants.getObjResFilename(context, resType, objId, RawData.ZipResType.Info, false);
        if (needUpdateObjResFile(fn)) return true;

        fn = Constants.getObjResFilename(context, resType, objId, RawData.ZipResType.Scenario, false);
        if (needUpdateObjResFile(fn)) return true;

        fn = Constants.getObjResFilename(context, resType, objId, RawData.ZipResType.Icon, false);
        if (fn != null) {
            if (needUpdateObjResFile(fn)) return true;
        }

        return false;
    }

    /**
     * Starts one background pass that loads every pet whose name is not cached. It does nothing
     * while a pass is running, when pet raw data is null, or when all names are present.
     */
    public void reloadPetNames() {
        if (reloadCommand != null) return;

        ArrayList<String> missingPetIds = new ArrayList<String>();
        RawDataPet[] petRawData = RawData.getInstance().getPetRawData();
        if (petRawData == null) return;

        for (RawDataPet data : petRawData) {
            if (petAndItemNames.get(data.getObjId()) == null) {
                missingPetIds.add(data.getObjId());
            }
        }
        if (missingPetIds.size() == 0) return;

        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_CACHE, "Reload PetNames : " + missingPetIds.size());


        ThreadCommand command = new ThreadCommand() {
            // Names are gathered in this command's own map during handleCommand and copied into
            // petAndItemNames only in Fire.
            HashMap<String, String> petNames = new HashMap<String, String>();

            @Override
            public void handleCommand() {
                Context context = AppInfo.getInstance().getContext();
                ArrayList<String> petIds = (ArrayList<String>) getData();
                for (String petId : petIds) {
                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_CACHE, "Load PetName Info : " + petId);
                    // Each successful load also stores the resource in the cache through
                    // loadObjResource.
                    ObjResource resource = ObjResManager.this.loadObjResource(context, "pet", petId);
                    if (resource == null) {
                        if (Logger.canLog)
                            Logger.writeLog(Logger.TAG_CACHE, "Load PetName Failed");
                        continue;
                    }
                    PetInfo info = (PetInfo) resource.getObjInfo();
                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_CACHE, "Load PetName Result : " + info.getName());
                    petNames.put(petId, info.getName());
                }
            }

            @Override
            public void Fire() {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_CACHE, "Reload PetNames Finished");
                for (String id : petNames.keySet()) {
                    petAndItemNames.put(id, petNames.get(id));
                }
                super.Fire();
                // Cleared after delivery so a later reloadPetNames call can start a new pass.
                reloadCommand = null;
            }
        };

        command.setData(missingPetIds);
        // Set before execute so a call made during the run returns early.
        this.reloadCommand = command;
        command.execute();


    }

}
