/*
 * Common base type for the AppsFlyer event classes; it declares no members.
 */
package games.my.mrgs.analytics.internal.events;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class AppsFlyerEvent {
}
