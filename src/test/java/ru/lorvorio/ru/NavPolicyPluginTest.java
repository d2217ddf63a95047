/*
 * Robolectric tests of the app's navigation decisions, made through the WebViewClient that the
 * Bridge installs and that asks each registered plugin's shouldOverrideLoad in turn. true means
 * the app took the link and, for external links, started an ACTION_VIEW activity; false means the
 * WebView loads the link itself. Started activities are queued on the ShadowApplication, and
 * getNextStartedActivity removes them one at a time, so a null shows that nothing was launched.
 * Some tests call webView.loadUrl first to set the page a link comes from, because the decision
 * for third-party https links depends on that page.
 */
package ru.lorvorio.ru;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Map;

/** Job 4 of ../shared/JOBS.md: each navigation the WebView asks about, through the bridge's WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class NavPolicyPluginTest {
    private WebView webView;
    private WebViewClient client;
    private ShadowApplication app;

    @Before
    public void start() {
        // A fresh activity for each test gives a new Bridge, a new plugin and an empty queue of
        // started activities.
        webView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void dataAndBlobAreLeftToWebView() {
        assertFalse(load("data:text/plain,hi"));
        assertFalse(load("blob:https://parkdriver.example/1"));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void otherSchemesOpenOutside() {
        assertTrue(load("mailto:park@parkdriver.example"));
        Intent started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("mailto:park@parkdriver.example"), started.getData());
        // The outside app is started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // With no app for it the link is still taken from the WebView, and nothing fails.
        app.checkActivities(true);
        assertTrue(load("tel:+70000000000"));
    }

    @Test
    public void banksAndOwnDomainOverHttpsStay() {
        assertFalse(load("https://tbank.ru/pay"));
        assertFalse(load("https://securepay.tinkoff.ru/x"));
        // The mixed-case host still stays, so the host is compared without regard to case.
        assertFalse(load("https://LK.ParkDriver.Example/"));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void httpOwnDomainAndThirdPartyFromOwnPagesGoOutside() {
        // Only https keeps the own domain inside the WebView; http on the same host is sent
        // outside.
        assertTrue(load("http://parkdriver.example/"));
        assertEquals(Uri.parse("http://parkdriver.example/"), app.getNextStartedActivity().getData());
        assertTrue(load("https://news.test/")); // from the start page, https://localhost/
        assertEquals(Uri.parse("https://news.test/"), app.getNextStartedActivity().getData());
        webView.loadUrl("https://parkdriver.example/help");
        assertTrue(load("https://news.test/"));
        assertEquals(Uri.parse("https://news.test/"), app.getNextStartedActivity().getData());
    }

    @Test
    public void httpsFromBankOrThirdPartyPageStays() {
        // On a bank page, https links to other hosts stay in the WebView, as a payment flow needs.
        webView.loadUrl("https://tbank.ru/pay");
        assertFalse(load("https://3ds.acs.test/"));
        // The chain goes on from a third-party page: a link from the 3-D Secure page to the
        // merchant also stays.
        webView.loadUrl("https://3ds.acs.test/");
        assertFalse(load("https://merchant.test/done"));
        assertNull(app.getNextStartedActivity());
    }

    private boolean load(String url) {
        return client.shouldOverrideUrlLoading(webView, request(url));
    }

    /**
     * Package-private and static so that MainActivityTest can reuse it; the Bridge passes only
     * getUrl() to the plugins, so the other fields do not affect the result.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
