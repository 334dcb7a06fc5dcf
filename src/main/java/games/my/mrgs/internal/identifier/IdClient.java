/*
 * Defines the contract shared by advertising and vendor id providers: availability, the current
 * id, and a blocking Info lookup meant for worker threads.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import java.util.Arrays;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface IdClient {

    /**
     * OpenUDID treats an id on this list as no id when it comes from storage or from a provider.
     */
    List<String> INVALID_IDS = Arrays.asList(
            "00000000-0000-0000-0000-000000000000",
            "0000-0000");

    interface Info {
        String getId();
        boolean isLimitAdTrackingEnabled();
    }

    boolean isAvailable(@NonNull Context context);
    @Nullable
    String getId();
    boolean hasId();

    @WorkerThread
    Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError;
}
