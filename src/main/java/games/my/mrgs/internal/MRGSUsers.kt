/*
 * Signals user changes: notifyUserChanged emits Unit, and collectors read it through
 * onUserChangedEvent.
 */
@file:RestrictTo(RestrictTo.Scope.GROUP_ID)

package games.my.mrgs.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Replay 1 lets late collectors see that a change happened; overflow defaults to suspend, so
 * tryEmit can return false once slow collectors fill the 10 extra slots.
 */
private val _onUserChangedEvent = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 10)

/**
 * Emits the event when MRGS user was changed
 */
val onUserChangedEvent: SharedFlow<Unit> = _onUserChangedEvent.asSharedFlow()

fun notifyUserChanged() {
    try {
        _onUserChangedEvent.tryEmit(Unit)
    } catch (e: Throwable) {
        MRGSLog.error("MRGSUsers couldn't notify user changes, cause:", e)
    }
}
