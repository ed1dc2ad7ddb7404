/*
 * Moves greetings from other users' pets through three persisted lists. addVisitedPet puts them in
 * receivedList, and removeReceivedHello moves a handled one to waitingList. getPlayablePets moves
 * waiting entries into playingList with a fresh 3-minute indate and drops expired entries at the
 * head. Every change rewrites all three lists to visit.dat, and the noPets flag tracks whether all
 * lists are empty so lookups can return null early. Event 21 is dispatched for each accepted
 * visit.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.os.Bundle;

import app.pattern.EventDispatcher;
import app.util.FileUtil;

import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;

import java.util.ArrayList;

/**
 * 다른 사용자가 내 동네로 방문한 정보를 처리하기 위한 핸들러이다.
 */
public class VisitingPetManager {
    // 펫이 사라져버릴 때까지 대기하는 시간 (millisecond)
    public static long PET_EXPIRE_TIME = 3 * 60 * 1000;

    static VisitingPetManager instance;

    ArrayList<VisitingPetInfo> receivedList = new ArrayList<VisitingPetInfo>(); // 아직 처리하지 않은 방문인사
    ArrayList<VisitingPetInfo> waitingList = new ArrayList<VisitingPetInfo>(); // 처리한 방문인사 : 다음 조회 때 playingList로 넘어간다.
    ArrayList<VisitingPetInfo> playingList = new ArrayList<VisitingPetInfo>(); // 플레이 가능한 펫들 : INDATE가 0 이하가 되면 제거한다.

    boolean noPets = true; // 세 목록이 모두 비어 있을 때 true

    public static VisitingPetManager getInstance() {
        if (instance == null)
            instance = new VisitingPetManager();

        return instance;
    }

    public void init() {
        loadFromFile();
    }

    public void addVisitedPet(VisitingPetInfo petInfo) {
        String petId = petInfo.getPetId();

        Context context = AppInfo.getInstance().getContext();
        // A pet whose "pet" resource cannot be loaded is dropped without saving and without an
        // event.
        if (ObjResManager.getInstance().loadObjResource(context, "pet", petId) == null)
            return;

        receivedList.add(petInfo);
        saveToFile();

        // Set directly because a list just grew; removals recompute it through updateEmptyState.
        noPets = false;
        EventDispatcher.getInstance().dispatchEvent(21, petInfo);
    }

    public void removePlayingPet(VisitingPetInfo petInfo) {
        playingList.remove(petInfo);
        saveToFile();
        updateEmptyState();
    }

    /**
     * 처리해야할 방문인사 가져오기
     */
    public VisitingPetInfo getRemainReceivedHello() {
        if (receivedList.size() == 0)
            return null;

        return receivedList.get(0);
    }

    /**
     * 처리한 방문인사를 리스트에서 제거
     */
    public void removeReceivedHello(VisitingPetInfo petInfo) {
        // Removing inside the for-each works only because the loop breaks right after; just the
        // first entry matching by isSameInfo is moved.
        for (VisitingPetInfo info : receivedList) {
            if (info.isSameInfo(petInfo)) {
                receivedList.remove(info);
                waitingList.add(info);
                saveToFile();
                break;
            }
        }
    }

    /**
     * 가장 마지막에 도착한 펫 정보 가져오기
     */
    public VisitingPetInfo getLastVisitedPetInfo() {
        // Looks for the newest arrival in order received, waiting, then playing, so an unhandled
        // greeting wins over playable pets.
        if (noPets)
            return null;

        int pos;
        pos = receivedList.size();
        if (pos > 0)
            return receivedList.get(pos - 1);

        pos = waitingList.size();
        if (pos > 0)
            return waitingList.get(pos - 1);

        pos = playingList.size();
        if (pos > 0)
            return playingList.get(pos - 1);

        return null;
    }

    /**
     * 플레이 가능한 펫 정보들 가져오기
     */
    public VisitingPetInfo[] getPlayablePets() {
        if (noPets)
            return null;

        // INDATE가 0 이하인 것들은 목록 앞에서부터 제거한다.
        boolean doSetChanged = false;
        // Only the head is trimmed: indates [0, 5000, -1] become [5000, -1], and the last entry
        // stays until those ahead of it expire.
        while (playingList.size() > 0) {
            if (playingList.get(0).getIndate() <= 0) {
                doSetChanged = true;
                playingList.remove(0);
            } else
                break;
        }

        // 대기열의 정보들 중 playingList에 같은 objId가 없는 것들만 추가해 준다.
        if (waitingList.size() > 0) {
            // Counts as a change even if every entry is skipped, because the waiting list is
            // cleared afterwards and skipped duplicates are discarded.
            doSetChanged = true;
            for (VisitingPetInfo petInfo : waitingList) {
                // playingList grows inside this loop, so of two waiting entries with the same
                // objId only the first is added.
                if (hasSameObjId(petInfo, playingList))
                    continue;

                // PET_EXPIRE_TIME is 3 * 60 * 1000 = 180,000 ms.
                petInfo.setInDate(PET_EXPIRE_TIME);
                playingList.add(petInfo);
            }
            waitingList.clear();
        }

        if (doSetChanged) {
            saveToFile();
            updateEmptyState();
        }

        // Trimming can empty every list, in which case callers get null rather than an empty
        // array.
        if (noPets)
            return null;

        return playingList.toArray(new VisitingPetInfo[0]);
    }

    void updateEmptyState() {
        // Recomputed after removals and loading; addVisitedPet sets the flag itself.
        noPets = (receivedList.size() == 0 && waitingList.size() == 0 && playingList.size() == 0);
    }

    boolean hasSameObjId(VisitingPetInfo petInfo, ArrayList<VisitingPetInfo> sourceList) {
        String objId = petInfo.getObjId();
        // A null or empty objId never matches, so such pets are always moved to playingList; list
        // entries without an objId are ignored the same way.
        if (objId == null || objId.length() == 0)
            return false;

        for (VisitingPetInfo srcInfo : sourceList) {
            String src = srcInfo.getObjId();
            if (src == null || src.length() == 0)
                continue;

            if (src.equals(objId))
                return true;
        }

        return false;
    }

    /**
     * 현재 정보를 파일로 저장
     */
    void saveToFile() {
        Bundle outState = new Bundle();
        outState.putParcelableArrayList("received", receivedList);
        outState.putParcelableArrayList("waiting", waitingList);
        outState.putParcelableArrayList("playing", playingList);

        FileUtil.saveBundleToFile(outState, getSaveFilename(AppInfo.getInstance().getContext()));
    }

    /**
     * 파일에서 정보를 읽어옴
     */
    void loadFromFile() {
        // Cleared first, so a missing file leaves empty lists and noPets becomes true.
        receivedList.clear();
        waitingList.clear();
        playingList.clear();

        Context context = AppInfo.getInstance().getContext();
        // The app context's class loader is passed so the stored VisitingPetInfo Parcelables can
        // be rebuilt.
        Bundle inState = FileUtil.readBundleFromFile(context.getClassLoader(), getSaveFilename(context));
        if (inState != null) {
            try {
                // The lists are replaced by the Bundle's own lists; if reading fails part-way,
                // earlier assignments stay, and any null is swapped for an empty list below.
                receivedList = inState.getParcelableArrayList("received");
                waitingList = inState.getParcelableArrayList("waiting");
                playingList = inState.getParcelableArrayList("playing");
            } catch (Throwable t) {
            }
            if (receivedList == null)
                receivedList = new ArrayList<VisitingPetInfo>();
            if (waitingList == null)
                waitingList = new ArrayList<VisitingPetInfo>();
            if (playingList == null)
                playingList = new ArrayList<VisitingPetInfo>();
        }

        updateEmptyState();
    }

    String getSaveFilename(Context context) {
        return context.getFilesDir() + "/visit.dat";
    }

}
