package games.my.mrgs.internal.api.exceptions

import androidx.annotation.RestrictTo
import java.io.IOException

/**
 * Represents Http exception with response code and message.
 * Example: 404 Not found - code:404 message:"Not found"
 *
 * @param code Http response error code.
 * @param message Http response error message.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
open class MRGSHttpException(val code: Int, message: String) : IOException(message) {
}
