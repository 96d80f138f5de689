/*
 * Loads content into a RustWebView: kind 0 treats the string as HTML markup through loadData, and
 * any other kind treats it as a URL through loadUrl.
 */
package com.renremex.mobile;

public final class WebViewLoadTask implements Runnable {
    public final RustWebView webView;
    public final String content;
    public final int kind;

    public WebViewLoadTask(RustWebView view, String content, int kind) {
        this.kind = kind;
        this.webView = view;
        this.content = content;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String content = this.content;
        RustWebView view = this.webView;
        switch (kind) {
            case 0 -> {
                // With a null encoding, WebView reads the data as percent-encoded, so '#' and '%'
                // in the markup act as URL syntax.
                view.loadData(content, "text/html", null);
            }
            default -> {
                view.loadUrl(content);
            }
        }
    }
}
