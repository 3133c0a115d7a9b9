package com.zaltazo.policestream.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would after install (README: mvn -B test -Dtest=AppStart): first-run
 * setup against the feed-API stand-in, then the main screen, saved to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {

    @Test
    public void startToMainScreen() throws Exception {
        useGeneratedServer();
        MainActivity a = firstStart();
        waitFor(() -> a.statusSwitcher != null && a.policeService != null);
        TopFragment top = (TopFragment) a.getSupportFragmentManager().findFragmentByTag("top");
        waitFor(() -> top.listView.getVisibility() == View.VISIBLE && top.listView.getCount() > 0);
        Thread.sleep(500);
        idle();
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
