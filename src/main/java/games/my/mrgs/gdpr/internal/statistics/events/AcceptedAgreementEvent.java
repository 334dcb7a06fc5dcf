/*
 * Event with action "mrgsgdpr". Its copy builder clones another event's three parameter maps, so
 * fields can be added without altering the source maps.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AcceptedAgreementEvent extends Event {

    private AcceptedAgreementEvent() {
        super("mrgsgdpr");
    }

    private AcceptedAgreementEvent(@NonNull Event event) {
        this();

        // this() has already set the action, and the copied get params then overwrite it with the
        // source event's action.
        this.getGetParams().putAll(event.getGetParams());
        this.getPostParams().putAll(event.getPostParams());
        this.getHeaderParams().putAll(event.getHeaderParams());
    }

    @NonNull
    public static Builder builder() {
        return new Builder(new AcceptedAgreementEvent());
    }

    @NonNull
    public static Builder builder(@NonNull Event event) {
        return new Builder(new AcceptedAgreementEvent(event));
    }

}
