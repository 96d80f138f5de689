/*
 * Cancels a pending JavaScript dialog result when its dialog is cancelled rather than answered, so
 * the page's waiting alert, confirm or prompt call returns instead of staying blocked.
 */
package com.renremex.mobile;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final int action;
    public final JsResult result;

    public JsResultCancelListener(JsResult jsResult, int action) {
        this.action = action;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        // Every action value, including unknown ones, does the same thing: it dismisses the dialog
        // and then cancels the result.
        switch (this.action) {
            case 0: {
                JsResult confirmResult = this.result;
                dialogInterface.dismiss();
                // For a confirm, cancelling makes the script's call return false.
                confirmResult.cancel();
                return;
            }
            case 1: {
                JsResult alertResult = this.result;
                dialogInterface.dismiss();
                alertResult.cancel();
                return;
            }
            default: {
                JsResult promptResult = this.result;
                dialogInterface.dismiss();
                promptResult.cancel();
                return;
            }
        }
    }
}
