/*
 * Decides, for each navigation the WebView reports, whether it loads in place (false), is handed
 * to another app via ACTION_VIEW (true) or is left to the default handling (null). Scheme and host
 * are lowercased first, then checked in order: data/blob, non-web schemes, bank hosts, own host,
 * then the host of the page currently shown. isOurHost is also used by MainActivity for downloads
 * and deep links.
 */
package ru.lorvorio.ru;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Решает, какие переходы остаются в WebView, а какие открываются во внешних
 * приложениях через ACTION_VIEW.
 */
@CapacitorPlugin(name = "NavPolicy")
public class NavPolicyPlugin extends Plugin {

    static final String HOST = "parkdriver.example";

    static boolean isOurHost(String host) {
        // Matches the host itself or any subdomain; the leading dot means "a.HOST" matches but
        // "xHOST" does not. Case-sensitive; a null host never matches.
        return host != null && (host.equals(HOST) || host.endsWith("." + HOST));
    }

    /**
     * Хосты банков, страницы которых открываются внутри WebView.
     */
    private static final String[] BANK_HOSTS = { "tinkoff.ru", "tbank.ru" };

    /**
     * Same exact-or-subdomain rule as isOurHost, applied to each entry of BANK_HOSTS.
     */
    private static boolean isBankHost(String host) {
        if (host == null) return false;
        for (String b : BANK_HOSTS) {
            if (host.equals(b) || host.endsWith("." + b)) return true;
        }
        return false;
    }

    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        // A missing scheme becomes "", so such a URI falls into the non-web branch and goes to
        // openOutside.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String host = uri.getHost() == null ? null : uri.getHost().toLowerCase();
        // data:/blob:-URL не отдаём в Intent.ACTION_VIEW, решение оставляем самому WebView.
        if (scheme.equals("data") || scheme.equals("blob")) return null;
        // Любой протокол, кроме http/https, отдаётся Android как внешний intent.
        if (!scheme.equals("https") && !scheme.equals("http")) {
            openOutside(uri);
            return true;
        }
        // Банки и свой домен по https остаются в WebView.
        if (scheme.equals("https") && isBankHost(host)) {
            return false;
        }
        if (scheme.equals("https") && isOurHost(host)) {
            return false;
        }
        // Если текущая страница уже на банковском или стороннем хосте, переходы с неё
        // по https тоже остаются в WebView.
        WebView wv = getBridge().getWebView();
        // getUrl gives the page the navigation starts from, not the target.
        String pageUrl = wv == null ? null : wv.getUrl();
        if (scheme.equals("https") && pageUrl != null) {
            Uri pu = Uri.parse(pageUrl);
            String ph = pu.getHost();
            // Reads as bank || (not ours && not localhost && not null). Example: from a page on
            // another https host every https link stays, but from the localhost app page it does
            // not.
            if (isBankHost(ph) || !isOurHost(ph) && !"localhost".equals(ph) && ph != null) return false;
        }
        // Всё остальное — во внешний браузер (ACTION_VIEW).
        openOutside(uri);
        // Reached by plain http links and by https links to other hosts from the app's own or
        // localhost pages.
        return true;
    }

    private void openOutside(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed because getContext() may not be an activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no app can handle the URI it is still reported as handled, so the tap does
            // nothing.
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) { /* нет подходящего приложения */ }
    }
}
