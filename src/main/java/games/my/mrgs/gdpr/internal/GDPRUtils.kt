/*
 * Helpers for the agreement dialog. They choose which HTML asset to show for a given reason,
 * regulation and advertising setting, pick a localization that matches the device locale, and
 * check that an asset path exists. A non-empty file name supplied in MRGSGDPRShowParams always
 * takes priority over the built-in default.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import androidx.annotation.VisibleForTesting
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRRegulation
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import java.io.File
import java.io.IOException
import java.util.Locale

internal fun findSuitableXmlFile(
    params: MRGSGDPRShowParams,
    reason: MRGSGDPRShowReason,
    agreement: MRGSGDPRAgreement?,
    withoutAdvertising: Boolean
) = when {
    // The PIPA case must come before the general INITIAL branch, or PIPA users would get the GDPR
    // initial file.
    reason == MRGSGDPRShowReason.INITIAL && agreement?.regulation == MRGSGDPRRegulation.PIPA -> {
        if (!params.pipaInitialAgreementFile.isNullOrEmpty()) {
            params.pipaInitialAgreementFile
        } else {
            // mrgspipa_advertising.html is default name
            "mrgspipa_advertising.html"
        }
    }
    reason == MRGSGDPRShowReason.INITIAL -> {
        findInitialSuitableXmlFile(params.initialAgreementFile, params.withAdvertising())
    }
    reason == MRGSGDPRShowReason.VERSION_UPDATE -> {
        // Update files include advertising only when the params allow it and the caller's
        // withoutAdvertising flag is false.
        findUpdateSuitableXmlFile(params.updateAgreementFile, params.withAdvertising() && !withoutAdvertising)
    }
    reason == MRGSGDPRShowReason.PUBLISHER_UPDATE -> {
        findPublisherSuitableXmlFile(params.publisherUpdateFile)
    }
    else -> null
}

@VisibleForTesting
internal fun findInitialSuitableXmlFile(file : String?, withAdvertising : Boolean) : String {
    return  if (!file.isNullOrEmpty()) {
        file
    } else if (withAdvertising) {
        "mrgsgdpr_advertising.html"
    } else {
        "mrgsgdpr.html"
    }
}

@VisibleForTesting
internal fun findUpdateSuitableXmlFile(file : String?, withAdvertising : Boolean) : String {
    return if (!file.isNullOrEmpty()) {
        file
    } else if (withAdvertising) {
        "mrgsgdpr_update_advertising.html"
    } else {
        "mrgsgdpr_update.html"
    }
}

@VisibleForTesting
internal fun findPublisherSuitableXmlFile(file : String?) : String {
    return if (!file.isNullOrEmpty()) {
        file
    } else {
        "mrgsgdpr_publisher_update.html"
    }
}

/**
 * Looks up language and region first, then the bare language, then English. For example, with
 * locale fr_CA it tries 'fr-CA', then 'fr', then 'en', and returns null if none match. When
 * several localizations share a language key, the last one wins, as associateBy does.
 */
internal fun finSuitableLocalization(localizations: List<MRGSGDPRLocalization>): MRGSGDPRLocalization? {
        val localizationsMap = localizations.associateBy { it.language }

        val systemLocale = Locale.getDefault()
        // The hyphen means localization keys must take the 'en-US' form, not 'en_US', to match
        // this first lookup.
        val desiredLocale = systemLocale.language + "-" + systemLocale.country
        val defaultLanguage = "en"

        var localization = localizationsMap[desiredLocale]
        if (localization == null) {
            localization = localizationsMap[systemLocale.language]
        }

        if (localization != null) {
            Log.w("MRGSGDPR", "Find localization for locale: $desiredLocale")
            return localization
        }

        localization = localizationsMap[defaultLanguage]
        if (localization != null) {
            Log.w("MRGSGDPR", "Find localization for default language: $defaultLanguage")
            return localization
        }

        Log.w("MRGSGDPR", "Couldn't find localization neither for locale: $desiredLocale nor for default language: $defaultLanguage")
        return null
}

@Throws(IllegalStateException::class, IOException::class)
internal fun Context.checkAssets(path: String) {
    val file = File(path)
    val assets: AssetManager = assets

    // Lists the directory that contains the path, or the assets root when the path has no parent.
    // A null listing and a missing name both throw IllegalStateException.
    val list: Array<out String>? = assets.list(file.parent ?: "")
    if (list == null) {
        throw IllegalStateException("assets list is null.")
    } else {
        if (!list.contains(file.name)) {
            throw IllegalStateException(" Couldn't find file in assets: $path")
        }
    }
}
