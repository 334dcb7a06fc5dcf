/*
 * Answers for a platform with no id provider, or when ids are disabled. It reports itself
 * unavailable and holds no id. It hands back a fixed Info whose id is null and whose ad tracking
 * is limited.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class NoneIdClient implements IdClient {

    private final IdClient.Info NONE = new IdClient.Info() {
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    };

    // IdClient
    @Override
    public boolean isAvailable(@NonNull Context context) {
        return false;
    }

    @Nullable
    @Override
    public String getId() {
        return null;
    }

    @Override
    public boolean hasId() {
        return false;
    }

    /**
     * Never throws, so OpenUDID gets a null id here and moves on to the next source.
     */
    @Override
    public IdClient.Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return NONE;
    }
}
