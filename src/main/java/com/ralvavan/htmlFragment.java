/*
 * Shows an HTML page bundled in the app's assets inside a WebView, and lets that page's JavaScript
 * move the host activity's pager. onCreateView inflates the layout and enables JavaScript. It
 * registers the bridge as "AndroidInterface" and sends http and https links to an external viewer.
 * It then loads the asset named by the "page" argument.
 */
package com.ralvavan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class htmlFragment extends Fragment {

    /**
     * Expects the context to be a MassActivity, since scroll casts it. Bridge calls arrive off the
     * UI thread, so the pager change is posted back to it.
     */
    public class JavascriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavascriptInterface(Context c) {
            mContext = c;
        }

        /** Scroll the activity's pager to the given page from the web page */
        @android.webkit.JavascriptInterface
        public void scroll(final int page) {

            ((MassActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MassActivity) mContext).viewPager.setCurrentItem(page, true);
                }
            });

        }
    }

    public htmlFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vista = inflater.inflate(R.layout.html_fragment, container, false);

        // inizializzo il webview
        WebView m_webView = vista.findViewById(R.id.webView);

        WebSettings webSettings = m_webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        m_webView.setVerticalScrollBarEnabled(true);
        m_webView.setVerticalFadingEdgeEnabled (false);
        m_webView.setHorizontalScrollBarEnabled(false);
        // A transparent background lets the layout's own background show behind the page.
        m_webView.setBackgroundColor(Color.TRANSPARENT);
        webSettings.setLoadsImagesAutomatically (true);

        // Page script reaches only the annotated scroll method, for example
        // AndroidInterface.scroll(2) to animate to the third page.
        m_webView.addJavascriptInterface(new JavascriptInterface(getActivity()), "AndroidInterface");

        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            }

        });

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            m_webView.loadUrl("file:///android_asset/html/" + bundle.get("page"));
        }

        return vista;
    }

}
