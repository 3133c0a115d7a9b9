package com.zaltazo.policestream.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zaltazo.feeds.Feed;
import com.zaltazo.policestream.ui.SqliteUtil.FeedLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.RandomAccessFile;

/**
 * Map screen that shows the stored feeds lying inside the visible area, as markers when there are
 * few and as circles when there are many. The feed list is read once, when the fragment is
 * created.
 */
public class MapFragment extends SupportMapFragment {

    static String TAG = "MapFragment";


// Display the feeds that are inside the visible map area.

    private int maxMarkers = 50;

    SqliteUtil store;
    GoogleMap map;
    MainActivity activity;
    FeedLocation[] feeds, visibleFeeds;
    int feedTotal, feedCount;
    /**
     * Starts at 0, so the first zoom hint shows at once.
     */
    long lastZoomToastTime;


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState)
    {
        AppLog.debug(TAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onAttach (Activity activity)
    {
        AppLog.debug(TAG, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        AppLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        store = ((MainActivity)getActivity()).getStreamDb();

        // The total is in kB. The divisor keeps about 712000 kB at 50 shapes and never drops below
        // 50. For example, 2,000,000 kB gives 50 * 2.81, so about 140 shapes.
        int ram = getTotalRam();
        // 700M = 50
        maxMarkers = (int) (50 * Math.max(1, ram / 712000.0f)); 
        
        AppLog.debug(TAG, "ram:" + ram + " points:" + maxMarkers);
        
        // Later lookups assume this array is sorted by latitude. visibleFeeds has the same length,
        // so the camera scan can never write past its end.
        feeds = store.getFeedLocations();
        // No stored feeds (null) count as none.
        feedTotal = (feeds == null) ? 0 : feeds.length;
        visibleFeeds = new FeedLocation[feedTotal];
    }


    @Override
    public void onDetach ()
    {
        AppLog.debug(TAG, "onDetach");
        super.onDetach();
    }


    /**
     * Reads only the first line of /proc/meminfo and returns its second token. A missing line, too
     * few tokens, an unreadable file or a non-numeric value all give the 712000 default.
     */
    private static int getTotalRam ()
    {
        RandomAccessFile reader = null;
        String load = null;
        int totalRam = 712000;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
            if(load == null)
                return totalRam;
            //Get the Number value from the string
            String[] tokens = load.trim().split("\\s+");
            if(tokens == null || tokens.length < 2)
                return totalRam;
            
            // MemTotal:         712000 kB
            totalRam = Integer.parseInt(tokens[1]);
        } catch (Exception ex) {
            AppLog.error(TAG, "getTotalRAM:" + ex);
            return totalRam;
        } finally {
            // If the file never opened, reader is still null here, and the empty catch absorbs
            // that too.
            try { reader.close(); } catch (Exception ex) {}
        }
        AppLog.debug(TAG, "getTotalRAM:" + totalRam);
        return totalRam;
    }
    

    // Add to the map the visible markers.
    // With many visible feeds, circles are drawn instead of markers.

    final float jitterStep = 0.05f;

    final void refreshMarkers ()
    {
        // Radius values are in meters.
        //      1 degree latitude = 111000 meters.
        // Longitude depends on latitude.
        //      1 degree at the equator = 111320 meters
        // There are cases where we have multiple feeds at the same location.
        // It's hard to click on multiple feeds at the same icon.
        // Let's jitter the points that are too close.

        double radius = 500.0;

        // If we have 40 feeds or less, show markers for them.
        boolean isPoints = feedCount <= 40;

        // Jitter feeds
        if (isPoints) {
            // With feedCount at 0 or 1, the loop below never runs, so the step value is never
            // used.
            double step = 360.0 / feedCount;
            FeedLocation feed1, feed2;
            int j;
            for (int i = 0; i < feedCount - 1; i++) {
                feed1 = visibleFeeds[i];
                for (j = i + 1; j < feedCount; j++) {
                    feed2 = visibleFeeds[j];
                    // Only longitudes are compared. Each feed is shifted at most once, for the
                    // first later feed near it.
                    if (  Math.abs(feed1.longitude - feed2.longitude) < jitterStep) {
                        double angle = step * j;
                        // The shift goes on a copy in visibleFeeds, so the FeedLocation shared
                        // with feeds keeps its place and the latitude order for the next refresh.
                        FeedLocation moved = new FeedLocation();
                        moved.id = feed1.id;
                        moved.latitude = feed1.latitude;
                        moved.longitude = feed1.longitude;
                        visibleFeeds[i] = feed1 = moved;
                        feed1.longitude += jitterStep * Math.sin(angle);
                        feed1.latitude += jitterStep * Math.cos(angle);
                        break;
                    }
                }
            }
        }

        // Create a marker or a circle for each visible feed, up to maxMarkers.
        FeedLocation feed;
        int count = 0;
        // At most maxMarkers shapes are drawn.
        for (int i =0; i < feedCount && count < maxMarkers; i++) {
            count++;
            feed = visibleFeeds[i];
            if(isPoints){
                
                LatLng point = new LatLng(feed.latitude, feed.longitude);
                
                MarkerOptions mo = new MarkerOptions();
                mo.position(point);
                // The feed id goes on the marker as a string. The click listener passes what it
                // reads from the marker to store.getFeed as a stream id.
                mo.title(feed.id+"");
                map.addMarker(mo);
            }

            else {
                // The circle options are cached on the feed location
                CircleOptions circle = (CircleOptions) feed.tag;
                // The circle is built once, with a 500 m radius and the feed's position at that
                // moment. Later jitter does not move it.
                if (circle == null) {
                    LatLng point = new LatLng(feed.latitude, feed.longitude);
                    circle = new CircleOptions();
                    circle.fillColor(Color.BLUE);
                    circle.strokeColor(Color.RED);
                    circle.radius(radius);
                    circle.center(point);
                    feed.tag = circle;
                }

                map.addCircle(circle);
            }
        }
    }


    @Override
    public void onStart ()
    {
        AppLog.debug(TAG, "onStart");

        super.onStart();

        activity = (MainActivity) getActivity();
        activity.setRefreshVisible(false);
        
        // A feed id may have been saved to center the map on it
        final SharedPreferences mapPrefs = activity.getSharedPreferences
                ("map", Context.MODE_PRIVATE);
        
        final int savedId = mapPrefs.getInt("id", -1);

        // The saved id is cleared once it has been read, so the next start centers on the current
        // feed instead.
        if (savedId != -1) {
            SharedPreferences.Editor edit = mapPrefs.edit();
            edit.clear();
            edit.commit();
        }

        // Called when the map is ready.
        OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
            @Override
            public void onMapReady (GoogleMap googleMap)
            {
                AppLog.debug(TAG, "map " + googleMap);
                // The field is set before the listeners are registered, because both the listeners
                // and refreshMarkers draw through it.
                map = googleMap;

                googleMap.clear();

                // Center the map to your starting feed

                Feed feed = null;

                if (savedId != -1) {
                    feed = store.getFeed(Integer.toString(savedId));
                    if ((feed.latitude == 0) || (feed.longitude == 0)) {
                        // No location
                        Toast.makeText(activity, "Location not available", Toast.LENGTH_LONG).show();
                        feed = null;
                    }
                }
                else {
                    // Show current feed on map
                    feed = activity.getCurrentFeed();
                }

                if (feed != null) {
                    AppLog.debug(TAG, "lat " + feed.latitude + " lon " + feed.longitude);
                    LatLng cl = new LatLng(feed.latitude, feed.longitude);
                    // Zoom 10 centers on a single feed. The fallback uses zoom 5, which stays
                    // below the 6.5 threshold, so no feeds are drawn until the user zooms in.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(cl, 10));
                }

                else {
                    // Center the map to the middle of the nation
                    
                    LatLng cl = new LatLng(39.5, -98.35);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(cl, 5));
                }


                GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
                    @Override public boolean onMarkerClick (Marker marker)
                    {
                        
                        String feedId = marker.getTitle();
                        AppLog.debug(TAG, "onMarkerClick " + feedId);
                        
                        Feed f = store.getFeed(feedId);
                        String toast = f.name;
                        Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
                        
                        // Reset the UI
                        activity.prepareFeed(f, false);
                        
                        return true;
                    }
                };

                map.setOnMarkerClickListener(onMarkerClickListener);


                GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

                    @Override public void onCameraChange (CameraPosition position)
                    {
                        // Compute if any feed of the ones inside this program is inside
                        // the screen.

                        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                        LatLng cc = position.target;
                        float zoom = position.zoom;

                        int i;
                        // visibleFeeds is reused. Entries at feedCount and beyond are stale from
                        // earlier moves and are never read.
                        feedCount = 0;
                        float latLeft = (float) bounds.southwest.latitude;
                        float latRight = (float) bounds.northeast.latitude;
                        float lonLeft = (float) bounds.southwest.longitude;
                        float lonRight = (float) bounds.northeast.longitude;
                        FeedLocation fl;

                        // Feeds are sorted by latitude.
                        int low = 0;
                        // The loop leaves low at the last feed south of latLeft, or resets it to
                        // 0. The scan below skips feeds that are still south of the bound, so
                        // starting early only costs extra iterations.
                        int high = feedTotal -1;
                        int test;

                        // Some optimistic search code; with no feeds there is nothing to search
                        while (feedTotal > 0) {
                            if (low == high) {
                                // Start from the first feed if this one is not below the bounds
                                if (feeds[low].latitude >= latLeft)
                                    low = 0;
                                break;
                            }
                            if (high - low == 1 && feeds[low].latitude < latLeft)
                                break;

                            test = low + (high - low) / 2;

                            if (feeds[test].latitude < latLeft) {
                                if ((test + 1) <= feedTotal -1
                                        && (feeds[test + 1].latitude >= latLeft)) {
                                    low = test;
                                    break;
                                }
                                low = test;
                            }
                            else {
                                if ((test - 1) > 0
                                        && (feeds[test - 1].latitude < latLeft)) {
                                    low = test - 1;
                                    break;
                                }
                                high = test;
                            }
                        }

                        // Using the Feed location array of visible feeds
                        for (i = low; i < feedTotal; i++) {
                            fl = feeds[i];
                            // A latitude or longitude of exactly 0 means the feed has no location.
                            // The same rule is used when centering on a saved feed.
                            if (fl.latitude == 0)
                                continue;
                            if (fl.longitude == 0)
                                continue;
                            if (fl.latitude <= latLeft)
                                continue;
                            // Because feeds are sorted by latitude, every feed after this one is
                            // also out of range.
                            if (fl.latitude > latRight) {
                                break;
                            }
                            if (fl.longitude <= lonLeft)
                                continue;
                            if (fl.longitude >= lonRight)
                                continue;
                            visibleFeeds[feedCount++] = fl;
                        }

                        activity.setStatus(feedCount + " feeds");

                        // Clear the map before the markers are redrawn
                        map.clear();

                        // Zoomed out too far: only hint the user, at most every 10 seconds.
                        if (zoom < 6.5f) {
                            if((System.currentTimeMillis()-lastZoomToastTime)>10000){
                                Toast.makeText(activity, "Zoom in to see feeds", Toast.LENGTH_SHORT)
                                        .show();
                                lastZoomToastTime = System.currentTimeMillis();
                            }
                            return;
                        }
                        AppLog.debug(TAG, "onCameraChange " + position);
                        refreshMarkers();

                    }
                };

                map.setOnCameraChangeListener(onCameraChangeListener);
            }
        };

        // The map is handed to the callback once it exists.
        getMapAsync(mapReadyCallback);


    }


    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        AppLog.debug(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStop ()
    {
        super.onStop();
    }


    @Override
    public void onDestroy ()
    {
        AppLog.debug(TAG, "onDestroy");
        super.onDestroy();
    }

}
