/*
 * Wraps an Android WebView with JavaScript enabled and exposes navigation, loading and user-agent
 * controls over it. Each method looks the view up through wr.get() and, when that yields null,
 * does nothing or returns false or an empty string. A WebViewClient installed in the constructor
 * keeps m_url and m_bIsLoading current as pages start, redirect and finish. Those two fields let
 * getUrl and isLoading answer without querying the view.
 */
package com.velronor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LVWebView extends LVView {
    /**
     * Set true by loadUrl and reload and cleared only in onPageFinished; loadHtml and stopLoading
     * leave it unchanged.
     */
    private boolean m_bIsLoading;
    /**
     * Holds the last URL seen, from loadUrl or any client callback, so redirects and followed
     * links show up in getUrl.
     */
    private String m_url;

    public LVWebView(Context context) {
        super(context);

        WebView webView = new WebView(context);
        genWeakReference(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                m_url = url;
                m_bIsLoading = false;
            }

            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);

                m_url = url;
            }

            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(webView, handler, error);

                // Cancelling stops any page whose certificate fails validation instead of letting
                // it proceed.
                handler.cancel();
            }

            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                super.shouldOverrideUrlLoading(webView, url);

                m_url = url;
                // Returning false lets the WebView load the URL itself; only the tracked URL is
                // updated here.
                return false;
            }
        });
    }

    public boolean canGoBack() {
        WebView webView =(WebView)wr.get();
        if (webView == null) {
            return false;
        }

        return webView.canGoBack();
    }

    public boolean canGoForward() {
        WebView webView =(WebView)wr.get();
        if (webView == null) {
            return false;
        }

        return webView.canGoForward();
    }

    public String getTitle() {
        WebView webView =(WebView)wr.get();
        if (webView == null) {
            return "";
        }

        return webView.getTitle();
    }

    public String getUrl() {
        return m_url;
    }

    public String getUserAgent() {
        WebView webView =(WebView)wr.get();
        if (webView == null) {
            return "";
        }

        WebSettings settings = webView.getSettings();
        return settings.getUserAgentString();
    }

    /**
     * Returns true only when history existed and a back navigation was started, otherwise false
     * without side effects.
     */
    public boolean goBack() {
        WebView webView =(WebView)wr.get();
        if (webView == null) {
            return false;
        }

        if (!webView.canGoBack()) {
            return false;
        }
        webView.goBack();

        return true;
    }

    public boolean goForward() {
        WebView webView =(WebView)wr.get();
        if (webView == null) {
            return false;
        }

        if (!webView.canGoForward()) {
            return false;
        }
        webView.goForward();

        return true;
    }

    public boolean isLoading() {
        return m_bIsLoading;
    }

    public void loadHtml(String html) {
        WebView webView =(WebView)wr.get();
        if (webView == null) {
            return;
        }

        // Unlike loadUrl, this call sets neither m_url nor the loading flag, so getUrl keeps the
        // previous URL until a callback runs.
        webView.loadData(html, "text/html; charset=UTF-8", "utf-8");
    }

    public void loadUrl(String url) {
        WebView webView =(WebView)wr.get();
        if (webView == null) {
            return;
        }

        m_url = url;
        // Set before the load starts, so isLoading reports true at once, before onPageStarted
        // fires.
        m_bIsLoading = true;
        webView.loadUrl(url);
    }

    public void reload() {
        WebView webView =(WebView)wr.get();
        if (webView == null) {
            return;
        }

        m_bIsLoading = true;
        webView.reload();
    }

    public void setUserAgent(String agent) {
        WebView webView =(WebView)wr.get();
        if (webView == null) {
            return;
        }

        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(agent);
    }

    public void stopLoading() {
        WebView webView =(WebView)wr.get();
        if (webView == null) {
            return;
        }

        webView.stopLoading();
    }
}
