// The start (README): shows MainActivity, prints its texts, saves target/screen.png. Not a test.
package ru.galvoza.detailing;

import android.graphics.*;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing produce real pixels for the PNG.
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        // A null text makes find print every text and hint on screen.
        View screen = Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView(); MainActivityTest.find(screen, null);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888); screen.draw(new Canvas(bitmap));
        // The PNG is written at quality 100. FileOutputStream fails if the target directory does
        // not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
