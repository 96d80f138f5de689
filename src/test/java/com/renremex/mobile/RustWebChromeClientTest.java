/*
 * Drives RustWebChromeClient as WebView would, inside a real MainActivity with its web view, and
 * checks what the page receives. The dialog test clicks buttons or presses back on the latest
 * AlertDialog and records every answer through one JsResult receiver. The permission tests feed
 * Android's answers back through the activity. The file chooser test replaces the WebView engine's
 * parseResult with a shadow and delivers a picked or cancelled result. Each helper idles the main
 * looper after acting, so posted work finishes before the assertions.
 */
package com.renremex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RustWebChromeClientTest {
    private final List<Object> answers = new ArrayList<>();
    /**
     * Records a prompt's text and any other result's boolean, one entry per confirmation, in call
     * order.
     */
    private final JsResult.ResultReceiver receiver = result ->
        answers.add(result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : result.getResult());

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        // Idles the main looper so that work posted by the click runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back() {
        // Back cancels the dialog, which reaches the client's cancel listener.
        latestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void prompt(RustWebChromeClient chrome, RustWebView webView, String typed) {
        chrome.onJsPrompt(webView, "https://tauri.localhost/", "Name?", "default", new JsPromptResult(receiver));
        ((EditText) shadowOf(latestDialog()).getView()).setText(typed);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void javascriptDialogsAnswerThePage() {
        MainActivity activity = AppStart.withWebView("wv-1").get();
        RustWebView webView = activity.webView;
        // Uses the client RustWebView installed on itself rather than a new one, so its launchers
        // are the ones registered with this activity.
        RustWebChromeClient chrome = (RustWebChromeClient) shadowOf(webView).getWebChromeClient();
        JsResult alert = new JsResult(receiver);
        JsResult cancelledConfirm = new JsResult(receiver);
        JsResult dismissedConfirm = new JsResult(receiver);
        JsPromptResult dismissedPrompt = new JsPromptResult(receiver);

        chrome.onJsAlert(webView, "https://tauri.localhost/", "Saved", alert);
        assertEquals("Saved", shadowOf(latestDialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(webView, "https://tauri.localhost/", "Delete?", cancelledConfirm);
        press(DialogInterface.BUTTON_NEGATIVE);
        chrome.onJsConfirm(webView, "https://tauri.localhost/", "Delete?", dismissedConfirm);
        back();
        chrome.onJsPrompt(webView, "https://tauri.localhost/", "Name?", "default", dismissedPrompt);
        assertEquals("default", ((EditText) shadowOf(latestDialog()).getView()).getText().toString());
        back();
        prompt(chrome, webView, "  text  ");
        // An empty entry still confirms, reaching the page as an empty string.
        prompt(chrome, webView, "");

        // Robolectric's JsResult keeps a cancel to itself; confirmations reach the receiver.
        assertEquals(List.of(true, "text", ""), answers);
        assertTrue(shadowOf(cancelledConfirm).wasCancelled());
        assertTrue(shadowOf(dismissedConfirm).wasCancelled());
        assertTrue(shadowOf(dismissedPrompt).wasCancelled());
    }

    /**
     * Records what the client does with the request: granted stays null unless grant is called,
     * and deny sets denied.
     */
    private static final class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://tauri.localhost/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** Android answers one permission request per activity at a time: each case gets its own. */
    private static PageRequest answer(int... grantResults) {
        MainActivity activity = AppStart.withWebView("wv-1").get();
        RustWebChromeClient chrome = (RustWebChromeClient) shadowOf(activity.webView).getWebChromeClient();
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // Delivers the reply through the activity, which routes it to the client's permission
        // launcher.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grantResults);
        return request;
    }

    @Test
    public void pageGetsItsPermissionsOnlyWhenAndroidGrantsEveryOne() {
        PageRequest allGranted = answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // With both granted, the page receives exactly the resources it asked for.
        assertArrayEquals(allGranted.resources, allGranted.granted);

        PageRequest oneDenied = answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // A single denial is enough to deny the whole request.
        assertNull(oneDenied.granted);
        assertTrue(oneDenied.denied);
    }

    /** Plays the WebView engine's part in FileChooserParams.parseResult: the picked document, or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class WebViewEngineFileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with a data URI gives a one-element array; anything else gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = WebViewEngineFileChooser.class)
    public void fileChooserHandsThePickedUriToThePage() {
        MainActivity activity = AppStart.withWebView("wv-1").get();
        RustWebChromeClient chrome = (RustWebChromeClient) shadowOf(activity.webView).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        // createIntent returns this same Intent, so the launched intent can be checked against it.
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return chooser; }
        };
        Uri document = Uri.parse("content://com.example.documents/notes.txt");

        chrome.onShowFileChooser(activity.webView, picked::add, params);
        // The client launched the chooser for a result through its launcher.
        Intent launched = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, launched.getAction());
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, new Intent().setData(document));

        chrome.onShowFileChooser(activity.webView, picked::add, params);
        // A cancelled pick with no data must still answer the page, here with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // picked holds one answer per chooser: the document first, then null for the cancel.
        assertArrayEquals(new Uri[]{document}, picked.get(0));
        assertNull(picked.get(1));
    }
}
