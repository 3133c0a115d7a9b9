// Stand-in for Google Maps (Play services is not on these machines): a circle to draw on the map.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    public LatLng center;
    public double radius;
    public int strokeColor, fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
