/*
 * Describes what the user accepted: agreement version, date, advertising consent and publisher,
 * plus a hash of it.
 */
package games.my.mrgs.gdpr

/**
 * The agreement that the user has accepted.
 */
interface MRGSGDPRAcceptedAgreement {
    val version: Int
    val date: Long
    val isAdvertisingAccepted: Boolean
    val publisher: String

    fun getGDPRHash(): String
}
