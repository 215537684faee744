/*
 * End-to-end Robolectric tests of the report flow, with ReportActivity reached from the main map
 * through the church picker or from a church's Info page. Each test fills the form, sends it, and
 * checks the confirmation text as well as what myreports.php lists for this device. Every test
 * instance uses a random android id and a random 8-character tag, and the tag is put into each
 * text it types, so text from other tests or runs cannot match. start checks that an intent
 * targets ReportActivity and then builds the activity from it. sendAndWait clicks send, checks
 * that progress is shown, and polls until the activity's suggestionTask is cleared.
 */
package com.ralvavan;

import static com.ralvavan.AppTestSupport.BASE_URL;
import static com.ralvavan.AppTestSupport.fetch;
import static com.ralvavan.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own device id and
     * tag.
     */
    private final String dev = "dev-" + UUID.randomUUID(), tag = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void setUp() {
        // The reports sent carry this id as device, so myreports.php?device=dev later lists only
        // this test's reports.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, dev);
    }

    private static ReportActivity start(Intent i) {
        // Checked first, so an intent aimed at another activity fails here instead of being used
        // to build ReportActivity.
        assertEquals(ReportActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(ReportActivity.class, i).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static TextView sendAndWait(ReportActivity r) {
        r.findViewById(R.id.report_send).performClick();
        // Progress must already be visible right after the click, before any waiting, because the
        // send runs in the background.
        assertEquals(View.VISIBLE, r.findViewById(R.id.report_progress).getVisibility());
        // The task field is null again once the send has ended, whether it succeeded or failed, as
        // refusedAndFailedReports relies on.
        waitFor(() -> r.suggestionTask == null);
        return r.findViewById(R.id.report_confirmation);
    }

    /** Add a church from the map with a photo; the service gets it and the map shows it under evaluation. */
    @Test
    public void addChurch() throws Exception {
        MainActivity main = AppTestSupport.startMain(null);
        // Captured before the click so the extras passed to the picker can be compared with it.
        CameraPosition cam = main.mapFragment.mMap.getCameraPosition();
        main.clickAddChurch(null);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(AddChurchActivity.class.getName(), i.getComponent().getClassName());
        // The extras are floats, so the doubles are cast before an exact comparison; 41.90210001
        // becomes 41.9021f, for example.
        assertEquals((float) cam.target.latitude, i.getFloatExtra("latitude", -1), 0);
        assertEquals((float) cam.target.longitude, i.getFloatExtra("longitude", -1), 0);
        assertEquals(cam.zoom, i.getFloatExtra("zoom", -1), 0);
        AddChurchActivity add = Robolectric.buildActivity(AddChurchActivity.class, i).setup().get();
        waitFor(() -> add.mapFragment.mMap != null);
        GoogleMap map = add.mapFragment.mMap;
        // The picker map was positioned from float values, so it is compared with a small
        // tolerance rather than exactly.
        assertEquals((float) cam.target.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals((float) cam.target.longitude, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(cam.zoom, map.getCameraPosition().zoom, 0);
        LatLng spot = new LatLng(41.9021, 12.4533);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(spot, 16));
        // confirmLocation takes the picker camera's target, which is now spot, and puts it into
        // the intent for the report form.
        add.confirmLocation(null);
        i = shadowOf(add).getNextStartedActivity();
        assertEquals(41.9021f, i.getFloatExtra("latitude", 0), 0);
        assertEquals(12.4533f, i.getFloatExtra("longitude", 0), 0);
        ReportActivity r = start(i);
        String name = "Chiesa " + tag;
        type(r, R.id.report_email, tag + "@example.org");
        type(r, R.id.report_name, name);
        type(r, R.id.report_address, "Via " + tag);
        type(r, R.id.report_description, "Masses 9:00 " + tag);
        ((ViewGroup) r.findViewById(R.id.report_photos)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A 1234-byte temporary file is returned as the picked photo, and its size reappears on my
        // reports as "[1234 bytes]".
        File jpg = File.createTempFile("photo", ".jpg");
        Files.write(jpg.toPath(), new byte[1234]);
        shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        TextView done = sendAndWait(r);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals("Report received for \"" + name + "\" with 1 photo(s).", done.getText().toString());
        String page = fetch(BASE_URL + "/myreports.php?device=" + dev);
        // Each string is also the assertion message, so a failure names the missing item;
        // "41.9021, 12.4533" is spot and "new church" is the kind of report that has no uuid.
        for (String s : new String[]{name, "Via " + tag, "Masses 9:00 " + tag, tag + "@example.org", "new church", "41.9021, 12.4533", "Photos: 1 [1234 bytes]"}) {
            assertTrue(s, page.contains(s));
        }
        GoogleMap mainMap = main.mapFragment.mMap;
        // The main map is moved to spot so that the new suggestion lies inside the area it
        // requests.
        mainMap.moveCamera(CameraUpdateFactory.newLatLngZoom(spot, 16));
        Marker[] found = new Marker[1];
        // Polls the markers until one carries the report's name and the "suggestion" type; the
        // one-element array lets the lambda hand the marker out.
        waitFor(() -> {
            for (Marker m : mainMap.getMarkers()) {
                if (name.equals(m.getTitle()) && "suggestion".equals(((MapFragment.markerInfo) m.getTag()).type)) found[0] = m;
            }
            return found[0] != null;
        });
        mainMap.clickMarker(found[0]);
        // The info window of a suggestion marker reads under_evaluation in its first detail line.
        assertEquals(main.getString(R.string.under_evaluation),
                ((TextView) mainMap.getInfoWindowContents().findViewById(R.id.txtInfoWindowDetail0)).getText().toString());
    }

    /** Before the maps are ready, the drawer's add church opens the picker at its defaults and confirm waits. */
    @Test
    public void addChurchBeforeMapsAreReady() {
        // Location permission is granted up front so the activity is created with it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Only create() runs, so MainActivity is never started or resumed and its map is not
        // ready.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_addchuch, 0);
        Intent i = shadowOf(main).getNextStartedActivity();
        // Without a ready map, no camera position is put into the intent.
        assertFalse(i.hasExtra("latitude"));
        ActivityController<AddChurchActivity> add = Robolectric.buildActivity(AddChurchActivity.class, i).create();
        // Confirming before the picker's map exists must start nothing.
        add.get().confirmLocation(null);
        assertNull(shadowOf(add.get()).getNextStartedActivity());
        add.start().resume();
        waitFor(() -> add.get().mapFragment.mMap != null);
        add.get().confirmLocation(null);
        // Once the map exists, confirm starts the form at latitude 0, the picker's default; the
        // default of -1 would reveal a missing extra.
        assertEquals(0f, shadowOf(add.get()).getNextStartedActivity().getFloatExtra("latitude", -1), 0);
    }

    /** Report a correction from a church's Info page; the reply and my reports name its uuid. */
    @Test
    public void reportCorrection() throws Exception {
        // Fixed church values are passed as extras to DetailsActivity, and the form is expected to
        // echo them.
        String id = "9339bd98-3891-48e0-b41d-a13d7da1ab46", title = "Basilica di Santa Maria sopra Minerva", address = "Piazza della Minerva 42, 00186 Roma";
        Intent d = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("id", id).putExtra("title", title).putExtra("address", address);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, d).setup().get();
        // get() fails the test if no InfoFragment was attached.
        InfoFragment info = (InfoFragment) details.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof InfoFragment).findFirst().get();
        WebView web = info.getView().findViewById(R.id.webView);
        ((InfoFragment.JavascriptInterface) shadowOf(web).getJavascriptInterface("AndroidInterface")).openSuggestionForm();
        Intent i = shadowOf(details).getNextStartedActivity();
        // A correction carries the church id as "id".
        assertEquals(id, i.getStringExtra("id"));
        ReportActivity r = start(i);
        // The form is prefilled with the title and address that were passed to DetailsActivity.
        assertEquals(title, ((EditText) r.findViewById(R.id.report_name)).getText().toString());
        assertEquals(address, ((EditText) r.findViewById(R.id.report_address)).getText().toString());
        type(r, R.id.report_description, "Closed on Mondays " + tag);
        TextView done = sendAndWait(r);
        assertEquals("Correction report received for \"" + title + "\" (church " + id + ") with 0 photo(s).", done.getText().toString());
        String page = fetch(BASE_URL + "/myreports.php?device=" + dev);
        // The service lists the report as a correction of the given id, not as a new church.
        assertTrue(page.contains("Closed on Mondays " + tag) && page.contains("correction of " + id));
    }

    /** A report with an empty description is refused unsent; a failed send shows the error and keeps the form to retry. */
    @Test
    public void refusedAndFailedReports() throws Exception {
        // An intent with coordinates and no id makes this a new-church report.
        ReportActivity r = start(new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("latitude", 41.89f).putExtra("longitude", 12.47f));
        type(r, R.id.report_name, "Retry " + tag);
        // A description made only of whitespace counts as empty: the field shows an error, no task
        // starts and progress stays hidden.
        type(r, R.id.report_description, "   ");
        r.findViewById(R.id.report_send).performClick();
        assertNotNull(((EditText) r.findViewById(R.id.report_description)).getError());
        assertNull(r.suggestionTask);
        assertEquals(View.GONE, r.findViewById(R.id.report_progress).getVisibility());
        type(r, R.id.report_description, "New chapel " + tag);
        // withServiceDown runs the send while the service cannot be reached.
        AppTestSupport.withServiceDown(() -> sendAndWait(r));
        assertEquals(r.getString(R.string.report_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, r.findViewById(R.id.report_form).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.report_confirmation).getVisibility());
        // The failed send stored nothing, so no report for this device contains the tag.
        assertFalse(fetch(BASE_URL + "/myreports.php?device=" + dev).contains(tag));
        // The same form, resent after the service is back, succeeds unchanged.
        assertEquals("Report received for \"Retry " + tag + "\" with 0 photo(s).", sendAndWait(r).getText().toString());
    }
}
