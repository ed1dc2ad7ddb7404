/*
 * Keeps the list of toys currently playing, persisted as a Parcelable array in PlayingToy.dat, and
 * counts them down once a second. Adding a toy saves the list and arms a 1000 ms DelayedCommand.
 * On completion, updateToyTimes subtracts 1000 ms from each toy. It dispatches event 53 and saves
 * when decreaseRemainTime returns true, and event 52 otherwise, then re-arms while the list is
 * non-empty. Toys leave the list only through removeToyItem or logout, which also deletes the save
 * files.
 */
package com.qualavik.mylittlepet.global;

import android.os.Bundle;
import android.os.Parcelable;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.util.FileUtil;

import com.qualavik.mylittlepet.data.PlayingToy;

import java.util.ArrayList;

public class ToyManager implements Command.OnCommandCompletedListener {
    static ToyManager instance;

    /**
     * Toys are grouped by memberUid, and a null memberUid forms its own group.
     */
    ArrayList<PlayingToy> toyItems = new ArrayList<PlayingToy>();
    DelayedCommand timer;

    public static ToyManager getInstance() {
        if (instance == null)
            instance = new ToyManager();

        return instance;
    }

    public void init() {
        // Cleared first because loadFromFile appends, so a second init does not duplicate toys.
        toyItems.clear();
        loadFromFile();
    }

    public void logout() {
        cancelTimer();
        toyItems.clear();

        String saveFileName = getSaveFilename();
        FileUtil.deleteFile(saveFileName);
        // The file name with a trailing "_" is deleted as well, so neither file survives logout.
        FileUtil.deleteFile(saveFileName + "_");
    }

    public void addToyItem(PlayingToy item) {
        toyItems.add(item);
        saveToFile();
        scheduleTimerIfNeeded();
    }

    public PlayingToy[] getPlayingToyItems(String memberUid) {
        ArrayList<PlayingToy> items = new ArrayList<PlayingToy>();

        for (PlayingToy item : this.toyItems) {
            // A null memberUid selects only toys whose memberUid is null, not all toys.
            if (memberUid == null) {
                if (item.memberUid == null)
                    items.add(item);
            } else {
                if (memberUid.equals(item.memberUid))
                    items.add(item);
            }
        }

        return items.toArray(new PlayingToy[0]);
    }

    public void removeToyItem(PlayingToy item) {
        this.toyItems.remove(item);
        saveToFile();
    }

    String getSaveFilename() {
        return AppInfo.getInstance().getContext().getFilesDir() + "/PlayingToy.dat";
    }

    void loadFromFile() {
        String filename = getSaveFilename();

        Bundle inState = FileUtil.readBundleFromFile(PlayingToy.class.getClassLoader(), filename);
        if (inState == null)
            return;

        // A missing "toyList" array or a bad element ends the loop silently; toys added before the
        // failure stay in the list.
        try {
            Parcelable[] rawItems = inState.getParcelableArray("toyList");
            for (Parcelable raw : rawItems) {
                toyItems.add((PlayingToy)raw);
            }
        } catch (Throwable t) {

        }

        // Restarts the countdown for toys restored from the file.
        scheduleTimerIfNeeded();
    }

    public void saveToFile() {
        Bundle outState = new Bundle();
        outState.putParcelableArray("toyList", toyItems.toArray(new PlayingToy[0]));

        FileUtil.saveBundleToFile(outState, getSaveFilename());
    }

    void scheduleTimerIfNeeded() {
        int count = toyItems.size();
        // With no toys no timer is armed, which is what ends the per-second loop.
        if (count == 0)
            return;

        startTimer();
    }

    void startTimer() {
        // Cancelling first keeps at most one pending timer, even when addToyItem arrives while one
        // is already running.
        cancelTimer();

        timer = new DelayedCommand(1000);
        timer.setOnCommandResult(this);
        timer.execute();
    }

    void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        updateToyTimes();
    }

    void updateToyTimes() {
        EventDispatcher mgr = EventDispatcher.getInstance();

        // Iterates over a copy, so listeners of events 52 and 53 can call removeToyItem without
        // breaking the loop.
        for (PlayingToy item : toyItems.toArray(new PlayingToy[0])) {
            if (item.decreaseRemainTime(1000)) {
                EventDispatcher.getInstance().dispatchEvent(53, item);
                // Saves for each toy that returns true; ticks that return false are not written to
                // the file.
                saveToFile();
            } else
                mgr.dispatchEvent(52, item);
        }
        
        scheduleTimerIfNeeded();
    }
}
