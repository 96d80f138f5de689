/*
 * Answers a pending JavaScript dialog when one of its buttons is clicked. The dialog is dismissed
 * first, and the stored action decides whether the result is confirmed or cancelled.
 */
package com.renremex.mobile;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final JsResult result;

    public JsResultClickListener(JsResult jsResult, int action) {
        this.action = action;
        this.result = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Actions 0 and 2 confirm, while 1 and any other value cancel. The which argument is
        // ignored, so each button needs its own listener.
        switch (this.action) {
            case 0: {
                JsResult jsResult = this.result;
                dialogInterface.dismiss();
                // Confirming makes a script's confirm() return true.
                jsResult.confirm();
                return;
            }
            case 1: {
                JsResult jsResult = this.result;
                dialogInterface.dismiss();
                // Cancelling makes a script's confirm() return false.
                jsResult.cancel();
                return;
            }
            case 2: {
                JsResult jsResult = this.result;
                dialogInterface.dismiss();
                jsResult.confirm();
                return;
            }
            default: {
                JsResult jsResult = this.result;
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
            }
        }
    }
}
