/*
 * Drives the main activity's options menu under Robolectric and checks where each item leads: the
 * police codes and license dialogs, the settings screen, quitting, and the chosen tab kept across
 * restarts. The settings check must see an unchecked box reach both the shared preferences and the
 * running PoliceService. Each test fills the database and starts the activity first, so the menu
 * works on a loaded app. Tests that restart the activity tear the old one down through the
 * controller before each start.
 */
package com.zaltazo.policestream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14, 15, 16 and 22: the menu's dialogs, settings and quit, and the saved tab. */
public class MenuTest extends AppTest {

    @Test
    public void policeCodesAndLicenseDialogs() {
        fillDb();
        MainActivity a = start();
        shadowOf(a).clickMenuItem(ResourceIds.ViewIds.police_codes);
        assertEquals("Police codes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The license dialog is now the latest alert shown, so its message is compared with the
        // license string resource rather than with a literal.
        shadowOf(a).clickMenuItem(ResourceIds.ViewIds.license);
        assertEquals(a.getString(ResourceIds.StringIds.license),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void settingsChangeReachesService() throws Exception {
        fillDb();
        MainActivity a = start();
        shadowOf(a).clickMenuItem(ResourceIds.ViewIds.settings);
        // Robolectric records started activities instead of launching them, so the test builds
        // PrefActivity itself from the recorded intent.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), next.getComponent().getClassName());
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, next).setup().get();
        CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference("show_notifications");
        assertTrue(box.isChecked());
        // Unchecking must write through to the default shared preferences at once; reading with a
        // default of true makes a missing key fail the check as well.
        box.setChecked(false);
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_notifications", true));
        // The service keeps the setting in a private field, read here by reflection. The field is
        // polled because the new value is not expected to be there at once.
        Field shown = PoliceService.class.getDeclaredField("showNotifications");
        shown.setAccessible(true);
        waitFor(() -> {
            try {
                return !shown.getBoolean(a.policeService);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void quitFinishesAndStopsService() {
        fillDb();
        MainActivity a = start();
        // Quit must do three things: show the exit toast, finish the activity and stop
        // PoliceService, as the application's shadow records it.
        shadowOf(a).clickMenuItem(ResourceIds.ViewIds.quit);
        assertEquals("Exiting PoliceStream", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(PoliceService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tabPositionSavedAndRestored() {
        fillDb();
        MainActivity a = start();
        a.getSupportActionBar().setSelectedNavigationItem(1);
        // The activity is fully torn down so the next start must read the tab position from
        // storage, not from live state.
        controller.pause().stop().destroy();
        assertEquals(1, start().getSupportActionBar().getSelectedNavigationIndex());
        controller.pause().stop().destroy();

        // without the map tab a saved 3 falls back to the first tab, and so does any other bad value
        app.getSharedPreferences("ui.MainActivity", 0).edit().putInt("tab_pos", 3).commit();
        assertEquals(0, start().getSupportActionBar().getSelectedNavigationIndex());
        controller.pause().stop().destroy();
        // A negative position is checked as well, so the fallback covers both ends of the range.
        app.getSharedPreferences("ui.MainActivity", 0).edit().putInt("tab_pos", -2).commit();
        assertEquals(0, start().getSupportActionBar().getSelectedNavigationIndex());
    }
}
