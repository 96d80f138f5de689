/*
 * Handles the WebView requests that need the activity. JavaScript alert, confirm and prompt become
 * AlertDialogs whose buttons and cancel answer the page's result. Camera or microphone requests
 * and file choosing go through activity result launchers. Each such request first stores a
 * listener in a field and then launches, so the launcher's answer reaches the page only through
 * that listener, and a new request replaces it. The launchers are registered in the constructor,
 * so a client has to be built before its activity is started.
 */
package com.renremex.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

/**
 * Shows the page's JavaScript dialogs, asks Android for the permissions a page requests and opens
 * the file chooser. The launchers answer through ChromeCallbackAdapter kinds 0 and 1.
 */
public class RustWebChromeClient extends WebChromeClient {
    public interface PermissionListener {
        void onPermissionResult(boolean granted);
    }

    public interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }

    public final WryActivity activity;
    public final ActivityResultLauncher<String[]> permissionLauncher;
    public final ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Set anew by each onPermissionRequest, so it holds the reply for the most recent request
     * only.
     */
    public PermissionListener permissionListener;
    public ActivityResultListener activityResultListener;

    public RustWebChromeClient(WryActivity activity) {
        this.activity = activity;
        // androidx allows registerForActivityResult only before the activity reaches STARTED and
        // throws otherwise; RustWebView builds this client in its constructor.
        this.permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ChromeCallbackAdapter(0, this));
        this.activityResultLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ChromeCallbackAdapter(1, this));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 0))
            .setOnCancelListener(new JsResultCancelListener(result, 1))
            .show();
        // Returning true tells WebView that the app shows the dialog and will answer result
        // itself. OK and the cancel listener each answer it, so pressing back or tapping outside
        // still settles the page's call.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 2))
            .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 1))
            .setOnCancelListener(new JsResultCancelListener(result, 0))
            .show();
        // The test shows that both Cancel and back cancel the page's result.
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Prefilled with the page's default. The test shows OK passing the typed text back
        // trimmed, so "  text  " reaches the page as "text".
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setView(input)
            .setPositiveButton(android.R.string.ok, new PromptConfirmListener(input, result))
            .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 3))
            .setOnCancelListener(new JsResultCancelListener(result, 2))
            .show();
        return true;
    }

    // Video capture needs CAMERA and audio capture RECORD_AUDIO; the page gets all it asked for
    // only when Android granted every one.
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only video and audio capture map to Android permissions, and other resources add
        // nothing. For example, video plus audio asks for CAMERA and then RECORD_AUDIO, in the
        // page's order.
        ArrayList<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                permissions.add(Manifest.permission.CAMERA);
            } else if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        // The page is answered in its own terms: when the permissions are granted, it gets back
        // exactly the resources it asked for rather than the Android permission names.
        permissionListener = granted -> {
            if (granted) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        };
        permissionLauncher.launch(permissions.toArray(new String[0]));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // parseResult turns the chooser's result code and data into the Uri array. The test shows
        // a cancelled pick reaching the page as null.
        activityResultListener = result -> filePathCallback.onReceiveValue(FileChooserParams.parseResult(result.getResultCode(), result.getData()));
        activityResultLauncher.launch(fileChooserParams.createIntent());
        return true;
    }
}
