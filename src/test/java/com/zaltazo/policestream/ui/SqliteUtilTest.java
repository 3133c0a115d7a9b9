/*
 * Runs SqliteUtil against the database filled from the test server and checks its queries. These
 * cover countries with feed counts, states, feeds of a state with districts, url, mount and genre,
 * and single feeds with coordinates. They also cover feed locations in latitude order, setting and
 * clearing bookmarks, and the row counts the integrity check needs. On a file that cannot be
 * opened, reads must give null and writes must fail without throwing.
 */
package com.zaltazo.policestream.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltazo.feeds.Feed;

import java.util.Arrays;

import org.junit.Test;

/** The queries, bookmark writes and integrity check the lists and the setup rest on. */
public class SqliteUtilTest extends AppTest {

    /**
     * Fills the app's database file and opens it; the caller must close it.
     */
    SqliteUtil filled() {
        fillDb();
        return new SqliteUtil(dbFile().getPath());
    }

    /**
     * Turns query results into names: a Feed gives its name field, and any other item its
     * toString, which the Region assertions rely on to give the name.
     */
    static String[] names(Object[] items) {
        String[] out = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = items[i] instanceof Feed ? ((Feed) items[i]).name : items[i].toString();
        }
        return out;
    }

    @Test
    public void regionsAndFeedsByState() {
        SqliteUtil db = filled();
        SqliteUtil.Region[] countries = db.getCountries();
        assertArrayEquals(new String[] {"United States", "Canada", "Australia"}, names(countries));
        assertEquals(6, countries[0].count); // Houston's feed counts once, under its last county's state
        assertArrayEquals(new String[] {"Alabama", "California", "Texas"}, names(db.getStates(1)));
        // An unknown country id gives null rather than an empty array, and so do the unknown state
        // and feed ids below.
        assertNull(db.getStates(99));

        Feed[] california = db.getFeedsByState(2);
        assertArrayEquals(new String[] {"Los Angeles Airport Tower", "Los Angeles Police Dispatch",
                "San Diego Lifeguards"}, names(california));
        assertEquals(Arrays.asList("Los Angeles"), california[1].districts);
        assertEquals("127.0.0.1:" + server.port(), california[1].url);
        assertEquals("/lapd", california[1].mount);
        assertEquals("Marine", california[2].genre);
        // A feed takes its last county's state, and lists only that state's counties
        Feed[] alabama = db.getFeedsByState(1);
        assertEquals("Houston Police and Harris County Sheriff", alabama[1].name);
        assertEquals(Arrays.asList("Jefferson"), alabama[1].districts);
        assertNull(db.getFeedsByState(3));

        // getFeed takes the feed id as a string.
        Feed lapd = db.getFeed("1003");
        assertEquals(34.05f, lapd.latitude, 0.001f);
        assertEquals(-118.24f, lapd.longitude, 0.001f);
        assertNull(db.getFeed("5"));

        SqliteUtil.FeedLocation[] locations = db.getFeedLocations();
        // Locations must come in order of rising latitude.
        for (int i = 1; i < locations.length; i++) {
            assertTrue(locations[i - 1].latitude <= locations[i].latitude);
        }
        db.close();
    }

    @Test
    public void bookmarksSetAndCleared() {
        SqliteUtil db = filled();
        // With no bookmarks the result is null, not an empty array.
        assertNull(db.getBookmarks());
        db.setBookmark(1007, true);
        db.setBookmark(1003, true);
        // 1007 was set first but comes second, so the order does not follow the order of setting.
        assertArrayEquals(new String[] {"Los Angeles Police Dispatch", "Toronto Police Service"},
                names(db.getBookmarks()));
        // A bookmark also shows as the favorite flag on the feed in its state's list.
        assertTrue(db.getFeedsByState(2)[1].favorite);
        db.setBookmark(1003, false);
        assertArrayEquals(new String[] {"Toronto Police Service"}, names(db.getBookmarks()));
        assertFalse(db.getFeedsByState(2)[1].favorite);
        db.close();
    }

    @Test
    public void integrityNeedsEnoughOfEachTable() {
        String path = dbFile().getPath();
        SqliteUtil db = new SqliteUtil(path);
        assertFalse(db.checkIntegrity()); // no tables at all
        db.close();
        assertTrue(SqliteUtil.createDatabase(path));
        db = new SqliteUtil(path);
        String[] sql = new String[5000];
        // Each pair is {rows, index into inserts}: 25 countries, 50 states, 1000 counties and 5000
        // feeds pass the check. After one county is deleted, 999 counties fail it.
        int[][] counts = {{25, 0}, {50, 1}, {1000, 2}, {5000, 3}};
        String[] inserts = {"INSERT INTO countries (id) VALUES (%d)", "INSERT INTO states (id) VALUES (%d)",
                "INSERT INTO counties (id) VALUES (%d)", "INSERT INTO feeds (id) VALUES (%d)"};
        for (int[] c : counts) {
            for (int i = 0; i < c[0]; i++) {
                // The sql array is reused: only its first c[0] entries are filled and run, with
                // ids counting from 1.
                sql[i] = String.format(inserts[c[1]], i + 1);
            }
            assertTrue(db.executeSql(sql, c[0]));
        }
        assertTrue(db.checkIntegrity());
        db.executeSql(new String[] {"DELETE FROM counties WHERE id=1"}, 1);
        assertFalse(db.checkIntegrity());
        db.close();
    }

    @Test
    public void unopenableDatabaseGivesNoRowsAndNoWrites() {
        // A directory at the database path cannot be opened. Every call must then fail quietly:
        // null rows, setBookmark without throwing, and false from both executeSql and the check.
        assertTrue(dbFile().mkdirs());
        SqliteUtil db = new SqliteUtil(dbFile().getPath());
        assertNull(db.getCountries());
        db.setBookmark(1003, true);
        assertFalse(db.executeSql(new String[] {"DELETE FROM feeds"}, 1));
        assertFalse(db.checkIntegrity());
    }
}
