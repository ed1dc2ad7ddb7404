/*
 * Loads a pet or item definition from zip archives and answers which scenario, action or frame
 * bitmap to use at runtime. info.json becomes an ObjInfo plus an action list, scenario.json
 * becomes the scenario list, and frame images are read from the media zip. Each loader first tries
 * a Bundle cache file (unless fromAssets), parses the zip only on a cache miss, and then writes a
 * fresh cache. Scenario lookups collect candidates, run them through a fixed chain of filters that
 * fall back to scenarios marked as defaults, and pick one at random. mediaZip stays open after
 * loading so frames can be decoded later, until release() closes it.
 */
package com.qualavik.mylittlepet.pet;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;

import app.util.FileUtil;
import app.util.ImageUtil;
import app.util.JSONUtil;
import app.util.Logger;

import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.PetBitmapCache;
import com.qualavik.mylittlepet.ui.home.PetService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjResource {
    /**
     * Stored under "ve" in both cache bundles, and compared by the restore methods; any other
     * value makes the cache fail and the zip is parsed again, so changing it invalidates every
     * existing cache file.
     */
    final private static int CACHE_VERSION = 10;

    /**
     * Set by both loaders: the single archive path in loadSingleResource, the separate media path
     * in loadResource.
     */
    String mediaPath;

    /**
     * Only "pet" and "item" make parseInfoZip build an ObjInfo; "pet" also makes
     * restoreScenarioCache demand a "myroom" scenario.
     */
    String resType;
    String resName;
    /**
     * Message for the step that failed in the last load; read and written only through the
     * synchronized accessors at the end.
     */
    String lastError;

    ObjInfo objInfo;
    ObjAction[] objActions;
    /**
     * Rebuilt together with objActions by parseInfoZip and restoreInfoCache; if two actions share
     * an id, the later one wins here while the array keeps both.
     */
    HashMap<Integer, ObjAction> actionsById = new HashMap<>();

    Scenario[] scenarios;
    /**
     * Rebuilt together with scenarios; with a duplicate sid the later scenario wins in the map,
     * and both remain in the array.
     */
    HashMap<String, Scenario> scenariosById = new HashMap<>();
    /**
     * Reset and recomputed on every scenario parse or cache restore: true once any scenario
     * accepts the "doubleTap" event.
     */
    boolean hasDoubleTapScenario;

    /**
     * In loadSingleResource this is the same archive that holds info.json and scenario.json; in
     * either loader it stays open after a successful load for frame decoding.
     */
    ZipFile mediaZip;

    public ZipFile getMediaZipFile() {
        return mediaZip;
    }

    public ObjResource(String resType, String resName) {
        this.resType = resType;
        this.resName = resName;
    }

    /**
     * Any dot counts as an extension, so "idle_01" becomes "idle_01.png" while "idle.gif" and
     * "a.b" are returned unchanged.
     */
    String withPngExtension(String fileName) {
        if(fileName.contains(".")) return fileName;
        return fileName + ".png";
    }

    public boolean hasDoubleTapScenario() {
        return hasDoubleTapScenario;
    }

    /**
     * Keeps the scenario order of the loaded array; the scenarios array must already be set by a
     * parse or cache restore.
     */
    public ArrayList<Scenario> getScenariosByEvents(String eventName, boolean withoutDefault) {
        ArrayList<Scenario> list = new ArrayList<>();
        for(Scenario scene : scenarios) {
            if(scene.canApplyEvent(eventName)) {
                // With withoutDefault true, scenarios marked as event-param defaults are skipped
                // even though they accept the event; with false every accepting scenario is kept.
                if(withoutDefault == true && scene.isDefaultEventsParam() == true) {

                } else {
                    list.add(scene);
                }
            }
        }
        return list;
    }

    /**
     * Stops at the first scenario that accepts the event; needs scenarios to be loaded.
     */
    public boolean hasScenario(String eventName) {
        for(Scenario scene : scenarios) {
            if(scene.canApplyEvent(eventName) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an unknown sid.
     */
    public Scenario getScenarioById(String sid) {
        Scenario scenario = scenariosById.get(sid);
        return scenario;
    }

    /**
     * Like getScenarioByEvent, but candidates come from the caller's sid list instead of all
     * scenarios; unknown sids are dropped and repeated sids stay in the list, so a sid listed
     * twice is twice as likely to be picked.
     */
    public Scenario getScenarioByIds(String eventName, String[] sidArray, ObjControl objControl) {
        if(sidArray.length == 0) {
            return null;
        }

        ArrayList<Scenario> alFiltered = new ArrayList<>();
        Scenario lastScenario = null;

        // Each flag turns on if at least one candidate has that kind of constraint; a filter runs
        // only when its flag is on, so its input (time range, foreground package, mode) is not
        // even queried otherwise.
        boolean hasTimeConstraints = false;
        boolean hasPackages = false;
        boolean hasModes = false;
        boolean hasStates = false;
        boolean hasPreActions = false;

        for(String sid : sidArray) {
            Scenario scenario;

            // A sid equal to the previous one reuses that scenario without a map lookup, e.g.
            // {"a","a","b"} looks up "a" once.
            if(lastScenario != null && sid.equals(lastScenario.getScenarioId()) == true) {
                scenario = lastScenario;
            } else {
                scenario = scenariosById.get(sid);
                lastScenario = scenario;
            }

            if(scenario != null) {
                alFiltered.add(scenario);

                if(hasTimeConstraints == false && scenario.hasTimeConstraints() == true)
                    hasTimeConstraints = true;
                if(hasPackages == false && scenario.hasPackageConstraints() == true)
                    hasPackages = true;
                if(hasModes == false && scenario.hasModeConstraints() == true)
                    hasModes = true;
                if(hasPreActions == false && scenario.hasPreActionsConstraints() == true)
                    hasPreActions = true;
                if(hasStates == false && scenario.hasStateConstraints() == true)
                    hasStates = true;
            }
        }

        if(alFiltered.size() == 0) {
            return null;
        }

        // Filters run in the order time, package, mode, state, pre-actions, each narrowing the
        // previous result; once a filter returns an empty list the later ones see nothing and the
        // method returns null.
        if(hasTimeConstraints == true) {
            String timeRange = AppInfo.getInstance().getCurrentTimeRange();
            alFiltered = filterByTime(timeRange, alFiltered);
        }
        if(hasPackages == true) {
            String currentPack = PetService.getCurrentPackagename();
            alFiltered = filterByPackage(currentPack, alFiltered);
        }

        if(hasModes == true) {
            // objControl is dereferenced here and in filterByState, so it must be non-null
            // whenever a candidate has mode or state constraints.
            String modeInfo = Constants.getModeString(objControl.getPetMoveMode(), objControl.canMove);
            alFiltered = filterByMode(modeInfo, alFiltered);
        }
        if(hasStates == true) {
            alFiltered = filterByState(objControl, alFiltered);
        }
        if(hasPreActions == true) {
            // The event name itself is matched as the previous action id; there is no event-params
            // filter on this path.
            alFiltered = filterByPreActions(eventName, alFiltered);
        }

        if(alFiltered.size() == 0) {
            return null;
        }
        // The random value is used directly as a list index, so getRandomInt must return a value
        // from 0 to size minus one; each remaining candidate has the same chance.
        return alFiltered.get(Constants.getRandomInt(alFiltered.size()));
    }

    /**
     * Same selection as getScenariosByEvents(eventName, false), returned as an array.
     */
    public Scenario[] searchScenario(String eventName) {
        ArrayList<Scenario> list = new ArrayList<>();
        for(Scenario scene : scenarios) {
            if(scene.canApplyEvent(eventName)) {
                list.add(scene);
            }
        }
        return list.toArray(new Scenario[0]);
    }

    /**
     * Candidates are all scenarios accepting eventName; filters run in the order time, package,
     * mode, event params, state, pre-actions, and pre-actions are matched against sourceEventName
     * rather than eventName.
     */
    public Scenario getScenarioByEvent(String sourceEventName, String eventName, String[] eventsParams, ObjControl objControl) {
        Scenario[] scenes = this.scenarios;
        ArrayList<Scenario> alFiltered = new ArrayList<>();

        boolean hasTimeConstraints = false;
        boolean hasPackages = false;
        boolean hasModes = false;
        boolean hasEventParams = false;
        boolean hasPreActions = false;
        boolean hasStates = false;

        for(Scenario scenario : scenes) {
            if(scenario.canApplyEvent(eventName) == true) {
                alFiltered.add(scenario);

                if(hasTimeConstraints == false && scenario.hasTimeConstraints() == true)
                    hasTimeConstraints = true;
                if(hasPackages == false && scenario.hasPackageConstraints() == true)
                    hasPackages = true;
                if(hasModes == false && scenario.hasModeConstraints() == true)
                    hasModes = true;
                if(hasPreActions == false && scenario.hasPreActionsConstraints() == true)
                    hasPreActions = true;
                if(hasEventParams == false && scenario.hasEventsParamConstraints() == true)
                    hasEventParams = true;
                if(hasStates == false && scenario.hasStateConstraints() == true) {
                    hasStates = true;
                }
            }
        }

        // No scenario accepts the event, so no filter is consulted.
        if(alFiltered.size() == 0) {
            return null;
        }

        if(hasTimeConstraints == true) {
            String timeRange = AppInfo.getInstance().getCurrentTimeRange();
            alFiltered = filterByTime(timeRange, alFiltered);
        }
        if(hasPackages == true) {
            String currentPack = PetService.getCurrentPackagename();
            alFiltered = filterByPackage(currentPack, alFiltered);
        }
        if(hasModes == true) {
            String modeInfo = Constants.getModeString(objControl.getPetMoveMode(), objControl.canMove);
            alFiltered = filterByMode(modeInfo, alFiltered);
        }
        if(hasEventParams == true) {
            // With null eventsParams this filter is skipped even when some candidates declare
            // event-param constraints, so those candidates survive it.
            if(eventsParams != null) {
                alFiltered = filterByEventsParams(eventsParams, alFiltered);
            }
        }
        if(hasStates == true) {
            alFiltered = filterByState(objControl, alFiltered);
        }
        if(hasPreActions == true) {
            alFiltered = filterByPreActions(sourceEventName, alFiltered);
        }

        if(alFiltered.size() == 0) {
            return null;
        }
        return alFiltered.get(Constants.getRandomInt(alFiltered.size()));
    }

    /**
     * All filters share this rule: a matching scenario goes to the result; a non-matching one
     * marked as default goes to the fallback list, which is returned only when nothing matched.
     * Example: A matches and B is default-only, giving [A]; only B present gives [B]; neither
     * gives an empty list.
     */
    ArrayList<Scenario> filterByEventsParams(String[] eventParams, ArrayList<Scenario> alFiltered) {
        ArrayList<Scenario> filteredSceneList = new ArrayList<>();
        ArrayList<Scenario> filteredDefaultSceneList = new ArrayList<>();

        for(Scenario scene : alFiltered) {
            if(scene.canApplyEventsParams(eventParams) == true) {
                filteredSceneList.add(scene);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Select by eventsParam - " + scene.toString());
            } else if(scene.isDefaultEventsParam() == true) {
                filteredDefaultSceneList.add(scene);
            }
        }
        if(filteredSceneList.size() == 0) {
            if(filteredDefaultSceneList.size() == 0) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
                return filteredSceneList;
            } else {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                return filteredDefaultSceneList;
            }
        }
        return filteredSceneList;
    }

    /**
     * The capacity of 20 only presizes the list; the result follows the same match-then-default
     * rule, with timeRange taken from AppInfo by the callers.
     */
    ArrayList<Scenario> filterByTime(String timeRange, ArrayList<Scenario> alFiltered) {
        ArrayList<Scenario> filteredSceneList = new ArrayList<>(20);
        ArrayList<Scenario> filteredDefaultSceneList = new ArrayList<>();

        for(Scenario scene : alFiltered) {
            if (scene.canApplyTime(timeRange) == true) {
                filteredSceneList.add(scene);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Select by time " + timeRange + " - " + scene.toString());
            } else if(scene.isDefaultApplyTime() == true) {
                filteredDefaultSceneList.add(scene);
            }
        }
        if(filteredSceneList.size() == 0) {
            if(filteredDefaultSceneList.size() == 0) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
                return filteredSceneList;
            } else {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                return filteredDefaultSceneList;
            }
        }
        return filteredSceneList;
    }

    ArrayList<Scenario> filterByPackage(String currentPack, ArrayList<Scenario> alFiltered) {
        // An unknown foreground package disables this filter and hands back the input list itself.
        if(currentPack == null) {
            return alFiltered;
        }

        ArrayList<Scenario> filteredSceneList = new ArrayList<>();
        ArrayList<Scenario> filteredDefaultSceneList = new ArrayList<>();

        for(Scenario scene : alFiltered) {
            if(scene.canApplyPackage(currentPack) == true) {
                filteredSceneList.add(scene);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Select by package " + currentPack + " - " + scene.toString());
            } else if(scene.isDefaultPackages()) {
                filteredDefaultSceneList.add(scene);
            }
        }
        if(filteredSceneList.size() == 0) {
            if(filteredDefaultSceneList.size() == 0) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
                return filteredSceneList;
            } else {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                return filteredDefaultSceneList;
            }
        }
        return filteredSceneList;
    }

    /**
     * Matches scenarios against the mode string built by Constants.getModeString from the pet's
     * move mode and canMove flag.
     */
    ArrayList<Scenario> filterByMode(String currentMode, ArrayList<Scenario> alFiltered) {
        int size = alFiltered.size();
        ArrayList<Scenario> al = new ArrayList<>();
        ArrayList<Scenario> filteredDefaultSceneList = new ArrayList<>();

        for(Scenario scene : alFiltered) {
            if(scene.canApplyMode(currentMode) == true) {
                al.add(scene);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Select by Mode " + currentMode + " - action : " + scene.toString());
            } else if(scene.isDefaultApplyModes()) {
                filteredDefaultSceneList.add(scene);
            }
        }
        if(al.size() == 0) {
            if(filteredDefaultSceneList.size() == 0) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
                return al;
            } else {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                return filteredDefaultSceneList;
            }
        }
        return al;
    }

    /**
     * Each scenario judges the current state of objControl itself; non-matching scenarios marked
     * as state defaults are the fallback.
     */
    ArrayList<Scenario> filterByState(ObjControl objControl, ArrayList<Scenario> alFiltered) {
        int size = alFiltered.size();
        ArrayList<Scenario> al = new ArrayList<>();
        ArrayList<Scenario> filteredDefaultSceneList = new ArrayList<>();

        for(Scenario scene : alFiltered) {
            if(scene.canApplyState(objControl) == true) {
                al.add(scene);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Select by State - action : " + scene.toString());
            } else if(scene.isDefaultState()) {
                filteredDefaultSceneList.add(scene);
            }
        }
        if(al.size() == 0) {
            if(filteredDefaultSceneList.size() == 0) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
                return al;
            } else {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                return filteredDefaultSceneList;
            }
        }
        return al;
    }

    ArrayList<Scenario> filterByPreActions(String previousActionId, ArrayList<Scenario> alFiltered) {
        // A null previous id disables this filter and returns the input list itself.
        if(previousActionId == null) {
            return alFiltered;
        }

        int size = alFiltered.size();
        ArrayList<Scenario> al = new ArrayList<>();
        ArrayList<Scenario> filteredDefaultSceneList = new ArrayList<>();

        for(Scenario scene : alFiltered) {
            if(scene.canApplyPreActions(previousActionId) == true) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Select by pre-action Id : " + previousActionId + " - " + scene.toString());
                al.add(scene);
            } else if(scene.isDefaultPreActions()) {
                filteredDefaultSceneList.add(scene);
            }
        }
        if(al.size() == 0) {
            if(filteredDefaultSceneList.size() == 0) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
                return al;
            } else {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                return filteredDefaultSceneList;
            }
        }
        return al;
    }

    public String getResType() {
        return resType;
    }

    /**
     * Fills size without decoding when the frame is already cached; otherwise ImageUtil reads the
     * dimensions from the entry "images/<name>" in mediaZip, and its result is returned as the
     * success flag, so mediaZip must be open.
     */
    public boolean getBitmapSizeForFrame(ActionFrame frame, Point size) {
        Bitmap cacheBitmap = PetBitmapCache.getInstance().getCache(frame.getResKey());
        if(cacheBitmap != null) {
            size.set(cacheBitmap.getWidth(), cacheBitmap.getHeight());
            return true;
        }
        String filepath = "images/" + withPngExtension(frame.getFilename());
        return ImageUtil.createBitmapSizeFromZipFile(mediaZip, filepath, size);
    }

    /**
     * With useCache false the frame is always decoded and never stored; with true the shared cache
     * is checked by the frame's res key first and a fresh decode is added to it. Returns null when
     * both decode attempts fail.
     */
    public Bitmap getBitmapForFrame(ActionFrame frame, boolean useCache) {
        Bitmap bmp = null;
        if(useCache == false) {
            String filepath = "images/" + withPngExtension(frame.getFilename());
            try {
                bmp = ImageUtil.createBitmapFromZipFile(mediaZip, filepath);
            } catch(Throwable e) {
                // Every cached frame is dropped before a single retry, so a failure such as
                // running out of memory gets a second chance; the second failure is swallowed and
                // leaves bmp null.
                PetBitmapCache.getInstance().clearCache();
                try {
                    bmp = ImageUtil.createBitmapFromZipFile(mediaZip, filepath);
                } catch (Throwable e2) {

                }
            }
        } else {
            bmp = PetBitmapCache.getInstance().getCache(frame.getResKey());
            if(bmp == null) {
                String filepath = "images/" + withPngExtension(frame.getFilename());
                try {
                    bmp = ImageUtil.createBitmapFromZipFile(mediaZip, filepath);
                } catch(Throwable e) {
                    PetBitmapCache.getInstance().clearCache();
                    try {
                        bmp = ImageUtil.createBitmapFromZipFile(mediaZip, filepath);
                    } catch (Throwable e2) {

                    }
                }
                // Only successful decodes are cached, so a failed frame is tried again on the next
                // call.
                if(bmp != null) {
                    PetBitmapCache.getInstance().addCache(frame.getResKey(), bmp);
                }
            }
        }
        return bmp;
    }

    /**
     * Throws when info.json is missing or unreadable; otherwise builds ObjInfo for "pet" or "item"
     * and replaces the action array and id map in array order.
     */
    void parseInfoZip(ZipFile infoZip) throws Throwable {
        JSONObject jsonObject = JSONUtil.parseJSONStringFromZipFile(infoZip, "info.json");
        if(jsonObject == null) {
            throw new Exception("Invalid Info Zip File!!");
        }
        JSONObject jo = null;

        try {
            if("pet".equals(resType)) {
                objInfo = new PetInfo(jsonObject);
            } else if("item".equals(resType)) {
                objInfo = new ItemInfo(jsonObject);
            }

            JSONArray ja = JSONUtil.getJsonArray(jsonObject, "actions");
            int length = ja.length();

            // The map is cleared before refilling so ids from an earlier load or cache restore do
            // not linger.
            actionsById.clear();
            objActions = new ObjAction[length];
            for(int i = 0; i < length; i++) {
                jo = ja.getJSONObject(i);

                ObjAction objAction = new ObjAction(objInfo.getObjId(), jo);
                objActions[i] = objAction;

                actionsById.put(objAction.getActionId(), objAction);
            }
        } catch (JSONException e) {
            // Error mapping: objInfo null means the info object itself failed; jo null means the
            // failure came before the first action, e.g. no "actions" array, and is rethrown as
            // is; otherwise the message names the action that failed.
            if(objInfo == null) {
                throw new Exception("Parse Info Error - PetInfo");
            } else if(jo == null) {
                throw e;
            } else {
                throw new Exception(String.format("Parse Info Error - name : %s, error : %s", JSONUtil.getJsonString(jo, "name"), e.getMessage()));
            }
        }
    }

    /**
     * Requires a "scenario.json" entry; replaces scenarios and scenariosById and recomputes
     * hasDoubleTapScenario.
     */
    void parseScenarioZip(ZipFile scenarioZip) throws Throwable {
        JSONObject jsonObject = null;
        if(scenarioZip.getEntry("scenario.json") != null) {
            jsonObject = JSONUtil.parseJSONStringFromZipFile(scenarioZip, "scenario.json");
        }
        if(jsonObject == null) {
            throw new Exception("Invalid Scenario Zip File!!");
        }
        JSONObject jObj = null;
        hasDoubleTapScenario = false;
        try {
            JSONArray ja = jsonObject.getJSONArray("scenarios");
            int length = ja.length();
            scenarios = new Scenario[length];
            scenariosById.clear();

            for(int i = 0; i < length; i++) {
                jObj = ja.getJSONObject(i);
                Scenario scene = new Scenario(jObj);
                scenarios[i] = scene;

                scenariosById.put(scene.getScenarioId(), scene);
                if(hasDoubleTapScenario == false) {
                    if(scene.canApplyEvent("doubleTap") == true) {
                        hasDoubleTapScenario = true;
                    }
                }
            }
        } catch(JSONException e) {
            // jObj null means the "scenarios" array itself was missing or not an array; otherwise
            // the failing scenario's sid is reported.
            if(jObj == null) {
                throw new Exception("Parse Scenario Error - No Valid Scenario Info");
            } else {
                throw new Exception(String.format("Parse Scenario Error - sid : %s, error : %s", JSONUtil.getJsonString(jObj, "sid"), e.getMessage()));
            }
        }
    }

    /**
     * One archive supplies info.json, scenario.json and images; the caches sit beside it as path +
     * "_i.cache" and path + "_s.cache". On any failure mediaZip is closed, lastError holds the
     * step message, and false is returned.
     */
    public boolean loadSingleResource(String oazipFilePath, boolean fromAssets) {
        String infoPath = oazipFilePath;
        String infoCacheFilePath = oazipFilePath + "_i.cache";
        String scenarioPath = oazipFilePath;
        String scenarioCacheFilePath = oazipFilePath + "_s.cache";
        this.mediaPath = oazipFilePath;

        String errorMsg = null;
        boolean success = true;
        try {
            long startTime = System.currentTimeMillis();

            // errorMsg is reassigned before each step so the catch block reports the last step
            // that was started.
            errorMsg = "Load Info Zip Error : " + oazipFilePath;
            AppInfo.getInstance().getContext();
            // Opened before any cache check and kept open after success for frame decoding.
            mediaZip = new ZipFile(infoPath);

            // assets이면 캐시 없이 바로 파싱, 아니면 info cache 먼저 읽기
            if(fromAssets == true || loadInfoCache(infoCacheFilePath) == false) {
                long currentTime;
                long cacheCheckTime;
                // Cache-check timing is logged only when a cache was tried; with fromAssets the
                // next timing also covers opening the zip.
                if(fromAssets == false) {
                    currentTime = System.currentTimeMillis();
                    cacheCheckTime = currentTime - startTime;
                    startTime = currentTime;
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Check Info Cache Time : " + cacheCheckTime + "ms");
                }

                try {
                    parseInfoZip(mediaZip);
                } catch(Throwable error) {
                    errorMsg = String.format("Parse Info Error : %s(%s)", error.toString(), infoPath);
                    throw error;
                }

                currentTime = System.currentTimeMillis();
                cacheCheckTime = currentTime - startTime;
                startTime = currentTime;

                errorMsg = "Save Info Cache Error : " + oazipFilePath;
                // The cache is rewritten after every parse, including loads with fromAssets true.
                saveInfoCache(infoCacheFilePath);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Action Loaded : " + cacheCheckTime + "ms");
            }

            // assets이면 캐시 없이 바로 파싱, 아니면 scenario cache 먼저 읽기
            if(fromAssets == true || loadScenarioCache(scenarioCacheFilePath) == false) {
                long currentTime;
                long cacheCheckTime;
                if(fromAssets == false) {
                    currentTime = System.currentTimeMillis();
                    cacheCheckTime = currentTime - startTime;
                    startTime = currentTime;

                    if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Check Scenario Cache Time : " + cacheCheckTime + "ms");
                }

                try {
                    parseScenarioZip(mediaZip);
                } catch (Throwable error) {
                    errorMsg = String.format("Parse Scenario Error : %s(%s)", error.toString(), scenarioPath);
                    throw error;
                }

                currentTime = System.currentTimeMillis();
                cacheCheckTime = currentTime - startTime;
                startTime = currentTime;

                errorMsg = "Save Scenario Cache Error : " + oazipFilePath;
                saveScenarioCache(scenarioCacheFilePath);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Scenario Loaded : " + cacheCheckTime + "ms");
            }
        } catch(Throwable e) {
            e.printStackTrace();
            // This logs ObjResManager's last error; this object's errorMsg is stored only two
            // lines later.
            if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Resource Load Failed!! : " + ObjResManager.getInstance().getLastError());
            // Closing mediaZip here means a failed load never leaves the archive open.
            release();
            setLastError(errorMsg);
            success = false;
        }
        if(success == true) {
            // The steps can all succeed with objInfo still null, e.g. when the cache's "oi" entry
            // restored as null, so that case is reported as a failure too.
            if(getObjInfo() == null) {
                setLastError("Invalid Info File!!");
                success = false;
            }
        }
        return success;
    }

    /**
     * Info, scenarios and media come from separate files, with caches at path + ".cache". A null
     * info or scenario path skips that part and keeps the fields from any earlier load; a missing
     * file fails the whole load.
     */
    public boolean loadResource(String oiZipFilePath, String scenarioFilePath, String mediaFilePath, boolean fromAssets) {
        String infoPath = oiZipFilePath;
        String infoCacheFilePath = oiZipFilePath + ".cache";
        String scenarioPath = scenarioFilePath;
        String scenarioCacheFilePath = scenarioFilePath + ".cache";
        mediaPath = mediaFilePath;

        String errorMsg = null;
        boolean success = true;
        try {
            long startTime = System.currentTimeMillis();
            AppInfo.getInstance().getContext().getAssets();

            // info file 열기
            if(infoPath != null) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Load Info Resource : " + infoPath);

                // 읽어들일 리소스가 존재하지 않으면 에러
                if(FileUtil.fileExists(infoPath) == false) {
                    errorMsg = "No Info File : " + infoPath;
                    throw new Exception(errorMsg);
                }

                // assets이면 캐시 없이 바로 파싱, 아니면 info cache 먼저 읽기
                if(fromAssets == true || loadInfoCache(infoCacheFilePath) == false) {
                    long currentTime;
                    long cacheCheckTime;
                    if(fromAssets == false) {
                        currentTime = System.currentTimeMillis();
                        cacheCheckTime = currentTime - startTime;
                        startTime = currentTime;
                        if(Logger.canLog) Logger.writeLog(Logger.TAG_RES,"Check Info Cache Time : " + cacheCheckTime + "ms");
                    }

                    errorMsg = "Load Info Zip Error : " + oiZipFilePath;
                    // Opened only on a cache miss; it is closed on parse failure before
                    // rethrowing, or after a successful parse, so only mediaZip stays open.
                    ZipFile oiZipFile = new ZipFile(infoPath);
                    try {
                        parseInfoZip(oiZipFile);
                    } catch(Throwable error) {
                        errorMsg = String.format("Parse Info Error : %s(%s)", error.toString(), infoPath);
                        FileUtil.safeCloseZipFile(oiZipFile);
                        throw error;
                    }

                    currentTime = System.currentTimeMillis();
                    cacheCheckTime = currentTime - startTime;
                    startTime = currentTime;
                    // If close throws, the outer catch reports "Load Info Zip Error", the message
                    // still current at this point.
                    oiZipFile.close();

                    errorMsg = "Save Info Cache Error : " + oiZipFilePath;
                    saveInfoCache(infoCacheFilePath);
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_RES,"Action Loaded : " + cacheCheckTime + "ms");
                }
            } else {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_RES,"Skip Load Info Resource : " + infoPath);
            }

            // scenario file 열기
            if(scenarioPath != null) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Load Scenario Resource : " + scenarioPath);

                // 읽어들일 리소스가 존재하지 않으면 에러
                if(FileUtil.fileExists(scenarioPath) == false) {
                    errorMsg = "No Scenario File : " + scenarioPath;
                    throw new Exception(errorMsg);
                }

                // assets이면 캐시 없이 바로 파싱, 아니면 scenario cache 먼저 읽기
                if(fromAssets == true || loadScenarioCache(scenarioCacheFilePath) == false) {
                    long currentTime;
                    long cacheCheckTime;
                    if(fromAssets == false) {
                        currentTime = System.currentTimeMillis();
                        cacheCheckTime = currentTime - startTime;
                        startTime = currentTime;
                        if(Logger.canLog) Logger.writeLog(Logger.TAG_RES,"Check Scenario Cache Time : " + cacheCheckTime + "ms");
                    }

                    errorMsg = "Load Scenario Zip Error : " + scenarioFilePath;
                    // Closed before the cache is saved, as with the info zip above.
                    ZipFile scenarioZipFile = new ZipFile(scenarioPath);

                    try {
                        parseScenarioZip(scenarioZipFile);
                    } catch (Throwable error) {
                        errorMsg = String.format("Parse Scenario Error : %s(%s)", error.toString(), scenarioPath);
                        FileUtil.safeCloseZipFile(scenarioZipFile);
                        throw error;
                    }

                    currentTime = System.currentTimeMillis();
                    cacheCheckTime = currentTime - startTime;
                    startTime = currentTime;

                    scenarioZipFile.close();

                    errorMsg = "Save Scenario Cache Error : " + scenarioFilePath;
                    // Builds the same path as scenarioCacheFilePath.
                    saveScenarioCache(scenarioFilePath + ".cache");
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_RES,"Scenario Loaded : " + cacheCheckTime + "ms");
                }
            } else {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_RES,"Skip Load Info Resource : " + scenarioPath);
            }

            // media file 열기
            if(fromAssets == false && mediaPath != null) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_RES,"Load Media Resource : " + oiZipFilePath);
                mediaZip = new ZipFile(mediaPath);

                long cacheCheckTime = System.currentTimeMillis() - startTime;
                if(Logger.canLog) Logger.writeLog(Logger.TAG_RES,"Resource Files Opened : " + cacheCheckTime + "ms");
            }
        } catch(Throwable e) {
            e.printStackTrace();
            if(Logger.canLog) Logger.writeLog(Logger.TAG_RES,"Resource Load Failed!! : " + ObjResManager.getInstance().getLastError());
            release();
            setLastError(errorMsg);
            success = false;
        }

        if(success == true) {
            if(getObjInfo() == null) {
                setLastError("Invalid Info File!!");
                success = false;
            }
        }
        return success;
    }

    /**
     * Closes only the media archive; parsed info, actions and scenarios stay usable, but frame
     * reads from the zip need a later load to reopen it.
     */
    public void release() {
        FileUtil.safeCloseZipFile(mediaZip);
        mediaZip = null;
    }

    /**
     * Bundle layout: "ve" version, "oi" info, "oa_c" count, then "oa_0" to "oa_{n-1}"; e.g. 3
     * actions give oa_c 3 and keys oa_0, oa_1, oa_2. restoreInfoCache reads the same keys, so both
     * must change together.
     */
    void saveInfoCache(String infoCacheFilePath) {
        Bundle bundle = new Bundle();
        bundle.putInt("ve", CACHE_VERSION);

        bundle.putParcelable("oi", objInfo);

        // A null action array is written as a count of 0, which restoreInfoCache rejects, so such
        // a cache always leads to a re-parse.
        int actionCount = (objActions == null) ? 0 : objActions.length;

        String key = "oa_c";
        bundle.putInt(key, actionCount);
        for(int i = 0; i < actionCount; i++) {
            ObjAction action = objActions[i];
            key = "oa_" + i;
            bundle.putParcelable(key, action);
        }

        FileUtil.saveBundleToFile(bundle, infoCacheFilePath);
    }

    /**
     * Same layout as the info cache with "sc_c" for the count and "sc_0" onward for the scenarios.
     */
    void saveScenarioCache(String scenarioCacheFilePath) {
        Bundle bundle = new Bundle();
        bundle.putInt("ve", CACHE_VERSION);

        int count = (scenarios == null) ? 0 : scenarios.length;

        String key = "sc_c";
        bundle.putInt(key, count);
        for(int i = 0; i < count; i++) {
            Scenario scene = scenarios[i];
            key = "sc_" + i;
            bundle.putParcelable(key, scene);
        }

        FileUtil.saveBundleToFile(bundle, scenarioCacheFilePath);
    }

    boolean loadInfoCache(String infoCacheFilePath) {
        // A null result (no file or unreadable) counts as a cache miss and the caller parses the
        // zip instead.
        byte[] data = FileUtil.readFromFile(infoCacheFilePath);
        if(data == null)
            return false;

        return restoreInfoCache(data, infoCacheFilePath);
    }

    /**
     * Rejects the cache on a read failure, a version mismatch, a zero count or any missing action
     * entry; a false return can leave objInfo, objActions and actionsById partly replaced, and the
     * caller's parse then rebuilds them.
     */
    boolean restoreInfoCache(byte[] data, String cacheFilePath) {
        Parcel parcel = Parcel.obtain();
        Bundle bundle = null;
        try {
            // This class's loader is passed so the bundle can resolve the app's Parcelable classes
            // when they are read.
            bundle = FileUtil.readBundleFromMemory(getClass().getClassLoader(), parcel, data);
        } catch(Throwable error) {
            error.printStackTrace();
        }
        // The parcel is recycled whether or not reading succeeded, before the bundle is inspected.
        if(parcel != null)
            parcel.recycle();
        if(bundle == null)
            return false;

        try {
            int version = bundle.getInt("ve");
            if(version != CACHE_VERSION) {
                Logger.writeLog(Logger.TAG_RES,"loadInfoFromCacheFile : Invalid Version " + cacheFilePath);
                return false;
            }

            objInfo = bundle.getParcelable("oi");
            actionsById.clear();

            int actionCount = bundle.getInt("oa_c");

            // A zero count is treated as invalid so an empty cache forces a fresh parse.
            if(actionCount == 0) {
                return false;
            }

            objActions = new ObjAction[actionCount];
            for(int i = 0; i < actionCount; i++) {
                String key = "oa_" + i;
                ObjAction action = bundle.getParcelable(key);
                // One missing entry rejects the whole cache; the slots after it stay null until
                // the caller re-parses.
                if(action == null)  {
                    return false;
                }

                objActions[i] = action;

                actionsById.put(action.getActionId(), action);
            }
        } catch(Throwable error) {
            Logger.writeLog(Logger.TAG_RES,"loadInfoFromCacheFile : Failed " + cacheFilePath);
            return false;
        }
        Logger.writeLog(Logger.TAG_RES, "loadInfoFromCacheFile : Succeeded " + cacheFilePath);
        return true;
    }

    boolean loadScenarioCache(String scenarioCacheFilePath) {
        byte[] data = FileUtil.readFromFile(scenarioCacheFilePath);
        if(data == null)
            return false;

        return restoreScenarioCache(data, scenarioCacheFilePath);
    }

    /**
     * Same checks as restoreInfoCache, plus at least one "start" scenario and, for pets, one
     * "myroom" scenario; any failure returns false through the catch.
     */
    boolean restoreScenarioCache(byte[] data, String cacheFilePath) {
        Parcel parcel = Parcel.obtain();
        Bundle bundle = null;
        try {
            bundle = FileUtil.readBundleFromMemory(getClass().getClassLoader(), parcel, data);
        } catch(Throwable error) {
            error.printStackTrace();
        }
        if(parcel != null)
            parcel.recycle();
        if(bundle == null)
            return false;

        try {
            int version = bundle.getInt("ve");
            if(version != CACHE_VERSION) {
                Logger.writeLog(Logger.TAG_RES,"loadScenarioFromCacheFile : Invalid Version " + cacheFilePath);
                return false;
            }

            int count = bundle.getInt("sc_c");

            // Checked before the fields are cleared, so a zero-count cache leaves the current
            // scenarios untouched.
            if(count == 0) {
                return false;
            }

            scenariosById.clear();
            hasDoubleTapScenario = false;
            scenarios = new Scenario[count];
            for(int i = 0; i < count; i++) {
                String key = "sc_" + i;
                Scenario scenario = bundle.getParcelable(key);
                if(scenario == null) {
                    return false;
                }

                scenarios[i] = scenario;

                scenariosById.put(scenario.getScenarioId(), scenario);

                if(hasDoubleTapScenario == false) {
                    if(scenario.canApplyEvent("doubleTap") == true) {
                        hasDoubleTapScenario = true;
                    }
                }
            }

            // Runs on the arrays just filled; throwing here lands in the catch below, turning the
            // missing scenario into a cache miss.
            ArrayList<Scenario> startScenarios = getScenariosByEvents("start", false);
            if(startScenarios.size() == 0) {
                throw new Exception("No Start Scenario");
            }
            if("pet".equals(resType)) {
                startScenarios = getScenariosByEvents("myroom", false);
                if(startScenarios.size() == 0) {
                    throw new Exception("No Myroom Scenario");
                }
            }
        } catch(Throwable error) {
            Logger.writeLog(Logger.TAG_RES,"loadScenarioFromCacheFile : Failed " + cacheFilePath);
            return false;
        }
        Logger.writeLog(Logger.TAG_RES, "loadScenarioFromCacheFile : Succeeded " + cacheFilePath);
        return true;
    }

    public ObjInfo getObjInfo() {
        return objInfo;
    }

    public ObjAction[] getObjActions() {
        return objActions;
    }

    /**
     * The int is boxed for the map lookup; returns null for an unknown id.
     */
    public ObjAction getObjActionById(int id) {
        return actionsById.get(id);
    }

    /**
     * Collects every action in the category and returns one at random, or null when none match;
     * objActions must be loaded.
     */
    public ObjAction getObjActionByCategory(String category) {
        ArrayList<ObjAction> actionList = new ArrayList<>();
        for(ObjAction objAction : objActions) {
            if(objAction.isCategory(category) == true) {
                actionList.add(objAction);
            }
        }
        int availableActionCount = actionList.size();
        if(availableActionCount == 0) {
            return null;
        }
        int randomIndex = Constants.getRandomInt(availableActionCount);
        ObjAction objAction = actionList.get(randomIndex);
        return objAction;
    }

    /**
     * Appends to the caller's list without clearing it and returns the whole list, e.g. one prior
     * entry plus two matches gives an array of three.
     */
    public ObjAction[] getActionsByType(ObjAction.ActionType type, ArrayList<ObjAction> resultAL) {
        for(ObjAction action : objActions) {
            if(action.getActionType() == type) {
                resultAL.add(action);
            }
        }
        return resultAL.toArray(new ObjAction[0]);
    }

    /**
     * Returns a new array of the actions whose type equals the given type, in array order; empty
     * when none match.
     */
    public ObjAction[] getActionsByType(ObjAction.ActionType type) {
        ArrayList<ObjAction> alActions = new ArrayList<>();
        for(ObjAction action : objActions) {
            if(action.getActionType() == type) {
                alActions.add(action);
            }
        }
        return alActions.toArray(new ObjAction[0]);
    }

    /**
     * Both accessors lock this object, so a value set on one thread is seen by readers on any
     * other thread.
     */
    public synchronized String getLastError() {
        return lastError;
    }

    public synchronized void setLastError(String lastError) {
        this.lastError = lastError;
    }

}
