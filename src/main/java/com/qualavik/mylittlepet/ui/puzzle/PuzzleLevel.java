/*
 * Holds one level's time, score goal, puzzle goal and obstacle type, plus a checksum taken at
 * construction that checkCRC compares with a fresh one to detect fields changed afterward.
 */
package com.qualavik.mylittlepet.ui.puzzle;

public class PuzzleLevel {
    int level;
    long time;
    int goalScore;
    int goalPuzzle;
    PuzzleCell.PuzzleState obstacle;
    int crc;

    public PuzzleLevel(int level, long time, int score, int goal, PuzzleCell.PuzzleState obstacle) {
        this.level = level;
        this.time = time;
        this.goalScore = score;
        this.goalPuzzle = goal;
        this.obstacle = obstacle;
        this.crc = computeCrc();
    }

    /**
     * XOR of four fields; obstacle is left out, and swapping goalScore with goalPuzzle gives the
     * same value. Since time is a long, the compound ^= keeps only the low 32 bits of the result.
     */
    int computeCrc() {
        int crc = 0;
        crc ^= level;
        crc ^= time;
        crc ^= goalScore;
        crc ^= goalPuzzle;
        return crc;
    }

    public boolean checkCRC() {
        return crc == computeCrc();
    }

    public int getLevel() {
        return level;
    }

    public long getTime() {
        return time;
    }

    public int getGoalScore() {
        return goalScore;
    }

    public int getGoalPuzzle() {
        return goalPuzzle;
    }

    public PuzzleCell.PuzzleState getObstacle() {
        return obstacle;
    }
}
