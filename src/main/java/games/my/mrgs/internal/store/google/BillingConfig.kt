/*
 * Copies getCountryCode from the wrapped object by reflection, once, when it is constructed.
 */
package games.my.mrgs.internal.store.google

import androidx.annotation.RestrictTo

@RestrictTo
internal class BillingConfig(obj: Any) {
    val countryCode: String = obj.javaClass.getMethod("getCountryCode").invoke(obj) as String
}
