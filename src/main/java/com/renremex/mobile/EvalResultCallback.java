/*
 * Passes the string from a WebView JavaScript evaluation to native code through Rust.onEval,
 * tagged with the view's id and this callback's id so the result can be matched to its request.
 */
package com.renremex.mobile;

import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback {
    public final RustWebView webView;
    public final int callbackId;

    public EvalResultCallback(RustWebView view, int callbackId) {
        this.webView = view;
        this.callbackId = callbackId;
    }

    @Override
    public final void onReceiveValue(Object value) {
        RustWebView view = this.webView;
        // The cast assumes a String; any other value type throws ClassCastException.
        String result = (String) value;
        Rust.onEval(view.webviewId, this.callbackId, result);
    }
}
