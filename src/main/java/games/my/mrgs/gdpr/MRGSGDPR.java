package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Entry point of the GDPR module; callers reach the single shared implementation through
 * getInstance.
 */
public abstract class MRGSGDPR {
    public static final String TAG = "MRGSGDPR";

    /**
     * Receives whether the user falls under GDPR; used by shouldShowGDPR and
     * checkIfUserGetsUnderGDPR.
     */
    @Deprecated
    public interface MRGSGDPRAsyncStatus {
        void onAsyncStatus(boolean under);
    }

    /**
     * Listener set through setOnShowListener; it is notified of the same results the showAgreement
     * callbacks receive.
     */
    public interface OnShowListener {
        void onAgreementAccepted(@NonNull MRGSGDRPShowResult result);

        void onAgreementError(@NonNull MRGSError error);
    }

    /**
     * Kept for callers still using setDelegate, hence the suppressed warning on a deprecated type
     * that is still in use.
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public interface MRGSGDPRDelegate {
        void userHasAcceptedGDPR(boolean accepted);
        void errorShowingAgreement();
    }

    /**
     * Volatile so that a thread reading it outside the lock sees a fully built instance.
     */
    private static volatile MRGSGDPR instance;

    /**
     * Double-checked lazy creation: the unlocked read skips the lock once the instance exists, and
     * the second read inside the lock keeps two threads from each creating one.
     */
    @NonNull
    public static MRGSGDPR getInstance() {
        // Read the volatile field once into a local so the fast path costs a single volatile read.
        MRGSGDPR tmp = instance;
        if (tmp == null) {
            synchronized (MRGSGDPR.class) {
                tmp = instance;
                if (tmp == null) {
                    tmp = new GDPR();
                    instance = tmp;
                }
            }
        }
        return tmp;
    }

// ■ ======================== Public abstract ======================== ■

    /**
     * Scales the parameters of a background with a preset #ffffff color. For test only
     * @param r red
     * @param g green
     * @param b blue
     */
    @Deprecated
    public abstract void setBackgroundColor(int r, int g, int b);

    /**
     * Set background. For test only!
     * @param r red
     * @param g green
     * @param b blue
     */
    @Deprecated
    public abstract void setBackgroundColor(float r, float g, float b);

    /**
     * Set background. For test only!
     * @param r red
     * @param g green
     * @param b blue
     * @param a alpha
     */
    @Deprecated
    public abstract void setBackgroundColor(float r, float g, float b, float a);

    /**
     * Enable COPPA flow. Use only as test
     * @param privacyPolicyUrl url with privacy policy
     * @param termsOfServiceUrl url with terms of service
     */
    @Deprecated
    public abstract void enableAutomaticCOPPAFlow(@NonNull String privacyPolicyUrl, @NonNull String termsOfServiceUrl);

    /**
     * <p>Override global preference of GDPR module</p>
     * @param context context
     * @param agreed was agreement accepted or not
     * @param withAdvertising does user agree to get advertising or not
     * @param sdkName name of publisher sdk for journal
     */
    @Deprecated
    public abstract void setUserHasAcceptedAgreement(@NonNull Context context, boolean agreed, boolean withAdvertising, @NonNull String sdkName);

    /**
     * <p>Override global preference of GDPR module</p>
     * Use as a replacement a method {@link #setUserHasAcceptedAgreement(Context, boolean, boolean, String)}
     * @param context context
     * @param agreed was agreement accepted or not
     */
    public abstract void onAgreementAccepted(@NonNull Context context, boolean agreed);

    /**
     * Reset internal state of GDPR Module
     * @param context context
     */
    public abstract void resetModule(@NonNull Context context);

    /**
     * Setup a GDPR Module
     * @param context context
     * @param layoutUrl address of UI for Agreement
     * @param layoutJournalUrl address to send a records about agreement
     */
    public abstract void setup(@NonNull Context context, @NonNull String layoutUrl, @NonNull String layoutJournalUrl);

    /**
     * Ask GDPR Module Should it be used GDPR or not and get the preferred way to show Agreement
     * @param activity activity
     * @param callback callback method which will receive results
     * @see MRGSGDPRShowReason
     * @see MRGSGDPRAgreement
     */
    public abstract void shouldShowAgreement(@NonNull Activity activity, @NonNull BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement> callback);

    /**
     * Determine should user accept updated agreement if it exists or not
     * @param activity activity
     * @param sdkName name of publisher sdk for journal
     * @param autoHideProgress automatically hide progressbar before calls callback method
     * @param callback callback method which will receive results
     * @see Boolean
     */
    @Deprecated
    public abstract void shouldShowGDPR(@NonNull Activity activity, @NonNull String sdkName, boolean autoHideProgress, @Nullable MRGSGDPRAsyncStatus callback);

    /**
     * Show agreement to the user if required
     * @param activity source activity
     * @param callback callback method which will receive results
     * @see MRGSGDRPShowResult
     * @see MRGSError
     */
    public abstract void showAgreement(@NonNull Activity activity, @Nullable BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    /**
     * Show agreement to the user if required
     * @param activity source activity
     * @param params additional params
     * @param callback callback method which will receive results
     * @see MRGSGDRPShowResult
     * @see MRGSError
     * @see MRGSGDPRShowParams
     */
    public abstract void showAgreement(@NonNull Activity activity, @Nullable MRGSGDPRShowParams params, @Nullable BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    /**
     * Show agreement to the user if required
     * @param activity activity
     * @see MRGSGDPRShowParams
     */
    public abstract void showAgreement(@NonNull Activity activity);

    /**
     * Show agreement to the user if required
     * @param activity activity
     * @param params additional params
     * @see MRGSGDPRShowParams
     */
    public abstract void showAgreement(@NonNull Activity activity, @Nullable MRGSGDPRShowParams params);

    /**
     * Set delegate you will receive life cycle of GDPR Module
     * @param delegate delegate who will get events
     */
    @Deprecated
    public abstract void setDelegate(MRGSGDPRDelegate delegate);

    /**
     * Set callback to listen notification about agreement
     * @see #showAgreement(Activity, BiConsumer)
     * @see #showAgreement(Activity, MRGSGDPRShowParams, BiConsumer)
     */
    public abstract void setOnShowListener(@Nullable OnShowListener listener);

    /**
     * Allows not to ask permission to show general ad in the EU
     * @param need true - it's for EEA, false - go straight to the popup of AppLovin MAX
     */
    @SuppressWarnings("unused")
    public abstract void onlyEU(boolean need);

    /**
     * Be sure that only one agreement will be shown in this session.
     * @param need true is ok, else events firing
     */
    @Deprecated
    public abstract void withAdvertising(boolean need);

    /**
     * Bounces back whether the publisher needs to show his general agreement in html format or it will be done using SDK.
     * @param activity activity.
     * @param fileName file name of html template for agreement. File must exist in the applications assets.
     */
    @Deprecated
    public abstract void showDefaultAgreementAtActivity(Activity activity, String fileName);

    /**
     * Bounces back whether the publisher needs to show his general agreement in html format or it will be done using SDK.
     * @param fileName file name of html template for agreement. File must exist in the applications assets.
     */
    @Deprecated
    public abstract void setPublisherUpdateFile(@Nullable String fileName);

    /**
     * Set language which should be used for localization of SDK.
     * @param code language code.
     */
    @Deprecated
    public abstract void setLocalizationLanguage(String code);

    /**
     * Set the way how the external links will be show. <br/>
     * If false, system browser will we launched.
     * @param yes used web view or not
     */
    @Deprecated
    public abstract void setUseWebViewForExternalLinks(boolean yes);

    /**
     * Get list of supported languages of predefined SDK resources.
     * Is allowed to use app resources of other languages in {@link #showDefaultAgreementAtActivity(Activity, String)}.
     * @param context context
     * @return Language codes
     */
    @Deprecated
    @NonNull
    public abstract List<String> getSupportedLocalizations(@NonNull Context context);

    /**
     * Get stored version of GDPR Agreement
     * @param context context
     * @return version or 0 if it has not been saved.
     */
    @Deprecated
    public abstract int getAgreedVersion(@NonNull Context context);

    /**
     * Get time GDPR Agreement had been shown to user at first
     * @param context context
     * @return time in seconds since 1970-01-01TZ00:00:00 or 0 if it has not been saved.
     */
    @Deprecated
    public abstract int getAgreementTime(@NonNull Context context);

    /**
     * Override both CCPA and GDPR preferences.
     * @param activity activity
     * @param preference value of desired preference (from preference sheet - IAB spec)
     * https://github.com/InteractiveAdvertisingBureau/GDPR-Transparency-and-Consent-Framework/blob/master/TCFv2/IAB%20Tech%20Lab%20-%20CMP%20API%20v2.md#cmp-in-app-ui-and-messaging
     */
    public abstract void setUserChangedCCPAPreferences(@NonNull Activity activity, int preference);

    /**
     * Check whether "do not sell my data" button should be shown for California customers or not
     * @param activity activity
     * @return true - if it's necessary to show button, otherwise false
     */
    public abstract boolean shouldShowCCPAButton(@NonNull Activity activity);

    /**
     * Return CCPA user privacy preference. Could be:
     * -1:  user not in California
     *  1:  user does not use "Do not sell my data" option
     *  2:  user has pressed "Do not sell my data" button
     * @param activity activity
     * @return see description above
     */
    public abstract int getCurrentCCPAUserPreference(@NonNull Activity activity);

    /**
     * Get models for GDPR Module.
     * @param context context
     */
    @NonNull
    public abstract List<MRGSGDPRLocalization> getLocalizations(@NonNull Context context);

    /**
     * Get Accepted agreement info (version and language)
     * @param context context
     * @return object with info about accepted agreement or null if it has not been shown.
     */
    @Nullable
    public abstract MRGSGDPRAcceptedAgreement getAcceptedAgreement(@NonNull Context context);

    /**
     * Shows custom HTML page with provided title. It will be loaded from publisher server.
     * @param activity source activity
     * @param title modal window title if needed
     * @param url url in relative path part to publisher base url
     */
    @Deprecated
    public abstract void showAgreementAtActivity(@NonNull Activity activity, @NonNull String title, @NonNull String url);

    /**
     * Opens the given link with provided title in a web view.
     *
     * @param context caller context
     * @param title modal window title if needed
     * @param url link to open
     */
    public abstract void openLinkInWebView(@NonNull Context context, @Nullable String title, @NonNull String url);

    /**
     * Checks whether user needs to show pop up or user must just be transferred to AppLovin MAX for showing ads
     * @param activity activity
     * @param sdkName name of publisher sdk for journal
     * @param callback callback method which will receive results
     */
    @Deprecated
    public abstract void checkIfUserGetsUnderGDPR(Activity activity, String sdkName, MRGSGDPRAsyncStatus callback);
}
