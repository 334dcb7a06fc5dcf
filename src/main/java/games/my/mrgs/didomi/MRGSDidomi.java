package games.my.mrgs.didomi;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import games.my.mrgs.didomi.internal.MRGSDidomiImpl;

import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.models.CurrentUserStatus;
import io.didomi.sdk.models.UserStatus;

/**
 * Entry point for the Didomi consent wrapper. Callers reach the single MRGSDidomiImpl through
 * getInstance().
 */
public abstract class MRGSDidomi {

    /**
     * volatile, so a thread reading outside the lock sees a fully constructed instance.
     */
    @Nullable
    private static volatile MRGSDidomi instance;

    /**
     * Double-checked locking. The unlocked read is the fast path, and the second check under the
     * lock stops two threads from both creating an instance.
     */
    @NonNull
    public static MRGSDidomi getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (MRGSDidomi.class) {
            if (instance != null) {
                return instance;
            }

            instance = new MRGSDidomiImpl();
        }

        return instance;
    }

    /**
     * Set up Didomi with the given parameters
     */
    public abstract void setup(@NonNull Context context, @NonNull String parameters);

    /**
     * Set up Didomi with the given parameters
     *
     * @param parameters The DidomiInitializeParameters object containing the required parameters.
     */
    public abstract void setup(@NonNull Context context, @NonNull DidomiInitializeParameters parameters);

    /**
     * This method returns {@code true} if the user accepted or refused the notice, and {@code false} otherwise.
     */
    public abstract boolean hasAcceptedAgreement();

    /**
     * This method returns {@code true} if the user accepted the processing of personal data for advertising purposes ("consent" legal basis), and {@code false} otherwise.
     */
    public abstract boolean hasAcceptedPersonalizedAdvertising();

    /**
     * Check if the user has accepted the advertising contextual cookies (i.e. uses a legal basis of `consent` or `legitimate interest` on at least one cookie-related advertising purpose).
     * <p>
     * This method tells us if some cookies are enabled to be set for advertising contextual purpose by the user.
     *
     * @return {Boolean} True if the user has enabled at least one advertising purpose with a cookie.
     */
    public abstract boolean hasAcceptedAdvertising();

    /**
     * Check if the user consent is required.
     *
     * @return {Boolean} True if the user consent has been set and if it is required to read it.
     * @deprecated This method is deprecated.
     */
    @Deprecated
    public abstract boolean isConsentRequired();

    /**
     * Enables or disables automatic re-initialization.
     */
    public abstract void setAutoReInitialize(boolean enabled);

    /**
     * Reset the user consent.
     */
    public abstract void reset();

    /**
     * Show the notice.
     */
    public abstract void showNotice(@NonNull FragmentActivity activity);

    /**
     * Show the notice.
     */
    public abstract void showNotice(@NonNull Activity activity);

    /**
     * Show the preferences for a specific selected view.
     * <p>
     * Usage:
     * {@code MRGSDidomi.getInstance().showPreferences(getActivity(),MRGSDidomi.Views.VENDORS)}
     */
    public abstract void showPreferences(@NonNull FragmentActivity activity, @Nullable Views view);

    /**
     * Show the preferences for a specific selected view.
     * <p>
     * Usage:
     * {@code MRGSDidomi.getInstance().showPreferences(this,MRGSDidomi.Views.VENDORS)}
     */
    public abstract void showPreferences(@NonNull Activity activity, @Nullable Views view);

    /**
     * Show the preferences screen to the user.
     */
    public abstract void showPreferences(@NonNull FragmentActivity activity);

    /**
     * Show the preferences screen to the user.
     */
    public abstract void showPreferences(@NonNull Activity activity);

    /**
     * This method returns the UserStatus object which represents the current status of consents and legitimate interests.
     *
     * @return {UserStatus} object
     */
    @Deprecated
    @Nullable
    public abstract UserStatus getUserStatus();

    /**
     * This method returns the CurrentUserStatus object which represents the current status of consents and legitimate interests.
     *
     * @return {CurrentUserStatus} object
     */
    @Nullable
    public abstract CurrentUserStatus getCurrentUserStatus();

    /**
     * This method returns {@code true} if the user consent must be collected and {@code false} otherwise.
     */
    public abstract boolean shouldUserStatusBeCollected();

    /**
     * Add a listener to Didomi events.
     */
    public abstract void addEventListener(@NonNull DidomiEventListener didomiEventListener);

    /**
     * Remove a listener from Didomi events.
     */
    public abstract void removeEventListener(@NonNull DidomiEventListener didomiEventListener);

    /**
     * Accepts null.
     */
    public abstract void setOnDidomiListener(@Nullable MRGSDidomiListener didomiListener);

    public abstract void setCheckCountryBeforeInit(boolean isTcfCountry);

    public abstract void setInitTimeout(int timeoutMs);

    /**
     * Send a Consent Status to Check Consent for personalization
     */
    public abstract void enableFirebaseConsentSetting(boolean enabled);

    /**
     * Preference screens accepted by showPreferences. originalView holds the view string passed on
     * for each constant.
     */
    public enum Views {
        PURPOSES("purposes"),
        /**
         * Shares "purposes" with PURPOSES, so originalView does not identify a constant uniquely.
         */
        SENSITIVE_PERSONAL_INFORMATION("purposes"),
        VENDORS("vendors");

        public final String originalView;

        Views(String view) {
            originalView = view;
        }
    }

    /**
     * Reasons passed to MRGSDidomiListener.onInitializationSkipped.
     */
    public enum InitializationSkipReason {
        NOT_TCF_COUNTRY, TIMEOUT;
    }
}
