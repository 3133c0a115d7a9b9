/*
 * Drives MainActivity's Favorites, Feeds and Top tabs against a database filled from the local
 * feed API, reading rows straight from the list adapters. Helpers find the list view, render a row
 * as name|left|right, tap or long-press rows while idling the main looper, and edit s.db with
 * SqliteUtil before start() launches the activity. Lists load on background threads, so each check
 * first waits: for a row count or a first row through waitFor, or for half a second when a load
 * ends with no adapter.
 */
package com.zaltazo.policestream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltazo.feeds.Feed;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 8: the Feeds, Top and Favorites lists and the bookmark menus. */
public class ListsTest extends AppTest {

    /**
     * The view is looked up anew on each call rather than kept, so it follows whichever fragment's
     * list is showing.
     */
    static ListView list(MainActivity a) {
        return (ListView) a.findViewById(ResourceIds.ViewIds.list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row from the adapter with no recycled view and joins its three texts with "|",
     * for example "Mobile County Sheriff|Mobile AL,US|listeners loading".
     */
    static String row(ListView list, int pos) {
        View v = list.getAdapter().getView(pos, null, list);
        return text(v, ResourceIds.ViewIds.name) + "|" + text(v, ResourceIds.ViewIds.left) + "|"
                + text(v, ResourceIds.ViewIds.right);
    }

    /**
     * The click goes through ListView, so the item click listener runs with pos as both position
     * and id. Idling then runs the work it posted.
     */
    static void tap(ListView list, int pos) {
        list.performItemClick(null, pos, pos);
        idle();
    }

    /**
     * Calls the long-click listener directly, passing a null view, then idles so the menu dialog
     * appears.
     */
    static void longPress(ListView list, int pos) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        idle();
    }

    static void waitForRows(MainActivity a, int rows) throws InterruptedException {
        // The parts are checked in order because the list or its adapter can still be missing
        // while a load runs.
        waitFor(() -> list(a) != null && list(a).getAdapter() != null && list(a).getAdapter().getCount() == rows);
    }

    /** Waits for a list, bound once its load has finished, that begins with the given row. */
    static void waitForFirst(MainActivity a, String first) throws InterruptedException {
        // Passes only once the adapter exists and its first item's toString matches, for example
        // "Alabama" after tapping the first country.
        waitFor(() -> list(a).getAdapter() != null && list(a).getAdapter().getItem(0).toString().equals(first));
    }

    /** Lets a load finish that ends in no list, so there is nothing to wait for. */
    static void settle() throws InterruptedException {
        // waitFor idles the looper on each pass, so background results posted during the half
        // second are handled before the checks.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** Changes the filled s.db with one statement before a start. */
    void change(String sql) {
        // Opens s.db by path, runs the one statement and closes it, so the activity started
        // afterwards sees the change.
        SqliteUtil db = new SqliteUtil(dbFile().getPath());
        db.executeSql(new String[] {sql}, 1);
        db.close();
    }

    void bookmark(int... ids) {
        // Sets the bookmark flag for each given feed id before the activity starts.
        SqliteUtil db = new SqliteUtil(dbFile().getPath());
        for (int id : ids) {
            db.setBookmark(id, true);
        }
        db.close();
    }

    @Test
    public void browseCountriesStatesFeeds() throws Exception {
        fillDb();
        MainActivity a = start();
        // Tab 1 is Feeds. It first lists 3 countries, tapping a country lists its states, and
        // tapping a state lists its feeds in a FeedsAdapter.
        a.getSupportActionBar().setSelectedNavigationItem(1);
        waitForRows(a, 3);
        assertEquals("United States", list(a).getAdapter().getItem(0).toString());
        tap(list(a), 0);
        waitForFirst(a, "Alabama");
        assertEquals(3, list(a).getAdapter().getCount());
        tap(list(a), 1);
        waitFor(() -> list(a).getAdapter() instanceof FeedsAdapter);
        assertEquals("Los Angeles Airport Tower|Los Angeles|Los Angeles Airport Tower", row(list(a), 0));
        assertEquals(3, list(a).getAdapter().getCount());

        // Leaving Feeds and coming back starts again at the country list, not at the state's
        // feeds.
        a.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        a.getSupportActionBar().setSelectedNavigationItem(1);
        waitForRows(a, 3);
        assertEquals("United States", list(a).getAdapter().getItem(0).toString());
    }

    @Test
    public void browseWithoutStatesOrFeedsShowsNoList() throws Exception {
        fillDb();
        // Deleting country 2's states leaves the country tapped below with nothing to list.
        change("DELETE FROM states WHERE countryid=2");
        MainActivity a = start();
        a.getSupportActionBar().setSelectedNavigationItem(1);
        waitForRows(a, 3);
        tap(list(a), 1); // Canada, whose states are gone
        settle();
        // An empty result leaves the list with no adapter rather than an empty one.
        assertNull(list(a).getAdapter());
        // Going back returns to the countries, which must load their 3 rows again.
        a.getSupportFragmentManager().popBackStackImmediate();
        waitForRows(a, 3);
        tap(list(a), 0);
        waitForFirst(a, "Alabama");
        tap(list(a), 2); // Texas, which has no feeds
        settle();
        assertNull(list(a).getAdapter());
    }

    @Test
    public void countriesWithoutFeedsShowNoListAndNoError() throws Exception {
        useGeneratedServer();
        fillDb();
        // Every feed gets countryid 0, so the database still passes the setup check but no country
        // has feeds.
        change("UPDATE feeds SET countryid=0");
        MainActivity a = start();
        a.getSupportActionBar().setSelectedNavigationItem(1);
        settle();
        assertNull(list(a).getAdapter());
        assertTrue(dbFile().exists()); // it passes the check, so it is no database error
    }

    @Test
    public void topFeedsFlagBookmarksAndRefresh() throws Exception {
        fillDb();
        // The bookmark on 1005 shows as favorite on Top row 1, the Houston feed, and not on row 0.
        bookmark(1005);
        MainActivity a = start();
        // Top is the tab selected at start, so its 8 rows load without choosing it.
        waitForRows(a, 8);
        ListView top = list(a);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals("Los Angeles Police Dispatch|Los Angeles CA,US|listeners 1250", row(top, 0));
        assertEquals("Houston Police and Harris County Sheriff|Harris,Jefferson AL,US|listeners 640", row(top, 1));
        assertTrue(((Feed) top.getAdapter().getItem(1)).favorite);
        assertFalse(((Feed) top.getAdapter().getItem(0)).favorite);

        TopFragment f = (TopFragment) a.getSupportFragmentManager().findFragmentByTag("top");
        // The task is kept so the test can tell whether coming back to Top starts a new load.
        TopFragment.TopLoadTask first = f.loadTask;
        a.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        a.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        assertSame(first, f.loadTask); // within 5 minutes the cached list is shown
        assertEquals(8, list(a).getAdapter().getCount());

        // Refresh always starts a new task, even within the 5 minutes.
        shadowOf(a).clickMenuItem(ResourceIds.ViewIds.refresh);
        assertNotSame(first, f.loadTask);
        waitFor(() -> f.progressBar.getVisibility() == View.GONE);
        assertEquals(8, list(a).getAdapter().getCount());

        // Pointing the API at a closed loopback port makes this refresh fail.
        System.setProperty("policestream.api", "http://127.0.0.1:" + closedPort() + "/audio/");
        shadowOf(a).clickMenuItem(ResourceIds.ViewIds.refresh);
        waitFor(() -> f.progressBar.getVisibility() == View.GONE);
        assertNull(list(a).getAdapter()); // a failed load shows no list
        // With the API restored, coming back to Top loads again, which shows the failed result was
        // not cached.
        System.setProperty("policestream.api", server.apiUrl());
        a.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        a.getSupportActionBar().setSelectedNavigationItem(2);
        waitForRows(a, 8); // and is not kept for 5 minutes
    }

    @Test
    public void favoritesRefreshFromApi() throws Exception {
        fillDb();
        // Once loaded is set, feed 1003's row shows a listener count from the API while feed
        // 1002's row still reads "listeners loading".
        bookmark(1003, 1002);
        MainActivity a = start();
        a.getSupportActionBar().setSelectedNavigationItem(0);
        waitFor(() -> ((FavoritesFragment) a.getSupportFragmentManager().findFragmentByTag("favorites")).loaded);
        assertEquals("Los Angeles Police Dispatch|Los Angeles CA,US|listeners 1250", row(list(a), 0));
        assertEquals("Mobile County Sheriff|Mobile AL,US|listeners loading", row(list(a), 1));
    }

    @Test
    public void noFavoritesShowsInfo() throws Exception {
        fillDb();
        MainActivity a = start();
        a.getSupportActionBar().setSelectedNavigationItem(0);
        // With no bookmarks, the tab shows a dialog holding no_fav_msg.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(ResourceIds.StringIds.no_fav_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void bookmarkSetFromStateListAndClearedInFavorites() throws Exception {
        fillDb();
        bookmark(1007);
        MainActivity a = start();
        a.getSupportActionBar().setSelectedNavigationItem(1);
        waitForRows(a, 3);
        tap(list(a), 0);
        waitForFirst(a, "Alabama");
        tap(list(a), 1);
        waitFor(() -> list(a).getAdapter() instanceof FeedsAdapter);
        // Long-pressing row 1 of this state's feeds offers "Bookmark" first. Choosing it bookmarks
        // the feed that later heads Favorites, Los Angeles Police Dispatch.
        longPress(list(a), 1);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bookmark", shadowOf(menu).getItems()[0]);
        shadowOf(menu).clickOnItem(0);
        assertEquals("Bookmark set", ShadowToast.getTextOfLatestToast());

        a.getSupportActionBar().setSelectedNavigationItem(0);
        FavoritesFragment favorites = (FavoritesFragment) a.getSupportFragmentManager().findFragmentByTag("favorites");
        waitFor(() -> favorites.loaded);
        assertEquals(2, list(a).getAdapter().getCount());
        assertTrue(row(list(a), 0).startsWith("Los Angeles Police Dispatch|"));
        // Removing the bookmark shrinks the open list at once, and the database keeps only 1007.
        longPress(list(a), 0);
        menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove bookmark", shadowOf(menu).getItems()[0]);
        shadowOf(menu).clickOnItem(0);
        assertEquals("Bookmark deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(a).getAdapter().getCount());
        assertTrue(row(list(a), 0).startsWith("Toronto Police Service|"));
        assertEquals(1007, a.getStreamDb().getBookmarks()[0].id);
        assertEquals(1, a.getStreamDb().getBookmarks().length);
    }
}
