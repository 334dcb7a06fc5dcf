/*
 * Bundles the user id, chosen product and original request for one purchase, and unwraps the
 * request's optional developer payload to a nullable string.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingProduct

class PurchaseContext<Product : MRGSBillingProduct>(
    val userId: String,
    val product: Product,
    val originalRequest: MRGSBillingEntities.MRGSBankPurchaseRequest
) {
    val developerPayload: String? = originalRequest.developerPayload.orElse(null)
}
