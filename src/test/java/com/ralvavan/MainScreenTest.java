/*
 * Robolectric tests of the main screen: quick and advanced filters, search, drawer links and the
 * extras that open a screen at launch. Map data requests are seen through DDD_Debug log lines with
 * a fixed prefix. Tests count these lines before and after an action to prove whether a reload
 * happened. Started intents are read from the activity's shadow. Cards and the results box count
 * as shown or hidden by their bottom margin, read after the clock has moved one second. Each test
 * starts its own MainActivity with startMain, with or without extras.
 */
package com.ralvavan;

import static com.ralvavan.AppTestSupport.startMain;
import static com.ralvavan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Request lines come back in log order, and each reload adds one. Comparing sizes before and
     * after an action shows whether a request was sent.
     */
    private static List<String> requests() {
        return ShadowLog.getLogsForTag("DDD_Debug").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("Richiesta dati mappa (")).collect(Collectors.toList());
    }

    /**
     * Takes the last element through reduce; get throws if no request was logged.
     */
    private static String lastRequest() {
        return requests().stream().reduce((a, b) -> b).get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Joins the extras with spaces, so a missing extra shows as "null".
     */
    private static String extras(Intent i, String... keys) {
        return Arrays.stream(keys).map(i::getStringExtra).collect(Collectors.joining(" "));
    }

    /**
     * Takes and removes the next started intent, or returns null if there is none. An explicit
     * component gives its short class name, such as ".AboutActivity". Otherwise the result is the
     * action plus the data, and a share intent with no data ends in " null".
     */
    private static String opened(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData();
    }

    /**
     * Moves the clock one second so the margin animation ends. In these tests 16 means a filter
     * card is shown, -100 that it is hidden, and -300 that the results box is hidden.
     */
    private static int margin(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((RelativeLayout.LayoutParams) a.findViewById(id).getLayoutParams()).bottomMargin;
    }

    /**
     * The filter fields open their pickers on a touch down, not on a click, so a raw ACTION_DOWN
     * is sent. After the setter adjusts the dialog, the positive button commits the value and idle
     * runs the listeners.
     */
    private static void pick(Activity a, int id, Consumer<AlertDialog> set) {
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        set.accept(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Quick filters reload only on a change and show the card; its button clears the filter. */
    @Test
    public void quickFiltersReloadMapAndShowCard() {
        var main = startMain(null);
        Menu menu = main.mainMenu;
        // Choosing masses sets the filter, sends a request with filter=masses and shows its card.
        main.onOptionsItemSelected(menu.findItem(R.id.radio_masses));
        assertEquals("masses", main.mapFragment.filter);
        assertTrue(lastRequest().contains("filter=masses"));
        assertEquals(main.getString(R.string.masses_filter_notification), text(main, R.id.filterNotificationText));
        assertEquals(16, margin(main, R.id.filterNotification));
        main.onOptionsItemSelected(menu.findItem(R.id.radio_open));
        assertTrue(lastRequest().contains("filter=open"));
        assertEquals(main.getString(R.string.open_filter_notification), text(main, R.id.filterNotificationText));
        // Choosing the filter that is already active again sends no request; the count stays at
        // sent.
        int sent = requests().size();
        main.onOptionsItemSelected(menu.findItem(R.id.radio_open));
        assertEquals(sent, requests().size());
        ((ViewGroup) main.findViewById(R.id.filterNotificationText).getParent()).getChildAt(1).performClick();
        assertEquals("", main.mapFragment.filter);
        assertEquals(sent + 1, requests().size());
        assertFalse(lastRequest().contains("filter="));
        assertTrue(menu.findItem(R.id.radio_all).isChecked());
        assertEquals(-100, margin(main, R.id.filterNotification));
    }

    /** The advanced filter returns type, day and times and the map reloads with them; up changes nothing. */
    @Test
    public void advancedFilterAppliesPickedTypeDayAndTimes() {
        var main = startMain(null);
        // The advanced item starts FilterActivity for a result. The defaults are type open, today
        // in the locale's short date, and 08:00 to 20:00.
        main.onOptionsItemSelected(main.mainMenu.findItem(R.id.radio_advanced));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT);
        assertEquals("open " + shortDate.format(new Date()) + " 08:00 20:00", extras(started, "type", "day", "from", "to"));
        var filter = Robolectric.buildActivity(FilterActivity.class, started).setup().get();
        ((RadioButton) filter.findViewById(R.id.radio_masses)).performClick();
        pick(filter, R.id.filter_day, d -> ((DatePickerDialog) d).updateDate(2031, Calendar.MARCH, 14));
        pick(filter, R.id.filter_from, d -> ((TimePickerDialog) d).updateTime(9, 5));
        pick(filter, R.id.filter_to, d -> ((TimePickerDialog) d).updateTime(18, 45));
        filter.findViewById(R.id.submit_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // The result is joined as type|dd/MM/yyyy|from|to. In the request, | becomes %7C, /
        // becomes %2F and : becomes %3A.
        String filterText = "masses|14/03/2031|09:05|18:45";
        assertEquals(filterText, main.mapFragment.filter);
        assertTrue(lastRequest().contains("filter=masses%7C14%2F03%2F2031%7C09%3A05%7C18%3A45"));
        // The card shows the day in the locale's short date format, which differs from the
        // dd/MM/yyyy used in the filter string.
        String shortDay = shortDate.format(new GregorianCalendar(2031, Calendar.MARCH, 14).getTime());
        assertEquals(main.getString(R.string.advanced_filter_masses_notification, shortDay, "09:05", "18:45"),
                text(main, R.id.filterNotificationText));

        int sent = requests().size();
        // When the screen is opened again it gets the current values. Leaving with up gives
        // RESULT_CANCELED, and neither the filter nor the request count changes.
        main.onOptionsItemSelected(main.mainMenu.findItem(R.id.radio_advanced));
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("masses " + shortDay + " 09:05 18:45", extras(started, "type", "day", "from", "to"));
        var cancelled = Robolectric.buildActivity(FilterActivity.class, started).setup().get();
        cancelled.onSupportNavigateUp();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(filterText, main.mapFragment.filter);
        assertEquals(sent, requests().size());
    }

    /** Search turns the filter item off; results list, tap opens a church, closing resets. */
    @Test
    public void searchListsResultsAndClosingResets() {
        var main = startMain(null);
        var search = main.mainMenu.findItem(R.id.action_search);
        var filterItem = main.mainMenu.findItem(R.id.action_filter);
        // While the search view is expanded, the filter item is disabled.
        assertTrue(search.expandActionView());
        assertFalse(filterItem.isEnabled());
        main.searchView.setQuery("san lorenzo", true);
        // The query is sent form-encoded, so its space becomes +.
        assertTrue(lastRequest().contains("search=san+lorenzo"));
        ListView list = main.findViewById(R.id.searchResultsList);
        // Results arrive asynchronously; the list has no adapter until they do.
        waitFor(() -> list.getAdapter() != null);
        var adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Each row is built with getView. The subtitle is added only when visible, so the two
        // section header rows give their title text alone.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView sub = row.findViewById(R.id.searchItemSubtitle);
            rows.add(((TextView) row.findViewById(R.id.searchItemTitle)).getText()
                    + (sub.getVisibility() == View.VISIBLE ? " / " + sub.getText() : ""));
        }
        assertEquals(Arrays.asList("Churches",
                "Basilica di San Lorenzo Maggiore / Corso di Porta Ticinese 35, 20123 Milano",
                "Basilica di San Lorenzo / Piazza di San Lorenzo 9, 50123 Firenze",
                "Places Place data: GeoNames (geonames.org), CC BY 4.0",
                "San Lorenzo in Campo / Marche, Italia"), rows);
        // Hidden is -300, and each of the five rows raises the box by 48: -300 + 240 = -60.
        assertEquals(-300 + 5 * 48, margin(main, R.id.search_results_box));
        // The first place marker and, later, the tapped church marker are kept so the close step
        // can check that both were removed.
        var place = main.mapFragment.searchPlaces.get(0);
        var map = main.mapFragment.mMap;
        // Position 2 is the second church. Tapping it opens that church's info window and centres
        // the camera on it at zoom 14.
        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        var church = map.getInfoWindowMarker();
        assertEquals("Basilica di San Lorenzo", church.getTitle());
        assertEquals(14f, map.getCameraPosition().zoom, 0);
        assertEquals(church.getPosition(), map.getCameraPosition().target);
        // Closing enables the filter item again, empties search and filter, clears both result
        // lists, removes their markers and hides the box.
        main.findViewById(R.id.searchResultsClose).performClick();
        assertTrue(filterItem.isEnabled());
        assertEquals("", main.mapFragment.search + main.mapFragment.filter);
        assertEquals(0, main.mapFragment.searchResults.size() + main.mapFragment.searchPlaces.size());
        assertFalse(map.getMarkers().contains(place) || map.getMarkers().contains(church));
        assertEquals(-300, margin(main, R.id.search_results_box));
    }

    /** Drawer links open their targets and log events; review falls back to the web store. */
    @Test
    public void drawerLinksOpenTheirTargets() {
        var main = startMain(null);
        Menu nav = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        String view = Intent.ACTION_VIEW + " ";
        // Each row gives the drawer item id, the expected opened() string and the one analytics
        // event it must log.
        Object[][] table = {
                {R.id.nav_feedback, Intent.ACTION_SENDTO + " mailto:feedback@example.org", "open_send_feedback"},
                {R.id.nav_share, Intent.ACTION_SEND + " null", "open_share"},
                {R.id.nav_review, view + "market://details?id=com.ralvavan", "open_review_link"},
                {R.id.nav_donate, view + "https://example.org/donate", "open_donate"},
                {R.id.nav_effata, view + "https://effata.it", "open_sponsor_link"},
                {R.id.nav_bookmarks, ".BookmarksActivity", "open_bookmarks"},
                {R.id.nav_about, ".AboutActivity", "open_about"},
                {R.id.nav_mass, ".MassActivity", "open_what_is_mass"},
                {R.id.nav_evangelium, ".EvangeliumActivity", "open_evangelium"},
                {R.id.nav_myreports, ".MyReportsActivity", "open_myreports"}};
        for (Object[] row : table) {
            // Events are cleared before each row, so the list holds only the current item's event.
            FirebaseAnalytics.clearLoggedEvents();
            nav.performIdentifierAction((Integer) row[0], 0);
            // The share intent is peeked before opened() removes it, so its type and extras can
            // still be checked.
            Intent share = shadowOf(main).peekNextStartedActivity();
            assertEquals(row[1], opened(main));
            assertEquals(Arrays.asList(row[2]), FirebaseAnalytics.getLoggedEventNames());
            if (row[0].equals(R.id.nav_share)) {
                assertEquals("text/plain " + main.getString(R.string.share_subject) + " " + main.getString(R.string.share_text),
                        share.getType() + " " + extras(share, Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT));
            }
        }
        // The web store URL is made resolvable, and checkActivities makes unresolvable intents
        // throw. The market link then fails to start, and review must open the web URL instead.
        String web = "https://play.google.com/store/apps/details?id=com.ralvavan";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        nav.performIdentifierAction(R.id.nav_review, 0);
        assertEquals(view + web, opened(main));
    }

    /** Notification extras open their screen; partial church extras open nothing. */
    @Test
    public void notificationTapOpensItsScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The uuid extra arrives as id in the details intent; title and address pass through
        // unchanged.
        MainActivity main = startMain(new Intent().putExtra("uuid", "u-1").putExtra("title", "T").putExtra("address", "A"));
        Intent details = shadowOf(main).peekNextStartedActivity();
        assertEquals(".DetailsActivity", opened(main));
        assertEquals("u-1 T A", extras(details, "id", "title", "address"));
        // Each single flag extra opens its own target: the gospel screen, the donate link or the
        // reports screen.
        assertEquals(".EvangeliumActivity", opened(startMain(new Intent().putExtra("evangelium", "1"))));
        assertEquals(Intent.ACTION_VIEW + " https://example.org/donate", opened(startMain(new Intent().putExtra("donate", "1"))));
        assertEquals(".MyReportsActivity", opened(startMain(new Intent().putExtra("myreports", "1"))));
        // Church extras open nothing when the address or the uuid is missing.
        assertNull(opened(startMain(new Intent().putExtra("uuid", "u-1").putExtra("title", "T"))));
        assertNull(opened(startMain(new Intent().putExtra("title", "T").putExtra("address", "A"))));
    }
}
