/*
 * Holds the user, product and developer payload noted for a purchase, plus an optional UUID. It is
 * built from a Builder or from a lambda that configures one.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.internal.utils.requireNotEmpty
import java.util.UUID

@RestrictTo(RestrictTo.Scope.LIBRARY)
class PreSavePayload(builder: Builder) {
    val uuid: UUID? = builder.getUuid()
    /**
     * The three fields are passed through requireNotEmpty with their own messages at construction,
     * while uuid is not checked and may stay null.
     */
    val userId: String? = builder.getUserId().requireNotEmpty { "UserId cannot be null or empty" }
    val productId: String? = builder.getProductId().requireNotEmpty { "Product cannot be null or empty" }
    val developerPayload: String? = builder.getDeveloperPayload().requireNotEmpty { "Payload cannot be null or empty" }

    /**
     * Lets callers write PreSavePayload { setUserId(...) }. With the default empty lambda, the
     * three checked fields are null when they reach requireNotEmpty.
     */
    constructor(initializer: Builder.() -> Unit = {}) : this(Builder().apply(initializer))

    class Builder {
        private var uuid: UUID? = null
        private var userId: String? = null
        private var productId: String? = null
        private var developerPayload: String? = null

        fun setUuid(uuid: UUID?) {
            this.uuid = uuid
        }

        fun getUuid(): UUID? {
            return uuid
        }

        fun setDeveloperPayload(developerPayload: String?) {
            this.developerPayload = developerPayload
        }

        fun getDeveloperPayload(): String? {
            return developerPayload
        }

        fun setProductId(productId: String?) {
            this.productId = productId
        }

        fun getProductId(): String? {
            return productId
        }

        fun setUserId(userId: String?) {
            this.userId = userId
        }

        fun getUserId(): String? {
            return userId
        }
    }
}
