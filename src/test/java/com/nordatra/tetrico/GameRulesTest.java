package com.nordatra.tetrico;

import static com.nordatra.tetrico.JuegoActTest.field;
import static com.nordatra.tetrico.JuegoActTest.open;
import static com.nordatra.tetrico.JuegoActTest.play;
import static com.nordatra.tetrico.JuegoActTest.put;
import static com.nordatra.tetrico.JuegoActTest.row;
import static com.nordatra.tetrico.JuegoActTest.start;
import static com.nordatra.tetrico.JuegoActTest.swipeDown;
import static com.nordatra.tetrico.JuegoActTest.tap;
import static com.nordatra.tetrico.JuegoActTest.tickUntil;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules that scoring, goals and stars rest on, played through the game screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {

    /** Plays the save with these cells and drops an upright I into column 9, until the lines it clears are counted. */
    private static void clearRows(TetricoView view, String save, String cells) throws InterruptedException {
        // The five-digit lines count before the drop.
        int lines = Integer.parseInt(save.substring(544, 549));
        play(view, save, cells, 0, 1, 9, 5);
        swipeDown(view);
        // Waiting for the state to read 1, not only for the count to rise, leaves the game back in
        // play before the next save is loaded.
        tickUntil(view, () -> Integer.parseInt(field(view, 544, 5)) > lines && field(view, 558, 1).equals("1"));
    }

    /** The game's save with the goals (one- to four-line and box counts) written over it. */
    private static String goals(TetricoView view, String counts) {
        // The counts overwrite as many characters as they have, starting at offset 2; each
        // 11-digit string in the tests fills that span.
        return put(view.buildSaveString(false), 2, counts);
    }

    /** Rows 22 up, full but for column 9. */
    private static String rows(int count) {
        StringBuilder cells = new StringBuilder();
        // Row 22 is the lowest row, so count rows are built from 22 upward, each with columns 0 to
        // 8 filled.
        for (int row = 22; row > 22 - count; row--) {
            cells.append(row(row, 0, 8));
        }
        return cells.toString();
    }

    @Test
    public void biggerClearsPayTheGoalOfTheirSizeOrSplitOntoSmallerOnes() throws Exception {
        TetricoView view = start(open(true, 1).get());
        synchronized (view) {
            // Tapping the goal screen starts play.
            tap(view, 200, 400);
            // Goals before (one-, two-, three-, four-line, boxes), rows cleared, goals after.
            String[][] clears = {
                {"01010000009", "2", "01000000009"}, {"05000000009", "2", "03000000009"},
                {"02010000009", "3", "01000000009"}, {"03000001009", "4", "03000000009"},
                {"02000100009", "4", "01000000009"}, {"03010000009", "4", "01000000009"},
                {"01020000009", "4", "01000000009"}, {"01010000009", "4", "00000000009"}};
            // For example, with goals 02000100009 a four-row clear pays the three-line goal with
            // three rows and a one-line goal with the fourth, giving 01000000009. With 05000000009
            // there is no two-line goal, so a two-row clear pays two one-line goals, giving
            // 03000000009.
            for (String[] clear : clears) {
                clearRows(view, goals(view, clear[0]), rows(Integer.parseInt(clear[1])));
                // The goals before the clear are the failure message, so a failure names its case.
                assertEquals(clear[0], clear[2], field(view, 2, 11));
            }
        }
    }

    @Test
    public void rowsWithMetalNeverClearAndClearedBoxesCount() throws Exception {
        TetricoView view = start(open(true, 1).get());
        synchronized (view) {
            tap(view, 200, 400);
            // Row 22 gets kind 8 at column 4 and row 21 gets kind 7 at column 3. Only row 21
            // clears: the one-line goal drops from 05 to 04 and the box count from 002 to 001.
            clearRows(view, goals(view, "05000000002"), put(row(22, 0, 8), 16, "4228") + put(row(21, 0, 8), 12, "3217"));
            assertEquals("04000000001", field(view, 2, 11));
            // Row 22 stays whole: its metal cell, and the I's lowest cell in column 9.
            assertEquals("08", field(view, 82 + (4 * 23 + 22) * 2, 2));
            assertEquals("00", field(view, 82 + (9 * 23 + 22) * 2, 2));
        }
    }

    @Test
    public void classicSpeedsUpEveryTenLinesAndPaysABonusForAnEmptyBottom() throws Exception {
        // Classic mode has no goal screen, so play starts without a tap.
        TetricoView view = start(open(false, 0).get());
        synchronized (view) {
            // With lines preset to 9, one clear reaches 10, and the speed field at 47 then reads
            // 430000000.
            clearRows(view, put(view.buildSaveString(false), 544, "00009"), rows(1));
            assertEquals("430000000", field(view, 47, 9));
            assertEquals("00002", field(view, 42, 5));
            // With the speed preset to 070000000, reaching 20 lines lowers it to 050000000.
            clearRows(view, put(put(view.buildSaveString(false), 544, "00019"), 47, "070000000"), rows(1));
            assertEquals("050000000", field(view, 47, 9));
            // A speed already at 010000000 stays there on reaching 30 lines.
            clearRows(view, put(put(view.buildSaveString(false), 544, "00029"), 47, "010000000"), rows(1));
            assertEquals("010000000", field(view, 47, 9));
            assertEquals("00004", field(view, 42, 5));
            String score = field(view, 549, 9);
            // Row 22 gets only columns 4 to 9, and kind 0 at rotation 0 drops at column 2.
            play(view, row(22, 4, 9), 0, 0, 2, 5);
            swipeDown(view);
            // The score must land exactly 3 + 50 + 1000 above its value before the drop; any other
            // total times out.
            tickUntil(view, () -> Integer.parseInt(field(view, 549, 9)) == Integer.parseInt(score) + 3 + 50 + 1000);
        }
    }

    @Test
    public void starsFollowHowOftenALevelWasTried() {
        JuegoAct act = open(true, 1).get();
        // Each case gives what levels.txt holds before, the value applyLevelResult(1, false)
        // returns, and what the file holds after; for example, 91 returns 3 and becomes 10.
        String[][] cases = {{"91", "3", "10"}, {"93", "2", "30"}, {"00", "2", "00"}, {"35", "1", "30"}, {"99", "0", "90"}, {"S4", "1", "40"}};
        for (String[] tried : cases) {
            CloudSyncHelper.writeFile(RuntimeEnvironment.getApplication(), "levels.txt", tried[0]);
            // The file's contents are the assertion message, so a failure names its case.
            assertEquals(tried[0], Integer.parseInt(tried[1]), act.applyLevelResult(1, false));
            assertEquals(tried[0], tried[2], JuegoActTest.file(R.string.arch0));
        }
        // With true the entry becomes S0 whatever it held, here the 90 left by the last case.
        act.applyLevelResult(1, true);
        assertEquals("S0", JuegoActTest.file(R.string.arch0));
    }
}
