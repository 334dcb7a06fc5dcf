/*
 * Handler bound to a given Looper that passes every message it handles, after the base handling,
 * to a callback given at construction.
 */
package games.my.mrgs.support.internal.tinysocket

import android.os.Handler
import android.os.Looper
import android.os.Message

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY

@RestrictTo(LIBRARY)
internal class EventLooper(looper: Looper, private val listener: (Message) -> Unit) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        listener(msg)
    }
}
