/*
 * Builds GDPR consent events and delivers them through EventSender, using EventStorage to keep
 * failures for a retry. Each delivery outcome updates storage: success removes the stored event
 * with that action, and failure writes the event back. Accept events are only stored until the
 * MRGS service is initialized. resendUnsentEvents later pushes stored events out once, attaching
 * the device id to accept events on the way.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.AcceptedAgreementEvent;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.gdpr.internal.statistics.events.OpenAgreementEvent;
import games.my.mrgs.internal.MRGSIDCache;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GDPREventManager implements EventManager {

    /**
     * Set when a resend pass starts, so stored events are resent at most once per manager
     * instance.
     */
    private final AtomicBoolean isEventSent = new AtomicBoolean(false);
    private final EventSender eventSender;
    private final EventStorage storage;

    /**
     * This package-private constructor takes the sender and storage directly; the public one
     * creates them from the app context.
     */
    GDPREventManager(@NonNull EventSender eventSender, @NonNull EventStorage storage) {
        this.eventSender = eventSender;
        this.storage = storage;
    }

    public GDPREventManager() {
        this(new EventSender(), new EventStorage(MRGService.getAppContext()));
    }

    public void sendOpenAgreementEvent(@NonNull String appId, int agreementVersion) {
        Event event = OpenAgreementEvent
                .builder()
                .withAppId(appId)
                .withAgreementVersion(agreementVersion)
                .withHash((String) MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .build();

        Log.d("MRGSGDPR.EventManager", "sendOpenAgreement: " + event);
        sendEvent(event);
    }

    @Override
    public void sendAcceptAgreementEvent(
            @NonNull String appId,
            int agreementVersion,
            @NonNull String country,
            boolean sendEmail
    ) {
        String appName = MRGSApplication.getInstance().getApplicationBundleName();
        if (MRGSStringUtils.isEmpty(appName)) {
            appName = "Unknown MRGS Application";
        }

        Event event = AcceptedAgreementEvent
                .builder()
                .withAppId(appId)
                .withAppName(MRGSApplication.getInstance().getApplicationBundleName())
                .withAppVersion(MRGSApplication.getInstance().getApplicationVersion())
                .withAgreementVersion(agreementVersion)
                .withCounty(country)
                .withDialog(1)
                .withHash((String) MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .withLanguage(Locale.getDefault().getLanguage())
                .withSendEmail(sendEmail ? 1 : 0)
                .withTime(MRGS.timeUnix())
                .withUserAgent(appName)
                .build();

        // Before the service is initialized the event is only persisted; resendUnsentEvents sends
        // it later with the device id attached.
        if (MRGService.getInstance().isInitialized()) {
            sendAcceptAgreementEvent(event);
        } else {
            Log.d("MRGSGDPR.EventManager", "sendUserAcceptedAgreement skipped, cause MRGS is not initialized so we send the event later.");
            storage.write(event);
        }
    }

    private void sendAcceptAgreementEvent(@NonNull Event event) {
        // getOpenUDID delivers the UDID through a callback. The event that gets sent is a copy
        // carrying the UDID as both idfa and openUDID, so the passed event's maps stay unchanged.
        MRGSDevice.getInstance().getOpenUDID(udid -> {
            Event updatedEvent = AcceptedAgreementEvent
                    .builder(event)
                    .withIdfa(udid)
                    .withOpenUdid(udid)
                    .build();

            Log.d("MRGSGDPR.EventManager", "sendUserAcceptedAgreement: " + event);
            sendEvent(updatedEvent);
        });
    }

    public void resendUnsentEvents() {
        MRGSThreadUtil.invokeInBackground(() -> {
            // Synchronizing on the manager stops two background resend tasks from reading storage
            // and testing the flag at the same time.
            synchronized (this) {
                List<Event> events = storage.read();

                // Short-circuit evaluation means the flag is only tested when storage holds
                // events. For example, a first call with nothing stored returns early and leaves
                // the flag false; a later call, made after an event was stored, sets the flag and
                // sends.
                if (events.isEmpty() || isEventSent.getAndSet(true)) {
                    return;
                }

                for (Event event: events) {
                    // Accepted agreement events need the device id attached before sending
                    if ("mrgsgdpr".equals(event.getAction())) {
                        sendAcceptAgreementEvent(event);
                    } else {
                        sendEvent(event);
                    }
                }
            }
        });
    }

    private void sendEvent(@NonNull Event event) {
        // Storage operations match on the event's action, so a success removes whichever stored
        // event shares that action.
        eventSender.sendEvent(event, result -> {
            if (result) {
                storage.remove(event);
            } else {
                storage.write(event);
            }
        });
    }

}
