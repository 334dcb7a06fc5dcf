/*
 * Immutable holder of one Reason, the only state a show result has; toString renders it like
 * COPPAShowResult{reason=OVER_AGED}.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.MRGSCOPPAShowResult;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class COPPAShowResult implements MRGSCOPPAShowResult {

    @NonNull
    private final Reason reason;

    public COPPAShowResult(@NonNull Reason reason) {
        this.reason = reason;
    }

    @NonNull
    @Override
    public Reason getReason() {
        return reason;
    }

    @NonNull
    @Override
    public String toString() {
        return "COPPAShowResult{reason=" + reason + "}";
    }
}
