/*
 * Collects version strings of optional third-party SDKs present in the app by reflection, keyed by
 * display name. The init block fills a fixed table of name, class and optional static method name.
 * getExternalSdkVersions first asks AppsFlyer through its singleton instance, then walks the
 * table, calling a static method when one is named and reading a static field otherwise. An SDK is
 * left out when its class is absent, the lookup throws, or the value is not a String. The
 * companion creates one shared instance lazily.
 */
package games.my.mrgs.internal.integration

import androidx.annotation.RestrictTo
import games.my.mrgs.internal.MRGSReflection

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ExternalSDKVersionsInfo private constructor()  {

    /**
     * Filled once in init and only read afterwards; the order here is the order in which lookups
     * run.
     */
    private val externalSdkList = mutableListOf<ExternalSdk>()

    init {
        externalSdkList.add(ExternalSdk("AppCenter", "com.microsoft.appcenter.AppCenter", "getSdkVersion"))
        // A null method name means the version comes from a static field instead, chosen by
        // getSDKVersionFromField.
        externalSdkList.add(ExternalSdk("Applovin", "com.applovin.sdk.AppLovinSdk", null))
        externalSdkList.add(ExternalSdk("IronSource", "com.ironsource.mediationsdk.utils.IronSourceUtils", "getSDKVersion"))
        // The class name is built with a case-sensitive replace of "MT" by "MyT", so only the
        // capital pair in the simple class name changes.
        externalSdkList.add(ExternalSdk("MTracker", "com.my.tracker.MTracker".replace("MT", "MyT", false), null))
        externalSdkList.add(ExternalSdk("Firebase", "com.google.firebase.BuildConfig", null))
        externalSdkList.add(ExternalSdk("Facebook", "com.facebook.FacebookSdk", "getSdkVersion"))
    }

    /**
     * Iterate over preconditioned list of external SDK`s and gets its versions
     * Pack it in the resulting Map where key - SDK Name, value - SDK version.
     */
    fun getExternalSdkVersions(): Map<String, String> {
        // A fresh map is built on every call, so the result reflects the classes present now and
        // nothing is cached between calls.
        val externalSdkVersions = mutableMapOf<String, String>()
        setAppsflyerVersion(externalSdkVersions)

        externalSdkList.forEach { sdk ->
            if (MRGSReflection.isClassExists(sdk.sdkClassName)) {
                val sdkVersion = if (sdk.sdkMethodName == null) {
                    getSDKVersionFromField(sdk.sdkClassName)
                } else {
                    getSDKVersionFromMethod(sdk.sdkClassName, sdk.sdkMethodName)
                }
                if (sdkVersion != null) {
                    externalSdkVersions[sdk.sdkName] = sdkVersion
                }
            }
        }

        return externalSdkVersions
    }

    private fun setAppsflyerVersion(externalSdkVersions: MutableMap<String, String>) {
        val isAppsflyerClassExists = MRGSReflection.isClassExists("com.appsflyer.AppsFlyerLib")
        if (!isAppsflyerClassExists) {
            return
        }

        // AppsFlyer's version getter is an instance method, so the singleton must be fetched
        // first; a null instance ends the lookup without adding an entry.
        val aplInstance = MRGSReflection.invokeStaticMethodWithResult("com.appsflyer.AppsFlyerLib", "getInstance")
            ?: return

        try {
            val result = MRGSReflection.invokeDynamicMethod(aplInstance, "getSdkVersion")
            if (result is String) {
                // return format is "AppsFlyer <VERSION>"
                val versionStringList = result.split(" ")
                // For a result of "AppsFlyer 1.2.3" the split gives two parts and "1.2.3" is
                // stored; a string with no space gives one part and nothing is stored.
                if (versionStringList.size >= 2) {
                    externalSdkVersions["AppsFlyer"] = versionStringList[1]
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun getSDKVersionFromMethod(className: String, methodName: String): String? {
        val result = try {
            MRGSReflection.invokeStaticMethodWithResult(className, methodName)
        } catch (_: Exception) {
            return null
        }
        return if (result is String) {
            result.toString()
        } else {
            null
        }
    }

    private fun getSDKVersionFromField(className: String): String? {
        // Example: com.google.firebase.BuildConfig contains "BuildConfig" and is read from
        // VERSION_NAME, while com.applovin.sdk.AppLovinSdk is read from VERSION.
        val fieldName = if(className.contains("BuildConfig")) "VERSION_NAME" else "VERSION"
        val result = try {
            MRGSReflection.getStaticField(className, fieldName)
        } catch (_: Exception) {
            return null
        }
        return if (result is String) {
            result.toString()
        } else {
            null
        }
    }

    private data class ExternalSdk(
        val sdkName: String,
        val sdkClassName: String,
        val sdkMethodName: String?,
    )

    companion object {
        @Volatile
        private var instance: ExternalSDKVersionsInfo? = null

        @JvmStatic
        fun getInstance(): ExternalSDKVersionsInfo? {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock keeps two threads from each creating one; the
            // returned value is never null here.
            return instance ?: synchronized(ExternalSDKVersionsInfo::class.java) {
                instance ?: ExternalSDKVersionsInfo().also { instance = it }
            }
        }
    }
}
