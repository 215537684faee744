// Stand-in for Google Maps, which cannot run here (Google Play services are not available).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
