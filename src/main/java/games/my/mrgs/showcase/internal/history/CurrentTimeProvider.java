/*
 * Supplies the current time for history records: the MRGService server time when it is positive,
 * otherwise MRGS.timeUnix().
 */
package games.my.mrgs.showcase.internal.history;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.optional.Supplier;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CurrentTimeProvider implements Supplier<Integer> {

    @Override
    public Integer get() {
        MRGService mrgService = MRGService.getInstance();
        if (mrgService.getServerTime() > 0) {
            return mrgService.getServerTime();
        }
        return MRGS.timeUnix();
    }

}
