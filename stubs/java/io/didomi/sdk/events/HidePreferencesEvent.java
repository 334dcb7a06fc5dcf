// Stand-in for the Didomi consent SDK's HidePreferencesEvent.
package io.didomi.sdk.events;

public class HidePreferencesEvent {
}
