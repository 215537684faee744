package com.ralvavan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.ralvavan.Constants.DEBUG_TAG;

/**
 * Stores all bookmarks as one JSON array string under "bookmarks" in the app's private preferences
 * file. Every operation reads or writes the whole list.
 */
class ChurchBookmarkManager {

    // Context
    private Context context;


    /**
     * The uuid identifies a bookmark. The name and address are only shown to the user.
     */
    static class ChurchBookmark {

        // Name of the church
        String name;

        // Address
        String address;

        // Church UUID
        String uuid;

        ChurchBookmark(String name, String address, String uuid) {
            this.name = name;
            this.address = address;
            this.uuid = uuid;
        }

    }


    /**
     * Constructor
     *
     * @param context
     */
    ChurchBookmarkManager(Context context) {
        this.context = context;
    }


    /**
     * Gets all the bookmarks.
     *
     * @return Bookmarked churches
     */
    List<ChurchBookmark> getAll() {

        // A field saved as null is absent from its entry and reads back as an empty string. Stored
        // text that is not a JSON array of objects gives the entries parsed before the error.
        List<ChurchBookmark> bookmarks = new ArrayList<>();

        try {

            // Open shared preferences
            SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.shared_preferences_file), Context.MODE_PRIVATE);

            // Get bookmarks
            JSONArray jsonArray = new JSONArray(sharedPref.getString("bookmarks", "[]"));

            // Build the list of bookmarked churches
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject bookmarkData = jsonArray.getJSONObject(i);
                ChurchBookmark bookmark = new ChurchBookmark(
                        bookmarkData.optString("name"),
                        bookmarkData.optString("address"),
                        bookmarkData.optString("uuid")
                );
                bookmarks.add(bookmark);

            }

        } catch (Exception e) {
            // Error
            Log.e(DEBUG_TAG, Objects.requireNonNull(e.getLocalizedMessage()));
        }


        return bookmarks;

    }


    /**
     * This saves the bookmarks in the shared preferences.
     *
     * @param bookmarks Bookmarks
     */
    void saveAll(List<ChurchBookmark> bookmarks) {


        try {

            // Edit shared preferences
            SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.shared_preferences_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // Building JSON data
            JSONArray jsonArray = new JSONArray();

            // Saved order is list order, which is the order the bookmarks screen shows.
            for (ChurchBookmark bookmark: bookmarks) {
                JSONObject bookmarkJSON = new JSONObject();
                bookmarkJSON.put("name", bookmark.name);
                bookmarkJSON.put("address", bookmark.address);
                bookmarkJSON.put("uuid", bookmark.uuid);

                jsonArray.put(bookmarkJSON);
            }


            // Saving bookmarks
            editor.putString("bookmarks", jsonArray.toString());
            // apply writes to disk in the background. The in-memory preferences are updated at
            // once, so the next getAll sees this list.
            editor.apply();

        } catch (Exception e) {
            // Error
            Log.e(DEBUG_TAG, Objects.requireNonNull(e.getLocalizedMessage()));
        }

    }


    /**
     * Checks if a church is bookmarked.
     *
     * Note: the checking is only done by UUID
     *
     * @param uuid Church UUID
     * @return Is the church bookmarked
     */
    Boolean isBookmarked(String uuid) {

        List<ChurchBookmark> bookmarks = getAll();
        for (ChurchBookmark bookmark: bookmarks) {
            if (bookmark.uuid.equals(uuid))
                return true;
        }

        return false;
    }


    /**
     * Toggles church bookmark.
     *
     * @param toggledBookmark Toggled church bookmark
     * @return State of the bookmark (true = toggled, false = untoggled)
     */
    Boolean toggle(ChurchBookmark toggledBookmark) {

        List<ChurchBookmark> bookmarks = getAll();
        for (int i = 0; i < bookmarks.size(); i++) {
            // Only the first entry with this uuid is removed.
            if (bookmarks.get(i).uuid.equals(toggledBookmark.uuid)) {
                bookmarks.remove(i);
                saveAll(bookmarks);
                return false;
            }
        }

        // A new bookmark is appended at the end of the list.
        bookmarks.add(toggledBookmark);
        saveAll(bookmarks);
        return true;

    }

}
