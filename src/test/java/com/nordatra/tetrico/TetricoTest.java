/*
 * Robolectric tests that drive the Tetrico menu activity through clicks, scripted Google sign-in
 * results and seeded shared preferences, then check its views, stored settings and the game
 * screens it starts. Within each test the "Tetrico" preferences persist from one activity instance
 * to the next, so a second menu reads what the first one stored. answerSignIn only works after an
 * activity's setup has launched the sign-in request. It idles the main looper because the stub
 * Task runs its listeners later, on that looper. startedGame reads, and consumes, the activities
 * the menu launched.
 */
package com.nordatra.tetrico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TetricoTest {

    /**
     * Tests write and read the menu's preferences directly, both to seed "fok" and "sound" before
     * building an activity and to check what it stored; a default of 9 shows an unset key.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Tetrico", Context.MODE_PRIVATE);
    }

    /** Answers the menu's pending sign-in with the account of the id, or cancels it when id is null. */
    static void answerSignIn(Activity menu, String id) {
        // Takes the menu's pending launch-for-result; the assertion fails unless it used request
        // code 1.
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        // A null result intent with RESULT_CANCELED is a cancel; the stub GoogleSignIn also treats
        // a missing EXTRA_ID as cancelled.
        Intent result = id == null ? null
                : new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "token-" + id);
        shadowOf(menu).receiveResult(request.intent, id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        // Without idling, the sign-in and sync listeners would not have run when the assertions
        // follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game screen the menu has started since it was last asked, or null. */
    static Class<?> startedGame(Activity menu) {
        Class<?> game = null;
        // Drains every started intent so a later call sees only newer launches, and the last game
        // launch wins; the sign-in intent has no component and is skipped.
        for (Intent next; (next = shadowOf(menu).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                // Any component not ending in JuegoAct is reported as GridAct.
                game = next.getComponent().getClassName().endsWith("JuegoAct") ? JuegoAct.class : GridAct.class;
            }
        }
        return game;
    }

    @Test
    public void menuOpensWithItsButtonsSizedFromTheScreenWidth() {
        Tetrico menu = Robolectric.buildActivity(Tetrico.class).setup().get();
        int width = menu.getResources().getDisplayMetrics().widthPixels;
        for (int id : new int[] {R.id.BtnTetrico, R.id.BtnNormal, R.id.BtnHelp, R.id.BtnSound}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        // The int cast truncates: a width of 480 gives 0.47 * 480 = 225.6, so 225.
        assertEquals((int) (0.47 * width), menu.findViewById(R.id.BtnTetrico).getWidth());
        assertEquals((int) (0.17 * width), menu.findViewById(R.id.BtnTetrico).getHeight());
        assertEquals((int) (0.12 * width), menu.findViewById(R.id.BtnHelp).getWidth());
        assertEquals((int) (0.25 * width), menu.findViewById(R.id.tetricoT).getWidth());
    }

    @Test
    public void soundButtonTogglesKeepsItsSettingAndShowsIt() {
        prefs().edit().putInt("fok", 0).commit();
        Tetrico menu = Robolectric.buildActivity(Tetrico.class).setup().get();
        View sound = menu.findViewById(R.id.BtnSound);
        // With no "sound" key stored, the button starts as sound off.
        assertEquals(R.drawable.soundoff, shadowOf(sound.getBackground()).getCreatedFromResId());
        sound.performClick();
        assertTrue(prefs().getBoolean("sound", false));
        assertEquals(R.drawable.soundon, shadowOf(sound.getBackground()).getCreatedFromResId());

        // A new menu instance must show the stored setting, and Normal must pass it on as the
        // "sound" extra.
        Tetrico again = Robolectric.buildActivity(Tetrico.class).setup().get();
        assertEquals(R.drawable.soundon,
                shadowOf(again.findViewById(R.id.BtnSound).getBackground()).getCreatedFromResId());
        again.findViewById(R.id.BtnNormal).performClick();
        assertTrue(shadowOf(again).getNextStartedActivity().getBooleanExtra("sound", false));
    }

    @Test
    public void firstStartSignsInAndSyncsAndACancelShowsTheMessage() {
        Tetrico menu = Robolectric.buildActivity(Tetrico.class).setup().get();
        answerSignIn(menu, "player-3");
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(3, prefs().getInt("fok", 9));

        // Clearing preferences makes the second menu start as a first start again.
        prefs().edit().clear().commit();
        Tetrico cancelled = Robolectric.buildActivity(Tetrico.class).setup().get();
        answerSignIn(cancelled, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cancelled.getString(R.string.ayuda17), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(0, prefs().getInt("fok", 9));
    }

    @Test
    public void playButtonsStartAGameOnlyOnceSignInOrSyncAllowIt() {
        // The flag is static, so it is reset here to keep state from another test out of this one.
        CloudSyncHelper.syncFinished = false;
        Tetrico menu = Robolectric.buildActivity(Tetrico.class).setup().get();
        menu.findViewById(R.id.BtnNormal).performClick();
        menu.findViewById(R.id.BtnTetrico).performClick();
        answerSignIn(menu, "player-5");
        // Clicks made before the sign-in was answered must not start a game afterwards.
        assertNull(startedGame(menu));

        menu.findViewById(R.id.BtnNormal).performClick();
        assertEquals(JuegoAct.class, startedGame(menu));

        // State 1, a sync that never ended, makes a play button sync again instead.
        prefs().edit().putInt("fok", 1).commit();
        menu.findViewById(R.id.BtnTetrico).performClick();
        assertNull(startedGame(menu));
        assertFalse(CloudSyncHelper.isSyncFinished());
        // Idling runs the repeated sync's posted callbacks, which set "fok" to 3; only then does
        // Tetrico start GridAct.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, prefs().getInt("fok", 9));
        menu.findViewById(R.id.BtnTetrico).performClick();
        assertEquals(GridAct.class, startedGame(menu));
    }
}
