package com.qualavik.mylittlepet.data;

/**
 * Data model object for Room edit UNDO function.
 * UndoInfo - UndoAction Class
 */
public class UndoInfo extends RoomItemInfo
{
    public enum UndoJob { Add, Remove, Modify }
    protected UndoJob undoJob;

    public UndoInfo(RoomItemInfo item, UndoJob job)
    {
        // Copies item through its parcel form, so later edits to item do not change the undo
        // record.
        super(item);
        this.undoJob = job;
    }

    public UndoJob getUndoJob() { return undoJob; }
}
