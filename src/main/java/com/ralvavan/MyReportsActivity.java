/*
 * Opens the service's myreports.php in a WebView. The device is identified by the stored
 * android_id and FCMToken, sent along with the language and web version, and a progress bar shows
 * while the page loads.
 */
package com.ralvavan;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

/**
 * The reports sent from this device, as a page from the web service.
 */
public class MyReportsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the evangelium layout, which holds the toolbar, webView and detailProgress views
        // looked up below.
        setContentView(R.layout.activity_evangelium);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.myreports_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView myWebView = findViewById(R.id.webView);
        // JavaScript is on for the loaded page; the transparent background lets the layout's
        // background show through.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setBackgroundColor(Color.TRANSPARENT);

        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.shared_preferences_file), MODE_PRIVATE);
        String url = getString(R.string.base_URL) + "/myreports.php?lang=" + Locale.getDefault().getLanguage() + "&version=" + getResources().getInteger(R.integer.web_version);
        // Missing preferences give empty values, so the query still ends in &device=&FCMToken=
        // when neither is stored.
        url += "&device=" + sharedPreferences.getString("android_id", "");
        url += "&FCMToken=" + sharedPreferences.getString("FCMToken", "");
        myWebView.setWebViewClient(new MyWebViewClient(this, findViewById(R.id.detailProgress)));
        myWebView.loadUrl(url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
