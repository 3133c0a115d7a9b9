/*
 * Checks everything that happens before the main screen is usable. That covers building the
 * database from the test server on first start, and falling back to a stored database file when
 * the check fails. It also covers the refusals for no network or too little disk, which end in a
 * dialog whose OK finishes the activity. The update must replace the database while keeping
 * bookmarks. A failed fill or an unopenable file must leave nothing behind. Dialogs are read
 * through Robolectric's dialog shadows. Success is judged by the database file, its integrity
 * check and the status and tab the activity ends on.
 */
package com.zaltazo.policestream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 1 to 4, 18 and 19: first start, its fallback and refusals, the update and a broken db. */
public class SetupTest extends AppTest {
    /**
     * Collects the titles of every dialog shown so far, so a test can find one that a later dialog
     * has covered.
     */
    static List<CharSequence> dialogTitles() {
        List<CharSequence> titles = new ArrayList<CharSequence>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            titles.add(shadowOf(d).getTitle());
        }
        return titles;
    }

    @Test
    public void firstStartBuildsDatabaseThenShowsMainScreen() throws Exception {
        useGeneratedServer();
        MainActivity a = firstStart();
        assertTrue(dialogTitles().contains("Welcome"));
        // The progress dialog is the latest shown, on top of the welcome dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("One time setup ...", shadowOf(progress).getTitle());
        // Setup counts as done once the status switcher exists and the service is bound. By then
        // the database must exist and pass its check, and the progress dialog must be closed.
        waitFor(() -> a.statusSwitcher != null && a.policeService != null);
        assertTrue(dbFile().exists());
        assertTrue(a.getStreamDb().checkIntegrity());
        assertFalse(progress.isShowing());
        // A first start ends on tab 2 with the Ready to start status.
        assertEquals(2, a.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("Ready to start", status(a));
    }

    @Test
    public void failedCheckFallsBackToStoredDatabase() throws Exception {
        // The test expects the fallback to read this file. It is rebuilt here with one country and
        // one feed, so reading "Stored Land" proves the fallback was used.
        File stored = new File("target/storage.db");
        stored.delete();
        String path = stored.getCanonicalPath();
        assertTrue(SqliteUtil.createDatabase(path));
        SqliteUtil db = new SqliteUtil(path);
        // The second argument is how many entries of the array to run.
        db.executeSql(new String[] {"INSERT INTO countries (id,name,code) VALUES (7,'Stored Land','SL')",
                "INSERT INTO feeds (id,descr,genre,countryid,stateid) VALUES (1,'Stored feed',1,7,1)"}, 2);
        db.close();

        MainActivity a = firstStart();
        waitFor(() -> a.statusSwitcher != null);
        assertEquals("Stored Land", a.getStreamDb().getCountries()[0].name);
    }

    @Test
    public void failedDownloadShowsExceptionDialog() throws Exception {
        // With no stored file there is nothing to fall back on, so the download error must surface
        // in a dialog that names the storage URL.
        new File("target/storage.db").delete();
        MainActivity a = firstStart();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Could not get streams from server:" + server.storageUrl()));
        assertEquals(null, a.statusSwitcher);
        assertFalse(dbFile().exists()); // a failed download writes no file
    }

    @Test
    public void noNetworkShowsDialogWhoseOkFinishes() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for having no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = firstStart();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void notEnoughDiskShowsInfoWhoseOkFinishes() throws Exception {
        // The db directory is registered with 1000 blocks, of which 200 are free and 200
        // available. That is too little, so setup must stop before writing the database.
        ShadowStatFs.registerStats(app.getDir("db", 0).getCanonicalPath(), 1000, 200, 200);
        MainActivity a = firstStart();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Info", shadowOf(dialog).getTitle());
        assertEquals(a.getString(ResourceIds.StringIds.not_enough_space_msg), shadowOf(dialog).getMessage());
        assertFalse(dbFile().exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void updateReplacesDatabaseAndKeepsBookmarks() throws Exception {
        fillDb();
        // Bookmark 1003 is set in the old database and must be there after the update.
        SqliteUtil old = new SqliteUtil(dbFile().getPath());
        old.setBookmark(1003, true);
        old.close();
        useGeneratedServer();
        // A stored version of 1 makes the started activity run the update. dbupdatetime being
        // written is taken as the sign that the update is done.
        app.getSharedPreferences("ui.MainActivity", 0).edit().putInt("version", 1).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> app.getSharedPreferences("ui.MainActivity", 0).getLong("dbupdatetime", 0) > 0);
        controller.pause().stop().destroy();

        SqliteUtil db = new SqliteUtil(dbFile().getPath());
        assertTrue(db.checkIntegrity());
        assertEquals(1003, db.getBookmarks()[0].id);
        db.close();
        // No update.db may be left in the db directory afterwards.
        assertFalse(new File(app.getDir("db", 0), "update.db").exists());
    }

    @Test
    public void failedFillLeavesNothingForTheNextDatabase() throws Exception {
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", ex -> { // a state without a name fails the fill after one insert
            // Country requests get one valid country. Every other request gets a named state
            // followed by a state with no name.
            byte[] body = (ex.getRequestURI().getQuery().contains("a=countries")
                    ? "<r><country id=\"1\" name=\"A\" code=\"AA\"/></r>"
                    : "<r><state id=\"1\" name=\"Stale\" code=\"S\"/><state id=\"2\"/></r>").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        broken.start();
        // The app takes its API address from the policestream.api property. The property is
        // pointed back at the test server afterwards so that fillDb works.
        System.setProperty("policestream.api", "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
        // The failing fill goes into a separate other.db. The later fill of the main file must
        // show the normal states, with nothing carried over from the failed fill, such as "Stale".
        String other = new File(app.getDir("db", 0), "other.db").getPath();
        assertTrue(SqliteUtil.createDatabase(other));
        assertFalse(FeedRepository.fillDatabase(new SqliteUtil(other)));
        broken.stop(0);
        System.setProperty("policestream.api", server.apiUrl());
        fillDb();
        SqliteUtil db = new SqliteUtil(dbFile().getPath());
        assertEquals("Alabama", db.getStates(1)[0].name);
        db.close();
    }

    @Test
    public void updateFailingCheckReportsError() throws Exception {
        final List<Integer> results = new ArrayList<Integer>();
        // A main-looper Handler records the what of every message the worker sends back.
        Handler ui = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                results.add(msg.what);
            }
        };
        UtilThread worker = new UtilThread(ui);
        // Message 3 names an update.db that was never created. The first reply must have what 2,
        // the value this test expects for a failed check.
        worker.postMessage(3, new File(app.getDir("db", 0), "update.db"));
        waitFor(() -> !results.isEmpty());
        // The worker is quit before asserting, so its thread stops even if the assertion fails.
        worker.quit();
        assertEquals(Integer.valueOf(2), results.get(0));
    }

    @Test
    public void unopenableDatabaseIsDeletedWithErrorDialog() throws Exception {
        // A directory at the database path cannot be opened as a database.
        assertTrue(dbFile().mkdirs());
        MainActivity a = start();
        // The activity must delete what it cannot open and show an Error dialog whose OK finishes
        // it.
        waitFor(() -> !dbFile().exists());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(dbFile().exists()); // so the next start sets it up again

    }
}
