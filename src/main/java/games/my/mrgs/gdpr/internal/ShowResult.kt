package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDRPShowResult

/**
 * The agreement is null unless one was accepted. OnShowListenerAdapter treats null as advertising
 * declined.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ShowResult(
        override val reason: MRGSGDRPShowResult.Reason,
        override val acceptedAgreement: MRGSGDPRAcceptedAgreement? = null
) : MRGSGDRPShowResult {

    override fun toString(): String {
        return "ShowResult(reason=$reason, agreement=$acceptedAgreement)"
    }
}
