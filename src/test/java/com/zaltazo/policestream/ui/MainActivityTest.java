/*
 * Starts the activity on a filled database and checks the main screen: three tabs in order, Top
 * selected at index 2, the "Ready to start" status, a disabled play button and a bound
 * PoliceService.
 */
package com.zaltazo.policestream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.ActionBar;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithDatabaseShowsMainScreen() {
        fillDb();
        MainActivity a = start();
        ActionBar bar = a.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Favorites", bar.getTabAt(0).getText());
        assertEquals("Feeds", bar.getTabAt(1).getText());
        assertEquals("Top", bar.getTabAt(2).getText());
        assertEquals(2, bar.getSelectedNavigationIndex());
        assertEquals("Ready to start", status(a));
        assertFalse(a.playButton.isEnabled());
        assertNotNull(a.policeService);
    }
}
