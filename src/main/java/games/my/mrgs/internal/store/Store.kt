/*
 * A store that reports whether it is available and supplies the user's country code.
 */
package games.my.mrgs.internal.store

import androidx.annotation.RestrictTo

@RestrictTo
internal interface Store {

    val lasKnownCountryCode: String?

    suspend fun isAvailable(): Boolean

    suspend fun getCountryCode(): String?

}
