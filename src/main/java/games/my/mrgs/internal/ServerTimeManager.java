/*
 * Keeps the offset between server time and the device's clocks as a single instance bound to the
 * application context. The main delta is measured against elapsedRealtime, and a backup delta
 * against the wall clock. The first delta set is saved in SharedPreferences together with an
 * estimated boot time. After a restart it is reused only if the device has not rebooted since.
 * getServerTime returns 0 while no delta is known, and getInaccurateServerTime then falls back to
 * the wall clock plus the backup delta.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;

import java.util.Date;

public final class ServerTimeManager extends ContextWrapper {
    private static ServerTimeManager INSTANCE;

    /**
     * NaN means no delta is known yet; this is read and written without the lock on the fast path.
     */
    private volatile double serverTimeDelta = Double.NaN;
    /**
     * Because (int) of NaN is 0 in Java, with no backup delta getInaccurateServerTime returns
     * plain MRGS.timeUnix().
     */
    private volatile double backupDelta = Double.NaN;

    private ServerTimeManager(Context context) {
        super(context);
    }

    public static synchronized ServerTimeManager getInstance(Context context) {
        if (INSTANCE == null) {
            // Holding the application context keeps an Activity from being retained by the
            // singleton.
            INSTANCE = new ServerTimeManager(context.getApplicationContext());
        }

        return INSTANCE;
    }

    public long getServerTime() {
        final double delta = getCachedDelta();
        // Zero stands for "unknown" to callers.
        return Double.isNaN(delta) ? 0L : computeTime(delta);
    }

    private double getCachedDelta() {
        double delta = serverTimeDelta;
        if (Double.isNaN(delta)) {
            synchronized (this) {
                delta = serverTimeDelta;
                if (Double.isNaN(delta)) {
                    // A NaN from loading is stored back, so later calls retry loading until
                    // setServerTime supplies a delta.
                    serverTimeDelta = delta = loadCachedDeltas();
                }
            }

        }
        return delta;
    }

    private static long computeTime(double delta) {
        // Example: with elapsedRealtime at 120000 ms and a delta of 1700000000, the result is
        // 1700000120.
        return (long)(SystemClock.elapsedRealtime() / 1000d + delta);
    }

    /**
     * Returns server time if it's available. If not, inaccurate server time is
     * returned instead.
     */
    public int getInaccurateServerTime() {
        final long time = getServerTime();
        // Zero from getServerTime selects the wall-clock fallback.
        return time != 0 ? (int)time : (int)MRGS.timeUnix() + (int)backupDelta;
    }

    /**
     * Save server time
     * @param serverTime server time in seconds
     */
    public synchronized void setServerTime(long serverTime) {
        // Example: with serverTime 1000 and elapsedRealtime 200000 ms, the delta is 1000 - 200 =
        // 800.
        final double delta = serverTime - SystemClock.elapsedRealtime() / 1000d;
        final double wallDelta = serverTime - System.currentTimeMillis() / 1000d;
        final double currentDelta = serverTimeDelta;
        final boolean hasDelta = !Double.isNaN(currentDelta);
        // A change of at most one second keeps the old delta, and the backup delta is left
        // unchanged too.
        if (hasDelta && Math.abs(currentDelta - delta) <= 1) {
            // New delta is almost the same as old. Skip storing
            return;
        }

        serverTimeDelta = delta;
        backupDelta = wallDelta;

        // Saved only when no delta was known before; later changes update memory only.
        if (!hasDelta) {
            MRGSLog.d("Saving server time delta: " + (long)delta);
            final SharedPreferences prefs = getSharedPreferences("mrgs_server_time_delta", MODE_PRIVATE);
            prefs.edit()
                    .putLong("boot", getCurrentBootTime())
                    .putLong("realtime", (long)delta)
                    .putLong("wall", (long)wallDelta)
                    .apply();
        }
    }

    private double loadCachedDeltas() {
        final SharedPreferences prefs = getSharedPreferences("mrgs_server_time_delta", MODE_PRIVATE);

        if (prefs.contains("boot")) {
            // The backup delta is restored even when the boot time no longer matches.
            backupDelta = prefs.getLong("wall", 0);

            final long boot = prefs.getLong("boot", 0);
            final long delta = prefs.getLong("realtime", 0);

            // A saved boot time within 5 seconds of the current estimate counts as the same boot,
            // so the saved monotonic delta is still valid.
            if (Math.abs(boot - getCurrentBootTime()) < 5) {
                // Small threshold for imprecision of the computed boot time
                MRGSLog.d("Cached time delta: " + delta + ". Now is " + new Date(1000 * computeTime(delta)));
                return delta;
            }
        }

        return Double.NaN;
    }

    private long getCurrentBootTime() {
        // Boot time is estimated as wall clock minus time since boot, in whole seconds, so it
        // shifts if the wall clock is changed.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }
}
