/*
 * Exercises NetworkTask against a local PuzzleServer that binds a free port and is created fresh
 * before each test with competition id 7. submit starts the task on its own thread and waits for
 * the Competition it sends back through a main-looper Handler. The tests then check the result's
 * success flag and text, and the records the server kept.
 */
package com.jalnera.sudoku.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalnera.sudoku.util.Competition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.PuzzleServer;

/**
 * Posts records over HTTPS to the puzzle server stand-in, reached by the name the app uses
 * (the test JVM's hosts file points it at this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {
    private PuzzleServer server;
    private Competition result;

    @Before
    public void startServer() throws Exception {
        server = new PuzzleServer(0, 7);
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds. Each pass idles the main looper so the
     * task's message is delivered; null is returned if it never comes.
     */
    private Competition submit(Resources resources, String body) throws InterruptedException {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result = (Competition) msg.getData().getSerializable("result");
            }
        };
        // Cleared before starting so a result left from an earlier call cannot end the wait early.
        result = null;
        new NetworkTask(resources,
                "https://www.puzzle-server.example:" + server.getPort() + "/submit", handler, body, true, null).start();
        for (int i = 0; result == null && i < 300; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private static Resources getResources() {
        return RuntimeEnvironment.getApplication().getResources();
    }

    @Test
    public void submitReachesServerWhichHoldsTheRecords() throws Exception {
        // Records are newline-separated; two of them give the message below, and the server keeps
        // them in order, so index 1 is the second line.
        Competition c = submit(getResources(), "easy.65000.1000.no.no.-1\nhard.300000.2000.no.no.-1\n");
        assertTrue(c.getMessage(), c.isSuccess());
        assertEquals("Received 2 records; the server now holds 2", c.getMessage());
        assertEquals(7, c.getCompetitionId());
        assertEquals("hard.300000.2000.no.no.-1", server.getRecords().get(1).toString());
        // A body that is not a record fails, and the server still holds only the two earlier
        // records.
        c = submit(getResources(), "not a record");
        assertFalse(c.isSuccess());
        assertEquals(2, server.getRecords().size());
        server.stop();
    }

    @Test
    public void serverDownGivesUnableToConnect() throws Exception {
        // Stopped before the submit, so the connection attempt fails.
        server.stop();
        Competition c = submit(getResources(), "easy.65000.1000.no.no.-1");
        assertFalse(c.isSuccess());
        assertEquals("Unable to connect to the server", c.getMessage());
        // a first task built without Resources has no text to give, yet still answers
        ReflectionHelpers.setStaticField(NetworkTask.class, "messages", null);
        c = submit(null, "easy.65000.1000.no.no.-1");
        assertFalse(c.isSuccess());
        assertEquals("", c.getMessage());
    }
}
