/*
 * Robolectric tests of the church details screen and the bookmark list. They drive the app through
 * the fields it exposes (mapFragment, menu, touchHelper, bookmarksListAdapter) and check started
 * intents, toolbar and tab contents, WebView URLs, snackbar views and what ChurchBookmarkManager
 * stored. The first test also reads the page bodies with fetch, so it needs the web service to
 * answer. Each bookmark test first stores three bookmarks through bookmarksScreen and then builds
 * the list screen. It reads rows through holder, which forces a layout so that view holders exist.
 * Snackbar checks idle the main looper first and then search the decor view for text.
 */
package com.ralvavan;

import static com.ralvavan.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.*;

import com.google.android.gms.maps.model.*;
import com.google.android.material.tabs.TabLayout;
import com.ralvavan.ChurchBookmarkManager.ChurchBookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * Must equal the id in a marker tag that the map loads near the point the first test zooms to,
     * because minerva matches on it.
     */
    static final String ID = "9339bd98-3891-48e0-b41d-a13d7da1ab46";
    static final String TITLE = "Basilica di Santa Maria sopra Minerva";
    static final String ADDRESS = "Piazza della Minerva 42, 00186 Roma";

    /** Map marker info window opens DetailsActivity with tabs and both church pages. */
    @Test
    public void infoWindowOpensChurchDetails() throws Exception {
        // Zooming to street level near the church puts its marker into activeMarkers; waitFor
        // polls until minerva finds it.
        MainActivity main = startMain(null);
        MapFragment map = main.mapFragment;
        map.zoomTo(new LatLng(41.8980, 12.4778), 16, false);
        waitFor(() -> minerva(map) != null);
        // A church marker does not consume the click, so the info window stays open, and
        // clickInfoWindow acts on that window.
        assertFalse(map.mMap.clickMarker(minerva(map)));
        map.mMap.clickInfoWindow();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertDetailsIntent(intent, TITLE, ADDRESS, ID);
        DetailsActivity d = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        assertEquals(TITLE, ((Toolbar) d.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = d.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Timetable", tabs.getTabAt(0).getText());
        assertEquals("Info", tabs.getTabAt(1).getText());
        SharedPreferences prefs = d.getSharedPreferences(d.getString(R.string.shared_preferences_file), 0);
        // The android_id and FCMToken values are read from the app's preferences and default to
        // empty. Both page URLs must end with uuid, device and FCMToken in exactly this order.
        String tail = "&uuid=" + ID + "&device=" + prefs.getString("android_id", "") + "&FCMToken=" + prefs.getString("FCMToken", "");
        // There are exactly two fragments; any fragment that is not an InfoFragment is treated as
        // the timetable page.
        List<Fragment> fragments = d.getSupportFragmentManager().getFragments();
        assertEquals(2, fragments.size());
        for (Fragment f : fragments) {
            WebView web = f.getView().findViewById(R.id.webView);
            String url = shadowOf(web).getLastLoadedUrl();
            String page = f instanceof InfoFragment ? "info" : "timetable";
            // The URL is checked at both ends: BASE_URL plus "/info.php?" or "/timetable.php?" at
            // the start, and the tail at the end.
            assertTrue(url, url.startsWith(BASE_URL + "/" + page + ".php?") && url.endsWith(tail));
            // The info page must contain the JavaScript bridge call for the suggestion form. The
            // timetable page must contain the first and last weekday and the church title.
            String body = fetch(url);
            assertTrue(body, page.equals("info") ? body.contains("AndroidInterface.openSuggestionForm")
                    : body.contains("Monday") && body.contains("Sunday") && body.contains(TITLE));
            // The progress view stays visible until onPageFinished runs on the WebView's client.
            // The client is called by hand here, and idle runs any posted work before the check
            // for GONE.
            View progress = f.getView().findViewById(R.id.detailProgress);
            assertEquals(View.VISIBLE, progress.getVisibility());
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            idle();
            assertEquals(View.GONE, progress.getVisibility());
        }
    }

    /** The details bookmark toggle adds (with "Show all" to the list) and removes. */
    @Test
    public void bookmarkToggleOnDetails() {
        // The same three extras the map sends are built by hand, so this test needs no map load.
        Intent intent = new Intent().putExtra("id", ID).putExtra("title", TITLE).putExtra("address", ADDRESS);
        DetailsActivity d = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Runs posted main-thread work before d.menu is read.
        idle();
        MenuItem toggle = d.menu.findItem(R.id.bookmark_toggle);
        // Drawables have no useful equality, so the icon is identified by the resource id it was
        // created from.
        assertEquals(R.drawable.ic_bookmark_off, shadowOf(toggle.getIcon()).getCreatedFromResId());
        d.onOptionsItemSelected(toggle);
        assertEquals(R.drawable.ic_bookmark_on, shadowOf(toggle.getIcon()).getCreatedFromResId());
        // snackbarAction checks the message and returns the action button. Clicking it must start
        // BookmarksActivity.
        snackbarAction(d, "Bookmark saved", "Show all").performClick();
        Intent list = shadowOf(d).getNextStartedActivity();
        assertEquals(BookmarksActivity.class.getName(), list.getComponent().getClassName());
        BookmarksActivity b = Robolectric.buildActivity(BookmarksActivity.class, list).setup().get();
        // The new list shows only this church, which proves the toggle wrote it to storage.
        assertEquals(List.of(TITLE), names(b));
        // A second toggle undoes the first: the icon goes back to off, the "Bookmark removed"
        // message shows, and storage ends empty.
        d.onOptionsItemSelected(toggle);
        assertEquals(R.drawable.ic_bookmark_off, shadowOf(toggle.getIcon()).getCreatedFromResId());
        idle();
        assertNotNull(find(d.getWindow().getDecorView(), TextView.class, "Bookmark removed"));
        assertTrue(new ChurchBookmarkManager(d).getAll().isEmpty());
    }

    /** Swipe deletes a bookmark and Undo puts it back at its place, also after a reload. */
    @Test
    public void swipeDeleteUndoIsSaved() throws Exception {
        BookmarksActivity b = bookmarksScreen();
        // Position 1 is "B". The swipe is delivered straight to the callback, without a touch
        // gesture.
        callback(b).onSwiped(holder(b, 1), ItemTouchHelper.LEFT);
        assertEquals(List.of("A", "C"), names(b));
        // Storage already holds two entries, so the delete is saved right away and not when the
        // snackbar closes.
        assertEquals(2, new ChurchBookmarkManager(b).getAll().size());
        snackbarAction(b, "Bookmark deleted", "Undo").performClick();
        assertEquals(List.of("A", "B", "C"), names(b));
        // A fresh activity reads storage again, which proves that Undo saved "B" back at index 1.
        BookmarksActivity reloaded = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        assertEquals(List.of("A", "B", "C"), names(reloaded));
    }

    /** Row tap and popup open details; popup delete and drag are saved. */
    @Test
    public void rowTapPopupAndDrag() throws Exception {
        BookmarksActivity b = bookmarksScreen();
        // Tapping row 1 opens details with "B", "addr B" and "uB", following the naming pattern in
        // bookmarksScreen.
        holder(b, 1).itemView.performClick();
        assertDetailsIntent(shadowOf(b).getNextStartedActivity(), "B", "addr B", "uB");
        popupItem(b, 2, R.id.show_timetable);
        assertDetailsIntent(shadowOf(b).getNextStartedActivity(), "C", "addr C", "uC");
        // Deleting "A" from its popup leaves "B" and "C"; the move below then swaps positions 0
        // and 1.
        popupItem(b, 0, R.id.delete);
        assertEquals(List.of("B", "C"), names(b));
        callback(b).onMove(b.findViewById(R.id.recycler_view), holder(b, 0), holder(b, 1));
        assertEquals(List.of("C", "B"), names(b));
        List<String> saved = new ArrayList<>();
        for (ChurchBookmark c : new ChurchBookmarkManager(b).getAll()) saved.add(c.name);
        // The stored order matches the displayed swap, so onMove saves the new order as well.
        assertEquals(List.of("C", "B"), saved);
    }

    /**
     * Returns the first active marker whose markerInfo tag has the id ID, skipping untagged
     * markers. It returns null while the marker has not loaded, and waitFor relies on that.
     */
    private static Marker minerva(MapFragment map) {
        for (Marker m : map.activeMarkers) {
            if (m.getTag() != null && ID.equals(((MapFragment.markerInfo) m.getTag()).id)) return m;
        }
        return null;
    }

    private static void assertDetailsIntent(Intent i, String title, String address, String id) {
        assertEquals(DetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getStringExtra("id"));
        assertEquals(title, i.getStringExtra("title"));
        assertEquals(address, i.getStringExtra("address"));
    }

    /**
     * Stores "A", "B", "C" with addresses "addr X" and ids "uX" before the activity is built, so
     * the screen shows them when it is created.
     */
    private static BookmarksActivity bookmarksScreen() {
        List<ChurchBookmark> list = new ArrayList<>();
        for (String n : new String[]{"A", "B", "C"}) list.add(new ChurchBookmark(n, "addr " + n, "u" + n));
        new ChurchBookmarkManager(RuntimeEnvironment.getApplication()).saveAll(list);
        return Robolectric.buildActivity(BookmarksActivity.class).setup().get();
    }

    /**
     * ItemTouchHelper keeps its callback in the private field mCallback. Reflection reaches it so
     * the tests can call onSwiped and onMove directly; this breaks if the library renames that
     * field.
     */
    private static ItemTouchHelper.Callback callback(BookmarksActivity b) throws Exception {
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        return (ItemTouchHelper.Callback) f.get(b.touchHelper);
    }

    /**
     * Opens the row's popup with its more button, then calls the popup's click listener with the
     * menu item for itemId, as a tap would.
     */
    private static void popupItem(BookmarksActivity b, int position, int itemId) {
        ((BookmarksListAdapter.BookmarkViewHolder) holder(b, position)).moreButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /**
     * Views are not laid out unless asked, so the recycler is measured and laid out at 1080x1920
     * after idling. Without this, findViewHolderForAdapterPosition would find no bound holder; it
     * still returns null for a position outside the laid-out area.
     */
    private static RecyclerView.ViewHolder holder(BookmarksActivity b, int position) {
        RecyclerView rv = b.findViewById(R.id.recycler_view);
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position);
    }

    /**
     * Text is read from bound row views in adapter order, so the result shows what the rows
     * display and not only the data.
     */
    private static List<String> names(BookmarksActivity b) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < b.bookmarksListAdapter.getItemCount(); i++) {
            names.add(((BookmarksListAdapter.BookmarkViewHolder) holder(b, i)).nameLabel.getText().toString());
        }
        return names;
    }

    /**
     * Idles first so that a snackbar posted by the last action is on screen. A missing message or
     * button fails the test with that text as the message.
     */
    private static Button snackbarAction(Activity a, String text, String action) {
        idle();
        View root = a.getWindow().getDecorView();
        assertNotNull(text, find(root, TextView.class, text));
        Button button = find(root, Button.class, action);
        assertNotNull(action, button);
        return button;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first match. type must be a TextView
     * subclass, as the cast assumes; Button is one.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && text.contentEquals(((TextView) v).getText())) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
