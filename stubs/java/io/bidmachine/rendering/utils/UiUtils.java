// Stand-in for BidMachine's rendering UiUtils: posts and removes runnables on the main thread.
package io.bidmachine.rendering.utils;

import android.os.Handler;
import android.os.Looper;

public final class UiUtils {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UiUtils() {
    }

    public static void onUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static void onUiThread(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    public static void cancelOnUiThread(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
