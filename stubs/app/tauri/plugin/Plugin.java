// Stand-in for Tauri's Android library (app.tauri.plugin.Plugin), which no registry serves:
// the base of a plugin. c receives each new intent; e starts an activity for a result, answered
// later (a0.F_2) through the plugin's @ActivityCallback method that e names.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import app.tauri.annotation.ActivityCallback;

import java.lang.reflect.Method;

public class Plugin {
    /**
     * This stub ignores the activity, unlike Tauri's Plugin, which keeps it.
     */
    public Plugin(Activity activity) {}

    public void c(Intent intent) {}

    public void e(Invoke invoke, Intent intent, String callbackName) {
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(callbackName) && method.isAnnotationPresent(ActivityCallback.class)) {
                PluginManager.pendingResult = result -> {
                    try {
                        method.invoke(this, invoke, result);
                    } catch (ReflectiveOperationException failure) {
                        throw new IllegalStateException(failure);
                    }
                };
                PluginManager.d.launch(intent);
                return;
            }
        }
        throw new IllegalArgumentException("No @ActivityCallback method " + callbackName);
    }
}
