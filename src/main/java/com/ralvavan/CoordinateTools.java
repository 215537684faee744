package com.ralvavan;

import com.google.android.gms.maps.model.LatLng;

/**
 * Coordinates are in degrees. Longitude arithmetic accounts for the wrap at ±180.
 */
class CoordinateTools {


    /**
     * Calculates the midpoint between two points.
     *
     * @param point1 First point
     * @param point2 Second point
     * @return Middle point
     */
    static Point meanPoint(Point point1, Point point2) {

        // If point2 lies west of point1, it is shifted by 360 so the mean runs eastward. For
        // example, 170 and -170 become 170 and 190, the mean is 180, and it wraps to -180. The
        // result lies in [-180, 180), and latitude is a plain average.
        float meanLng = (point1.lng + (point2.lng < point1.lng ? point2.lng + 360 : point2.lng)) / 2;
        if (meanLng >= 180)
            meanLng -= 360;

        return new Point(
                (point1.lat + point2.lat) / 2,
                meanLng
        );

    }


    /**
     * Calculates latitude difference between two points.
     *
     * @param point1 First point
     * @param point2 second point
     * @return Latitude difference
     */
    static float latDifference(Point point1, Point point2) {
        return point1.lat - point2.lat;
    }


    /**
     * Calculates longitude difference between two points.
     *
     * @param point1 First point
     * @param point2 Second point
     * @return Longitude difference
     */
    static float lngDifference(Point point1, Point point2) {
        // Gives point1 minus point2, normalised to (-180, 180]. For example, (-170, 170) gives 190
        // - 170 = 20, and (10, 20) gives 370 - 20 = 350, which wraps to -10.
        float difference = (point1.lng < point2.lng ? point1.lng + 360 : point1.lng) - (point2.lng);

        if (difference <= -180)
            difference += 360;
        if (difference > 180)
            difference -= 360;

        return difference;
    }


    /**
     * Calculates the midpoint between two points.
     *
     * @param point1 First point
     * @param point2 Second point
     * @return Mean point between the two
     */
    static Point meanPoint(LatLng point1, LatLng point2) {
        return meanPoint(new Point(point1), new Point(point2));
    }


    /**
     * Calculates latitude difference between two points.
     *
     * @param point1 First point
     * @param point2 second point
     * @return Latitude difference
     */
    static float latDifference(LatLng point1, LatLng point2) {
        return latDifference(new Point(point1), new Point(point2));
    }


    /**
     * Calculates longitude difference between two points.
     *
     * @param point1 First point
     * @param point2 Second point
     * @return Longitude difference
     */
    static float lngDifference(LatLng point1, LatLng point2) {
        return lngDifference(new Point(point1), new Point(point2));
    }



}
