/*
 * Checks ChurchBookmarkManager against real shared preferences under Robolectric. Some states are
 * written directly through saveAll or the "bookmarks" key, because toggle alone cannot create
 * them.
 */
package com.ralvavan;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralvavan.ChurchBookmarkManager.ChurchBookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ChurchBookmarkManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ChurchBookmarkManager manager = new ChurchBookmarkManager(ctx);

    /** Toggle appends in order, removes only the first entry with the uuid; isBookmarked by uuid. */
    @Test
    public void toggleKeepsOrderAndMatchesByUuid() {
        for (String n : new String[]{"A", "B", "C"}) assertTrue(manager.toggle(new ChurchBookmark(n, "a", "u" + n)));
        assertEquals(List.of("A", "B", "C"), names());
        List<ChurchBookmark> list = manager.getAll();
        // Saved directly, a second entry with uuid uB now sits after C, so the list holds two uB
        // entries.
        list.add(new ChurchBookmark("B2", "a", "uB"));
        manager.saveAll(list);
        // The toggled bookmark differs in name and address, so false here shows that removal
        // matches by uuid, and the list shows that only the first uB went.
        assertFalse(manager.toggle(new ChurchBookmark("other", "x", "uB")));
        assertEquals(List.of("A", "C", "B2"), names());
        assertTrue(manager.isBookmarked("uB"));
        // isBookmarked looks at uuid, not name.
        assertFalse(manager.isBookmarked("B2"));
        // The second uB entry goes on the next toggle, leaving no uB.
        assertFalse(manager.toggle(new ChurchBookmark("B2", "a", "uB")));
        assertFalse(manager.isBookmarked("uB"));
        assertEquals(List.of("A", "C"), names());
    }

    /** An entry saved without an address keeps the later ones through a toggle; broken JSON reads as empty. */
    @Test
    public void entryWithoutAddressKeepsLaterEntries() {
        for (String n : new String[]{"A", "B", "C"}) manager.toggle(new ChurchBookmark(n, n.equals("B") ? null : "a", "u" + n));
        assertTrue(manager.toggle(new ChurchBookmark("D", "a", "uD")));
        assertEquals(List.of("A", "B", "C", "D"), names());
        assertTrue(manager.isBookmarked("uC"));
        // Writes straight to the preference key the manager reads.
        store("not json");
        assertTrue(manager.getAll().isEmpty());
    }

    private void store(String json) {
        ctx.getSharedPreferences(ctx.getString(R.string.shared_preferences_file), Context.MODE_PRIVATE)
                .edit().putString("bookmarks", json).commit();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (ChurchBookmark b : manager.getAll()) names.add(b.name);
        return names;
    }
}
