/*
 * Value holder for one board tile: an id, a fixed color, and a mutable state that starts as Normal
 * and that PuzzleBoard reads for obstacles and poison.
 */
package com.qualavik.mylittlepet.ui.puzzle;

public class PuzzleCell {

    public enum PuzzleState {
        Normal,
        Ice,
        Question,
        Poison1,
        Poison2,
        Poison3,
        PoisonFinal,
    }

    public enum PuzzleColor {
        Red,
        Green,
        Blue,
        Yellow,
        Purple
    }

    /**
     * Unique within a board because PuzzleBoard assigns ids from its running counter.
     */
    int id;
    PuzzleState state = PuzzleState.Normal;
    PuzzleColor color;

    public PuzzleCell(int id, PuzzleColor color) {
        this.id = id;
        this.color = color;
    }

    public int getPuzzleId() {
        return id;
    }

    public PuzzleColor getPuzzleColor() {
        return color;
    }

    public PuzzleState getPuzzleSate() { return state; }

    public void setPuzzleState(PuzzleState state) { this.state = state; }
}
