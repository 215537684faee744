/*
 * Shows a daily gospel page in a WebView and lets the user turn push notifications for it on or
 * off. onCreate configures the WebView, builds a request URL from the device language, a web
 * version number, and the device id and messaging token kept in shared preferences, then loads it.
 * The boolean "evangelium_notification" preference drives the rest: the menu reads it to choose
 * the bell icon, and the toggle inverts it, subscribes to or unsubscribes from the "evangelium"
 * messaging topic and saves the new value.
 */
package com.ralvavan;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

public class EvangeliumActivity extends AppCompatActivity {

    /**
     * Kept so updateNotificationButton can reach the bell item; it is null until
     * onCreateOptionsMenu has run.
     */
    Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evangelium);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the title and up arrow are only set when a bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.evangelium_title));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Add "up" in toolbar
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        WebView myWebView = findViewById(R.id.webView);

        WebSettings webSettings = myWebView.getSettings();
        // JavaScript, script-opened windows, image loading and DOM storage are all enabled for the
        // loaded page, and overview mode zooms the page out to fit the view's width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.setVerticalScrollBarEnabled(true);
        // Fully transparent, so whatever sits behind the WebView shows through.
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        myWebView.setVerticalFadingEdgeEnabled(false);
        myWebView.setHorizontalScrollBarEnabled(false);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, so the comparison
        // below ignores the other mode flags.
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        // setForceDark exists only from API 29 (Q). In night mode, forced darkening is turned off,
        // so the page is rendered as served rather than inverted.
        if((nightModeFlags == Configuration.UI_MODE_NIGHT_YES) && Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            webSettings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.shared_preferences_file), MODE_PRIVATE);
        // Query parameters in order: lang is the language of the default locale (for an Italian
        // locale, "it"), version is the integer resource web_version, os is fixed to Android, and
        // device is the stored android_id. A preference that was never stored yields an empty
        // parameter value.
        String url = getString(R.string.base_URL) + "/evangelium.php?lang=" + Locale.getDefault().getLanguage() + "&version=" + getResources().getInteger(R.integer.web_version);
        url += "&os=Android";
        url += "&device=" + sharedPreferences.getString("android_id", "");
        // The messaging token is kept out of the log
        String loggedUrl = url;
        url += "&FCMToken=" + sharedPreferences.getString("FCMToken", "");
        Log.i("DDD_Debug", "Loading gospel: " + loggedUrl);
        myWebView.loadUrl(url);
        myWebView.setWebViewClient(new MyWebViewClient(this, findViewById(R.id.detailProgress)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.evangelium_menu, menu);
        this.menu = menu;
        //Set the bell icon to either on or off based on the user's preference
        Boolean enabled = getSharedPreferences(getResources().getString(R.string.shared_preferences_file), MODE_PRIVATE).getBoolean("evangelium_notification", false);
        Log.i("DDD_Debug", "Set appropriate notification button icon. Notification preference: " + enabled + ".");
        updateNotificationButton(enabled);
        return true;
    }

    private void updateNotificationButton(boolean enabled){
        if (enabled)
            menu.findItem(R.id.evangelium_notification_toggle).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_notifications_on, getTheme()));
        else
            menu.findItem(R.id.evangelium_notification_toggle).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_notifications_off, getTheme()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.evangelium_notification_toggle){
            //toggle notifications
            SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.shared_preferences_file), MODE_PRIVATE);
            // Reads the stored flag and inverts it: false, or a flag never stored, becomes true,
            // so the first tap turns notifications on.
            boolean enabled = ! sharedPreferences.getBoolean("evangelium_notification", false);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("evangelium_notification", enabled);

            if (enabled){
                // Topic subscription decides whether messages sent to the "evangelium" topic reach
                // this device; the toast and the analytics event follow the direction of the
                // change.
                FirebaseMessaging.getInstance().subscribeToTopic("evangelium");
                Toast.makeText(this, getString(R.string.evangelium_notification_on_toast), Toast.LENGTH_LONG).show();
                Bundle bundle = new Bundle();
                bundle.putString("origin", "evangelium");
                FirebaseAnalytics.getInstance(this).logEvent("evangelium_notification_enabled", bundle);
            }
            else{
                FirebaseMessaging.getInstance().unsubscribeFromTopic("evangelium");
                Toast.makeText(this, getString(R.string.evangelium_notification_off_toast), Toast.LENGTH_LONG).show();
                Bundle bundle = new Bundle();
                bundle.putString("origin", "evangelium");
                FirebaseAnalytics.getInstance(this).logEvent("evangelium_notification_disabled", bundle);
            }
            // The icon switches at once, but the preference is only written by editor.apply below,
            // which commits to memory immediately and saves to disk asynchronously.
            updateNotificationButton(enabled);

            //apply changes
            editor.apply();
            // Returning true marks the tap as handled, so it does not reach the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Up is handled as a back press, and true tells the toolbar that the event was consumed.
        onBackPressed();
        return true;
    }
}
