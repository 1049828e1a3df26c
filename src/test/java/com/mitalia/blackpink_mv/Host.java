package com.mitalia.blackpink_mv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import youtubedata.YouTubeDataServer;

/** Runs the app under Robolectric against the YouTube Data API replacement. */
final class Host {
    /** Points the app at the replacement, started once for the whole run. */
    static void useYouTubeData() throws IOException {
        if (System.getProperty("youtube.api.url") == null) {
            HttpServer server = YouTubeDataServer.start(0);
            System.setProperty("youtube.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/youtube/v3/");
        }
    }

    /** Runs the main looper while the app's own threads work, until done holds. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("the app did not settle");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts MainActivity as the launcher would and waits until tab 0 has filled its list. */
    static ActivityController<MainActivity> startMain() throws Exception {
        useYouTubeData();
        // A new process: the databases that the fragments share are not open yet.
        FragmentMusicVideo.Companion.setDatabase(null);
        FragmentMusicTv.Companion.setDatabase(null);
        FragmentFancam.Companion.setDatabase(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(() -> controller.get().getFrag1().getIndex() == 11);
        return controller;
    }
}
