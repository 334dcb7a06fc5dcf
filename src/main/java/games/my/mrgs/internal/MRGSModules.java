/*
 * Lists the SDK's optional modules, each as a package path plus a simple class name, so the two
 * can be joined into a dotted class name.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum MRGSModules
{
    /**
     * Entries differ in whether the class sits in an internal subpackage, so the full path, not
     * just the name, must match the class's actual package.
     */
    MOB_TRACKING("games.my.mrgs.mobtracking", "MRGSMobTrackingModuleProxy"),

    BILLING("games.my.mrgs.billing", "MRGSBillingModule"),

    DIDOMI("games.my.mrgs.didomi.internal", "MRGSDidomiModule"),

    IN_TOUCH_PAY("games.my.mrgs.billing.intouchpay", "MRGSInTouchPayModuleProxy"),

    STORE_BILLING("games.my.mrgs.billing.store", "MRGSBillingStoreModuleProxy"),

    CATAPPULLT_BILLING("games.my.mrgs.billing.catappult.internal", "MRGSBillingCatappultModule"),

    NOTIFICATIONS("games.my.mrgs.notifications.internal", "MRGSNotificationsModule"),

    STORE_NOTIFICATIONS("games.my.mrgs.notifications.store", "MRGSNotificationsStoreModuleProxy"),

    GDPR("games.my.mrgs.gdpr.internal", "MRGSGDPRModule"),

    MY_GAMES_SUPPORT("games.my.mrgs.support.internal", "MRGSMyGamesSupportModule"),

    ANALYTICS("games.my.mrgs.analytics.internal", "MRGSAnalyticsModule"),

    FIREBASE("games.my.mrgs.firebase.internal", "MRGSFirebaseModule"),

    ADVERTISING("games.my.mrgs.advertising.internal", "MRGSAdvertisingModule"),

    IRON_SOURCE("games.my.mrgs.ironsource.internal", "MRGSIronSourceModule"),

    GAME_CENTER("games.my.mrgs.gc", "MRGSGameCenterModule"),

    AUTHENTICATION("games.my.mrgs.authentication.internal", "MRGSAuthenticationModule"),

    AUTHENTICATION_AMAZON("games.my.mrgs.authentication.amazon.internal", "MRGSAuthenticationAmazonModule"),

    AUTHENTICATION_FB("games.my.mrgs.authentication.facebook.internal", "MRGSFacebookAuthenticationModule"),

    AUTHENTICATION_GOOGLE_SIGN_IN("games.my.mrgs.authentication.google.signin.internal", "MRGSGoogleSignInModule"),

    AUTHENTICATION_GOOGLE_PLAY_GAMES("games.my.mrgs.authentication.google.play.internal", "MRGSGooglePlayGameModule"),

    IN_TOUCH("games.my.mrgs.authentication.intouch", "MRGSInTouchModuleProxy"),

    IN_TOUCH_ID("games.my.mrgs.authentication.intouchid", "MRGSInTouchIdModuleProxy"),

    REC_SYS("games.my.mrgs.recsys.internal", "MRGSRecommendationsModule"),

    SHOWCASE("games.my.mrgs.showcase.internal", "MRGSShowcaseModule");

    /**
     * Package only, with no trailing dot; fullName adds the separator.
     */
    @NonNull
    public final String path;

    /**
     * Simple class name, without package.
     */
    @NonNull
    public final String moduleName;

    MRGSModules(final String path, final String moduleName)
    {
        this.path = path;
        this.moduleName = moduleName;
    }

    /**
     * Joins path and name with one dot, e.g. BILLING gives games.my.mrgs.billing.MRGSBillingModule
     * and GDPR gives games.my.mrgs.gdpr.internal.MRGSGDPRModule.
     */
    @NonNull
    public String fullName() {
        return path + "." + moduleName;
    }
}
