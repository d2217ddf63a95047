/*
 * Hosts the Capacitor web app and adds native behaviour around its WebView: it registers the
 * navigation-policy plugin, creates the notification channel, turns on WebAuthn where the WebView
 * supports it, sends file downloads to the system DownloadManager and opens deep links from
 * intents. The download listener and openFromIntent use the same gate, an https scheme plus
 * NavPolicyPlugin.isOurHost, so URLs from any other origin are dropped without feedback.
 */
package ru.lorvorio.ru;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come first because super.onCreate builds the bridge from the plugins
        // registered so far.
        registerPlugin(NavPolicyPlugin.class); // ДО super.onCreate
        super.onCreate(savedInstanceState);
        createNotificationChannel();
        // Without a bridge there is no WebView to configure, so the listener and the initial deep
        // link are both skipped.
        if (getBridge() == null) return;

        WebView wv = getBridge().getWebView();
        WebSettings s = wv.getSettings();
        // On WebView builds without this feature the setting is left unchanged rather than calling
        // an unsupported API.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(s, WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        }

        // Файлы со своего домена по https сохраняются в Downloads через DownloadManager.
        wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Uri uri = Uri.parse(url);
            // For example, an http link on the own domain or an https link to another host is
            // ignored with no toast.
            if (!"https".equals(uri.getScheme()) || !NavPolicyPlugin.isOurHost(uri.getHost())) return;
            try {
                // The name comes from the URL, the Content-Disposition header and the MIME type,
                // and is reused as the notification title and the file name in Downloads.
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setMimeType(mimetype)
                    // Cookie сессии WebView передаются, чтобы загрузка шла под тем же входом.
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    .addRequestHeader("User-Agent", userAgent)
                    .setTitle(filename)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                // enqueue only queues the transfer; completion is reported by the system
                // notification set above.
                Toast.makeText(this, "Скачиваю: " + filename, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure while building or enqueuing the request ends here; nothing is
                // rethrown to the WebView.
                Toast.makeText(this, "Не удалось скачать файл", Toast.LENGTH_SHORT).show();
            }
        });
        // Covers a cold start; intents delivered to an already running activity arrive through
        // onNewIntent.
        openFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openFromIntent(intent);
    }

    private void openFromIntent(Intent intent) {
        if (intent == null || getBridge() == null) return;
        String url = null;
        // VIEW data wins over the "url" extra; an extra that is not a String is ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            url = intent.getData().toString();
        } else if (intent.getExtras() != null && intent.getExtras().get("url") instanceof String) {
            url = intent.getStringExtra("url");
        }
        if (url == null) return;
        Uri u = Uri.parse(url);
        if (!"https".equals(u.getScheme()) || !NavPolicyPlugin.isOurHost(u.getHost())) return;
        final String target = url;
        WebView v = getBridge().getWebView();
        // post defers loadUrl to the WebView's message queue, so it runs after the current
        // lifecycle callback returns.
        v.post(() -> v.loadUrl(target));
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older devices need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating channel "lk" on every launch is harmless, because an existing id only
            // has its name and description updated.
            NotificationChannel channel = new NotificationChannel("lk", "Уведомления парка", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Выплаты, заказы парка, сообщения диспетчера и Миработ");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }
}
