/*
 * Parses a compliance JSON object once, at construction, into read-only fields and keeps the
 * source object in originalJson. Missing keys fall back to empty strings, to 0, or to 1 for
 * agreementVersion.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo
import org.json.JSONObject

/**
 * Compliance information from MRGS Service.
 */
@RestrictTo
class ComplianceInfo(val originalJson: JSONObject) {

    val country : String = originalJson.optString("country")

    private val city : String = originalJson.optString("city")

    /**
     * Each show flag is true only for a positive integer. An absent, zero, negative or non-numeric
     * value gives false.
     */
    val isUnderGDPR : Boolean = originalJson.optInt("showGDPR", 0) > 0

    val isUnderPIPA : Boolean = originalJson.optInt("showPIPA", 0) > 0

    val isUnderCCPA : Boolean = originalJson.optInt("showCCPA", 0) > 0

    val isUnderCOPPA : Boolean = originalJson.optInt("showCOPPA", 0) > 0

    val agreementVersion : Int = originalJson.optInt("gdprVersion", 1)

    val agreementTime : Long = originalJson.optLong("gdprVersion", 0)

    val publisher : String = originalJson.optString("newPublisher")

    val publisherAgreementVersion : Int = originalJson.optInt("changingGdprVersion", 0)

    /**
     * Api fills this in by copying it from the outer reply before construction.
     */
    val serverTimeUnix : Long = originalJson.optLong("serverTimeUnix", 0)



    override fun toString(): String {
        return "ComplianceInfo(country=$country, city=$city, isUnderGDPR=$isUnderGDPR, isUnderPIPA=$isUnderPIPA, isUnderCCPA=$isUnderCCPA, isUnderCOPPA=$isUnderCOPPA, agreementVersion=$agreementVersion, agreementTime=$agreementTime, publisher='$publisher', publisherAgreementVersion=${publisherAgreementVersion}serverTimeUnix=$serverTimeUnix)"
    }
}
