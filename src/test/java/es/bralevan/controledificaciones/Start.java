/*
 * Builds the splash activity through its full start, runs the main looper until the Continue
 * button shows, then draws the window's decor view onto an ARGB bitmap of the same size and saves
 * it as a PNG.
 */
package es.bralevan.controledificaciones;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import es.bralevan.controledificaciones.vcs.SplashAC;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches SplashAC under Robolectric, waits for Continue and writes
 * a PNG of the screen to -Dstart.png (default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        SplashAC splash = Robolectric.buildActivity(SplashAC.class).setup().get();
        View cont = splash.findViewById(R.id.btnContinuar);
        // idleUntil advances the main looper in 50 ms steps, up to 500 times, and fails the test
        // if Continue is still hidden after that.
        TestSupport.idleUntil(() -> cont.getVisibility() == View.VISIBLE);
        View root = splash.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size from setup(). Native graphics mode makes
        // draw() paint real pixels into it.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot written to " + out.getAbsolutePath());
    }
}
