/*
 * Finds which ad and analytics SDKs are present and forwards the app's data-sharing choice to each
 * of them. The constructor checks IronSource first, then walks the Adapters table, creating each
 * privacy wrapper by reflection and keeping it only if its library is present. Networks already
 * covered by an IronSource adapter are skipped, except myTarget. allowShareData and
 * preventShareData first write a US Privacy string to the default shared preferences, then call
 * every kept wrapper in list order. The list is filled only during construction.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class PrivacyMediator {
    private static final String TAG = "PrivacyMediator";

    /**
     * Holds the wrappers whose libraries were found: IronSource first if present, then the rest in
     * Adapters order.
     */
    private List<PrivacyLibrary> privacies = new ArrayList<>();

    public PrivacyMediator(@NonNull Context context) {

        final PrivacyLibrary ironSourcePrivacy = new IronSourcePrivacy(context);

        if (ironSourcePrivacy.isLibraryExists()) {
            privacies.add(ironSourcePrivacy);
        }

        prepareOtherPrivacyLibs(context, ironSourcePrivacy.isLibraryExists());
    }

    private void prepareOtherPrivacyLibs(@NonNull Context context, boolean isIronSourceExists) {
        for (Adapters adapters : Adapters.values()) {
            // myTarget is never skipped on account of IronSource. Unlike the last branch, it logs
            // nothing when its library is absent.
            if (adapters == Adapters.MY_TARGET) {
                final PrivacyLibrary privacyLib = createPrivacyLib(adapters.privacyClass, context);
                if (privacyLib != null && privacyLib.isLibraryExists()) {
                    privacies.add(privacyLib);
                }
            } else if (isIronSourceExists && isIronSourceAdapterExists(adapters.name)) {
                // The IronSource adapter handles this network itself
                MRGSLog.d(TAG + " skip creation PrivacyLibrary " + adapters.privacyClass.getName());
            } else {
                // Reached when IronSource is absent or has no adapter for this network. A null
                // result means construction failed and has already been logged.
                final PrivacyLibrary privacyLib = createPrivacyLib(adapters.privacyClass, context);
                if (privacyLib != null) {
                    if (privacyLib.isLibraryExists()) {
                        privacies.add(privacyLib);
                    } else {
                        MRGSLog.d(TAG + " " + adapters.name + " not found");
                    }
                }
            }
        }
    }

    @Nullable
    private PrivacyLibrary createPrivacyLib(@NonNull Class<? extends BasePrivacy> privacyClass, @NonNull Context context) {
        PrivacyLibrary privacyLibrary = null;

        try {
            final Class<?>[] paramTypes = {Context.class};
            final Object[] args = {context};
            // getDeclaredConstructor finds non-public constructors such as the package-private
            // Context constructors shown here. A wrapper without one throws NoSuchMethodException,
            // which is logged and yields null.
            final Constructor<? extends BasePrivacy> constructor = privacyClass.getDeclaredConstructor(paramTypes);
            privacyLibrary = (PrivacyLibrary) constructor.newInstance(args);
            MRGSLog.d(TAG + " PrivacyLibrary CREATED: " + privacyClass.getName());
        } catch (Exception e) {
            MRGSLog.error(TAG, e);
        }

        return privacyLibrary;
    }

    private boolean isIronSourceAdapterExists(@NonNull String adapterName) {
        // Builds the adapter class name from the table name; for example, "AdMob" gives
        // com.ironsource.adapters.admob.AdMobAdapter. Locale.ENGLISH keeps the lowercasing
        // independent of the device locale.
        final String className = "com.ironsource.adapters." + adapterName.toLowerCase(Locale.ENGLISH) + "." + adapterName + "Adapter";
        boolean isClassExists = MRGSReflection.isClassExists(className);

        MRGSLog.d(TAG + " IronSourceAdapter " + (isClassExists ? " FOUND: " : " NOT FOUND: ") + className);

        return isClassExists;
    }

    public void allowShareData(@NonNull Context context) {
        MRGSLog.function();

        // The preference write comes before the per-library calls and happens even when no wrapper
        // was found.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("IABUSPrivacy_String", "1YN-")
                .apply();

        for (PrivacyLibrary privacy : privacies) {
            privacy.allowShareData();
        }
    }

    public void preventShareData(@NonNull Context context) {
        MRGSLog.function();

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("IABUSPrivacy_String", "1YY-")
                .apply();

        for (PrivacyLibrary privacy : privacies) {
            privacy.preventShareData();
        }
    }

    /**
     * Each entry pairs the name used for logs and for the IronSource adapter lookup with its
     * wrapper class. Entries that share a name, such as the two Vungle versions, resolve to the
     * same adapter class, so they are skipped or tried together. Each is kept only if its own
     * library is found.
     */
    private enum Adapters {
        AD_MOB("AdMob", AdMobilePrivacy.class),
        APP_LOVIN("AppLovin", AppLovinPrivacy.class),
        APPS_FLYER("AppsFlyer", AppsFlyerPrivacy.class),
        CHARTBOOST_V8("Chartboost", ChartboostPrivacyV8.class),
        CHARTBOOST_V9("Chartboost", ChartboostPrivacyV9.class),
        FACEBOOK("Facebook", FacebookPrivacy.class),
        FIREBASE_ANALYTICS("FirebaseAnalytics", FirebaseAnalyticsPrivacy.class),
        FLURRY("Flurry", FlurryPrivacy.class),
        FYBER("Fyber", FyberPrivacy.class),
        MINTEGRAL("Mintegral", MintegralPrivacy.class),
        MINTEGRAL_V2("Mintegral", MintegralPrivacyV2.class),
        MY_TARGET("MyTarget", MyTargetPrivacy.class),
        TAPJOY("Tapjoy", TapJoyPrivacy.class),
        UNITY_ADS("UnityAds", UnityAdsPrivacy.class),
        VUNGLE_V6("Vungle", VunglePrivacyV6.class),
        VUNGLE_V7("Vungle", VunglePrivacyV7.class),
        TAPPX("Tappx", TappxPrivacy.class),
        OGURY("Ogury", OguryPrivacy.class),
        BIGO_AD("BigoAd", BigoAdPrivacy.class),
        MOLOCO("Moloco", MolocoLibPrivacy.class);

        private final String name;
        private final Class<? extends BasePrivacy> privacyClass;

        Adapters(String name, Class<? extends BasePrivacy> privacyClass) {
            this.name = name;
            this.privacyClass = privacyClass;
        }
    }
}
