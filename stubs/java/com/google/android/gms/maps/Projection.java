// Stand-in for Google Maps (Play services is not on these machines): screen pixels to degrees.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Plain equirectangular view of a world 256 px wide at zoom 0, twice as wide at each zoom level,
 * centred on the camera's target.
 */
public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    private double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, map.camera.zoom));
    }

    public LatLng fromScreenLocation(float x, float y) {
        double d = degreesPerPixel();
        LatLng c = map.camera.target;
        return new LatLng(c.latitude - (y - map.view.getHeight() / 2.0) * d,
                c.longitude + (x - map.view.getWidth() / 2.0) * d);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(0, map.view.getHeight()),
                fromScreenLocation(map.view.getWidth(), 0)));
    }
}
