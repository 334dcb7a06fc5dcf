/*
 * Exposes CoreDispatcher's consent and push-token flows read-only, so collectors can observe
 * events but only CoreDispatcher can emit them.
 */
package games.my.mrgs.internal

import androidx.annotation.RestrictTo

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@RestrictTo(RestrictTo.Scope.GROUP_ID)
object CoreDelegates {
    val onConsentChanged: SharedFlow<ConsentStatus> = CoreDispatcher.onConsentChanged.asSharedFlow()

    val onFirebasePushTokenChanged: SharedFlow<String> = CoreDispatcher.onFirebaseNewToken.asSharedFlow()
}
