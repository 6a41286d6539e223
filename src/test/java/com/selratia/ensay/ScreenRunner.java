/*
 * Starts one screen the way the tests do, prints its title, rows and now-playing text, then lays
 * its window out at display size, draws it into a bitmap and writes that bitmap out as a PNG.
 */
package com.selratia.ensay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "Start a screen"): starts the screen named by -Dscreen (default
 * Audio553962) beside the stub server, prints what it shows and writes
 * target/screens/&lt;screen&gt;.png. Not named *Test, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRunner {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio553962");
        // The -Dscreen value is taken as a simple class name in this package; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Activity screen = new Screens().start(Class.forName("com.selratia.ensay." + name).asSubclass(Activity.class));
        System.out.println(Screens.describe(screen));

        View root = Screens.layout(screen);
        // The configured w360dp-h640dp at xhdpi (density 2) gives a 720 by 1280 pixel root, so the
        // bitmap is that size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run; opening the output stream below would fail
        // without it.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getPath());
    }
}
