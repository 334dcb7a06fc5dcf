/*
 * Forwards every recommendation event to the general tracker under the single name
 * "mrgs_recsys_event". The event's parameter map is passed as is, and it is null if nothing was
 * put.
 */
package games.my.mrgs.recsys.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.recsys.MRGSRecSysEvent;
import games.my.mrgs.recsys.MRGSRecommendations;
import games.my.mrgs.tracker.MRGSTracker;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RecSysImpl extends MRGSRecommendations {

    @Override
    public void trackEvent(@NonNull MRGSRecSysEvent event) {
        MRGSTracker.trackEvent("mrgs_recsys_event", event.getEventParams());
    }
}
