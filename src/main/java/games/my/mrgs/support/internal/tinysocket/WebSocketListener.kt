package games.my.mrgs.support.internal.tinysocket

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY

/**
 * Receives the connection events of a WebSocketClient; every call comes on a background thread.
 */
@RestrictTo(LIBRARY)
internal interface WebSocketListener {

    fun onConnected(client: WebSocketClient)

    fun onDisconnected(client: WebSocketClient, cause: Throwable?)

    fun onDataReceived(client: WebSocketClient, data: ByteArray)
}
