// Stand-in for the Didomi consent SDK's EventListener: a listener that ignores every event unless overridden.
package io.didomi.sdk.events;

import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

public class EventListener implements DidomiEventListener {
    @Override
    public void ready(ReadyEvent event) {
    }

    @Override
    public void error(ErrorEvent event) {
    }

    @Override
    public void consentChanged(ConsentChangedEvent event) {
    }

    @Override
    public void showNotice(ShowNoticeEvent event) {
    }

    @Override
    public void hideNotice(HideNoticeEvent event) {
    }

    @Override
    public void showPreferences(ShowPreferencesEvent event) {
    }

    @Override
    public void hidePreferences(HidePreferencesEvent event) {
    }

    @Override
    public void noticeClickMoreInfo(NoticeClickMoreInfoEvent event) {
    }
}
