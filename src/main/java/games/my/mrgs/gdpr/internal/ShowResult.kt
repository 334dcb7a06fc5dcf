/*
 * Stores the reason for a consent-page result and, optionally, the agreement that was accepted.
 * acceptedAgreement defaults to null, which is the value results without an accepted agreement
 * carry.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDRPShowResult

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ShowResult(
        private val reason: MRGSGDRPShowResult.Reason,
        private val acceptedAgreement: MRGSGDPRAcceptedAgreement? = null
) : MRGSGDRPShowResult {

    override fun getReason(): MRGSGDRPShowResult.Reason = reason

    override fun getAcceptedAgreement(): MRGSGDPRAcceptedAgreement? = acceptedAgreement

    override fun toString(): String {
        return "ShowResult(reason=$reason, agreement=$acceptedAgreement)"
    }
}
