/*
 * Checks the level grid with fresh storage. It shows one cell per entry of the cosos array, shows
 * a lock on a level not yet reached, and starts the game only for a reached level. Only the first
 * level is reached, so position 1 is locked and position 0 starts level 1.
 */
package com.nordatra.tetrico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridActTest {

    @Test
    public void gridShowsEachLevelAndStartsOnlyReachedOnes() {
        // The sound extra given here must come through in the game's intent.
        GridAct grid = Robolectric.buildActivity(GridAct.class, new Intent().putExtra("sound", true)).setup().get();
        GridView cells = grid.findViewById(R.id.grid);
        int levels = grid.getResources().getStringArray(R.array.cosos).length;
        assertEquals(levels, cells.getAdapter().getCount());
        ImageView lock = cells.getAdapter().getView(1, null, cells).findViewById(R.id.grid_candado);
        assertEquals(R.drawable.candado, shadowOf(lock.getDrawable()).getCreatedFromResId());

        // Clicking the locked cell starts nothing.
        cells.performItemClick(null, 1, 0);
        assertNull(shadowOf(grid).getNextStartedActivity());
        cells.performItemClick(null, 0, 0);
        Intent started = shadowOf(grid).getNextStartedActivity();
        assertEquals(JuegoAct.class.getName(), started.getComponent().getClassName());
        // Positions count from 0 and levels from 1, so position 0 starts level 1. Max carries the
        // number of levels.
        assertEquals(1, started.getIntExtra("nivel", 0));
        assertEquals(levels, started.getIntExtra("max", 0));
        assertTrue(started.getBooleanExtra("tetrico", false) && started.getBooleanExtra("sound", false));
    }
}
