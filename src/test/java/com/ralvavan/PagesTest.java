/*
 * Robolectric tests that start the app's simpler page activities and check what each one shows or
 * loads. setUp stores a device id and an FCM token in the app's shared preferences. loaded
 * rebuilds the service URL a page should load from those two values, the default locale and the
 * web_version resource, and compares it with the last URL loaded by the activity's WebView. The
 * gospel test also hands that URL to AppTestSupport.fetch and toggles the notification bell twice
 * through checkBell. The Mass test checks the pager's first page, its assets and a JavaScript
 * bridge call.
 */
package com.ralvavan;

import static com.ralvavan.AppTestSupport.BASE_URL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.shared_preferences_file), Context.MODE_PRIVATE);
        // commit() writes synchronously, so both values are stored before any activity in a test
        // reads them.
        prefs.edit().putString("android_id", "dev42").putString("FCMToken", "tok42").commit();
    }

    private static String loaded(Activity a, String page) {
        String url = shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
        // Only pages whose name starts with "ev" get "&os=Android". With an English locale and
        // web_version 3, "myreports.php" expects
        // BASE_URL/myreports.php?lang=en&version=3&device=dev42&FCMToken=tok42.
        assertEquals(BASE_URL + "/" + page + "?lang=" + Locale.getDefault().getLanguage() + "&version="
                + a.getResources().getInteger(R.integer.web_version) + (page.startsWith("ev") ? "&os=Android" : "")
                + "&device=dev42&FCMToken=tok42", url);
        return url;
    }

    private void checkBell(EvangeliumActivity a, boolean on, int icon, int toast) {
        // Each call flips the bell, so consecutive checkBell calls must expect alternating states.
        a.onOptionsItemSelected(a.menu.findItem(R.id.evangelium_notification_toggle));
        assertEquals(on, FirebaseMessaging.getSubscribedTopics().contains("evangelium"));
        // The default is the opposite of the expected value, so a key that was never written fails
        // the assertion.
        assertEquals(on, prefs.getBoolean("evangelium_notification", !on));
        assertEquals(icon, shadowOf(a.menu.findItem(R.id.evangelium_notification_toggle).getIcon()).getCreatedFromResId());
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /** The gospel page loads with its parameters and the bell turns the subscription on and off. */
    @Test
    public void gospelOfTheDay() throws Exception {
        // Cleared so the topic list only reflects the toggles made in this test.
        FirebaseMessaging.clearSubscribedTopics();
        EvangeliumActivity a = Robolectric.buildActivity(EvangeliumActivity.class).setup().get();
        assertTrue(AppTestSupport.fetch(loaded(a, "evangelium.php")).contains("<title>Gospel</title>"));
        // Runs tasks still queued on the main looper before the bell is used.
        shadowOf(Looper.getMainLooper()).idle();
        checkBell(a, true, R.drawable.ic_notifications_on, R.string.evangelium_notification_on_toast);
        checkBell(a, false, R.drawable.ic_notifications_off, R.string.evangelium_notification_off_toast);
    }

    /** The Mass guide opens at its first page, every page is an asset, and a page can turn the pager. */
    @Test
    public void whatIsTheMass() throws Exception {
        MassActivity a = Robolectric.buildActivity(MassActivity.class).setup().get();
        assertEquals(0, a.viewPager.getCurrentItem());
        // Asks the adapter for page 0 so that its fragment view and WebView exist.
        htmlFragment first = (htmlFragment) a.viewPager.getAdapter().instantiateItem(a.viewPager, 0);
        WebView web = first.getView().findViewById(R.id.webView);
        assertEquals("file:///android_asset/html/index.html", shadowOf(web).getLastLoadedUrl());
        for (String page : MassActivity.PAGES) {
            // open() throws if an asset is missing, which fails the test.
            a.getAssets().open("html/" + page).close();
        }
        ((htmlFragment.JavascriptInterface) shadowOf(web).getJavascriptInterface("AndroidInterface")).scroll(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.viewPager.getCurrentItem());
    }

    /** My reports loads the service page for this device and token. */
    @Test
    public void myReports() {
        loaded(Robolectric.buildActivity(MyReportsActivity.class).setup().get(), "myreports.php");
    }

    /** About shows the version name and code. */
    @Test
    public void about() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.1.7 (70)", ((TextView) a.findViewById(R.id.about_version)).getText().toString());
    }
}
