// Stand-in for Capacitor's Android runtime, which no registry here serves: only what this app calls.
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;

/** Base of a native plugin; the Bridge creates it and hands it itself and the activity. */
public class Plugin {
    Bridge bridge;

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.activity;
    }

    /** true: the app handles the load itself, false: the WebView loads it, null: no opinion. */
    public Boolean shouldOverrideLoad(Uri uri) {
        return null;
    }
}
