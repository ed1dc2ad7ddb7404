/*
 * Describes one match: either a straight run given by start and end positions plus a direction, or
 * a Custom list of cells. getCellCount and getCellPos expand a run into cell coordinates by
 * stepping from its start. isCross uses them to tell whether two runs share a cell, and
 * PuzzleBoard relies on that to group crossing runs.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.graphics.Point;

import java.util.ArrayList;

public class PuzzleMatch {
    public
    enum Direction {
        L_R,
        T_B,
        LT_RB,
        RT_LB,
        Custom,
    }

    /**
     * Scratch points shared by every instance for isCross, so two isCross calls must not overlap.
     */
    protected static Point tempPoint1 = new Point();
    protected static Point tempPoint2 = new Point();

    protected int startX;
    protected int startY;
    protected int endX;
    protected int endY;
    protected PuzzleCell.PuzzleColor puzzleColor;
    protected Direction direction;
    protected ArrayList<PuzzleCell> customCells;

    PuzzleMatch(PuzzleCell.PuzzleColor color, Direction dir) {
        this.puzzleColor = color;
        this.direction = dir;
    }

    PuzzleMatch(PuzzleCell.PuzzleColor color, Direction dir, ArrayList<PuzzleCell> cells) {
        this.puzzleColor = color;
        this.direction = dir;
        this.customCells = cells;
    }

    public void setStartPos(int x, int y) {
        startX = x;
        startY = y;
    }

    public void setEndPos(int x, int y) {
        endX = x;
        endY = y;
    }

    public ArrayList<PuzzleCell> getCustomCells() {
        return customCells;
    }

    public PuzzleCell.PuzzleColor getPuzzleColor() {
        return puzzleColor;
    }

    public Direction getDirection() {
        return direction;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public int getEndX() {
        return endX;
    }

    public int getEndY() {
        return endY;
    }

    /**
     * Diagonal runs have equal x and y spans, so the default branch covers them as well as L_R.
     */
    public int getCellCount() {

        switch (direction) {
            case Custom:
                return customCells.size();
            case T_B:
                return Math.abs(startY - endY) + 1;
            default:
                return Math.abs(startX - endX) + 1;
        }
    }

    /**
     * idx counts from the start: L_R steps x+1, T_B steps y+1, LT_RB steps x+1 and y-1, and RT_LB
     * steps x-1 and y-1. Custom leaves pt untouched.
     */
    public void getCellPos(int idx, Point pt) {
        switch (direction) {
            case L_R:
                pt.set(startX + idx, startY);
                break;
            case T_B:
                pt.set(startX, startY + idx);
                break;
            case LT_RB:
                pt.set(startX + idx, startY - idx);
                break;
            case RT_LB:
                pt.set(startX - idx, startY - idx);
                break;
        }
    }

    /**
     * Runs in the same direction never count as crossing, so parallel runs are not grouped.
     * Otherwise every cell pair is compared, costing count1 times count2 comparisons.
     */
    public boolean isCross(PuzzleMatch compare) {
        if (direction == compare.getDirection())
            return false;

        int count1 = getCellCount();
        for (int n1 = 0; n1 < count1; n1++) {
            int count2 = compare.getCellCount();
            getCellPos(n1, tempPoint1);
            for (int n2 = 0; n2 < count2; n2++) {
                compare.getCellPos(n2, tempPoint2);
                if (tempPoint1.equals(tempPoint2))
                    return true;
            }
        }
        return false;
    }
}
