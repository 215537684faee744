/*
 * Builds the info tab of the church detail screen: a WebView page for the church whose id comes
 * from the host DetailsActivity. It copies title, id and address from that activity, sets up the
 * WebView for dark or light display, and loads an info page whose URL carries the language, web
 * version, church id, device id and messaging token. The page can call back into the app through
 * an object registered as "AndroidInterface", which opens ReportActivity for that church.
 */
package com.ralvavan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class InfoFragment extends Fragment {

    /**
     * Copied from the host activity in onCreateView and read later by the JavaScript bridge when
     * it opens the report form.
     */
    String title;
    String id;
    String address;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.details_fragment, container, false);

        // Casting getActivity requires the host to be DetailsActivity; any other host throws a
        // ClassCastException here.
        title = ((DetailsActivity) getActivity()).title;
        id = ((DetailsActivity) getActivity()).id;
        address = ((DetailsActivity) getActivity()).address;
        Log.i("DDD_Debug", "Loading information...");
        WebView myWebView = view.findViewById(R.id.webView);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.setVerticalScrollBarEnabled(true);
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        myWebView.setVerticalFadingEdgeEnabled(false);
        myWebView.setHorizontalScrollBarEnabled(false);

        webSettings.setLoadsImagesAutomatically(true);
        // From API 29, night mode turns on forced dark for the page; on older versions the
        // fragment root is always painted white, so the transparent WebView shows white behind it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                webSettings.setForceDark(WebSettings.FORCE_DARK_ON);
            }
        }
        else {
            view.setBackgroundColor(Color.WHITE);
        }
        // Registered before loadUrl so scripts on the first page load can already reach the
        // bridge.
        myWebView.addJavascriptInterface(new JavascriptInterface(getActivity()), "AndroidInterface");
        // uuid is the church id read from the host activity; lang and version are built the same
        // way as the other web pages.
        String url = getString(R.string.base_URL) + "/info.php?lang=" + Locale.getDefault().getLanguage() + "&version=" + getResources().getInteger(R.integer.web_version) + "&uuid=" + ((DetailsActivity) getActivity()).id;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences_file), Context.MODE_PRIVATE);
        url += "&device=" + sharedPreferences.getString("android_id", "");
        url += "&FCMToken=" + sharedPreferences.getString("FCMToken", "");
        myWebView.loadUrl(url);
        myWebView.setWebViewClient(new MyWebViewClient(getActivity(), view.findViewById(R.id.detailProgress)));

        return view;
    }

    public class JavascriptInterface {
        Context mContext;

        JavascriptInterface(Context c) {
            mContext = c;
        }

        @android.webkit.JavascriptInterface
        public void openSuggestionForm() {
            Bundle bundle = new Bundle();
            bundle.putString("origin", "details_info");
            bundle.putString("uuid", id);
            bundle.putString("title", title);
            bundle.putString("address", address);
            FirebaseAnalytics.getInstance(mContext).logEvent("open_send_report", bundle);

            Intent intent = new Intent(mContext, ReportActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("title", title);
            intent.putExtra("address", address);
            Log.i("DDD_Debug", "Opening suggestion form.");
            startActivity(intent);
        }
    }
}
