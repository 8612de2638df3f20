package com.telbeza.pqclassschedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A support-library Fragment that holds one WebView. The WebView is made in onCreateView() and
 * follows the fragment: paused, resumed and destroyed with it.
 */
public class WebViewFragment extends Fragment {

    private WebView webView = null;
    // false before onCreateView() and after onDestroyView(), when getWebView() gives null
    private boolean webViewAvailable = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView()");
        // A view recreated for the same fragment replaces the old WebView.
        if (webView != null) {
            webView.destroy();
        }
        webView = new WebView(getActivity());
        webViewAvailable = true;
        return webView;
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        webViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // Every caller checks for null, since the view may not exist yet or may be gone already.
    public WebView getWebView() {
        return webViewAvailable ? webView : null;
    }

    private static void log(String message) {
        ClassScheduleActivity.log("WebViewFragment: " + message);
    }
}
