/*
 * Checks that starting the app records each lifecycle step in Rust.calls, in order, and hands the
 * activity to the plugin manager.
 */
package com.renremex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import app.tauri.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startSendsTheProcessAndActivityLifecycleToRust() {
        MainActivity activity = AppStart.created().start().resume().get();

        List<Object> names = new ArrayList<>();
        for (List<Object> call : Rust.calls) names.add(call.get(0));
        // Only the first element of each recorded call, its name, is compared here.
        assertEquals(List.of("create", "wryCreate", "onActivityCreate", "start", "resume"), names);
        // The third call, onActivityCreate, carries the activity itself as its argument.
        assertSame(activity, Rust.calls.get(2).get(1));
        assertSame(activity, PluginManager.b);
        assertNotNull(PluginManager.d);
        assertNotNull(PluginManager.e);
    }
}
