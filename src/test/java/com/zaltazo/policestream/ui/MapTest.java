/*
 * Tests MainActivity's Map tab on a device set up to report the maps app and OpenGL ES 2, reading
 * the map object's markers, circles and projection directly. Helpers reach the map by
 * long-pressing a Top row and choosing its second menu item, wait until the fragment tagged "map"
 * has its map, and tap the map view at screen points worked out from latitude and longitude. The
 * tests cover centring on one feed, a zoomed-out view, an empty database, a feed with no location,
 * a device without the maps app, and visible counts checked against a scan of every stored
 * location.
 */
package com.zaltazo.policestream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 17: the Map tab on the Google Maps stand-in. */
public class MapTest extends AppTest {

    /** The device has the maps app and OpenGL ES 2. */
    void mapDevice() {
        // Installing a package under this name makes the maps app appear present.
        // withoutMapsAppNoTabAndNoMap leaves this out.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app.getPackageManager()).installPackage(maps);
        ConfigurationInfo gl = new ConfigurationInfo();
        // ConfigurationInfo keeps the major GLES version in the high 16 bits, so 0x20000 means
        // 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    /** Long-presses a Top row and picks "show on map". */
    static void showOnMap(MainActivity a, int topRow) throws InterruptedException {
        ListsTest.waitForRows(a, 8);
        ListsTest.longPress(ListsTest.list(a), topRow);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
    }

    static MapFragment mapOf(MainActivity a) throws InterruptedException {
        // Both the fragment and its map can still be null while the tab is being set up.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("map") != null
                && ((MapFragment) a.getSupportFragmentManager().findFragmentByTag("map")).map != null);
        return (MapFragment) a.getSupportFragmentManager().findFragmentByTag("map");
    }

    static void tapAt(View v, float x, float y) {
        // A down and an up at the same point and time form a tap. Idling delivers the click that
        // results.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void showOnMapCentresFeedAndMarkerTapPlaysIt() throws Exception {
        mapDevice();
        fillDb();
        MainActivity a = start();
        assertEquals("Map", a.getSupportActionBar().getTabAt(3).getText());
        showOnMap(a, 0); // Los Angeles Police Dispatch
        assertEquals(3, a.getSupportActionBar().getSelectedNavigationIndex());
        MapFragment f = mapOf(a);
        waitFor(() -> status(a).equals("2 feeds")); // the tower shares its county's location
        // The centre of the view is the mean of the corner coordinates, here the Los Angeles
        // position 34.05, -118.24.
        LatLngBounds view = f.map.getProjection().getVisibleRegion().latLngBounds;
        assertEquals(34.05, (view.southwest.latitude + view.northeast.latitude) / 2, 0.001);
        assertEquals(-118.24, (view.southwest.longitude + view.northeast.longitude) / 2, 0.001);
        assertEquals(2, f.map.markers.size());
        assertEquals(0, f.map.circles.size());
        Marker one = f.map.markers.get(0), two = f.map.markers.get(1);
        assertNotEquals(one.getPosition().latitude, two.getPosition().latitude); // jittered apart
        // After the camera moves again, the markers must keep their jittered positions exactly.
        f.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.05f, -118.24f), 10));
        idle();
        assertEquals(one.getPosition().latitude, f.map.markers.get(0).getPosition().latitude, 0);
        assertEquals(two.getPosition().latitude, f.map.markers.get(1).getPosition().latitude, 0); // no drift

        // Marker titles hold the feed id, and 1003 is Los Angeles Police Dispatch.
        Marker lapd = one.getTitle().equals("1003") ? one : two;
        View area = f.getView();
        // At zoom 10, a world 256 pixels wide at zoom 0 spans 256·2^10 = 262144 pixels over 360
        // degrees, about 0.00137 degrees per pixel. The tap point is the view centre plus the
        // marker's offset from 34.05, -118.24 divided by this value. y is flipped because screen y
        // grows downward.
        double perPixel = 360.0 / (256 * Math.pow(2, 10));
        tapAt(area, (float) (area.getWidth() / 2.0 + (lapd.getPosition().longitude + 118.24) / perPixel),
                (float) (area.getHeight() / 2.0 - (lapd.getPosition().latitude - 34.05) / perPixel));
        // The tap shows the feed's name as a toast and starts it playing in the service.
        assertEquals("Los Angeles Police Dispatch", ShadowToast.getTextOfLatestToast());
        waitFor(() -> status(a).equals("Playing"));
        assertEquals("Los Angeles Police Dispatch", a.policeService.currentFeed.name);
    }

    @Test
    public void zoomedOutAsksToZoomIn() throws Exception {
        mapDevice();
        fillDb();
        MainActivity a = start();
        a.getSupportActionBar().setSelectedNavigationItem(3);
        MapFragment f = mapOf(a);
        // At the opening zoom the tab asks the user to zoom in and draws neither markers nor
        // circles, though the status still gives a count.
        waitFor(() -> "Zoom in to see feeds".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(status(a).endsWith(" feeds"));
        assertEquals(0, f.map.markers.size() + f.map.circles.size());
    }

    @Test
    public void mapWithoutStoredFeedsShowsNone() throws Exception {
        mapDevice();
        // A created but empty database, so the map finds no stored feeds.
        assertTrue(SqliteUtil.createDatabase(dbFile().getPath()));
        MainActivity a = start();
        a.getSupportActionBar().setSelectedNavigationItem(3);
        MapFragment f = mapOf(a);
        f.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34, -118), 8));
        idle();
        assertEquals("0 feeds", status(a));
    }

    @Test
    public void showOnMapWithoutLocation() throws Exception {
        mapDevice();
        fillDb();
        MainActivity a = start();
        showOnMap(a, 5); // Melbourne Trains, whose county has no location
        mapOf(a);
        // The map still opens and shows a toast instead of centring on the feed.
        waitFor(() -> ShadowToast.showedToast("Location not available"));
    }

    @Test
    public void withoutMapsAppNoTabAndNoMap() throws Exception {
        fillDb();
        MainActivity a = start();
        // Without the maps package only three tabs exist, and choosing show on map keeps Top
        // selected.
        assertEquals(3, a.getSupportActionBar().getTabCount());
        showOnMap(a, 0);
        assertEquals("Map not available", ShadowToast.getTextOfLatestToast());
        assertEquals(2, a.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void visibleFeedsMatchFullScanAndManyAreCircles() throws Exception {
        mapDevice();
        useGeneratedServer();
        fillDb();
        MainActivity a = start();
        a.getSupportActionBar().setSelectedNavigationItem(3);
        MapFragment f = mapOf(a);
        // Each row is latitude, longitude and zoom.
        double[][] cameras = {{30, -110, 7}, {25.1, -124, 8}, {37, -89, 8}, {48.4, -72.8, 7}, {10, 10, 7}};
        for (double[] c : cameras) {
            f.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(c[0], c[1]), (float) c[2]));
            idle();
            LatLngBounds b = f.map.getProjection().getVisibleRegion().latLngBounds;
            int expected = 0;
            // Counts the expected feeds the way the status is checked. Locations at 0 on either
            // axis are skipped, and bounds are compared as floats, with the south, west and east
            // edges excluded and the north edge included.
            for (SqliteUtil.FeedLocation l : f.feeds) {
                if (l.latitude != 0 && l.longitude != 0 && l.latitude > (float) b.southwest.latitude
                        && l.latitude <= (float) b.northeast.latitude && l.longitude > (float) b.southwest.longitude
                        && l.longitude < (float) b.northeast.longitude) {
                    expected++;
                }
            }
            assertEquals(expected + " feeds", status(a));
            assertEquals(expected, f.feedCount);
            // Above 40 visible feeds the map draws only circles: more than 40 of them but no more
            // than the feed count, so a circle can stand for several feeds. Up to 40, each feed
            // gets its own marker.
            if (expected > 40) {
                assertEquals(0, f.map.markers.size());
                assertTrue(f.map.circles.size() > 40 && f.map.circles.size() <= expected);
            } else {
                assertEquals(expected, f.map.markers.size());
                assertEquals(0, f.map.circles.size());
            }
        }
    }
}
