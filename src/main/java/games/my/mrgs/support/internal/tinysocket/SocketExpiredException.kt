/*
 * SocketException carrying a message; thrown when the server closes with code 3005.
 */
package games.my.mrgs.support.internal.tinysocket

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY

import java.net.SocketException

@RestrictTo(LIBRARY)
internal class SocketExpiredException(msg: String) : SocketException(msg)
