/*
 * Publishes consent and push-token events to the flows read through CoreDelegates.
 */
package games.my.mrgs.internal

import androidx.annotation.RestrictTo

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

@RestrictTo(RestrictTo.Scope.GROUP_ID)
object CoreDispatcher {
    /**
     * Replay 1 gives new collectors the latest value; with 5 extra slots and DROP_OLDEST, tryEmit
     * always succeeds and slow collectors lose the oldest events.
     */
    internal val onConsentChanged =
        MutableSharedFlow<ConsentStatus>(1, 5, BufferOverflow.DROP_OLDEST)
    internal val onFirebaseNewToken =
        MutableSharedFlow<String>(1, 5, BufferOverflow.DROP_OLDEST)


    fun dispatchConsentStatus(status: ConsentStatus) {
        onConsentChanged.tryEmit(status)
    }

    fun dispatchFirebasePushToken(pushToken: String) {
        onFirebaseNewToken.tryEmit(pushToken)
    }
}
