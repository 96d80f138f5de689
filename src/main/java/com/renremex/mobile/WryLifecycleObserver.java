/*
 * Single observer of the process-wide lifecycle, added by WryActivity.onCreate, that relays each
 * event to the matching static call on Rust.
 */
package com.renremex.mobile;

import androidx.lifecycle.LifecycleOwner;

/**
 * Forwards each lifecycle callback to Rust. onCreate calls Rust.create before Rust.wryCreate.
 */
public final class WryLifecycleObserver implements androidx.lifecycle.DefaultLifecycleObserver {

    /**
     * The same shared instance is added on every WryActivity creation, and the lifecycle registry
     * ignores an observer it already holds, so only one registration exists.
     */
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void onResume(LifecycleOwner owner) {
        Rust.resume();
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
        Rust.create();
        Rust.wryCreate();
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        Rust.pause();
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        Rust.start();
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        Rust.stop();
    }
}
