// Stand-in for Tauri's Android library (its activity-result callbacks, shortened to a0.F_2), which
// no registry serves. Kind 2 hands an activity result to the plugin that asked for it (Plugin.e);
// kinds 1 (permissions) and 3 (intent sender) have nothing waiting for them in this app.
package a0;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.tauri.plugin.PluginManager;

public final class F_2 implements ActivityResultCallback {
    public final int kind;

    public F_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        ActivityResultCallback<ActivityResult> pending = PluginManager.pendingResult;
        if (kind == 2 && pending != null) {
            PluginManager.pendingResult = null;
            pending.onActivityResult((ActivityResult) result);
        }
    }
}
