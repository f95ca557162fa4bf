/*
 * Shares helpers that drive the game view and read its save string, and tests classic and puzzle
 * play through them. A test opens the activity and calls start to create the surface. It then
 * holds the view's monitor while it restores a board with play, sends touches or keys, and ticks
 * with tickUntil, reading fields of buildSaveString to check the outcome. The save offsets used
 * are: the piece from 56, board cells from 82 (two digits each, 10 columns of 23 rows), the next
 * piece at 542, then lines, score and state at 544, 549 and 558. GameRulesTest reuses these
 * helpers.
 */
package com.nordatra.tetrico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The game screen, driven by touches, keys and its own ticks. A test holds the view's lock while it
 * plays, so the frame thread, which would tick on its own, waits. Frames draw for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JuegoActTest {

    static ActivityController<JuegoAct> open(boolean puzzle, int level) {
        // Max is the number of levels the game is told about; with 4, level 4 is the last one,
        // which winLastLevel relies on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JuegoAct.class)
                .putExtra("tetrico", puzzle).putExtra("max", 4);
        // A level of 0 leaves nivel out, and the tests use that to reopen a saved game.
        if (level > 0) {
            intent.putExtra("nivel", level);
        }
        return Robolectric.buildActivity(JuegoAct.class, intent).setup();
    }

    /**
     * The host's part: the surface is created once the activity shows. Returns once the frame
     * thread has begun its first pass, which it ends when the test lets go of the view.
     */
    static TetricoView start(JuegoAct act) throws InterruptedException {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(act.game).getFakeSurfaceHolder();
        // Holding the view's monitor while the callbacks run stops the frame thread they start
        // from ticking on its own.
        synchronized (act.game) {
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            // Nothing signals that the frame thread has started; this sleep is the only wait for
            // it.
            Thread.sleep(150);
        }
        return act.game;
    }

    /** A touch at a point of the game's own 520 x 854 canvas. */
    static void touch(TetricoView view, int action, float x, float y) {
        // Scales from the 520 x 854 canvas to the view's size; on a view 1040 wide, x 200 lands at
        // 200 * 1040 / 520 = 400.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x * view.getWidth() / 520f, y * view.getHeight() / 854f, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    static void tap(TetricoView view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the after-level menu's button whose two rows of cells start at the given row. */
    static void menu(TetricoView view, int row) {
        // Rows are 35 units tall from y 11, and the extra 35 lands in the button's second row; row
        // 6 taps y 11 + 210 + 35 = 256.
        tap(view, 200, 11 + row * 35 + 35);
    }

    static void swipeDown(TetricoView view) {
        // A move of 100 units down between the down and up events is the swipe the tests use to
        // drop the piece.
        touch(view, MotionEvent.ACTION_DOWN, 200, 400);
        touch(view, MotionEvent.ACTION_MOVE, 200, 500);
        touch(view, MotionEvent.ACTION_UP, 200, 500);
    }

    static void key(JuegoAct act, int keyCode) {
        // Both the down and up events go through dispatchKeyEvent, so the activity's key handling
        // sees a whole press.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Ticks and draws the game, as its frame thread does, until done holds. */
    static void tickUntil(TetricoView view, BooleanSupplier done) throws InterruptedException {
        // Each pass also draws into an offscreen bitmap of the view's size, so the drawing code
        // runs on every tick.
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // done is checked before every tick, so nothing ticks if it already holds. The five-second
        // deadline fails the test instead of letting it hang.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(2)) {
            assertTrue("the game did not get there in time", System.currentTimeMillis() < end);
            view.updateState();
            view.draw(screen);
        }
    }

    /** Cells in the level format ("CRRK") filling a row from one column to another. */
    static String row(int row, int from, int to) {
        StringBuilder cells = new StringBuilder();
        for (int col = from; col <= to; col++) {
            // Each cell is the column digit, the two-digit row and the kind digit, with the kind
            // cycling as col % 7; row(22, 0, 1) gives 02201221.
            cells.append(String.format(Locale.ENGLISH, "%d%02d%d", col, row, col % 7));
        }
        return cells.toString();
    }

    /** The save with a value written over it at the given place. */
    static String put(String save, int at, String value) {
        // Replaces exactly as many characters as value has, so the save keeps its length;
        // put("abcdef", 2, "XY") gives "abXYef".
        return save.substring(0, at) + value + save.substring(at + value.length());
    }

    /** Restores the game's own save with this board ("CRRK" cells, or null to keep it) and piece, in play. */
    static void play(TetricoView view, String cells, int kind, int rotation, int col, int row) {
        play(view, view.buildSaveString(false), cells, kind, rotation, col, row);
    }

    static void play(TetricoView view, String save, String cells, int kind, int rotation, int col, int row) {
        // The first 56 characters are copied unchanged; the piece is written from offset 56.
        StringBuilder game = new StringBuilder(save.substring(0, 56));
        for (int i = 0; i < 8; i++) {
            // Eight two-digit numbers: the column four times, then the row four times.
            game.append(String.format(Locale.ENGLISH, "%02d", i < 4 ? col : row));
        }
        // Then the rotation and kind digits and the fixed 25252525, which ends at 82 where the
        // board begins.
        game.append(rotation).append(kind).append("25252525");
        if (cells == null) {
            // With null, the save's own board is kept: 460 characters from 82 to 542.
            game.append(save, 82, 542);
        } else {
            // Every cell not named stays -1, which %02d prints as "-1", still two characters.
            int[][] board = new int[10][23];
            for (int[] column : board) {
                Arrays.fill(column, -1);
            }
            for (int i = 0; i < cells.length(); i += 4) {
                // A column above 9 or a row above 22 throws ArrayIndexOutOfBoundsException. A
                // later cell at the same place overwrites an earlier one.
                board[cells.charAt(i) - '0'][Integer.parseInt(cells.substring(i + 1, i + 3))] = cells.charAt(i + 3) - '0';
            }
            // Written column by column, matching the 82 + (col * 23 + row) * 2 offset that the
            // tests read cells at.
            for (int[] column : board) {
                for (int cell : column) {
                    game.append(String.format(Locale.ENGLISH, "%02d", cell));
                }
            }
        }
        // Characters 542 to 558 are copied from the save, and the state is then set to 1.
        view.loadState(game.append(save, 542, 558).append('1').toString(), true);
    }

    /** From the goal screen: starts the level, drops the piece onto the board and waits for the sweep that ends it. */
    static void endLevel(TetricoView view, String cells, int kind, int rotation, int col) throws InterruptedException {
        // The tap starts the level before the board and piece are replaced.
        tap(view, 200, 400);
        play(view, cells, kind, rotation, col, 5);
        swipeDown(view);
        // Stops as soon as the sweep begins, leaving it running for the caller.
        tickUntil(view, view::isAnimating);
    }

    /** From the goal screen: wins the level with an upright I in the gap of column 9, sweep and all. */
    static void winLevel(TetricoView view) throws InterruptedException {
        endLevel(view, null, 0, 1, 9);
        tickUntil(view, () -> !view.isAnimating());
    }

    /** From the goal screen: loses the level, landing a piece so that the next one cannot come in. */
    static void loseLevel(TetricoView view) throws InterruptedException {
        endLevel(view, row(3, 3, 6) + row(4, 3, 6), 3, 0, 0);
        tickUntil(view, () -> !view.isAnimating());
    }

    static String file(int name) {
        // The string resource gives the file's name.
        return CloudSyncHelper.readFileWithBackup(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(name));
    }

    /** The save's field at the given place: score 549, lines 544, speed 47, state 558. */
    static String field(TetricoView view, int at, int length) {
        // The whole save is built on each call, so every read shows the game as it is at that
        // moment.
        return view.buildSaveString(false).substring(at, at + length);
    }

    @Test
    public void classicClearsALineScoresAndKeepsTheRecordAfterALoss() throws Exception {
        ActivityController<JuegoAct> controller = open(false, 0);
        TetricoView view = start(controller.get());
        synchronized (view) {
            play(view, row(22, 0, 8), 0, 1, 9, 5);
            swipeDown(view);
            tickUntil(view, () -> field(view, 544, 5).equals("00001"));
            // The one line and the drop score 53.
            assertEquals("000000053", field(view, 549, 9));

            play(view, row(3, 3, 6) + row(4, 3, 6), 3, 0, 0, 5);
            swipeDown(view);
            tickUntil(view, view::isAnimating);
            tickUntil(view, () -> !view.isAnimating());
            // After the loss, the button at row 6 starts play again, and the state reads 1.
            menu(view, 6);
            assertEquals("1", field(view, 558, 1));
            // The record at offset 22 reads 56.
            assertEquals("000000056", field(view, 22, 9));
            // The menu key pauses the game before the activity itself is paused.
            key(controller.get(), KeyEvent.KEYCODE_MENU);
        }
        controller.pause();
        // A new classic game opened after the pause still carries the record.
        assertEquals("000000056", field(open(false, 0).get().game, 22, 9));
    }

    @Test
    public void puzzleLevelShowsItsGoalsIsWonByMeetingThemAndLostByABlockedSpawn() throws Exception {
        ActivityController<JuegoAct> controller = open(true, 1);
        TetricoView view = start(controller.get());
        synchronized (view) {
            // When the level opens, the four characters from 558 read 5100.
            assertEquals("5100", field(view, 558, 4));
            winLevel(view);
            // After a win, the button at row 15 ends the activity.
            menu(view, 15);
            assertTrue(controller.get().isFinishing());
        }
        controller.pause();
        GridAct grid = Robolectric.buildActivity(GridAct.class).setup().get();
        ((GridView) grid.findViewById(R.id.grid)).performItemClick(null, 1, 0);
        assertEquals(2, shadowOf(grid).getNextStartedActivity().getIntExtra("nivel", 0));

        TetricoView second = start(open(true, 2).get());
        synchronized (second) {
            loseLevel(second);
            assertEquals(2, second.getNivel());
            // After the win and this loss, the levels file starts with 1091.
            assertTrue(file(R.string.arch0).startsWith("1091"));
        }
    }

    @Test
    public void afterAWinTheMenuGoesToTheNextLevelOrRepeatsOne() throws Exception {
        ActivityController<JuegoAct> controller = open(true, 1);
        TetricoView view = start(controller.get());
        synchronized (view) {
            winLevel(view);
            // After a win, row 6 moves to the next level and row 9 repeats it, reopening on the
            // goal screen with 5010.
            menu(view, 6);
            assertEquals(2, view.getNivel());
            winLevel(view);
            menu(view, 9);
            assertEquals("5010", field(view, 558, 4));
            // The tap starts play, so the menu key and pause act on a game in progress.
            tap(view, 200, 400);
            key(controller.get(), KeyEvent.KEYCODE_MENU);
        }
        controller.pause();
        GridAct grid = Robolectric.buildActivity(GridAct.class).setup().get();
        GridView cells = grid.findViewById(R.id.grid);
        ImageView stars = cells.getAdapter().getView(1, null, cells).findViewById(R.id.grid_imagef);
        // Level 2, won at its first try, shows the gridstarsv3 picture.
        assertEquals(R.drawable.gridstarsv3, shadowOf(stars.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void afterALossTheMenuRetriesEarnsADiamondAndSkipsForThree() throws Exception {
        ActivityController<JuegoAct> controller = open(true, 1);
        TetricoView view = start(controller.get());
        synchronized (view) {
            loseLevel(view);
            // After a loss, row 9 retries the same level.
            menu(view, 9);
            assertEquals(1, view.getNivel());
            assertFalse(view.getNuevoNada());

            // Row 12 asks before giving a diamond; the count at 34 to 39 of the arch4 file becomes
            // 00001 only after the positive button.
            menu(view, 12);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("00001", file(R.string.arch4).substring(34, 39));
            ShadowAlertDialog.reset();
            // A second press of the same button shows no dialog.
            menu(view, 12);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // Together with the diamond earned above, these calls bring the count to what skipping
            // needs; the skip then leaves 00000.
            view.buildAdCode(true);
            view.buildAdCode(true);
            menu(view, 9);
            // In the menu opened at row 9, the point (100, 396) skips the level.
            tap(view, 100, 396);
            assertEquals(2, view.getNivel());
            // The skipped level's entry becomes S0.
            assertTrue(file(R.string.arch0).startsWith("S0"));
            assertEquals("00000", file(R.string.arch4).substring(34, 39));

            loseLevel(view);
            // After this loss, row 6 keeps level 2 and goes back to the goal screen's 5010.
            menu(view, 6);
            assertEquals("5010", field(view, 558, 4));
            assertEquals(2, view.getNivel());
        }
    }

    @Test
    public void aLevelPlayedOftenLetsTheGoalScreenChooseTheNextPiece() throws Exception {
        // Level 1's entry is set to 98 before the game opens.
        CloudSyncHelper.writeFile(RuntimeEnvironment.getApplication(), "levels.txt", "98");
        TetricoView view = start(open(true, 1).get());
        synchronized (view) {
            Set<String> pieces = new HashSet<>();
            for (int i = 0; i < 19; i++) {
                // Each tap at (450, 80) on the goal screen changes the next piece at 542, and 19
                // taps must give 19 different values.
                tap(view, 450, 80);
                pieces.add(field(view, 542, 2));
            }
            assertEquals(19, pieces.size());
        }
        // With an empty levels file, the same tap leaves the next piece unchanged.
        CloudSyncHelper.writeFile(RuntimeEnvironment.getApplication(), "levels.txt", "");
        TetricoView plain = start(open(true, 1).get());
        synchronized (plain) {
            String next = field(plain, 542, 2);
            tap(plain, 450, 80);
            assertEquals(next, field(plain, 542, 2));
        }
    }

    @Test
    public void pauseButtonMenuKeyAndLowBatteryPauseATapResumes() throws Exception {
        ActivityController<JuegoAct> controller = open(false, 0);
        TetricoView view = start(controller.get());
        synchronized (view) {
            // A down event alone on the button at (450, 80) is enough to pause.
            touch(view, MotionEvent.ACTION_DOWN, 450, 80);
            assertEquals("0", field(view, 558, 1));
            tap(view, 200, 400);
            assertEquals("1", field(view, 558, 1));
            key(controller.get(), KeyEvent.KEYCODE_MENU);
            assertEquals("0", field(view, 558, 1));
            tap(view, 200, 400);
            // The broadcast reaches the receiver only when the main looper is idled.
            controller.get().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("0", field(view, 558, 1));
        }
    }

    @Test
    public void leavingAGameSavesItAndComingBackRestoresIt() throws Exception {
        ActivityController<JuegoAct> controller = open(true, 1);
        TetricoView view = start(controller.get());
        String saved;
        synchronized (view) {
            tap(view, 200, 400);
            key(controller.get(), KeyEvent.KEYCODE_MENU);
            saved = view.buildSaveString(false);
        }
        controller.pause().resume();
        // Pausing and resuming keeps the save the same from offset 42 on; the first 42 characters
        // are not compared.
        assertEquals(saved.substring(42), view.buildSaveString(false).substring(42));
        controller.pause().stop().destroy();
        String reopened = open(true, 0).get().game.buildSaveString(false);
        // After destroy, opening with no level restores the saved game; characters 13 to 42 are
        // left out of the comparison.
        assertEquals(saved.substring(0, 13) + saved.substring(42), reopened.substring(0, 13) + reopened.substring(42));
    }

    /** Opens the last level and wins it; the sweep is left running. */
    static ActivityController<JuegoAct> winLastLevel() throws InterruptedException {
        // Level 4 is the last one, because open passes max 4.
        ActivityController<JuegoAct> controller = open(true, 4);
        TetricoView view = start(controller.get());
        synchronized (view) {
            endLevel(view, null, 0, 1, 9);
        }
        return controller;
    }

    @Test
    public void backKeyAfterWinningTheLastLevelMovesOnAndOtherwiseLeaves() throws Exception {
        JuegoAct act = winLastLevel().get();
        synchronized (act.game) {
            // During the sweep after the last level, the first Back moves on to level 5 and leaves
            // the activity open; only the second one finishes it.
            key(act, KeyEvent.KEYCODE_BACK);
            assertEquals(5, act.game.getNivel());
            assertFalse(act.isFinishing());
            key(act, KeyEvent.KEYCODE_BACK);
            assertTrue(act.isFinishing());
        }
    }

    @Test
    public void pastTheLastLevelTheFinalScreenPlaysAndATapLeaves() throws Exception {
        JuegoAct act = winLastLevel().get();
        TetricoView view = act.game;
        synchronized (view) {
            tickUntil(view, () -> !view.isAnimating());
            menu(view, 6);
            assertEquals(5, view.getNivel());
            // Ticks for 600 ms so the final screen plays before the tap.
            long end = System.currentTimeMillis() + 600;
            tickUntil(view, () -> System.currentTimeMillis() > end);
            tap(view, 200, 400);
            assertTrue(act.isFinishing());
        }
    }

    @Test
    public void aDamagedSaveFallsBackToItsCopyAndScreenOffEndsTheGame() throws Exception {
        // Any AsyncTask the app starts now runs to completion inside the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<JuegoAct> controller = open(true, 1);
        TetricoView view = start(controller.get());
        synchronized (view) {
            winLevel(view);
            menu(view, 15);
        }
        controller.pause();
        // Damages the main puzzle save; reopening with no level must still reach level 2, from its
        // copy.
        CloudSyncHelper.writeFile(RuntimeEnvironment.getApplication(), "puzzle.txt", "damaged");

        ActivityController<JuegoAct> again = open(true, 0);
        assertEquals(2, start(again.get()).getNivel());
        again.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.get().isFinishing());
        // Damaged again just before the pause, so the bytes read below are the ones this pause
        // writes.
        CloudSyncHelper.writeFile(RuntimeEnvironment.getApplication(), "puzzle.txt", "damaged");
        again.pause();
        // The raw file is read directly, not through readFileWithBackup, so a copy cannot answer
        // in its place.
        String written = new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("puzzle.txt").toPath()));
        assertEquals("00002", written.substring(42, 47));
    }
}
