/*
 * Contract for reporting that the user accepted the agreement, given the app id, agreement
 * version, country and email opt-in flag.
 */
package games.my.mrgs.gdpr.internal.statistics;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface EventManager {

    void sendAcceptAgreementEvent(
            @NonNull String appId,
            int agreementVersion,
            @NonNull String country,
            boolean sendEmail
    );

}
