/*
 * Stores the user's CCPA preference and applies it to external SDKs through a privacy mediator.
 * The constructor and each preference change call updateMediator. It compares the stored
 * preference with a persisted "SDKs disabled" flag, then either blocks data sharing or lifts an
 * earlier block. Whether the user falls under CCPA is not tracked here; it is read from the GDPR
 * module's latest compliance info.
 */
package games.my.mrgs.ccpa.internal

import android.content.Context
import android.util.Log
import androidx.annotation.RestrictTo
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.internal.GDPR

/** @suppress */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class CCPA(context: Context) : MRGSCCPA() {

    /**
     * Falls back to the given context only when applicationContext is null.
     */
    private val appContext: Context = context.applicationContext ?: context
    private val state = MRGSCCPAState(appContext)
    private val mediator = PrivacyMediator(appContext)

    /**
     * This runs after state and mediator are set up, because their initializers come before this
     * block; moving it above them would hit uninitialized properties.
     */
    init {
        updateMediator(appContext)
    }

    private fun updateMediator(context: Context) {
        // ccpaUserPreference resolves to getCCPAUserPreference, so it reads the value just stored
        // in state.
        if (ccpaUserPreference == 1) {
            Log.d("MRGSGDPR", "Disabling all external SDKs CCPA settings")
            state.setDisabledExternalSDKs(true)
            mediator.preventShareData(context)
        } else if (state.hasDisabledExternalSDKs()) {
            Log.d("MRGSGDPR", "Enabling all external SDKs CCPA settings")
            state.setDisabledExternalSDKs(false)
            mediator.allowShareData(context)
        }
    }

    override fun isUnderCCPA(): Boolean {
        val gdpr = MRGSGDPR.getInstance() as GDPR
        val latestComplianceInfo = gdpr.getLatestComplianceInfo(appContext)
        // A null compliance info counts as not under CCPA.
        return latestComplianceInfo != null && latestComplianceInfo.isUnderCCPA
    }

    override fun getCCPAUserPreference(): Int {
        return state.getCCPAPreference()
    }

    override fun setCCPAUserPreference(preference: Int) {
        state.setCCPAPreference(preference)
        updateMediator(appContext)
    }

    /**
     * Uses the caller's context for the mediator calls instead of appContext.
     */
    fun reset(context: Context) {
        state.clear()
        updateMediator(context)
    }
}
