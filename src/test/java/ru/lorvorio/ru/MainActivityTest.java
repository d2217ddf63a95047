/*
 * Robolectric tests that run MainActivity on the Capacitor Bridge and check its start-up, its file
 * downloads and its handling of incoming links. Before each test, start() builds, creates and
 * resumes a fresh activity, then keeps its controller and the WebView that the Bridge made in
 * onCreate. Downloads are driven through the DownloadListener that the activity set on that
 * WebView, and the results are read back from the shadow DownloadManager and the latest toast.
 * Links are sent to the already running activity through the controller, and the test then reads
 * the URL the WebView last loaded.
 */
package ru.lorvorio.ru;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 1-3 of ../shared/JOBS.md: start, download a file, open a link in the running app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that open() can deliver new intents to this same activity instance instead of
     * building another one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The Bridge, and with it the WebView, exists only after onCreate, so this call relies on
        // setup() having run first.
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startShowsBridgeWebViewWithPluginAndCreatesChannel() {
        // The Bridge sets its WebView as the activity's content view, so it becomes the first
        // child of android.R.id.content.
        assertSame(webView, activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0));
        // The NavPolicy plugin answers the bridge's WebViewClient: without it a tel: link stays in the WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, NavPolicyPluginTest.request("tel:1")));
        // If the channel "lk" was never created, this returns null and the next line throws
        // instead of failing the assertion.
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("lk");
        assertEquals("Уведомления парка", channel.getName());
        assertEquals("Выплаты, заказы парка, сообщения диспетчера и Миработ", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Robolectric's WebView lacks the feature: start goes on without switching it on.
        assertFalse(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION));
        assertEquals("Кабинет водителя", activity.getString(R.string.app_name));
    }

    @Test
    public void downloadOfOwnHttpsFileIsEnqueuedWithSession() {
        // A subdomain of parkdriver.example, which shows that subdomains count as the app's own
        // host for downloads.
        String url = "https://lk.parkdriver.example/files/act.pdf";
        // The cookie is stored for this exact URL, so the Cookie header checked below can only
        // have come from the CookieManager lookup.
        CookieManager.getInstance().setCookie(url, "sid=42");
        download(url);
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("act.pdf", request.getTitle());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        // "UA" is the user-agent argument that download() passes, so this shows the WebView's user
        // agent is forwarded unchanged.
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA")));
        // Both the URL and the Content-Disposition name the file act.pdf, so this assertion does
        // not show which of the two the name is taken from.
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/act.pdf"));
        assertEquals("Скачиваю: act.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadIgnoresOtherSchemesAndHostsAndReportsFailure() throws Exception {
        // Plain http is refused even on the app's own host.
        download("http://parkdriver.example/act.pdf");
        // Here the own domain is only a prefix of a foreign host, and it must not be taken as a
        // match.
        download("https://parkdriver.example.evil.test/act.pdf");
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(0, dm.getRequestCount());
        // Refused downloads are silent: no toast at all, not even the failure message.
        assertNull(ShadowToast.getLatestToast());

        // Downloads taken by a file: the request can't be made.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // delete() removes the directory only if it is empty; createNewFile must then succeed, or
        // the failure case below would not be set up.
        downloads.delete();
        downloads.getParentFile().mkdirs();
        assertTrue(downloads.createNewFile());
        download("https://parkdriver.example/act.pdf");
        assertEquals(0, dm.getRequestCount());
        assertEquals("Не удалось скачать файл", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkFromViewIntentOrUrlExtraOpensInRunningApp() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://parkdriver.example/payouts"));
        // Resolving to MainActivity shows that the manifest declares an intent filter for this
        // https link.
        ResolveInfo target = activity.getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        assertEquals("https://parkdriver.example/payouts", open(view));
        assertEquals("https://m.parkdriver.example/chat", open(new Intent().putExtra("url", "https://m.parkdriver.example/chat")));
        // The same link, when it starts the app.
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        // Runs the work queued on the main thread during a cold start before the loaded URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://parkdriver.example/payouts", shadowOf(cold.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void linkToOtherHostOrSchemeOrWithoutUrlIsIgnored() {
        assertEquals("https://localhost/", open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.test/"))));
        assertEquals("https://localhost/", open(new Intent().putExtra("url", "http://parkdriver.example/")));
        // A "url" extra that is not a String, here an int, is ignored the same way.
        assertEquals("https://localhost/", open(new Intent().putExtra("url", 7)));
        // An ACTION_VIEW intent with no data has no link, so the page stays as it was.
        assertEquals("https://localhost/", open(new Intent(Intent.ACTION_VIEW)));
    }

    private void download(String url) {
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        // The arguments are the URL, the user agent, the Content-Disposition, the MIME type and a
        // content length of 10.
        listener.onDownloadStart(url, "UA", "attachment; filename=\"act.pdf\"", "application/pdf", 10);
    }

    /** Delivers the intent to the running activity; answers the URL the WebView then shows. */
    private String open(Intent intent) {
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // For an ignored intent nothing new is loaded, so this still returns the Bridge's start
        // URL.
        return shadowOf(webView).getLastLoadedUrl();
    }
}
