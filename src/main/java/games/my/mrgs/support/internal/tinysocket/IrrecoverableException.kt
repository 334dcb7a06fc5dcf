/*
 * IOException carrying only a message; the reader throws it for corrupt incoming frames.
 */
package games.my.mrgs.support.internal.tinysocket

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY

import java.io.IOException

@RestrictTo(LIBRARY)
internal class IrrecoverableException(message: String) : IOException(message)
