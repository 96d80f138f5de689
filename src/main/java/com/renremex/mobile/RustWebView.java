/*
 * Creates the web view with JavaScript on and the app's chrome client attached. Loads and scripts
 * are funnelled through post, so callers on any thread reach WebView on its own thread.
 */
package com.renremex.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * The web view the Rust side creates for an activity. Loads and scripts are posted to the main
 * thread; a script's result goes back to Rust through EvalResultCallback.
 */
public class RustWebView extends WebView {
    public final String webviewId;

    @SuppressLint("SetJavaScriptEnabled")
    public RustWebView(Context context, String webviewId) {
        super(context);
        this.webviewId = webviewId;
        getSettings().setJavaScriptEnabled(true);
        // The cast needs the context to be a WryActivity; any other context throws
        // ClassCastException.
        setWebChromeClient(new RustWebChromeClient((WryActivity) context));
    }

    public final String getWebviewId() {
        return this.webviewId;
    }

    public final void loadUrlMainThread(String url) {
        // The flag tells WebViewLoadTask whether the text is a URL or HTML.
        post(new WebViewLoadTask(this, url, 1));
    }

    public final void loadHTMLMainThread(String html) {
        post(new WebViewLoadTask(this, html, 0));
    }

    public final void evalScript(int callbackId, String script) {
        post(() -> evaluateJavascript(script, new EvalResultCallback(this, callbackId)));
    }
}
