/*
 * Routes SDK log messages to logcat and, when a logger is attached, to that logger as well,
 * through one lazily created shared instance. Verbose and debug output reach logcat only when the
 * service reports itself debuggable or the matching tag is enabled in the platform's log settings,
 * checked once when the instance is built; errors and warnings always reach logcat. Function
 * tracing and stack dumps derive caller names from the current stack.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.logger.MRGSLogger;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSLogImpl
{
    private static final String TAG = "MRGService";
    private static final String TAG_FUNC = "MRGService.function";

    /**
     * Read once at construction of the single instance, so a later change to the tag's log level
     * has no effect for the rest of the process.
     */
    private final boolean extVerbose = isLoggable(TAG, Log.VERBOSE);
    private final boolean extDebug = isLoggable(TAG, Log.DEBUG);
    private final boolean extDebugFunction = isLoggable(TAG_FUNC, Log.VERBOSE);

    private static MRGSLogImpl instance;

    @Nullable
    private MRGSLogger logger;

    @VisibleForTesting
    MRGSLogImpl()
    {
    }

    @NonNull
    public static MRGSLogImpl getInstance()
    {
        if (instance == null)
        {
            synchronized (MRGSLogImpl.class)
            {
                if (instance == null)
                {
                    instance = new MRGSLogImpl();
                }
            }
        }

        return instance;
    }

    void setLogger(@Nullable final MRGSLogger logFile)
    {
        logger = logFile;
    }

    private boolean isLoggable(final String tag, final int level)
    {
        // Any Throwable, such as one from an environment where the platform log call is
        // unavailable, counts as not loggable rather than failing construction.
        try
        {
            return Log.isLoggable(tag, level);
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    public void vp(final String msg)
    {
        v(msg);
    }

    public void v(final String msg)
    {
        v(msg, false);
    }

    private void v(final String msg, final boolean writeToFileOnly)
    {
        // disable some logs at runtime
        if (MRGService.getInstance().isDebuggable() || extVerbose)
        {
            Log.v(TAG, msg);
        }

        // When writeToFileOnly is true the logger is skipped; logcat output does not depend on it,
        // and the public v always passes false.
        if (logger != null && !writeToFileOnly)
        {
            logger.log(msg);
        }
    }

    public void d(final String msg)
    {
        // disable some logs at runtime
        if (MRGService.getInstance().isDebuggable() || extDebug)
        {
            Log.d(TAG, msg);
        }

        if (logger != null)
        {
            logger.log(msg);
        }
    }

    public void error(final String msg)
    {
        Log.e(TAG, msg);
        if (logger != null)
        {
            logger.log(msg);
        }
    }

    public void error(final Throwable throwable)
    {
        Log.e(TAG, throwable.getMessage(), throwable);
        if (logger != null)
        {
            logger.log(throwable.toString());
        }
    }

    public void error(final String msg, final Throwable throwable) {
        // A null exception message still prints as text, so msg Failed gives Failed null.
        final String logMsg = msg + " " + throwable.getMessage();
        Log.e(TAG, logMsg, throwable);
        if (logger != null) {
            logger.log(logMsg);
        }
    }

    public void warning(final String msg)
    {
        Log.w(TAG, msg);
        if (logger != null)
        {
            logger.log(msg);
        }
    }

    public void function()
    {
        logFunction(false);
    }

    public void function(final boolean writeToFileOnly)
    {
        logFunction(writeToFileOnly);
    }

    private void logFunction(final boolean writeToFileOnly)
    {
        // disable some logs at runtime
        if (MRGService.getInstance().isDebuggable() || writeToFileOnly || extDebugFunction)
        {
            // Passing writeToFileOnly as true forces this output even when not debuggable, and the
            // logger never receives function traces. Index 3 skips logFunction, the function
            // overload that called it and one further frame, so the logged class, method and line
            // are those three levels above logFunction.
            StackTraceElement[] elements = new Throwable().fillInStackTrace().getStackTrace();
            Log.d(TAG_FUNC, elements[3].getClassName() + "." + elements[3].getMethodName() + ":" + elements[3].getLineNumber());
        }
    }

    /***
     * Prints current call stack trace. Current call is ignored.
     */
    public void printStackTrace(final String msg)
    {
        d("printStackTrace for function call: " + msg);
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The first three frames are skipped as the dump's own calls; every line goes through d,
        // so it reaches logcat under the same debug gating and is also passed to the logger.
        if (elements != null && elements.length > 3)
        {
            for (int i = 3; i < elements.length; ++i)
            {
                d(elements[i].toString());
            }
        }
    }
}
