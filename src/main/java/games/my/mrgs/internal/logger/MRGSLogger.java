/*
 * Contract for a file logger: callers log messages, fetch the oldest finished log file and delete
 * it by name once handled.
 */
package games.my.mrgs.internal.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.File;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface MRGSLogger {

    void setSendingEnabled(boolean isSendingEnabled);

    @Nullable
    File getFirstCompletedLog();

    boolean deleteLogFile(@NonNull String fileName);

    void log(String message);

}
