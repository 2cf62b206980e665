package com.lantavel.BTSbestsong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the player screen named by the system property "screen" under Robolectric, lets its
 * playlist load, prints the titles it lists and writes a PNG of it to target/. Not part of the
 * test run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen");
        PlayerActivity screen = ScreenHarness.open(
                Class.forName("com.lantavel.BTSbestsong." + name).asSubclass(PlayerActivity.class));
        System.out.println(screen.getTitle());
        for (String title : ScreenHarness.titles(screen)) {
            System.out.println("  " + title);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
