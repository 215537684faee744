/*
 * Robolectric tests of the map screen: starting position, location permission and GPS, marker
 * loading, the reload rule, request parameters, cluster taps, the error alert, the no-churches
 * card and the day or night style. The tests share the fields a and map, which start sets, and the
 * app's preferences file. setUp clears topic subscriptions and fixes ANDROID_ID so that stored and
 * sent device ids are known. Requests are seen through the REQ log prefix. reloads waits until the
 * response lines match the request lines, so each check sees a settled map.
 */
package com.ralvavan;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.ralvavan.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.*;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    static final String REQ = "Richiesta dati mappa (", IGNAZIO = "Chiesa di Sant'Ignazio di Loyola";
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity a;
    GoogleMap map;

    /**
     * The fixed id "dev-t3" is what firstStart expects in preferences and what requestParameters
     * expects in the device parameter.
     */
    @Before
    public void setUp() {
        FirebaseMessaging.clearSubscribedTopics();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-t3");
    }

    /**
     * Permission and GPS state are set before startMain because the tests read their effect
     * straight after start.
     */
    void start(boolean granted, boolean gps) {
        if (granted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        a = startMain(null);
        map = a.mapFragment.mMap;
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.shared_preferences_file), 0);
    }

    static List<String> logs(String prefix) {
        List<String> r = new ArrayList<>();
        ShadowLog.getLogsForTag("DDD_Debug").forEach(l -> { if (l.msg.startsWith(prefix)) r.add(l.msg); });
        return r;
    }

    void move(double lat, double lng, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
    }

    /**
     * Waiting until responses equal requests also ends when no request was sent. The result is
     * true only if the move logged a new request.
     */
    boolean reloads(double lat, double lng, float zoom) {
        int n = logs(REQ).size();
        move(lat, lng, zoom);
        waitFor(() -> logs("Risposta ricevuta").size() == logs(REQ).size());
        return logs(REQ).size() > n;
    }

    /**
     * Polls until a marker with this title exists; the one-element array carries the match out of
     * the lambda.
     */
    Marker marker(String title) {
        Marker[] m = new Marker[1];
        waitFor(() -> (m[0] = map.getMarkers().stream().filter(x -> title.equals(x.getTitle()))
                .findFirst().orElse(null)) != null);
        return m[0];
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's clock by ms, running every task due in that time.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Gives "layer,button", for example "true,true" when both are on.
     */
    String myLocation() {
        return map.isMyLocationEnabled() + "," + map.getUiSettings().isMyLocationButtonEnabled();
    }

    void at(double lat, double lng, float zoom) {
        assertEquals(lat, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(lng, map.getCameraPosition().target.longitude, 1e-4);
        assertEquals(zoom, map.getCameraPosition().zoom, 1e-4);
    }

    /** First start: Italy, location request, id and token stored, gospel subscribed. */
    @Test
    public void firstStart() {
        // With nothing saved, the camera starts on the Italy overview at zoom 5, and permission is
        // requested with code 1. The gospel flag defaults to true, which subscribes the
        // "evangelium" topic.
        start(false, true);
        at(41.8276, 11.6845, 5);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("dev-t3", prefs().getString("android_id", null));
        assertFalse(prefs().getString("FCMToken", "").isEmpty());
        assertTrue(prefs().getBoolean("evangelium_notification", false));
        assertEquals(Set.of("evangelium"), FirebaseMessaging.getSubscribedTopics());
    }

    /** Later start: saved camera, stored unsubscription renewed. */
    @Test
    public void savedStart() {
        // The saved zoom 13.6 comes back as 14, so it is rounded. The stored false flag removes
        // the subscription made just before.
        prefs().edit().putFloat("cameraCenterLat", 45.4641f).putFloat("cameraCenterLng", 9.1919f)
                .putFloat("cameraZoom", 13.6f).putBoolean("evangelium_notification", false).commit();
        FirebaseMessaging.getInstance().subscribeToTopic("evangelium");
        start(false, true);
        at(45.4641, 9.1919, 14);
        assertTrue(FirebaseMessaging.getSubscribedTopics().isEmpty());
    }

    /** A touch before the map's first load leaves the first-load setup to run: markers load. */
    @Test
    public void touchBeforeFirstLoad() {
        // The callback posts a touch as soon as the map fragment's activity exists. The touch
        // therefore runs during setup, before the first load, and markers must still appear.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        c.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle state) {
                if (f instanceof MapFragment) new Handler(Looper.getMainLooper()).post(() -> f.getView().dispatchTouchEvent(
                        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
            }
        }, false);
        MainActivity main = c.setup().get();
        waitFor(() -> !main.mapFragment.activeMarkers.isEmpty());
    }

    /** Moving loads and saves the area; windows show today's times, none if unknown. */
    @Test
    public void browse() {
        start(false, true);
        move(41.8975, 12.4790, 16);
        // The church marker does not consume the tap. The move has already saved its centre and
        // zoom in preferences.
        assertFalse(map.clickMarker(marker(IGNAZIO)));
        assertEquals(41.8975, prefs().getFloat("cameraCenterLat", 0), 1e-3);
        assertEquals(16, prefs().getFloat("cameraZoom", 0), 0);
        View w = map.getInfoWindowContents();
        assertEquals(IGNAZIO, text(w, R.id.txtInfoWindowTitle));
        assertEquals(View.VISIBLE, w.findViewById(R.id.txtInfoWindowDetail0).getVisibility());
        assertTrue(text(w, R.id.txtInfoWindowOpen).contains("09:00-12:30, 15:00-19:20"));
        assertTrue(text(w, R.id.txtInfoWindowMasses).contains("18:00"));
        map.closeInfoWindow();
        // This church has no known times, so the detail, opening and masses rows are all GONE.
        move(41.8894, 12.4975, 16);
        map.clickMarker(marker("Basilica di San Clemente al Laterano"));
        for (int id : new int[]{R.id.txtInfoWindowDetail0, R.id.txtInfoWindowOpen, R.id.txtInfoWindowMasses}) {
            assertEquals(View.GONE, map.getInfoWindowContents().findViewById(id).getVisibility());
        }
    }

    /** A cluster tap zooms to max(current, last-fetched zoom) + 2. */
    @Test
    public void clusterTap() {
        // Trace: the first load was at zoom 5, so a tap at 5.3 zooms to max(5.3, 5) + 2 = 7.3,
        // which loads again at 7.3. A tap at 7.1 then gives max(7.1, 7.3) + 2 = 9.3.
        start(false, true);
        Marker c = marker("8");
        move(41.8276, 11.6845, 5.3f);
        assertTrue(map.clickMarker(c));
        at(c.getPosition().latitude, c.getPosition().longitude, 7.3f);
        move(c.getPosition().latitude, c.getPosition().longitude, 7.1f);
        map.clickMarker(c);
        assertEquals(9.3f, map.getCameraPosition().zoom, 1e-4);
    }

    /** A failed request shows the alert; Retry reloads. */
    @Test
    public void failedRequestRetry() {
        start(false, true);
        // The move happens while the service is down, so the request fails and the alert appears.
        // Retry is pressed after the service is back, so the reload brings the markers.
        withServiceDown(() -> {
            move(43.7731, 11.2560, 16);
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
        });
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.connection_alert), text(d.getWindow().getDecorView(), android.R.id.message));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        marker("Cattedrale di Santa Maria del Fiore");
    }

    /** The "no churches" card shows for an empty area, hides when churches return. */
    @Test
    public void noChurchesCard() {
        start(false, true);
        View card = a.findViewById(R.id.noChurchesNotification);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.getLayoutParams();
        // The card counts as shown at card_margin and as hidden at no_churches_hide. The waits
        // move the clock 100 ms at a time so the animation can finish.
        int shown = (int) a.getResources().getDimension(R.dimen.card_margin);
        move(47, -30, 12);
        waitFor(() -> { idle(100); return lp.bottomMargin == shown; });
        move(41.8975, 12.4790, 16);
        waitFor(() -> { idle(100); return lp.bottomMargin == (int) a.getResources().getDimension(R.dimen.no_churches_hide); });
    }

    /** Night mode sets the dark map style, day the light one. */
    @Test
    public void dayNight() {
        start(false, true);
        // Qualifiers change the resources only; onConfigurationChanged is called so the activity
        // applies the style again.
        RuntimeEnvironment.setQualifiers("+night");
        a.onConfigurationChanged(a.getResources().getConfiguration());
        assertEquals(a.getString(R.string.map_dark_theme_style_json), map.getMapStyle().getJson());
        RuntimeEnvironment.setQualifiers("+notnight");
        a.onConfigurationChanged(a.getResources().getConfiguration());
        assertEquals(a.getString(R.string.map_light_theme_style_json), map.getMapStyle().getJson());
    }

    /** Permission and GPS on: my-location layer and button on. */
    @Test
    public void locationOn() {
        start(true, true);
        assertEquals("true,true", myLocation());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** GPS off: dialog opens settings; "don't show again" is kept. */
    @Test
    public void gpsOffDialog() {
        // With GPS off, the my-location layer and button stay off. Checking skip and pressing the
        // positive button opens the location settings and stores "YES", so the next start shows no
        // dialog.
        start(true, false);
        assertEquals("false,false", myLocation());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.skip)).setChecked(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        SharedPreferences skip = app.getSharedPreferences("locationDisabledDoNotShowAgain", 0);
        assertEquals("YES", skip.getString("skipMessage", null));
        ShadowDialog.reset();
        startMain(null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A permission granted later turns my-location on. */
    @Test
    public void permissionGrantedLater() {
        start(false, true);
        assertEquals("false,false", myLocation());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Code 1 matches the request made at start, and grant result 0 means granted.
        a.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals("true,true", myLocation());
    }

    /** Rule: reload only past the quarter-span margin on a side or on a rounded-zoom change. */
    @Test
    public void reloadThreshold() {
        // Trace: a move of 0.2 of the span stays inside the quarter margin, and 0.3 passes it. A
        // move back then reloads, since it is 0.3 from the last fetch. Zoom 10.6 rounds to 11, not
        // 10, and reloads; 11.4 still rounds to 11 and does not.
        start(false, true);
        assertTrue(reloads(41.9, 12.5, 10.4f));
        LatLngBounds b = map.getProjection().getVisibleRegion().latLngBounds;
        double w = b.northeast.longitude - b.southwest.longitude, h = b.northeast.latitude - b.southwest.latitude;
        assertFalse(reloads(41.9, 12.5 + 0.2 * w, 10.4f));
        assertTrue(reloads(41.9, 12.5 + 0.3 * w, 10.4f));
        assertTrue(reloads(41.9, 12.5, 10.4f));
        assertFalse(reloads(41.9 - 0.2 * h, 12.5, 10.4f));
        assertTrue(reloads(41.9 - 0.3 * h, 12.5, 10.4f));
        assertTrue(reloads(41.9, 12.5, 10.4f));
        assertTrue(reloads(41.9, 12.5, 10.6f));
        assertFalse(reloads(41.9, 12.5, 11.4f));
    }

    /** Rule: request box and parameters; no token in the log. */
    @Test
    public void requestParameters() {
        start(false, true);
        move(41.8975, 12.4790, 16);
        map.clickMarker(marker(IGNAZIO));
        // Delivers a filter result directly: request code 1 with RESULT_OK (-1), and the day given
        // in milliseconds.
        a.onActivityResult(1, -1, new Intent().putExtra("type", "masses")
                .putExtra("day", System.currentTimeMillis()).putExtra("from", "08:00").putExtra("to", "20:00"));
        String log = logs(REQ).get(logs(REQ).size() - 1);
        // The URL sits between the REQ prefix and the closing bracket at the end of the line.
        Uri u = Uri.parse(log.substring(REQ.length(), log.length() - 1));
        LatLngBounds b = map.getProjection().getVisibleRegion().latLngBounds;
        // ne and sw are moved in by one eighth of the visible span on each side; a span of 0.08
        // degrees moves each corner by 0.01.
        double h = (b.northeast.latitude - b.southwest.latitude) / 8;
        double w = (b.northeast.longitude - b.southwest.longitude) / 8;
        assertEquals((b.northeast.latitude - h) + "," + (b.northeast.longitude - w), u.getQueryParameter("ne"));
        assertEquals((b.southwest.latitude + h) + "," + (b.southwest.longitude + w), u.getQueryParameter("sw"));
        assertEquals("16.0", u.getQueryParameter("zoom"));
        // The day goes out as dd/MM/yyyy with its slashes encoded as %2F.
        String day = new SimpleDateFormat("dd/MM/yyyy").format(new Date()).replace("/", "%2F");
        assertTrue(log.contains("&filter=masses%7C" + day + "%7C08%3A00%7C20%3A00&"));
        assertEquals("373faa20-91bf-4efa-bb83-9b190b1fa84c", u.getQueryParameter("exclude"));
        assertEquals("7", u.getQueryParameter("version"));
        assertEquals("dev-t3", u.getQueryParameter("device"));
        // The request log must not contain the stored token, even though the token is set.
        assertFalse(log.contains(prefs().getString("FCMToken", null)));
    }
}
