// Stand-in for Tauri's Android library (app.tauri.plugin.Invoke), which no registry serves: one
// command call from the web front end. b rejects with a code, d resolves with data; the first
// answer is kept for the caller (the Rust side, here a test), later ones are dropped.
package app.tauri.plugin;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Invoke {
    private final CountDownLatch answered = new CountDownLatch(1);
    public volatile String error;
    public volatile JSObject data;

    public void b(String code) {
        answer(code, null);
    }

    public void d(JSObject result) {
        answer(null, result);
    }

    private synchronized void answer(String code, JSObject result) {
        if (answered.getCount() == 0) return;
        error = code;
        data = result;
        answered.countDown();
    }

    /** Waits up to the given seconds for the answer; false when none came. */
    public boolean await(long seconds) throws InterruptedException {
        return answered.await(seconds, TimeUnit.SECONDS);
    }
}
