/*
 * Picks the MRGSBilling implementation for the configured platform. When forInstance is true and
 * the platform is ANDROID, createBilling builds a new GooglePlayBilling from the context. Every
 * other case goes to createPlatformBilling, which maps each platform to its store's factory. Only
 * the SAMSUNG branch uses samsungBillingParams.
 */
@file:JvmName("BillingFactory")

package games.my.mrgs.billing

import android.content.Context

import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.internal.GooglePlayBilling

fun createBilling(context: Context, params: MRGServiceParams, samsungBillingParams: MRGSSamsungBillingParams?, forInstance: Boolean = false): MRGSBilling =
    if (forInstance) { createBillingForInstance(context, params, samsungBillingParams) }
    else { createPlatformBilling(params, samsungBillingParams) }

/**
 * The context is used only on the ANDROID branch.
 */
private fun createBillingForInstance(context: Context, params: MRGServiceParams, samsungBillingParams: MRGSSamsungBillingParams?): MRGSBilling = when(params.platform) {
    MRGSPlatform.ANDROID -> GooglePlayBilling(context)
    else -> createPlatformBilling(params, samsungBillingParams)
}

/**
 * Any platform not listed gets NotInitializedBilling instead of an exception.
 */
private fun createPlatformBilling(params: MRGServiceParams, samsungBillingParams: MRGSSamsungBillingParams?): MRGSBilling = when(params.platform) {
    MRGSPlatform.ANDROID -> GoogleBilling.createInstance()
    MRGSPlatform.AMAZON -> AmazonBilling.create()
    MRGSPlatform.FACEBOOK_CLOUD -> FacebookCloudBilling.create()
    MRGSPlatform.HUAWEI -> HuaweiBilling.create()
    MRGSPlatform.SAMSUNG -> SamsungBilling.create(samsungBillingParams)
    MRGSPlatform.ONESTORE -> OneStoreBilling.getInstance()
    else -> NotInitializedBilling.create()
}
