package com.braviria.internal

import android.content.SharedPreferences

internal class GdprChecker(val prefsProvider: Lazy<SharedPreferences>) {
    // Both consent keys are always read before the results are combined.
    val isGdprApplicable: Boolean
        get() = (prefsProvider.value.getInt("IABTCF_gdprApplies", 0) == 1) or
            (prefsProvider.value.getString("IABConsent_SubjectToGDPR", null) == "1")
}
