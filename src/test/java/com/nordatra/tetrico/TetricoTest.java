package com.nordatra.tetrico;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TetricoTest {

    @Test
    public void menuOpensWithItsButtonsSizedFromTheScreenWidth() {
        Tetrico menu = Robolectric.buildActivity(Tetrico.class).setup().get();
        int width = menu.getResources().getDisplayMetrics().widthPixels;
        for (int id : new int[] {R.id.BtnTetrico, R.id.BtnNormal, R.id.BtnHelp, R.id.BtnSound}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        assertEquals((int) (0.47 * width), menu.findViewById(R.id.BtnTetrico).getWidth());
        assertEquals((int) (0.17 * width), menu.findViewById(R.id.BtnTetrico).getHeight());
        assertEquals((int) (0.12 * width), menu.findViewById(R.id.BtnHelp).getWidth());
        assertEquals((int) (0.25 * width), menu.findViewById(R.id.tetricoT).getWidth());
    }
}
