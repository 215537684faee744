/*
 * Parses the map data reply into marker options with markerInfo tags off the UI thread, then
 * places them on the map on the UI thread. doInBackground fills four parallel lists: church
 * options and infos, and place options and infos. It also counts churches. onPostExecute removes
 * the old markers except the selected one and adds the new ones to activeMarkers. In search mode
 * it also rebuilds the search result and place lists and then shows the results list. The activity
 * is held weakly, so once it is gone the task stops without touching views.
 */
package com.ralvavan;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static com.ralvavan.Constants.DEBUG_TAG;

/**
 * Turns the last data.php reply (MapFragment.data) into markers. The reply is
 * {"markers": [{"type": "marker" | "unknown" | "suggestion" | "cluster", "id", "name", "address",
 * "lat", "lng", "open", "masses", "count"}, ...], "places": [{"name", "address", "lat", "lng"}, ...],
 * "license": "..."}, where places and license come only with a search.
 */
public class MapUpdater extends AsyncTask<Void, Void, Boolean> {

    /**
     * Weak, so a pending task does not keep a finished activity alive; both phases fetch it again
     * and stop if it is null.
     */
    private final WeakReference<MainActivity> activityReference;
    private final boolean searchMode;

    /**
     * Each options list runs parallel to its infos list: index i of one belongs with index i of
     * the other, since both are filled in the same loop step.
     */
    private final List<MarkerOptions> churchOptions = new ArrayList<>();
    private final List<MapFragment.markerInfo> churchInfos = new ArrayList<>();
    private final List<MarkerOptions> placeOptions = new ArrayList<>();
    private final List<MapFragment.markerInfo> placeInfos = new ArrayList<>();
    private String license = "";
    /**
     * Counts every entry except suggestions, so clusters and unknown churches count too; zero
     * brings up the no-churches notice.
     */
    private int churches = 0;

    MapUpdater(MainActivity activity, boolean searchMode) {
        this.activityReference = new WeakReference<>(activity);
        this.searchMode = searchMode;
    }

    /**
     * Reads the reply into marker options and tags.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        MainActivity activity = activityReference.get();
        if (activity == null) {
            return false;
        }
        MapFragment mapFragment = activity.mapFragment;
        try {
            JSONArray markers = mapFragment.data.getJSONArray("markers");
            for (int i = 0; i < markers.length(); i++) {
                JSONObject item = markers.getJSONObject(i);
                MapFragment.markerInfo info = readInfo(item, i);
                String type = item.getString("type");
                // Icon choice: cluster and suggestion also store their type on the info and get
                // their own icons, unknown gets the unknown icon, and marker or any other type
                // keeps the standard icon.
                BitmapDescriptor icon = mapFragment.standardMarkerIcon;
                if (type.equals("cluster") || type.equals("suggestion")) {
                    info.type = type;
                    icon = type.equals("cluster") ? mapFragment.clusterMarkerIcon : mapFragment.suggestionMarkerIcon;
                } else if (type.equals("unknown")) {
                    icon = mapFragment.unknownMarkerIcon;
                }
                if (!type.equals("suggestion")) {
                    churches++;
                }
                churchOptions.add(readOptions(item).icon(icon));
                churchInfos.add(info);
            }

            // optJSONArray gives null when a reply has no places, and the loop condition then
            // skips the loop.
            JSONArray places = mapFragment.data.optJSONArray("places");
            for (int i = 0; places != null && i < places.length(); i++) {
                MapFragment.markerInfo info = readInfo(places.getJSONObject(i), i);
                info.type = "place";
                placeOptions.add(readOptions(places.getJSONObject(i)));
                placeInfos.add(info);
            }
            // optString gives an empty string when license is absent.
            license = mapFragment.data.optString("license");
        } catch (JSONException | NullPointerException e) {
            Log.e(DEBUG_TAG, "Wrong map data", e);
            return false;
        }
        return true;
    }

    /**
     * Replaces the markers of the previous update, keeping the one whose info window is open.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        MainActivity activity = activityReference.get();
        if (activity == null || activity.mapFragment.mMap == null) {
            return;
        }
        MapFragment mapFragment = activity.mapFragment;
        // Fades the progress indicator before the success check, so a failed parse still ends the
        // loading look.
        mapFragment.mapProgress.animate().alpha(0);
        if (!success) {
            return;
        }

        // Removal goes through the iterator so the list can shrink while it is walked; a marker
        // survives only when its tag's id equals selectedMarkerId, so with no selection or no tag
        // it is removed.
        for (Iterator<Marker> iterator = mapFragment.activeMarkers.iterator(); iterator.hasNext(); ) {
            Marker marker = iterator.next();
            MapFragment.markerInfo info = (MapFragment.markerInfo) marker.getTag();
            if (mapFragment.selectedMarkerId == null || info == null || !mapFragment.selectedMarkerId.equals(info.id)) {
                marker.remove();
                iterator.remove();
            }
        }
        // Only a search clears these lists; a plain update leaves them untouched.
        if (searchMode) {
            mapFragment.searchResults.clear();
            mapFragment.searchPlaces.clear();
        }

        for (int i = 0; i < churchOptions.size(); i++) {
            Marker marker = addMarker(mapFragment, churchOptions.get(i), churchInfos.get(i));
            // Only infos whose type is "marker" become search results; clusters and suggestions
            // are drawn but not listed.
            if (searchMode && churchInfos.get(i).type.equals("marker")) {
                mapFragment.searchResults.add(marker);
            }
        }
        // Places are drawn as markers and kept in searchPlaces; the list is empty when the reply
        // had no places.
        for (int i = 0; i < placeOptions.size(); i++) {
            mapFragment.searchPlaces.add(addMarker(mapFragment, placeOptions.get(i), placeInfos.get(i)));
        }

        if (churches == 0) {
            activity.showNoChurchesNotification();
        } else {
            activity.hideNoChurchesNotification();
        }
        if (searchMode) {
            activity.SearchResultsLicense = license;
            activity.showSearchResultsList();
        }
        Log.i(DEBUG_TAG, "Markers updated: " + mapFragment.activeMarkers.size());
    }

    /**
     * The tag carries the info so that later code, including the next update's selection check,
     * can read id and type back from the marker; adding it to activeMarkers lets the next update
     * remove it.
     */
    private Marker addMarker(MapFragment mapFragment, MarkerOptions options, MapFragment.markerInfo info) {
        Marker marker = mapFragment.mMap.addMarker(options);
        marker.setTag(info);
        mapFragment.activeMarkers.add(marker);
        return marker;
    }

    private static MarkerOptions readOptions(JSONObject item) throws JSONException {
        return new MarkerOptions()
                .position(new LatLng(item.getDouble("lat"), item.getDouble("lng")))
                .title(item.getString("name"));
    }

    /**
     * id defaults to null rather than "" so an entry without an id never matches selectedMarkerId;
     * the other fields fall back to empty strings. index is the position within its own array, so
     * churches and places each count from 0.
     */
    private static MapFragment.markerInfo readInfo(JSONObject item, int index) {
        MapFragment.markerInfo info = new MapFragment.markerInfo();
        info.index = index;
        info.id = item.optString("id", null);
        info.address = item.optString("address");
        info.open = item.optString("open");
        info.masses = item.optString("masses");
        return info;
    }
}
