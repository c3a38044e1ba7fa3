/*
 * Runs the full launch of MobileSudokuPremium under Robolectric against two local servers and
 * saves what the screen shows as a PNG. Both servers bind port 0, so the system picks free ports.
 * Those ports are read back and written into the HTTP proxy system properties and the server_url
 * preference before the activity starts. The finally block stops both servers whether or not the
 * launch succeeds.
 */
package com.jalnera.sudoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.MessageServer;
import server.PuzzleServer;

/**
 * Starts the app as a player does, with the stand-in servers on loopback, and leaves a screenshot
 * of the game screen in target/start.png: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        MessageServer messages = new MessageServer(0, new File("stubs/messages.xml"));
        // The second argument is the competition id the server hands back; NetworkTaskTest expects
        // 7 when it passes 7.
        PuzzleServer puzzles = new PuzzleServer(0, 1);
        // Plain HTTP connections in this JVM follow the proxy properties, so they reach the
        // message server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(messages.getPort()));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "https://www.puzzle-server.example:" + puzzles.getPort() + "/submit").commit();
        try {
            Activity activity = Robolectric.buildActivity(MobileSudokuPremium.class).setup().get();
            // Advances the main looper's clock ten seconds so delayed work posted during startup
            // runs before the screenshot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            View screen = activity.getWindow().getDecorView();
            // The qualifiers give 360 by 640 dp at xhdpi, twice the base density, so the bitmap is
            // 720 by 1280 pixels; NATIVE graphics mode makes the drawing produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Title: " + activity.getTitle());
        } finally {
            messages.stop();
            puzzles.stop();
        }
    }
}
