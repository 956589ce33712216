package com.example.appgame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The game's web view: JavaScript on, the game bridge added as "YXJavascriptInterface", and the loading overlay
 * hidden once the page has finished loading.
 */
public class GWebView extends WebView {

    /** Name under which page scripts reach YXJavascriptInterface (window.YXJavascriptInterface). */
    public static final String JS_NAME = "YXJavascriptInterface";

    private final YXActivityControl control;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public GWebView(Activity activity, YXActivityControl control) {
        super(activity);
        this.control = control;
        WebSettings settings = getSettings();
        // Page scripts need JavaScript on to reach JS_NAME; localStorage and Web SQL in the page
        // depend on the next two flags.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        // The object is reachable as window.YXJavascriptInterface from every page this view loads,
        // not only the first.
        addJavascriptInterface(new YXJavascriptInterface(control), JS_NAME);
        setWebViewClient(new GameClient());
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    private class GameClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links to other apps (weixin://, alipays://, ...) go to the host; http(s) stays in the page.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // Returning true keeps the WebView from trying to load the link itself.
                control.openApp(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for every page that finishes loading, later navigations included, not only the
            // first.
            control.hideLoadFragment();
        }
    }
}
