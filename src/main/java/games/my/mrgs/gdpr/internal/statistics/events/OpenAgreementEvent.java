/*
 * Event tagged with the action "mrgsgdprOpen" and built through the shared Builder.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class OpenAgreementEvent extends Event {

    private OpenAgreementEvent() {
        super("mrgsgdprOpen");
    }

    @NonNull
    public static Builder builder() {
        return new Builder(new OpenAgreementEvent());
    }

}
