/*
 * Loads into the tab's WebView the timetable page for the church whose id DetailsActivity holds.
 * Language, web version, device id and FCM token go along as query parameters.
 */
package com.ralvavan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * The Timetable tab of DetailsActivity: the church's timetable page from the web service.
 */
public class TimeTableFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_fragment, container, false);

        WebView myWebView = view.findViewById(R.id.webView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setBackgroundColor(Color.TRANSPARENT);

        // The host must be a DetailsActivity; the cast fails otherwise.
        String url = getString(R.string.base_URL) + "/timetable.php?lang=" + Locale.getDefault().getLanguage() + "&version=" + getResources().getInteger(R.integer.web_version) + "&uuid=" + ((DetailsActivity) getActivity()).id;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences_file), Context.MODE_PRIVATE);
        // Missing preferences become empty parameters, e.g. &device=&FCMToken= when neither is
        // stored.
        url += "&device=" + sharedPreferences.getString("android_id", "");
        url += "&FCMToken=" + sharedPreferences.getString("FCMToken", "");
        // The client shows detailProgress while the page loads and hides it when loading finishes.
        myWebView.setWebViewClient(new MyWebViewClient(getActivity(), view.findViewById(R.id.detailProgress)));
        myWebView.loadUrl(url);

        return view;
    }
}
