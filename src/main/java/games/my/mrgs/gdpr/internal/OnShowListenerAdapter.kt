/*
 * Adapts the newer OnShowListener callbacks to the older delegate. Acceptance passes on only the
 * advertising flag, which is false if there is no accepted agreement. Errors call
 * errorShowingAgreement and drop the error details.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSError
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDRPShowResult

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class OnShowListenerAdapter(private val oldListener: MRGSGDPR.MRGSGDPRDelegate) : MRGSGDPR.OnShowListener {

    override fun onAgreementAccepted(result: MRGSGDRPShowResult) {
        val isAdvertisingAccepted = result.acceptedAgreement?.isAdvertisingAccepted ?: false
        oldListener.userHasAcceptedGDPR(isAdvertisingAccepted)
    }

    override fun onAgreementError(error: MRGSError) {
        oldListener.errorShowingAgreement()
    }
}
