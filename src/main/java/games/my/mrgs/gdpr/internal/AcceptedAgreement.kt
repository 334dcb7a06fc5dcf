/*
 * Immutable record of an agreement the user accepted, exposing its fields through
 * MRGSGDPRAcceptedAgreement; the hash is private and reachable only through getGDPRHash and
 * toString.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement

@RestrictTo
internal class AcceptedAgreement(
    override val version: Int,
    override val date: Long,
    override val isAdvertisingAccepted: Boolean,
    override val publisher: String,
    private val hash: String
) : MRGSGDPRAcceptedAgreement {

    override fun getGDPRHash(): String {
        return hash
    }

    override fun toString(): String {
        return "AcceptedAgreement(version=$version, date=$date, isAdvertisingAccepted=$isAdvertisingAccepted, publisher='$publisher', hash='$hash')"
    }
}
