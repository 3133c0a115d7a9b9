package com.zaltazo.policestream.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.zaltazo.feeds.Feed;

import feedserver.FeedApiServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app as a device would: the feed-API stand-in on loopback with the settings pointed at
 * it, free disk space, and a created PoliceService handed to bindService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static FeedApiServer server;
    static FeedApiServer generated;

    Application app;
    ServiceController<PoliceService> service;
    ActivityController<MainActivity> controller;

    static FeedApiServer startServer(boolean generate) throws Exception {
        return new FeedApiServer(0, new File("stubs/feeds.txt"), generate,
                new File("stubs/loop.mp3"), new File("target/storage.db"));
    }

    /** Points the app at a stand-in with enough data to pass the setup's integrity check. */
    static void useGeneratedServer() throws Exception {
        if (generated == null) {
            generated = startServer(true);
        }
        System.setProperty("policestream.api", generated.apiUrl());
    }

    @Before
    public void setUpDevice() throws Exception {
        if (server == null) {
            server = startServer(false);
        }
        System.setProperty("policestream.api", server.apiUrl());
        System.setProperty("policestream.storage", server.storageUrl());
        app = RuntimeEnvironment.getApplication();
        SqliteUtil.resetInstance();
        ShadowStatFs.registerStats(app.getDir("db", 0).getCanonicalPath(), 100000, 50000, 50000);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(PoliceService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PoliceService.class), service.get().onBind(null));
    }

    @After
    public void tearDownDevice() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        service.destroy();
        idle();
    }

    File dbFile() {
        return new File(app.getDir("db", 0), "s.db");
    }

    /** Fills s.db from the stand-in the way setup does, without the integrity check. */
    void fillDb() {
        String path = FileUtils.getCanonicalOrAbsolutePath(dbFile());
        assertTrue(SqliteUtil.createDatabase(path));
        SqliteUtil db = new SqliteUtil(path);
        assertTrue(FeedRepository.fillDatabase(db));
        db.close();
    }

    /** A first start of this version, as after install. */
    MainActivity firstStart() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** A later start of this version: s.db is there and the last update is recent. */
    MainActivity start() {
        app.getSharedPreferences("ui.MainActivity", 0).edit().putInt("version", 1)
                .putLong("dbupdatetime", System.currentTimeMillis()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as background threads finish their work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A loopback port that nothing listens on. */
    static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String status(MainActivity a) {
        return ((TextView) a.statusSwitcher.getCurrentView()).getText().toString();
    }

    static Feed feed(String name) {
        Feed f = new Feed();
        f.name = name;
        return f;
    }
}
