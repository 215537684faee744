package com.ralvavan;

import com.google.android.gms.maps.model.LatLng;

/**
 * A position in degrees, as floats, for CoordinateTools.
 */
class Point {

    float lat;
    float lng;

    Point(float lat, float lng) {
        this.lat = lat;
        this.lng = lng;
    }

    Point(LatLng latLng) {
        this((float) latLng.latitude, (float) latLng.longitude);
    }

}
