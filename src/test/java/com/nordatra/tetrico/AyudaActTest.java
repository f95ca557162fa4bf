/*
 * Drives the help screen from the main menu and checks that its sign-in and sign-out buttons
 * change the menu's sign-in state. openHelp clicks the menu's help button, checks the request code
 * and builds the help activity from the intent the menu started. answer then feeds the help
 * screen's result back into the menu, and only at that step does the menu act on the click.
 */
package com.nordatra.tetrico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AyudaActTest {

    /** Opens help from the menu and hands its answer back to the menu after the click. */
    private static AyudaAct openHelp(Tetrico menu) {
        menu.findViewById(R.id.BtnHelp).performClick();
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        // Request code 2 is the code the menu starts help with; any other code fails here, before
        // help is built.
        assertEquals(2, request.requestCode);
        return Robolectric.buildActivity(AyudaAct.class, request.intent).setup().get();
    }

    /**
     * Call only after a button on the help screen has been clicked, so that the result code and
     * intent it reads are the ones that click set.
     */
    private static void answer(Tetrico menu, AyudaAct help) {
        shadowOf(menu).receiveResult(shadowOf(help).getResultIntent(), shadowOf(help).getResultCode(),
                shadowOf(help).getResultIntent());
    }

    @Test
    public void withNoAccountHelpOffersSignInWhichTheMenuStarts() {
        // With fok at 0 the menu opens with no account, so help shows its sign-in text and hides
        // its sign-out button.
        TetricoTest.prefs().edit().putInt("fok", 0).commit();
        Tetrico menu = Robolectric.buildActivity(Tetrico.class).setup().get();
        AyudaAct help = openHelp(menu);
        assertEquals(View.VISIBLE, help.findViewById(R.id.ayuda17t).getVisibility());
        assertEquals(View.INVISIBLE, help.findViewById(R.id.BtnAyuda).getVisibility());
        // This click only sets help's result; the menu starts sign-in when answer delivers that
        // result, and answerSignIn then completes it with this id.
        help.findViewById(R.id.sign_in_buttona).performClick();
        answer(menu, help);
        TetricoTest.answerSignIn(menu, "player-6");
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.sign_in_button).getVisibility());
    }

    @Test
    public void withAnAccountHelpSignsOutAfterAsking() {
        Tetrico menu = Robolectric.buildActivity(Tetrico.class).setup().get();
        // Signing in before help opens makes help hide its sign-in button and offer sign-out
        // instead.
        TetricoTest.answerSignIn(menu, "player-6b");
        AyudaAct help = openHelp(menu);
        assertEquals(View.INVISIBLE, help.findViewById(R.id.sign_in_buttona).getVisibility());
        help.findViewById(R.id.BtnAyuda).performClick();
        // Sign-out asks first, and nothing changes until the dialog's positive button is clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(help.getString(R.string.ayuda19), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive click posted to the main looper before the result reaches the
        // menu.
        shadowOf(Looper.getMainLooper()).idle();
        answer(menu, help);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_in_button).getVisibility());
        assertNull(GoogleSignIn.getLastSignedInAccount(menu));
        // Sign-out writes fok back to 0; the default 9 would show that no value was stored.
        assertEquals(0, TetricoTest.prefs().getInt("fok", 9));
    }
}
