/*
 * Checks the cloud sync that runs on sign-in. A record stored in Firestore is written into the
 * local saves, and an account with nothing stored receives the local progress. The test stores a
 * document for one id, signs in afresh with it, and reads the level, the record and the levels
 * file back through new game screens. It then signs in with a new id and reads what was uploaded.
 */
package com.nordatra.tetrico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncHelperTest {

    /** The document field's layout: each pair of digits is one character. */
    private static String pairs(String digits) {
        // Each two-digit decimal number becomes the char with that code, so "4849" gives "01". A
        // trailing odd digit is dropped.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            text.append((char) Integer.parseInt(digits.substring(i, i + 2)));
        }
        return text.toString();
    }

    private static JuegoAct game(boolean puzzle) {
        // True opens a puzzle game and false a classic one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JuegoAct.class).putExtra("tetrico", puzzle);
        return Robolectric.buildActivity(JuegoAct.class, intent).setup().get();
    }

    private static void signInAfresh(String id) {
        // Clearing the preferences drops the earlier sign-in state, so each call syncs as a first
        // sign-in.
        TetricoTest.prefs().edit().clear().commit();
        TetricoTest.answerSignIn(Robolectric.buildActivity(Tetrico.class).setup().get(), id);
    }

    @Test
    public void syncWritesTheRemoteRecordLocallyAndUploadsLocalProgress() {
        // Record 1234, level 3 reached, their mirror, then three level states and a pad.
        String head = "000001234" + "00003" + "30000432100000";
        Map<String, Object> document = new HashMap<>();
        document.put("a", pairs(head + "330" + "0"));
        // The document must be in place before sign-in, because sign-in reads it.
        FirebaseFirestore.getInstance().collection("usuarios").document("player-4").set(document);

        signInAfresh("player-4");
        assertEquals(3, game(true).game.getNivel());
        // Characters 22 to 31 of the classic save carry the record synced from the document.
        assertEquals("000001234", game(false).game.buildSaveString(false).substring(22, 31));
        assertEquals("3030", CloudSyncHelper.readFileWithBackup(RuntimeEnvironment.getApplication(), "levels.txt"));

        // A new account with nothing stored gets the local progress.
        signInAfresh("player-4b");
        Map<String, Object> uploaded = new HashMap<>();
        // The get completes through the main looper, so the listener fills uploaded only once the
        // looper is idled below.
        FirebaseFirestore.getInstance().collection("usuarios").document("player-4b").get()
                .addOnSuccessListener(snapshot -> uploaded.putAll(snapshot.getData()));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the start is compared: the same head as the record above and its first two level
        // states.
        assertTrue(uploaded.get("a").toString().startsWith(pairs(head + "33")));
        // The sync leaves fok at 3; the default 9 would show that it was never written.
        assertEquals(3, TetricoTest.prefs().getInt("fok", 9));
    }
}
