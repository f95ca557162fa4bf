/*
 * Launches whichever activity the package's launch intent names, prints each visible view that has
 * an id, and saves a PNG of the window. print walks the view tree depth-first and returns at any
 * view that is not VISIBLE, so the children of a hidden or gone parent are skipped as well.
 */
package com.nordatra.tetrico;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would, prints what its first screen shows and writes a picture of
 * it to target/screen.png. Run on its own: mvn test -Dtest=ShowScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the test follows whichever activity that
        // intent points to.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Bitmap.createBitmap below throws on a zero width or height, so this relies on setup()
        // leaving the decor view laid out with a size.
        View root = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
        System.out.println("Screen of " + launcher.getName() + ":");
        print(root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and target must already exist or the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with no id are not printed, but their children still are.
        if (view.getId() != View.NO_ID) {
            // Prints the entry name and class in left-aligned columns 16 and 14 wide; a TextView
            // adds its text in quotes.
            System.out.printf("  %-16s %-14s visible %dx%d%s%n",
                    view.getResources().getResourceEntryName(view.getId()), view.getClass().getSimpleName(),
                    view.getWidth(), view.getHeight(),
                    view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
