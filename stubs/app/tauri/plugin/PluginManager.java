// Stand-in for Tauri's Android library (app.tauri.plugin.PluginManager), which no registry serves.
// a is the manager, b the activity, c the registered handles by name, d the activity-result
// launcher and e the permission launcher (both registered by TauriActivity).
package app.tauri.plugin;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    public static AppCompatActivity b;
    public static final Map<String, PluginHandle> c = new ConcurrentHashMap<>();
    public static ActivityResultLauncher<Intent> d;
    public static ActivityResultLauncher<String[]> e;

    /** The plugin callback that waits for the result of the activity Plugin.e started. */
    public static ActivityResultCallback<ActivityResult> pendingResult;
}
