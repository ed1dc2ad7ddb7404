/*
 * Lazily created single instance that builds a PuzzleLevel from the mission data for a level
 * number, or from fixed defaults when no mission exists.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import com.qualavik.mylittlepet.data.GameMission;
import com.qualavik.mylittlepet.global.GameConfig;
import com.qualavik.mylittlepet.global.GameDataManager;

public class PuzzleLevelManager {
    static PuzzleLevelManager instance;
    public static PuzzleLevelManager getInstance() {
        if( instance == null)
            instance = new PuzzleLevelManager();
        return instance;
    }

    public PuzzleLevel getPuzzleLevel(int level) {
        GameMission mission = GameDataManager.getInstance().getGameMission(level);
        if( mission == null) {
            // Defaults used when no mission exists: time 60000, goal score 5000, puzzle goal 100,
            // no obstacle.
            return new PuzzleLevel(level, 60000, 5000, 100, PuzzleCell.PuzzleState.Normal);
        }

        int goalScore = mission.getScore();
        PuzzleCell.PuzzleState obstacle = PuzzleCell.PuzzleState.Normal;
        int obstacleGap = GameConfig.getInstance().obstacleGap;
        // obstacleGap must be nonzero. Multiples of it alternate obstacles: with a gap of 5, level
        // 5 gets Poison1, level 10 gets Question and level 7 stays Normal. Level 0 also counts as
        // a multiple and gets Question.
        if( (level % obstacleGap)== 0){
            int d2 = (level / obstacleGap) % 2;
            switch( d2) {
                case 0: obstacle = PuzzleCell.PuzzleState.Question; break;
                case 1: obstacle = PuzzleCell.PuzzleState.Poison1; break;
            }
        }
        PuzzleLevel puzzleLevel = new PuzzleLevel(level, mission.getTime(), goalScore, mission.getTarget(), obstacle);
        return puzzleLevel;
    }
}
