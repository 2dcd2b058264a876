/*
 * Launches MainActivity once in a landscape, medium-density window with native graphics, then
 * draws its decor view into an ARGB bitmap and writes it as a PNG under target, printing the
 * absolute path. AndroidKeyStoreStub is installed before the activity is built, the same order
 * AppTest keeps.
 */
package cat.lameva.iptv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.AndroidKeyStoreStub;

/**
 * The start: launches MainActivity under Robolectric, with the keystore stand-in registered, and
 * saves its first screen as target/la-meva-iptv.png (README, "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppStart {
    @Test public void start() throws Exception {
        AndroidKeyStoreStub.install();
        // setup() takes the activity through create, start, resume and visible, and only then is
        // the bitmap sized from the decor view.
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(image));
        File file = new File("target/la-meva-iptv.png");
        // PNG is lossless, so the quality of 100 is ignored; try-with-resources closes the stream
        // even when compress throws.
        try (FileOutputStream output = new FileOutputStream(file)) { image.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Home screen saved to " + file.getAbsolutePath());
    }
}
