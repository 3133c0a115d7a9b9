// Stand-in for Google Maps (Play services is not on these machines).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
