// Stand-in for Capacitor's Android runtime, which no registry here serves: only what this app calls.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/** Joins the activity, its WebView and the registered plugins. */
public class Bridge {
    /** Where Capacitor serves the app's bundled web part. */
    static final String APP_URL = "https://localhost/";

    final Activity activity;
    private final WebView webView;
    private final List<Plugin> plugins = new ArrayList<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + c.getName(), e);
            }
        }
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                for (Plugin plugin : plugins) {
                    Boolean override = plugin.shouldOverrideLoad(request.getUrl());
                    if (override != null) return override;
                }
                // When no plugin answers, this stub always keeps the load in the WebView, whereas
                // Capacitor's Bridge opens links to hosts other than the app's own outside the
                // app.
                return false;
            }
        });
        activity.setContentView(webView);
        webView.loadUrl(APP_URL);
    }

    public WebView getWebView() {
        return webView;
    }
}
