// Stand-in for Google Maps (Play services is not on these machines): keeps the camera, markers and
// circles of a plain map area, tells its listeners of camera moves and of taps on a marker. It
// draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** How near a tap must come to a marker, in pixels. */
    private static final int TAP_SLOP = 24;

    final View view;
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    GoogleMap(View view) {
        this.view = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tap(event.getX(), event.getY());
                }
                return true;
            }
        });
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    /** The listener hears of the move once the main looper runs, as after a real camera move. */
    public void moveCamera(CameraUpdate update) {
        final CameraPosition moved = update.position;
        camera = moved;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    private void tap(float x, float y) {
        LatLng at = getProjection().fromScreenLocation(x, y);
        double slop = TAP_SLOP * 360.0 / (256.0 * Math.pow(2, camera.zoom));
        for (Marker m : new ArrayList<Marker>(markers)) {
            if (Math.abs(m.getPosition().latitude - at.latitude) <= slop
                    && Math.abs(m.getPosition().longitude - at.longitude) <= slop) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(m);
                }
                return;
            }
        }
    }
}
