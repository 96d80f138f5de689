/*
 * Handles the confirm button of a JavaScript prompt dialog. It dismisses the dialog, trims the
 * typed text and confirms the prompt result with it, so the page's prompt() call receives that
 * trimmed string.
 */
package com.renremex.mobile;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult result;

    public PromptConfirmListener(EditText editText, JsPromptResult jsPromptResult) {
        this.input = editText;
        this.result = jsPromptResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        String text = this.input.getText().toString();
        // Strip leading and trailing characters up to and including the space character.
        int start = 0;
        // Last index; empty text gives -1, the loop never runs, and subSequence(0, 0) yields "".
        int length = text.length() - 1;
        boolean startFound = false;
        while (start <= length) {
            // First advances start to the first non-blank character, then moves length back from
            // the end; for "  ab " this ends with start 2 and length 3, giving "ab".
            boolean isBlank = text.charAt(!startFound ? start : length) <= ' ';
            if (!startFound) {
                if (!isBlank) {
                    startFound = true;
                } else {
                    start++;
                }
            } else if (!isBlank) {
                break;
            } else {
                length--;
            }
        }
        // All-blank input such as "   " leaves start 3 past length 2, so this confirms with an
        // empty string.
        this.result.confirm(text.subSequence(start, length + 1).toString());
    }
}
