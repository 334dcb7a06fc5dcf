// Stand-in for the Didomi consent SDK's ShowPreferencesEvent.
package io.didomi.sdk.events;

public class ShowPreferencesEvent {
}
