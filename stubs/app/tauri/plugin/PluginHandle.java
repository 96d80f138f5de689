// Stand-in for Tauri's Android library (app.tauri.plugin.PluginHandle), which no registry serves:
// one registered plugin; a is the plugin.
package app.tauri.plugin;

public final class PluginHandle {
    public final Plugin a;

    public PluginHandle(Plugin plugin) {
        this.a = plugin;
    }
}
