/*
 * Static facade in which every method fetches MRGSLogImpl.getInstance() and forwards its arguments
 * unchanged, with no filtering of its own.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSLogImpl;

/**
 * The SDK's log. Each call goes straight to MRGSLogImpl: function() must stay exactly one frame
 * above it, because MRGSLogImpl reads its caller at a fixed stack depth.
 */
public final class MRGSLog {

    private MRGSLog() {
    }

    public static void v(String msg) {
        MRGSLogImpl.getInstance().v(msg);
    }

    public static void vp(String msg) {
        MRGSLogImpl.getInstance().vp(msg);
    }

    public static void d(String msg) {
        MRGSLogImpl.getInstance().d(msg);
    }

    public static void warning(String msg) {
        MRGSLogImpl.getInstance().warning(msg);
    }

    public static void error(String msg) {
        MRGSLogImpl.getInstance().error(msg);
    }

    public static void error(Throwable throwable) {
        MRGSLogImpl.getInstance().error(throwable);
    }

    public static void error(String msg, Throwable throwable) {
        MRGSLogImpl.getInstance().error(msg, throwable);
    }

    /**
     * Logs the calling method's class, name and line.
     */
    public static void function() {
        // A wrapper or helper call inserted between here and the caller would make MRGSLogImpl
        // report the wrong method.
        MRGSLogImpl.getInstance().function();
    }

    public static void function(boolean writeToFileOnly) {
        // The same one-frame rule as function() applies; the flag's effect is decided inside
        // MRGSLogImpl.
        MRGSLogImpl.getInstance().function(writeToFileOnly);
    }
}
