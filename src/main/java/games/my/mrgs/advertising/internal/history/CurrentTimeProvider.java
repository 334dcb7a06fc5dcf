/*
 * Supplies the time used for history stamping and expiry, asking ServerTimeManager for its
 * inaccurate server time on every call.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.ServerTimeManager;
import games.my.mrgs.utils.optional.Supplier;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CurrentTimeProvider implements Supplier<Integer> {

    @Override
    public Integer get() {
        return ServerTimeManager.getInstance(MRGService.getAppContext()).getInaccurateServerTime();
    }
}
