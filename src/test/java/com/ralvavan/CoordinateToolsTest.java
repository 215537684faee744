/*
 * Checks CoordinateTools' mean point and lat/lng differences with small round numbers, including
 * pairs that straddle the ±180 meridian.
 */
package com.ralvavan;

import static com.ralvavan.CoordinateTools.*;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class CoordinateToolsTest {

    static LatLng p(double lat, double lng) {
        return new LatLng(lat, lng);
    }

    /** Rule: mean point and lat/lng differences, longitude wrapping across the ±180 line. */
    @Test
    public void wrapsAcrossAntimeridian() {
        assertEquals(42, meanPoint(p(40, 10), p(44, 20)).lat, 1e-4);
        assertEquals(15, meanPoint(p(40, 10), p(44, 20)).lng, 1e-4);
        assertEquals(-180, meanPoint(p(0, 170), p(0, -170)).lng, 1e-4);
        // 160 and -170 lie 30 degrees apart across the meridian, so their middle is 175, not the
        // naive -5.
        assertEquals(175, meanPoint(p(0, 160), p(0, -170)).lng, 1e-4);
        assertEquals(5, latDifference(p(45, 0), p(40, 0)), 1e-4);
        assertEquals(10, lngDifference(p(0, 20), p(0, 10)), 1e-4);
        // -170 minus 170 is -340, which wraps by 360 to 20.
        assertEquals(20, lngDifference(p(0, -170), p(0, 170)), 1e-4);
        assertEquals(-10, lngDifference(p(0, 10), p(0, 20)), 1e-4);
    }
}
