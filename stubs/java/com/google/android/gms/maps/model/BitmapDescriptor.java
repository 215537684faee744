// Stand-in for Google Maps, which cannot run here (Google Play services are not available).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Host side: the drawable resource id this icon was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
