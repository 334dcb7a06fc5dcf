/*
 * Adapts a ComplianceInfo response to the MRGSGDPRAgreement interface. Version, date and publisher
 * are read straight from it, and the regulation is derived from its flags.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRRegulation

@RestrictTo
internal class Agreement (private val compliance: ComplianceInfo) : MRGSGDPRAgreement {

    override fun getVersion(): Int {
        return compliance.agreementVersion
    }

    override fun getDate(): Long {
        return compliance.agreementTime
    }

    override fun getPublisher(): String {
        return compliance.publisher
    }

    override fun getRegulation(): MRGSGDPRRegulation {
        // PIPA is tested before GDPR, so a response with both showPIPA and showGDPR positive
        // reports PIPA. With neither flag set it reports NONE.
        return when {
            compliance.isUnderPIPA -> MRGSGDPRRegulation.PIPA
            compliance.isUnderGDPR -> MRGSGDPRRegulation.GDPR
            else -> MRGSGDPRRegulation.NONE
        }
    }

    override fun toString(): String {
        return "Agreement(version=${compliance.agreementVersion}, date=${compliance.agreementTime}, publisher='${compliance.publisher}'regulation=${getRegulation()}, )"
    }
}
