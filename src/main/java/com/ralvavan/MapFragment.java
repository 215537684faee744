/*
 * Shows the map, fetches marker data for the visible area from a web endpoint, and wires up the
 * map's click, info window and camera listeners. Setup runs once the map is ready. Gestures stay
 * off until the first load callback turns them on and requests the first batch of markers. Each
 * camera move calls loadMarkersIfNeeded, where checkReload compares the current view with the last
 * requested view and checks the readyToReload flag; only when both allow it does loadMarkers build
 * the GET request. A successful response is stored in data and followed by a MapUpdater task, and
 * every request also saves the current view center and zoom to shared preferences.
 */
package com.ralvavan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class MapFragment extends SupportMapFragment {
    
    /**
     * Volley queue created once in onActivityCreated and stopped in onDestroy.
     */
    private RequestQueue queue;

    /**
     * Current view bounds and zoom, refreshed by every checkReload call and read by loadMarkers to
     * build the request; the points stay null until checkReload first runs.
     */
    private LatLng cNEPoint;
    private LatLng cSWPoint;
    private float cZoom;

    GoogleMap mMap;
    MainActivity parentActivity;

    ProgressBar mapProgress;

    String filter = "";
    String search = "";

    /**
     * Markers placed for a search; clearSearchItems removes them from the map and empties both
     * lists.
     */
    List<Marker> searchResults = new ArrayList<>();
    List<Marker> searchPlaces = new ArrayList<>();
    List<Marker> activeMarkers = new ArrayList<>();

    /**
     * Last successful response body, overwritten on each response before any new MapUpdater
     * starts.
     */
    public JSONObject data;

    private MapUpdater mapUpdater;

    /**
     * Bounds and zoom of the view used for the last accepted reload; checkReload measures movement
     * against these, and null means no reload has happened yet.
     */
    private LatLng lNEPoint = null;
    private LatLng lSWPoint = null;
    private float lZoom;

    /**
     * Id of the marker whose info window is open, set on marker click and cleared when the window
     * closes; while it is set, requests carry it as the exclude parameter.
     */
    String selectedMarkerId = null;

    /**
     * Created inside onMapReady, so these are null until the map is ready.
     */
    BitmapDescriptor standardMarkerIcon;
    BitmapDescriptor suggestionMarkerIcon;
    BitmapDescriptor clusterMarkerIcon;
    BitmapDescriptor unknownMarkerIcon;

    static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Guards the map load callback so its setup runs at most once.
     */
    private Boolean mapFirstLoaded = true;
    Boolean markersFirstUpdate = true;
    /**
     * Start time of the latest request; the delayed progress check measures elapsed time from it
     * against mapProgressDelay, 1500 ms.
     */
    private long lastUpdate = System.currentTimeMillis();
    private final long mapProgressDelay = 1500;

    /**
     * False while a request is in flight and set back to true on response or error; checkReload
     * refuses to reload until then.
     */
    private boolean readyToReload = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();

        mapProgress = activity.findViewById(R.id.mapProgress);

        // The retained fragment keeps its queue when the activity is recreated.
        if (queue == null)
            queue = Volley.newRequestQueue(getActivity().getApplicationContext());

        Log.i("DDD_Debug", "Initializing map...");


        // Everything that needs the GoogleMap instance is set up in this callback; until it runs
        // mMap is null, so checkReload and zoomTo must not be called before then.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                Log.i("DDD_Debug", "Map ready.");

                mMap = googleMap;

                standardMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_church);
                suggestionMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_suggestion);
                clusterMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_cluster);
                unknownMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_unknown);

                // Gestures stay off until onMapLoaded turns them on, so the user cannot move the
                // camera before the first markers are requested.
                mMap.getUiSettings().setAllGesturesEnabled(false);

                //User Position related actions
                activity.setUpLocationUI();
                activity.zoomToLocation(false);

                //Set on marker click listener
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // The tag may be null for markers created without a markerInfo; those fall
                        // through to the default behaviour.
                        markerInfo info = (markerInfo) marker.getTag();

                        if (info != null) {
                            if (info.type.equals("cluster")) {
                                // Zooms two levels past the larger of the current and last
                                // requested zoom; for example, current 10.3 and last 11.0 give
                                // 13.0.
                                float zoomLevel = Math.max(cZoom, lZoom) + 2.0f;

                                zoomTo(marker.getPosition(), zoomLevel, true);
                                Log.i("DDD_Debug", "Zooming on cluster");
                                // Returning true consumes the click, so the map neither centres on
                                // the cluster nor opens its info window; the false below keeps the
                                // default behaviour for every other marker.
                                return true;
                            } else {
                                if (info.id != null) {
                                    selectedMarkerId = info.id;
                                    Log.i("DDD_Debug", "Selected maker " + selectedMarkerId);
                                }
                            }
                        }
                        return false;
                    }
                });

                //On InfoWindow click (show details)
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Intent detailsIntent = new Intent(activity.getApplicationContext(), DetailsActivity.class);

                        markerInfo info = (markerInfo) marker.getTag();
                        if (info != null) {
                            // Only marker types other than cluster, place and suggestion open the
                            // details screen; for those three a click on the info window does
                            // nothing.
                            if (!info.type.equals("cluster") && !info.type.equals("place") && !info.type.equals("suggestion")) {

                                // The analytics event and the intent carry the same id, title and
                                // address taken from the tag and the marker.
                                Bundle markerClickEvent = new Bundle();
                                markerClickEvent.putString("origin", "map_marker");
                                markerClickEvent.putString("uuid", info.id);
                                markerClickEvent.putString("title", marker.getTitle());
                                markerClickEvent.putString("address", info.address);

                                FirebaseAnalytics.getInstance(activity)
                                        .logEvent("open_details", markerClickEvent);

                                detailsIntent.putExtra("id", info.id);
                                detailsIntent.putExtra("title", marker.getTitle());
                                detailsIntent.putExtra("address", info.address);

                                Log.i("MarkerClick", "Showing details");

                                startActivity(detailsIntent);
                            }
                        }
                    }
                });

                googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                    @Override
                    public void onInfoWindowClose(Marker marker) {
                        // Clearing the id here stops later requests from sending the exclude
                        // parameter.
                        selectedMarkerId = null;
                        Log.i("DDD_Debug", "InfoWindow closed");
                    }
                });

                //Adapter for our InfoWindow
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    Context context = activity.getApplicationContext();
                    LayoutInflater inflater = LayoutInflater.from(context);

                    // A single view, reused for every marker
                    private final View contents = inflater.inflate(R.layout.custom_info_window_content, null);

                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Returning null keeps the default window frame, and getInfoContents
                        // supplies what goes inside it.
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        String markerTitle = marker.getTitle();
                        if (markerTitle != null) {
                            TextView title = contents.findViewById(R.id.txtInfoWindowTitle);
                            title.setText(markerTitle);
                        } else {
                            TextView title = contents.findViewById(R.id.txtInfoWindowTitle);
                            title.setText("");
                        }


                        // There is no null check here, unlike in the click listeners, so any
                        // marker whose info window opens needs a markerInfo tag.
                        markerInfo info = (markerInfo) marker.getTag();

                        if (info.type.equals("suggestion")) {
                            TextView detail0 = contents.findViewById(R.id.txtInfoWindowDetail0);
                            detail0.setText(R.string.under_evaluation);

                            contents.findViewById(R.id.txtInfoWindowOpen).setVisibility(View.GONE);
                            contents.findViewById(R.id.txtInfoWindowMasses).setVisibility(View.GONE);
                            contents.findViewById(R.id.txtInfoWindowDetail1).setVisibility(View.GONE);


                        }  else if (info.type.equals("place")) {
                            contents.findViewById(R.id.txtInfoWindowDetail0).setVisibility(View.GONE);
                            contents.findViewById(R.id.txtInfoWindowOpen).setVisibility(View.GONE);
                            contents.findViewById(R.id.txtInfoWindowMasses).setVisibility(View.GONE);
                            contents.findViewById(R.id.txtInfoWindowDetail1).setVisibility(View.GONE);

                        } else {
                            Calendar filterDayCalendar = activity.filterDayCalendar;
                            String filterDay = activity.filterDay;

                            String dateString;

                            // The plain today label is used when no filter is set or the filter
                            // day is today; otherwise the day article is put before the activity's
                            // filterDay text.
                            if (filter.equals("") || DateUtils.isToday(filterDayCalendar.getTimeInMillis())) {
                                dateString = getString(R.string.today_date);
                            } else {
                                dateString =  getString(R.string.day_article) + filterDay;
                            }

                            TextView detail0 = contents.findViewById(R.id.txtInfoWindowDetail0);
                            detail0.setText(String.format("%s%s:", getString(R.string.today), dateString));


                            // Loading open
                            if (info.open.length() > 0) {
                                TextView open = contents.findViewById(R.id.txtInfoWindowOpen);
                                open.setText(Html.fromHtml(" " + getString(R.string.preview_open) + " " + info.open));
                                contents.findViewById(R.id.txtInfoWindowOpen).setVisibility(View.VISIBLE);
                            } else {
                                contents.findViewById(R.id.txtInfoWindowOpen).setVisibility(View.GONE);
                            }

                            // Loading masses
                            if (info.masses.length() > 0) {
                                TextView masses = contents.findViewById(R.id.txtInfoWindowMasses);
                                masses.setText(Html.fromHtml(" " + getString(R.string.preview_masses) + " " + info.masses));
                                contents.findViewById(R.id.txtInfoWindowMasses).setVisibility(View.VISIBLE);
                            } else {
                                contents.findViewById(R.id.txtInfoWindowMasses).setVisibility(View.GONE);
                            }


                            // The heading row is hidden when neither open nor masses text exists
                            // and shown otherwise.
                            if (info.open.length() == 0 && info.masses.length() == 0) {
                                contents.findViewById(R.id.txtInfoWindowDetail0).setVisibility(View.GONE);
                            } else {
                                contents.findViewById(R.id.txtInfoWindowDetail0).setVisibility(View.VISIBLE);
                            }

                        }





                        return contents;
                    }
                });

                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        // Called on every camera move event; checkReload decides whether the move
                        // warrants a request.
                        loadMarkersIfNeeded();
                    }
                });

                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // On the first load the map is shown, the initial markers are requested
                        // and gestures are enabled.
                        if (mapFirstLoaded) {
                            activity.updateLocationUI();

                            activity.showMap();

                            Log.i("DDD_Debug", "Map loaded.");

                            // Loads initial data
                            activity.mapFragment.loadMarkersIfNeeded();

                            //Re-Enable all gestures
                            mMap.getUiSettings().setAllGesturesEnabled(true);

                            mapFirstLoaded = false;
                        }

                    }
                });


                parentActivity.applyTheme();
            }


        });

    }

    /**
     * Entry point for camera moves; loads only when checkReload reports enough movement and no
     * request is pending.
     */
    void loadMarkersIfNeeded() {
        if (checkReload()) {
            loadMarkers();
        }
    }

    void loadMarkers() {
        loadMarkers(false);
    }


    /**
     * In search mode with an empty search term nothing is requested; when a filter is set it is
     * sent instead of the search term.
     */
    void loadMarkers(boolean searchMode) {
        if(searchMode && search.isEmpty()) {
            return;
        }

        // The bounds are set only by checkReload, so a call made before the first camera check
        // ends here.
        if (cNEPoint == null || cSWPoint == null) {
            Log.e("DDD_Debug", "Error: map bounds not defined.");
            return;
        }

        // The requested box is shrunk by one eighth of the span on each side, so it covers the
        // middle three quarters; for latitudes 44 to 46 the span is 2 and the step 0.25, giving sw
        // 44.25 and ne 45.75.
        String url = getString(R.string.base_URL) + "/data.php";

        // Northeast coords
        double cNELat = cNEPoint.latitude - Math.abs(cNEPoint.latitude - cSWPoint.latitude) / 8;
        double cNELng = cNEPoint.longitude - Math.abs(cNEPoint.longitude - cSWPoint.longitude) / 8;

        // SouthWest coords
        double cSWLat = cSWPoint.latitude + Math.abs(cNEPoint.latitude - cSWPoint.latitude) / 8;
        double cSWLng = cSWPoint.longitude + Math.abs(cNEPoint.longitude - cSWPoint.longitude) / 8;

        url += "?ne=" + cNELat + "," + cNELng + "&sw=" + cSWLat + "," + cSWLng + "&zoom=" + cZoom;

        // We add the filter parameter if it exists, otherwise the search one (in search mode)
        try {
            if (!filter.isEmpty()) {
                url += "&filter=" + URLEncoder.encode(filter, "UTF-8");
            } else if (searchMode) {
                url += "&search=" + URLEncoder.encode(search, "UTF-8");
            }

            if (selectedMarkerId != null) {
                Log.i("DDD_Debug", "Excluding " + selectedMarkerId);
                url += "&exclude=" + selectedMarkerId;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // We add the web version
        url += "&version=" + getResources().getInteger(R.integer.web_version);

        // We add some device info
        MainActivity activity = (MainActivity) getActivity();
        // The device id and token come from the app's private shared preferences; missing keys are
        // sent as empty values.
        SharedPreferences dataStored = activity.getSharedPreferences(getResources().getString(R.string.shared_preferences_file), Context.MODE_PRIVATE);

        String deviceID = dataStored.getString("android_id", "");

        url += "&device=" + deviceID;

        // The token is kept out of the logged URL
        String logUrl = url;

        String token = dataStored.getString("FCMToken", "");

        url += "&FCMToken=" + token;

        // Recording the start time and clearing readyToReload before the request lets the delayed
        // check below tell whether this request is still pending.
        lastUpdate = System.currentTimeMillis();

        //Progress bar
        Handler progressHandler = new Handler();
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shows the progress bar only if a request is still pending and more than 1500 ms
                // have passed since the latest start; a newer call resets lastUpdate and leaves
                // the decision to its own delayed check.
                if (!readyToReload && System.currentTimeMillis() - lastUpdate > mapProgressDelay) {
                    mapProgress.animate().alpha(1);
                }
            }
        }, mapProgressDelay);

        readyToReload = false;

        // Fetch JSON via Volley
        Log.i("DDD_Debug", "Richiesta dati mappa (" + logUrl + ")");

        final boolean finalSearchMode = searchMode;

        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                data = response;

                Log.i("DDD_Debug", "Risposta ricevuta");
                readyToReload = true;

                // A new MapUpdater is built each time because an AsyncTask instance can execute
                // only once; if the previous one is still running, this response only replaces
                // data.
                if (mapUpdater == null || mapUpdater.getStatus() == AsyncTask.Status.FINISHED) {
                    mapUpdater = new MapUpdater((MainActivity) getActivity(), finalSearchMode);
                    mapUpdater.execute();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DDD_Debug", "Errore richiesta", error);

                // On failure an alert is shown and readyToReload is restored, so the next
                // qualifying camera move can retry.
                activity.showMapAlert(getString(R.string.connection_alert), true);
                readyToReload = true;
            }

        });

        //Timeout set to 60 seconds
        int socketTimeout = 60000;
        // Volley's default retry count and backoff multiplier are kept, with the initial timeout
        // raised to 60000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        getRequest.setRetryPolicy(policy);

        queue.add(getRequest);


        // Write map position on Storage
        SharedPreferences.Editor editor = dataStored.edit();
        // The camera center and zoom are saved when each request is sent, whether or not it later
        // succeeds.
        Point cameraCenter = CoordinateTools.meanPoint(cSWPoint, cNEPoint);

        editor.putFloat("cameraCenterLat", cameraCenter.lat);
        editor.putFloat("cameraCenterLng", cameraCenter.lng);
        editor.putFloat("cameraZoom", cZoom);

        editor.apply();
    }


    /**
     * Markers are removed from the map before the lists are emptied, so the lists never keep
     * references to removed markers.
     */
    void clearSearchItems() {
        Log.i("DDD_Debug", "Search results cleared");
        for(int x = 0; x < searchResults.size(); x++) {
            searchResults.get(x).remove();
        }

        for(int x = 0; x < searchPlaces.size(); x++) {
            searchPlaces.get(x).remove();
        }

        searchResults.clear();
        searchPlaces.clear();
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers when the fragment is destroyed.
        if (queue != null)
            queue.stop();
    }

    /**
     * Needs mMap, so it works only after onMapReady; animateCamera moves the camera smoothly,
     * while moveCamera jumps straight to the target.
     */
    void zoomTo(LatLng location, float zoomLevel, boolean animation) {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, zoomLevel);

        if (animation) {
            mMap.animateCamera(update);
        } else {
            mMap.moveCamera(update);
        }
    }

    /**
     * Refreshes the current bounds and zoom on every call, so loadMarkers sees the current view
     * even when no reload is triggered.
     */
    private boolean checkReload() {
        Projection projection = mMap.getProjection();
        LatLngBounds mapBounds = projection.getVisibleRegion().latLngBounds;
        //Update bounds variables for the map
        cNEPoint = mapBounds.northeast;
        cSWPoint = mapBounds.southwest;
        cZoom = mMap.getCameraPosition().zoom;

        boolean shouldReload = false;

        //We don't wait for the map to load the first time
        if (lNEPoint == null || lSWPoint == null) {
            shouldReload = true;

            //Update bounds variables for last position
            lNEPoint = mapBounds.northeast;
            lSWPoint = mapBounds.southwest;
            lZoom = cZoom;
        } else {
            // Each limit extends the reference box by a quarter of its size as given by
            // CoordinateTools; if the latitude difference is 2, the top limit sits 0.5 above the
            // old northeast latitude.
            double topLimit = lNEPoint.latitude + CoordinateTools.latDifference(lNEPoint, lSWPoint) / 4;
            double rightLimit = lNEPoint.longitude + CoordinateTools.lngDifference(lNEPoint, lSWPoint) / 4;
            double bottomLimit = lSWPoint.latitude - CoordinateTools.latDifference(lNEPoint, lSWPoint) / 4;
            double leftLimit = lSWPoint.longitude - CoordinateTools.lngDifference(lNEPoint, lSWPoint) / 4;


            // If we go out of the bounds (with some overhead) then we create new markers
            if (cNEPoint.latitude > topLimit ||
                    cNEPoint.longitude > rightLimit ||
                    cSWPoint.latitude < bottomLimit ||
                    cSWPoint.longitude < leftLimit ||
                    Math.round(cZoom) != Math.round(lZoom)) {
                // Triggers when any edge passes its limit or the rounded zoom changes; going from
                // 12.4 to 12.6 rounds 12 to 13 and reloads, while 12.6 to 13.4 both round to 13
                // and do not.
                Log.i("DDD_Debug", "Out of bounds.");
                // Only reload when the previous request has finished
                if (readyToReload) {
                    shouldReload = true;

                    //We set the newer position as a reference for next comparison
                    lNEPoint = mapBounds.northeast;
                    lSWPoint = mapBounds.southwest;
                    lZoom = cZoom;
                } else {
                    // The reference view is left unchanged, so once the pending request ends the
                    // next camera move still finds the view out of bounds and reloads.
                    Log.i("DDD_Debug", "Map still loading.");
                }
            }
        }

        return shouldReload;
    }


    /**
     * Tag attached to each marker; type selects the click and info window handling among cluster,
     * place, suggestion and the default marker. id stays null unless set, and a null id is not
     * recorded on click.
     */
    public static class markerInfo {
        public String type = "marker";
        int index = 0;
        String open = "";
        String masses = "";
        public String id;
        public String address = "";
    }
}
