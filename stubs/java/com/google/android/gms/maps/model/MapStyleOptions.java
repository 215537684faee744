// Stand-in for Google Maps, which cannot run here (Google Play services are not available).
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /** Host side: the style JSON. */
    public String getJson() {
        return json;
    }
}
