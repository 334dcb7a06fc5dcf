/*
 * Activity lifecycle stages; the watcher stores the latest one it received.
 */
package games.my.mrgs.internal.lifecycle;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
enum LifecycleEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY
}
