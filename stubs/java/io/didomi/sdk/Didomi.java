// Stand-in for the Didomi consent SDK: a consent service on a device in a consent region, without UI; it keeps the consent it is given and reports none until the user's choice (or a test's own call) sets it.
package io.didomi.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.HidePreferencesEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.models.CurrentUserStatus;
import io.didomi.sdk.models.UserStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Didomi {
    /** The purposes and vendors of the notice this stand-in shows. */
    private static final Set<String> PURPOSES = new LinkedHashSet<>(Arrays.asList("cookies", "create_ads_profile", "select_personalized_ads"));
    private static final Set<String> VENDORS = new LinkedHashSet<>(Arrays.asList("google", "c:googleana-4TXnJigR"));

    private static final Didomi instance = new Didomi();

    private final List<DidomiEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DidomiCallable> readyCallbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private volatile boolean noticeVisible;
    private volatile boolean preferencesVisible;
    private final Set<String> enabledPurposes = new LinkedHashSet<>();
    private final Set<String> disabledPurposes = new LinkedHashSet<>();
    private final Set<String> enabledVendors = new LinkedHashSet<>();
    private final Set<String> disabledVendors = new LinkedHashSet<>();
    private String nextInitializeError;

    public static Didomi getInstance() {
        return instance;
    }

    /** Tests only: the next initialize reports this error instead of becoming ready. */
    public void failNextInitialize(String message) {
        nextInitializeError = message;
    }

    public void addEventListener(DidomiEventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(DidomiEventListener listener) {
        listeners.remove(listener);
    }

    /** Starts on the main thread, as the SDK does once its configuration is loaded. */
    public void initialize(Application application, DidomiInitializeParameters parameters) throws Exception {
        if (application == null || parameters == null || parameters.getApiKey() == null || parameters.getApiKey().isEmpty()) {
            throw new Exception("Didomi: an application and an API key are required");
        }
        final String error = nextInitializeError;
        nextInitializeError = null;
        handler.post(() -> {
            if (ready) return;
            if (error != null) {
                for (DidomiEventListener l : listeners) l.error(new ErrorEvent(error));
                return;
            }
            ready = true;
            for (DidomiEventListener l : listeners) l.ready(new ReadyEvent());
            List<DidomiCallable> callbacks;
            synchronized (readyCallbacks) {
                callbacks = new ArrayList<>(readyCallbacks);
                readyCallbacks.clear();
            }
            for (DidomiCallable callable : callbacks) call(callable);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void onReady(DidomiCallable callable) {
        synchronized (readyCallbacks) {
            if (!ready) {
                readyCallbacks.add(callable);
                return;
            }
        }
        call(callable);
    }

    public UserStatus getUserStatus() {
        checkReady();
        synchronized (this) {
            UserStatus.Ids none = new UserStatus.Ids(Collections.emptySet(), Collections.emptySet());
            UserStatus.Ids vendors = new UserStatus.Ids(new LinkedHashSet<>(enabledVendors), new LinkedHashSet<>(disabledVendors));
            return new UserStatus(
                    new UserStatus.Purposes(new UserStatus.Ids(new LinkedHashSet<>(enabledPurposes), new LinkedHashSet<>(disabledPurposes)), none),
                    new UserStatus.Vendors(vendors, vendors, none));
        }
    }

    public CurrentUserStatus getCurrentUserStatus() {
        checkReady();
        return new CurrentUserStatus(isUserStatusGiven());
    }

    public boolean isConsentRequired() {
        checkReady();
        // Always true in this stub, unlike the Didomi SDK, which decides from where the user is
        // whether consent must be collected.
        return true;
    }

    public boolean shouldUserStatusBeCollected() {
        checkReady();
        return isConsentRequired() && !isUserStatusGiven();
    }

    public boolean isNoticeVisible() {
        return noticeVisible;
    }

    public boolean isPreferencesVisible() {
        return preferencesVisible;
    }

    /** Shows the notice over the activity once ready, if consent is still to be collected. */
    public void setupUI(FragmentActivity activity) {
        // The activity is ignored and nothing is drawn: only the visibility flag and the
        // showNotice event change, whereas the Didomi SDK displays its notice over the activity.
        onReady(() -> {
            if (shouldUserStatusBeCollected() && !noticeVisible) {
                noticeVisible = true;
                for (DidomiEventListener l : listeners) l.showNotice(new ShowNoticeEvent());
            }
        });
    }

    /**
     * Both arguments are ignored and no screen opens: only the flag and the event change, whereas
     * the Didomi SDK displays its preferences screen over the activity.
     */
    public void showPreferences(FragmentActivity activity, String view) {
        checkReady();
        preferencesVisible = true;
        for (DidomiEventListener l : listeners) l.showPreferences(new ShowPreferencesEvent());
    }

    public void hideNotice() {
        if (!noticeVisible) return;
        noticeVisible = false;
        for (DidomiEventListener l : listeners) l.hideNotice(new HideNoticeEvent());
    }

    public void hidePreferences() {
        if (!preferencesVisible) return;
        preferencesVisible = false;
        for (DidomiEventListener l : listeners) l.hidePreferences(new HidePreferencesEvent());
    }

    /** The user's "agree to all": every purpose and vendor is enabled. */
    public boolean setUserAgreeToAll() {
        return setConsent(PURPOSES, Collections.emptySet(), VENDORS, Collections.emptySet());
    }

    /** The user's "disagree to all": every purpose and vendor is disabled. */
    public boolean setUserDisagreeToAll() {
        return setConsent(Collections.emptySet(), PURPOSES, Collections.emptySet(), VENDORS);
    }

    /** Forgets the user's choice. */
    public void reset() {
        synchronized (this) {
            enabledPurposes.clear();
            disabledPurposes.clear();
            enabledVendors.clear();
            disabledVendors.clear();
        }
    }

    private boolean setConsent(Set<String> purposesOn, Set<String> purposesOff, Set<String> vendorsOn, Set<String> vendorsOff) {
        checkReady();
        synchronized (this) {
            if (enabledPurposes.equals(purposesOn) && disabledPurposes.equals(purposesOff)
                    && enabledVendors.equals(vendorsOn) && disabledVendors.equals(vendorsOff)) {
                return false;
            }
            enabledPurposes.clear();
            enabledPurposes.addAll(purposesOn);
            disabledPurposes.clear();
            disabledPurposes.addAll(purposesOff);
            enabledVendors.clear();
            enabledVendors.addAll(vendorsOn);
            disabledVendors.clear();
            disabledVendors.addAll(vendorsOff);
        }
        for (DidomiEventListener l : listeners) l.consentChanged(new ConsentChangedEvent());
        return true;
    }

    private synchronized boolean isUserStatusGiven() {
        return !enabledPurposes.isEmpty() || !disabledPurposes.isEmpty() || !enabledVendors.isEmpty() || !disabledVendors.isEmpty();
    }

    private void checkReady() {
        if (!ready) throw new IllegalStateException("Didomi SDK is not ready. Call this method after the ready event.");
    }

    private static void call(DidomiCallable callable) {
        try {
            callable.call();
        } catch (Exception e) {
            Log.e("Didomi", "onReady callback failed", e);
        }
    }
}
